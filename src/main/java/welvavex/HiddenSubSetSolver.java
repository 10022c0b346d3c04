/*
 * Searches for hidden subsets, trying subset lengths from the shortest up and stopping at the
 * first length that yields any. For each length, runInMode walks the constraints with nonets
 * sorted first, and asks a reusable HiddenSubSetGetter to find and score a subset in each one. It
 * keeps the best-scoring getter and then acts on it according to the mode. Constraints that hold
 * no subset of a given length get a per-length solve flag, so later passes skip them. The getter
 * first clears naked subsets out of the area's cells, then matches values to the cells that can
 * hold them.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class HiddenSubSetSolver extends AbstractSubSetSolver implements Serializable
{
    /**
     * When true, only each-one constraints are searched, except in live highlight mode. When
     * false, all constraints are searched and the general rule is used. setAttr and appendAttrs
     * read and write this as the "type" attribute.
     */
    boolean           _eachOneOnly;

    public HiddenSubSetSolver()
    {
        _eachOneOnly = true;
    } // ctor

    public HiddenSubSetSolver( int inSize, boolean eachOneOnly )
    {
        super( inSize );
        _eachOneOnly = eachOneOnly;
    } // ctor

    public String getName()
    {
        ParamString    instStr = new ParamString( _eachOneOnly
                                                      ? "HiddenSubSetSolverName"
                                                      : "GeneralHiddenSubSetSolverName" );
        instStr.replaceFirst( "_COUNT_", nameForCount( _maxSize ) );
        return instStr.toString();
    }

    public String getDefaultID()
    {
        // The ID is the prefix plus the size, or "+" for sizes of 10 or more. For example, an
        // each-one solver with _maxSize 3 gives "H3", and a general one with _maxSize 12 gives
        // "GH+".
        return new StringBuffer( _eachOneOnly ? "H" : "GH" )
                .append( _maxSize < 10 ? Integer.toString( _maxSize ) : "+" )
                .toString();
    }

    public String getHelpPage()
    {
        return helpPage;
    }

    public void solveMsg(
                 GridModel.CellSet subSetCells,
                 MyBitSet        hiddenPossibilities,
                 AbstractConstraint constraint )
    {
        StringBuffer   listStr = _doc._grid.getCellsListLabel( subSetCells );

        // The message key depends on the kind of constraint the subset was found in, not on
        // _eachOneOnly.
        ParamString    instStr = new ParamString( ( constraint instanceof EachOneConstraint )
                                                      ? "HiddenSubSetSolveMsg" : "GeneralHiddenSubSetSolveMsg" );
        instStr.replaceAll( "_CELLS_", listStr.toString() );
        instStr.replaceFirst( "_COUNT_", nameForCount( hiddenPossibilities.count() ) );
        instStr.replaceAll( "_POSSIBILITIES_", _doc._grid.stringForPossibilities( hiddenPossibilities ) );
        instStr.replaceAll( "_AREA_", constraint.getDisplayName() );
        _doc.addLogString( instStr.strBuf );
    } // solveMsg

    public void foundMsg( int numFound, AbstractConstraint constraint )
    {
        ParamString    instStr = new ParamString( ( constraint instanceof EachOneConstraint )
                                                ? "HiddenSubSetFoundMsg" : "GeneralHiddenSubSetFoundMsg" );
        instStr.replaceFirst( "_COUNT_", nameForCount( numFound ) );
        _doc.setClueMessage( instStr.toString() );
    }

    public void cantSolveMsg()
    {
        String       msg = WelvaVex.getResString( _eachOneOnly ? "HiddenSubSetCantSolveMsg" : "GeneralHiddenSubSetCantSolveMsg" );
        _doc.setWarningMessage( msg );
    }

    public void bigClueMsg(
                    GridModel.CellSet subSetCells,
                    MyBitSet        hiddenPossibilities,
                    AbstractConstraint constraint )
    {
        StringBuffer   listStr = _doc._grid.getCellsListLabel( subSetCells );

        // Unlike solveMsg and foundMsg, the key here is chosen by _eachOneOnly.
        ParamString    instStr = new ParamString( _eachOneOnly ? "HiddenSubSetBigClueMsg" : "GeneralHiddenSubSetBigClueMsg" );
        instStr.replaceAll( "_CELLS_", listStr.toString() );
        instStr.replaceFirst( "_COUNT_", nameForCount( hiddenPossibilities.count() ) );
        instStr.replaceAll( "_POSSIBILITIES_", _doc._grid.stringForPossibilities( hiddenPossibilities ) );
        instStr.replaceAll( "_AREA_", constraint.getDisplayName() );
        _doc.setClueMessage( instStr.toString() );
    } // bigClueMsg

    /**
     * Mode 0 highlights, 1 gives a clue, 2 a big clue, 3 solves and 4 live-highlights. The method
     * returns true as soon as one subset length produces a result, and false if no length does.
     */
    public boolean runInMode( int mode )
        throws GridModel.ConflictException
    {
        GridModel      grid = _doc._grid;
        final int      gridSize = grid._gridSize;

        HiddenSubSetGetter    thisSet = new HiddenSubSetGetter();
        HiddenSubSetGetter    savedSet = null;

        // Length of the longest subset that can exist
        int       maxSubSetLen = gridSize / 2;
        // The cap starts at half the grid size, so a 9-cell grid gives 4. _maxSize lowers it only
        // when it is above 1 and the mode is not live highlight, so live highlighting always
        // searches up to half the grid.
        if ( ( maxSubSetLen > _maxSize ) && ( _maxSize > 1 )
          && ( mode != 4 ) )
        {
            maxSubSetLen = _maxSize;
        } // if

        // Minimum subset
        int       minSubSetLen = _minSize;

        ArrayList  areasToSearch;

        // Live highlight mode searches every constraint, even for a solver limited to each-one
        // constraints.
        if ( _eachOneOnly && ( mode != 4 ) )
        {
            areasToSearch = new ArrayList();
            grid.getConstraintsOfClass(
                 grid._constraints, eachOneConstraintClass == null ?
                 ( eachOneConstraintClass = loadClass( "welvavex.EachOneConstraint" ) )
                 :  eachOneConstraintClass, areasToSearch );
        }
        else
        {
            areasToSearch = new ArrayList( grid._constraints );
        } // if

        // Sort the constraint list, putting the nonets ahead
        // of regular rows and columns
        Collections.sort( areasToSearch, AbstractConstraint.getNonetsFirstComparator() );
        int           numAreas = areasToSearch.size();

        // Shorter subsets are tried first, and the return inside this loop means longer lengths
        // are only tried when every shorter length found nothing.
        for ( int subSetLen = minSubSetLen ; subSetLen <= maxSubSetLen ; subSetLen ++ )
        {
            // The flag is per length, for example "HiddenSubSet3", so a constraint flagged for one
            // length is still searched at other lengths.
            String    flagForThisSubsetLen = "HiddenSubSet" + subSetLen;

            for ( int areai = 0 ; areai < numAreas ; areai++ )
            {
                AbstractConstraint rc = (AbstractConstraint) areasToSearch.get( areai );
                if ( rc.isSolved()
                  || ( ! rc.areAllNeq() )
                  || ( rc instanceof AbstractInference )
                  || rc.hasSolveFlag( flagForThisSubsetLen ) )
                    continue;

                // See if there is such a set in this constraint,
                // and if so, get its properties.
                // Flag it as useless if there is no such set.
                if ( ! thisSet.findHiddenSubset( rc, subSetLen ) )
                {
                    // The flag marks this constraint as holding no subset of this length, so later
                    // runs skip it.
                    rc.addSolveFlag( flagForThisSubsetLen );
                    continue;
                } // if

                // A negative compareTo means thisSet scores better. After the swap, savedSet holds
                // the best so far and the old best object becomes scratch space for the next
                // search. On the first hit savedSet was null, so a new scratch getter is made.
                if ( ( savedSet == null ) || ( thisSet.compareTo( savedSet ) < 0 ) )
                {
                    // This set is better, swap them.
                    HiddenSubSetGetter  whatever = thisSet;
                    thisSet = savedSet;
                    savedSet = whatever;
                    // Stopping at the first best set that creates a single leaves the remaining
                    // areas unscanned at this length.
                    if ( savedSet.numSingles != 0 )
                        break; // a set that leads to a single is good enough.
                    if ( thisSet == null )
                    {
                        thisSet = new HiddenSubSetGetter();
                    } // if
                } // if
            } // for areai

            if ( savedSet != null )
            {
                // Perform the action we are supposed to do
                // with the best set found.

                switch ( mode )
                {
                    case 3: // full solve
                    {
                        // Each subset cell is limited to the hidden values, which strips away
                        // every other possibility.
                        for ( CellModel cell : (Iterable<CellModel>) savedSet.subSetCells )
                        {
                            cell.limitToPossibilities( savedSet.hiddenPossibilities );
                        }

                        solveMsg(
                                savedSet.subSetCells,
                                savedSet.hiddenPossibilities,
                                savedSet.constraint );

                        _numSolve ++ ;
                        break;
                    } // case 3

                    // Both highlight modes fall through to the clue message, whose count is the
                    // number of hidden values.
                    case 0: // highlight all
                    case 4: // live highlight
                        _doc.mGridView.highlightCells( savedSet.subSetCells );
                        // fall through
                    case 1: // clue
                        foundMsg( savedSet.hiddenPossibilities.count(), savedSet.constraint );
                    break;

                    case 2: // big clue
                        bigClueMsg( savedSet.subSetCells, savedSet.hiddenPossibilities, savedSet.constraint );
                    break;
                } // switch

                // Let the caller know something happened
                return true;
            } // if
        } // for subSetLen

        // If we get here, we found nothing to do.
        return false;
    } // runInMode

    public boolean sameKind( AbstractSolver ars )
    {
        // Two solvers are the same kind only if they have the same class and the same each-one
        // setting.
        return ( ars.getClass() == (Class) this.getClass() )
            && ( _eachOneOnly == ( (HiddenSubSetSolver) ars )._eachOneOnly );
    }

    public boolean equals( Object ob )
    {
        if ( ! super.equals( ob ) )
            return false;

        return ( _eachOneOnly == ( (HiddenSubSetSolver) ob )._eachOneOnly );
    } // equals

    void setAttr(final String an, final String av)
            throws Exception
    {
        if ( "type".equals( an ) )
        {
            // Any value other than "complex", compared without case, makes the solver each-one
            // only.
            _eachOneOnly = ! "complex".equalsIgnoreCase( av );
            return;
        }
        super.setAttr( an, av );
    } // setAttr

    void appendAttrs( final StringBuffer buf )
    {
        super.appendAttrs( buf );

        // Only the non-default complex setting is written, which matches the default that setAttr
        // restores.
        if ( ! _eachOneOnly )
        {
            buf.append( " type=\"complex\"" );
        } // if
    } // appendAttrs

    public static final String  helpPage =
            "simpleTechniques.html#hidden_subset";

    static final long serialVersionUID = 1L;

    /**
     * The class is looked up once by name and cached here by runInMode.
     */
    static Class        eachOneConstraintClass;

    static Class loadClass( String clName )
    {
        try
        {
            return Class.forName( clName );
        }
        catch ( ClassNotFoundException x )
        {
        // The checked lookup failure is rethrown as an Error, with the original exception kept as
        // its cause.
        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause( x );}
    } // loadClass

    /**
     * Reusable scratch storage and score for one candidate subset. Every field is overwritten by
     * each findHiddenSubset call, so a getter describes only the most recent constraint it
     * searched. Its arrays are sized to the grid size.
     */
    class HiddenSubSetGetter implements Comparable
    {
        AbstractConstraint      constraint;
        final GridModel.CellSet    cells;
        /**
         * Holds the working cells in index order, and these indexes are the bit positions used in
         * flags.
         */
        final CellModel[]          cellsArray;
        /**
         * flags[v] has bit i set when the cell at index i can hold the value v.
         */
        final int[]                flags;
        final MyBitSet             subSetIndexes;
        final MyBitSet             hiddenPossibilities;
        final MyBitSet             nakedPossibilities;
        final MyBitSet             possibilities;
        final MyBitSet             allPoss;
        /**
         * Passed back to getUnsolvedMandatoryInclusions on each call so that the set can be
         * reused.
         */
        MyNumSet                mustHave = null;
        final GridModel.CellSet    subSetCells;
        final GridModel.CellSet    cellBuddies;
        final GridModel.CellSet    commonBuddies;
        final HashSet              constraintsRemoved;
        NakedSubsetInference infer;

        /**
         * Counts the cells, and the other-area placements, that the subset would reduce to a
         * single option. It is the first sort key in compareTo.
         */
        int                     numSingles;
        int                     minPossLeft;
        int                     minCellLeft;
        /**
         * Total possibilities removed from the subset cells, which is the second sort key.
         */
        int                     numPossRemoved;

        HiddenSubSetGetter()
        {
            GridModel      grid = _doc._grid;

            cells = grid.newCellSet();
            cellsArray = new CellModel[grid._gridSize];
            flags = new int[grid._gridSize];
            subSetIndexes = new MyBitSet();
            hiddenPossibilities = new MyBitSet();
            nakedPossibilities = new MyBitSet();
            possibilities = new MyBitSet();
            allPoss = new MyBitSet();
            subSetCells = grid.newCellSet();
            cellBuddies = grid.newCellSet();
            commonBuddies = grid.newCellSet();
            constraintsRemoved = new HashSet();
        } // ctor

        boolean findHiddenSubset( AbstractConstraint inConstraint, int subSetSize )
        {
            GridModel    grid = _doc._grid;

            constraint = inConstraint;
            infer = null;
            cells.clear();
            hiddenPossibilities.clear();
            subSetCells.clear();
            commonBuddies.clear();
            constraintsRemoved.clear();

            numPossRemoved = 0;
            numSingles = 0;
            // 99 acts as "none yet", so Math.min takes the first real count. minCellLeft stays 99
            // if no other constraint scores a removed value.
            minCellLeft = 99;
            minPossLeft = 99;

            int        numCells = inConstraint._unsolvedCells.size();

            // At least one cell outside the subset must remain, or the subset would cover the
            // whole area.
            if ( numCells <= subSetSize )
            {
                return false;
            }

            // The set of all numbers that must actually appear
            // among the unsolved cells here. If there are fewer
            // of them than the subset size, there is no such subset.
            mustHave = inConstraint.getUnsolvedMandatoryInclusions( mustHave );

            // The subset's values must all be mandatory, so too few of them rules the subset out.
            if ( mustHave.count() < subSetSize )
            {
                return false;
            }

            cells.setSet( inConstraint._unsolvedCells );

            // Removing all naked subsets at once narrows down
            // the cells and the values to consider.
            if ( grid.removeAllNakedSubsets( cells, false, nakedPossibilities ) )
            {
                // When any change is made here on behalf of a naked
                // subset, bail out if the rest has gotten too small.
                mustHave.minusSet( nakedPossibilities );
                // Values that the naked subsets account for cannot be part of the hidden subset.
                if ( mustHave.count() < subSetSize )
                    return false;

                // The cell set may have shrunk, so the count and the array indexes below refer to
                // the reduced set.
                numCells = cells.size();

                if ( numCells <= subSetSize )
                    return false;
            } //  if

            // For each value, flag the cells that can hold it
            cells.toArray( cellsArray );
            // flags is reused between calls, so it must be zeroed before new bits are ORed in.
            Arrays.fill( flags, 0 );

            subSetIndexes.clear();
            allPoss.clear();

            int         allPossCells = 0;
            for ( int cellIndex = 0 ; cellIndex < numCells ; cellIndex ++ )
            {
                CellModel      cell = cellsArray[cellIndex];

                possibilities.setSet( cell._possibilities );
                // Only mandatory values matter, so a cell with none of them cannot take part in
                // the subset.
                possibilities.intersectSet( mustHave );

                if ( possibilities.isEmpty() )
                    continue;

                // allPoss collects all the possibilities of the candidate cells, not just the
                // mandatory ones, for the general test below.
                allPoss.unionSet( cell._possibilities );                    
                subSetIndexes.add( cellIndex );
                allPossCells ++ ;
                for ( int i = possibilities.lowest() ; i >= 0 ; i = possibilities.next( i + 1 ) )            
                {
                    // For example, if the cell at index 2 can hold 5, then bit value 4 is ORed
                    // into flags[5].
                    flags[i] |= ( 1 << cellIndex );
                } // for i
            } // for cell
            
            if ( inConstraint instanceof EachOneConstraint )
            {
                // The result must be exactly one subset, after which hiddenPossibilities and
                // subSetIndexes are read as its values and cells.
                int       howMany =
                    AbstractSubSetSolver.findSubset(
                                            flags, grid._gridSize,
                                            subSetSize,
                                            hiddenPossibilities,
                                            subSetIndexes,
                                            true );
                if ( howMany != 1 )
                {
                    return false;
                }
            }
            else
            {
                // For the general solution, the hidden subset must
                // include ALL the remaining possibilities in the constraint.
                int        numMustHave = mustHave.count();

                // All candidate cells form the subset here, and the requested size is not checked.
                // For example, take 4 cells with mandatory {1,2}, where only two cells, together
                // holding {1,2,7}, can take them. Then 2 equals 2, 2 is less than 4 and 2 is less
                // than 3, so the test passes.
                if ( !
                     ( ( allPossCells == numMustHave )
                       && ( allPossCells < numCells )
                       && ( allPossCells < allPoss.count() )
                     )
                  )
                {
                    return false;
                } // if
                
                hiddenPossibilities.setSet( mustHave );
            } // if

            if ( subSetIndexes.count() == 0 )
                return false;

            // If we get here, then it is down to a successful conclusion

            subSetCells.clear();
            constraintsRemoved.clear();
            // allPoss is rebuilt below from the subset cells and then cut down to the values that
            // would be removed.
            allPoss.clear();

            // Collect the subset cells and score what limiting
            // them to the hidden possibilities would remove
            for ( int subSetCellIndex = subSetIndexes.lowest() ;
                  subSetCellIndex >= 0 ;
                  subSetCellIndex = subSetIndexes.next( subSetCellIndex + 1 ) )
            {
                CellModel      currentCell = cellsArray[subSetCellIndex];
                
                subSetCells.add( currentCell );

                // For example, a cell holding {2,5,8} with hidden values {2,5} keeps 2 and loses
                // 1.
                int            possLeft = hiddenPossibilities.countIntersections( currentCell._possibilities );
                if ( possLeft == 1 )
                    numSingles ++ ;
                minPossLeft = Math.min( minPossLeft, possLeft );                    
                numPossRemoved += ( currentCell._possibilities.count() - possLeft );
                allPoss.unionSet( currentCell._possibilities );
                // Collects every no-duplicate constraint of the subset cells, including the
                // searched area, for the buddy scoring below.
                constraintsRemoved.addAll( currentCell._noDupConstraints );
            } // for cell

            // Keep only the possibilities that would be removed
            allPoss.minusSet( hiddenPossibilities );
            // The subset is registered with the grid as a naked subset, and the returned inference
            // is kept.
            infer = grid.addNakedSubset( subSetCells, hiddenPossibilities );

            // Score the cells left for the removed possibilities
            // in the other constraints of the subset cells.
            for ( Iterator co = constraintsRemoved.iterator() ; co.hasNext() ; )
            {
                AbstractConstraint      constraint = (AbstractConstraint) co.next();
                if ( constraint instanceof AbstractInference )
                    continue;

                // These are the unsolved cells of that constraint outside the subset, which are
                // the ones that could still take a removed value.
                commonBuddies.setSet( constraint._unsolvedCells );
                commonBuddies.removeAll( subSetCells );

                for ( int possi = allPoss.lowest() ; possi >= 0 ; possi = allPoss.next( possi + 1 ) )
                {
                    // Only possibilities that the constraint
                    // must still contain
                    if ( ! constraint.isUnsolvedMandatoryInclusion( possi ) )
                        continue;

                    // Counts the remaining cells that can still hold possi. A count of 1 means
                    // that value becomes a hidden single there.
                    int         buddiesLeft = commonBuddies.countIntersections( grid._cellsWithValue[possi] );

                    if ( buddiesLeft == 1 )
                           numSingles ++ ;
                    minCellLeft = Math.min( minCellLeft, buddiesLeft );
                } // for possi
            } // for constraint

            return true;
        } // findHiddenSubset

        /**
         * A negative result means this getter is better. For example, with this numSingles 2 and
         * the other's 1, the result is 1 - 2 = -1.
         */
        public int compareTo( Object at )
        {
            HiddenSubSetGetter   ars = (HiddenSubSetGetter) at;

            // First, whichever one leads to more hidden singles wins.
            int      cmp = ars.numSingles - numSingles;
            if ( cmp != 0 ) return cmp;

            // Next, whichever one removes the most possibilities wins
            cmp = ars.numPossRemoved - numPossRemoved;
            if ( cmp != 0 ) return cmp;

            // As a tie breaker, minimize the number of possibilities left
            // and the number of cells left.
            return ( minPossLeft + minCellLeft )
                 - ( ars.minPossLeft + ars.minCellLeft );
        } // compareTo

    } // HiddenSubSetGetter

} // class HiddenSubSetSolver
