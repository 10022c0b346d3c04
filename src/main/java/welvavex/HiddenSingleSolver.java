package welvavex;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Hidden single solver
 */
public class HiddenSingleSolver extends AbstractSolver implements AbstractHighlighter.LiveHighlighter, Serializable
{
    /**
     * True limits the search to each-one areas and selects the plain message keys and the ID "H1";
     * false searches every constraint under "CH1".
     */
    boolean _eachOneOnly;

    public HiddenSingleSolver()
    {
        _eachOneOnly = true;
    } // ctor

    public HiddenSingleSolver( boolean eachOneOnly )
    {
        _eachOneOnly = eachOneOnly;
    } // ctor

    public String getName()
    {
        return WelvaVex.getResString( _eachOneOnly ? "HiddenSingleSolverName" : "ComplexHiddenSingleSolverName" );
    }

    public String getDefaultID()
    {
        return _eachOneOnly ? "H1" : "CH1";
    }

    public String getHelpPage()
    {
        return helpPage;
    }

    /**
     * The message key follows the kind of area the single was found in, not _eachOneOnly.
     */
    protected void solveMsg( CellModel cell, AbstractConstraint constraint, int val )
    {
        ParamString    instStr = new ParamString( ( constraint instanceof EachOneConstraint )
                                                      ? "HiddenSingleSolveMsg" : "ComplexHiddenSingleSolveMsg" );
        instStr.replaceFirst( "_CELL_", cell.getDisplayName() );
        instStr.replaceAll( "_VALUE_", _doc._grid.stringForValue( val ) );
        instStr.replaceAll( "_AREA_", constraint.getDisplayName() );
        _doc.addLogString( instStr.strBuf );
    } // solveMsg

    protected void foundMsg( int numFound )
    {
        ParamString    instStr = new ParamString( _eachOneOnly ? "HiddenSingleFoundMsg" : "ComplexHiddenSingleFoundMsg" );
        instStr.replaceFirst( "_COUNT_", Integer.toString( numFound ) );
        _doc.setClueMessage( instStr.toString() );
    } // foundMsg

    public void cantSolveMsg()
    {
        String        msg = WelvaVex.getResString( _eachOneOnly ? "HiddenSingleCantSolveMsg" : "ComplexHiddenSingleCantSolveMsg" );
        _doc.setWarningMessage( msg );
    } // cantSolveMsg

    protected void clueMsg( AbstractConstraint constraint )
    {
        String       clue = WelvaVex.getResString( ( constraint instanceof EachOneConstraint )
                                                      ? "HiddenSingleClueMsg" : "ComplexHiddenSingleClueMsg" );
        _doc.setClueMessage( clue );
    } // clueMsg

    protected void bigClueMsg( AbstractConstraint constraint, int val )
    {
        ParamString    instStr = new ParamString( ( constraint instanceof EachOneConstraint )
                                                      ? "HiddenSingleBigClueMsg" : "ComplexHiddenSingleBigClueMsg" );
        instStr.replaceFirst( "_AREA_", constraint.getDisplayName() );
        instStr.replaceFirst( "_VALUE_", _doc._grid.stringForValue( val ) );
        _doc.setClueMessage( instStr.toString() );
    } // bigClueMsg

    /**
     * Scratch sets shared by every caller; findHiddenSingles is static synchronized so two scans
     * never interleave on them.
     */
    static private final MyBitSet       one = new MyBitSet();
    static private final MyBitSet       several = new MyBitSet();
    static private final MyBitSet       poss = new MyBitSet();
    static private final MyBitSet       diff = new MyBitSet();

    /**
     * Finds the possibilities in the given set that
     * only one unsolved cell of the area can hold.
     * @param cells if not null, the entry of each such
     *              possibility is set to the cell in which
     *              it was first seen.
     * @param area grid area to scan for hidden singles
     * @param toConsider set of possibilities to consider
     * @param initialSet set that receives the result,
     *                   or null to create a new one.
     * @return the set of hidden single possibilities.
     */
    static synchronized public MyBitSet findHiddenSingles(
                                CellModel[] cells,
                                AbstractConstraint area,
                                MyNumSet toConsider,
                                MyBitSet initialSet )
    {
        // Cleared first because the shared sets still hold the previous call's result.
        one.clear();
        several.clear();

        for ( CellModel cell : (Iterable<CellModel>) area._unsolvedCells )
        {
            poss.setSet( cell._possibilities );
            poss.intersectSet( toConsider );

            // if this cell has a possibility we have already
            // seen, remove that value from the set one
            // add any possibility we have seen more than once
            // to the set several
            diff.setSet( poss );
            // diff now holds the values of this cell that were already seen exactly once before.
            diff.intersectSet( one );

            if ( ! diff.isEmpty() )
            {
                one.minusSet( diff );
                several.unionSet( diff );
                // Once every considered value has shown up in two cells, none can be a hidden
                // single, so the scan stops with an empty result.
                if ( several.isEqualTo( toConsider ) ) // No need to keep going
                {
                    one.clear();
                    break;
                } // if             
            } // if

            // If this spot has possibilities not yet
            // seen, add them to the hidden singles set.
            diff.setSet( poss );
            // Values in several are kept out so a third sighting never puts them back in one. For
            // example, value 5 in cells A, B and C: A adds it to one, B moves it to several, C
            // leaves it there.
            diff.minusSet( several );
            if ( ! diff.isEmpty() )
            {
                one.unionSet( diff );

                if ( cells != null )
                {
                    for ( int possi = diff.lowest() ;
                                possi >= 0 ;
                                possi = diff.next( possi + 1 ) )
                    {
                        // Indexed by value, so cells must be longer than the highest value in
                        // toConsider. An entry written for a value that later moves to several is
                        // left in place; only entries for values in the result are meaningful.
                        cells[possi] = cell;
                    } // for possi
                }

            } // if
        } // for

        // The result is copied out so the caller never holds the shared static set.
        if ( initialSet != null )
        {
            initialSet.setSet( one );
        }
        else
        {
            initialSet = new MyBitSet( one );
        } // if

        return initialSet;
    } // findHiddenSingles

    /**
     *  Run single pass using given solver.
     *  @return true if any hidden single was found.
     */
    public boolean runInMode( int mode )
         throws GridModel.ConflictException
    {         
        // Modes, as the switches below handle them: 0 highlight, 1 clue, 2 big clue, 3 place
        // values, 4 live highlight of every hidden single.
        GridModel      grid = _doc._grid;
        boolean        highlighted = false;

        GridModel.CellSet cellsToHighlight = null;
        final int      gridSize = grid._gridSize;
        final boolean  doLog = ( ! _doc.logOff ) ;
        final boolean  doDetailLog = doLog && DocFrame.logHiddenSingles;

        String         flagForThisSolver = ( _eachOneOnly ? "HiddenSingle" : "ComplexHiddenSingle" );
        // Holds the flag added at the end of any run that found nothing; nothing here removes it.
        HashSet        gridSolveFlags = grid._solveFlags;

        // If this grid has been known to have no hidden singles,
        // return immediately and save a lot of time.
        if ( gridSolveFlags.contains( flagForThisSolver ) ) return false;

        ArrayList      areasToSearch;

        if ( _eachOneOnly )
        {
            areasToSearch = new ArrayList( 3 * gridSize );
            // The class object is looked up once by name and cached in the static
            // eachOneConstraintClass.
            grid.getConstraintsOfClass(
                            grid._constraints,
                            eachOneConstraintClass == null ?
                            ( eachOneConstraintClass = loadClass( "welvavex.EachOneConstraint" ) )
                         :  eachOneConstraintClass,
                         areasToSearch );
        }
        else
        {
            areasToSearch = new ArrayList( grid._constraints );
        } // if

        // Sort the constraint list, putting the nonets ahead
        // of regular rows and columns
        Collections.sort( areasToSearch, AbstractConstraint.getNonetsFirstComparator() );

        int           numAreas = areasToSearch.size();

        // Remove from this list any constraint that is solved
        // or cannot contain hidden singles. The first each-one
        // area whose only unsolved cell has a single possibility
        // is moved to the front, and that possibility is noted.
        int           fixedPossibility = -1;

        // Removing an entry shifts the rest down, so the index and the count step back to
        // re-examine the same slot.
        for ( int areai = 0 ; areai < numAreas ; areai++ )
        {
            AbstractConstraint rc = (AbstractConstraint) areasToSearch.get( areai );
            if ( rc.isSolved()
              || ( ! rc.areAllNeq() )
              || ( rc instanceof AbstractInference ) )
            {
                areasToSearch.remove( areai );
                areai -- ;
                numAreas -- ;
            }
            else if ( fixedPossibility < 0
                   && ( rc._unsolvedCells.size() == 1 )
                   && ( rc instanceof EachOneConstraint ) )
            {
                CellModel      fixedCell = rc._unsolvedCells.firstCell();
                // A cell with more than one possibility leaves fixedPossibility at -1, so a later
                // area can still qualify.
                if ( fixedCell.countPossibilities() != 1 ) continue;
                fixedPossibility = fixedCell._possibilities.lowest();
                if ( areai > 0 )
                {
                    // The fixed area goes to the front so it is searched first; the area moved out
                    // of slot 0 was already checked and kept.
                    Collections.swap( areasToSearch, 0, areai );
                } // if
            } // if
        } // for areai

        HashSet[]     solveFlagsByValue = grid._solveFlagsByValue;

        // The low byte of each entry is a value;
        // entries below 256 are skipped.
        int[]         possCounts = grid.getValuesByCellCount();

        for ( int possi = 0; possi < gridSize; possi++ )
        {
            int       usePossi;

            // Outside live highlighting only the fixed value is tried, and setting possi to
            // gridSize ends the outer loop after this pass. Live highlighting still tries every
            // value so its highlight is complete.
            if ( ( fixedPossibility >= 0 ) && ( mode != 4 ) )
            {
                // Only the possibility of the fixed cell is tried
                usePossi = fixedPossibility;
                possi = gridSize;
            }
            else
            {
                int   possCount = possCounts[possi];
                if ( possCount < 256 )
                {
                    continue;
                } // if
                // The low byte limits values to 0 through 255.
                usePossi = possCount & 0xff;
            } // if

            HashSet        valueSolveFlags = solveFlagsByValue[usePossi];
            // Set at the end of a pass that found nothing for this value with this solver.
            if ( valueSolveFlags.contains( flagForThisSolver ) )
                continue;

            // Both solver kinds use this same name; on an area it marks that no hidden single of
            // this value was found there.
            String        flagForThisValue = "HiddenSingle" + usePossi;
            boolean       foundForValue = false;

            boolean       aSolutionWasMade;

            // In full solve a placement can leave another area with a single place for the same
            // value, so the areas are scanned again until a pass places nothing.
            do
            {
                aSolutionWasMade = false;

                for ( int areai = 0 ; areai < numAreas ; areai++ )
                {
                    AbstractConstraint rc = (AbstractConstraint) areasToSearch.get( areai );
                    if ( rc.isSolved() || ( ! rc.areAllNeq() )
                            || ( rc instanceof AbstractInference )
                            || rc.hasSolveFlag( flagForThisValue ) )
                        continue;

                    CellModel    cell = rc.getHiddenSingle( usePossi );

                    if ( cell == null )
                    {
                        rc.addSolveFlag( flagForThisValue );
                        continue;
                    } // if

                    aSolutionWasMade = true;
                    foundForValue = true;
                    highlighted = true;
                    
                    // Modes 1, 2 and 0 stop at the first hidden single; mode 4 collects every one;
                    // mode 3 places each and goes on.
                    switch ( mode )
                    {
                        case 1: // clue
                        {
                            clueMsg( rc );
                            return true; // We are done.
                        } // case 1
                        
                        case 2: // big clue
                        {
                            bigClueMsg( rc, usePossi );
                            return true;
                        } // case 2

                        case 0: // highlight all
                        case 4: // live highlight
                        {
                            if ( cellsToHighlight == null )
                            {
                                cellsToHighlight = grid.newCellSet();
                            } // if
                            cellsToHighlight.add( cell );
                            
                            if ( mode == 4 )
                            {
                                break;
                            } // if
                            
                            _doc.mGridView.highlightCells( cellsToHighlight );
                            bigClueMsg( rc, usePossi );
                            return true;
                        } // case

                        case 3: // full solve
                        {
                            // A ConflictException raised here propagates out of runInMode.
                            cell.setValueAndCheck( usePossi );

                            // Placements found in other constraints are logged whenever logging is
                            // on; each-one ones only with detailed hidden-single logging.
                            if ( doDetailLog || ( doLog && ! ( rc instanceof EachOneConstraint ) ) )
                            {
                                solveMsg( cell, rc, usePossi );
                            } // if
                            
                            _numSolve ++ ;
                            break;
                        } // case 3
                    } // switch mode
                } // for areai
                
            } while ( ( mode == 3 ) && aSolutionWasMade );

            if ( ! foundForValue )
            {
                valueSolveFlags.add( flagForThisSolver );
            } // if

            // Full solve stops after the first value that yielded placements, so each call works
            // on one value.
            if ( ( mode == 3 ) && foundForValue )
            {
                break;
            } // if
        } // for possi

        switch ( mode )
        {
            case 3:
            {
                if ( highlighted )
                {
                    _doc.clearMessage();
                } // if
                break;
            }

            case 0:
            case 4:
            {
                // Reached with highlights only in mode 4; mode 0 returns at its first find.
                if ( highlighted && ( cellsToHighlight != null ) )
                {
                    _doc.mGridView.highlightCells( cellsToHighlight );

                    if ( doLog )
                    {
                        foundMsg( cellsToHighlight.size() );
                    } // if
                } // if

                break;
            } // highlight modes
            
            default:
            break;
        }; // switch mode

        if ( ! highlighted )
        {
            // Set after a fruitless run in any mode, so later runs on this grid return false at
            // once.
            gridSolveFlags.add( flagForThisSolver );
        } // if
        
        return highlighted;
    } // runInMode

    private Runnable               cellChangedRunnable;

    /**
     * At most one refresh is pending: a runnable queued on the event thread, cleared when it runs
     * so the next change queues another.
     */
    public void cellChanged(   CellModel       cell,
                               int             cellVal,
                               int             cellValMask,
                               int             constrainti )
    {
        // Since this is a live highlighter, we should
        // run it to refresh any highlighting when a
        // cell value is inserted or removed.
        // Run it on the event thread, but avoid
        // stacking a bunch of duplicate events.

        if ( cellChangedRunnable == null )
        {
            cellChangedRunnable = new Runnable()                
            {
                public void run()
                {                
                    if ( isLiveHighlight() )
                    {
                        // The refresh runs with logging off and restores the previous setting even
                        // if the run throws.
                        final boolean  logOff = _doc.logOff;
                        
                        _doc.logOff = true;
                        
                        try
                        {
                            runInMode( 4 );
                        }
                        catch ( Exception ex )
                        {
                            // run cannot throw checked exceptions, so a ConflictException is
                            // wrapped.
                            throw new RuntimeException( ex );
                        }
                        finally
                        {
                            _doc.logOff = logOff;
                        }                
                    } // if
                    cellChangedRunnable = null;
                } // run
            };

            EventQueue.invokeLater( cellChangedRunnable );
        } // if

    } // cellChanged

    /**
     * Same class and same setting of _eachOneOnly.
     */
    public boolean sameKind( AbstractSolver ars )
    {
        return ( ars.getClass() == (Class) this.getClass() )
            && ( _eachOneOnly == ( (HiddenSingleSolver) ars )._eachOneOnly );
    }

    public boolean equals( Object ob )
    {
        if ( ! super.equals( ob ) )
            return false;

        // Adds the each-one setting to the comparison made by super.equals.
        return ( _eachOneOnly == ( (HiddenSingleSolver) ob )._eachOneOnly );
    } // equals

    public static final String   helpPage =
            "simpleTechniques.html#pinned_cells";

    static final long serialVersionUID = 1L;

    static Class        eachOneConstraintClass;

    /**
     * Turns a missing class into NoClassDefFoundError, keeping the original exception as its
     * cause.
     */
    static Class loadClass( String clName )
    {
        try
        {
            return Class.forName( clName );
        }
        catch ( ClassNotFoundException x )
        {
        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause( x );}
    } // loadClass

    /**
     * Only "complex", in any case, selects the general search; any other type value selects
     * each-one areas. Other attributes go to the superclass.
     */
    void setAttr(final String an, final String av)
            throws Exception
    {
        if ( "type".equals( an ) )
        {
            _eachOneOnly = ! "complex".equalsIgnoreCase( av );
            return;
        }
        super.setAttr( an, av );
    } // setAttr

    /**
     * type is written only for the general search; without it setAttr is not called for type and
     * the no-argument constructor's each-one setting stays.
     */
    void appendAttrs( final StringBuffer buf )
    {
        super.appendAttrs( buf );

        if ( ! _eachOneOnly )
        {
            buf.append( " type=\"complex\"" );
        } // if
    } // appendAttrs
} // Class HiddenSingleSolver
