package welvavex;

import java.util.Arrays;

/* The Remote Pair technique (RP):
 *
 * Starting from a cell with exactly two possibilities, the chain of buddy cells
 * holding the same pair is built, coloring the cells alternately.
 * Cells seeing cells of both colors can't hold any value of the pair,
 * so the pair can be removed from them.
 */
public class RemotePairSolver extends AbstractSolver implements java.io.Serializable
{
    public static final String helpPage = "chainsTechniques.html#remote_pair";
    static final long serialVersionUID = 1L;

    public String getName()     { return WelvaVex.getResString("RemotePairSolverName"); }
    public String getDefaultID(){ return "RP"; }
    public String getHelpPage() { return helpPage; }

    public void solveMsg( 
            GridModel.CellSet locked, MyBitSet possibilities, GridModel.CellSet targets )
    {
        StringBuffer cellsLabel    = 
            _doc._grid.getCellsListLabel( locked );
        StringBuffer targetsLabels = 
            _doc._grid.lockedCellsBuddiesString( locked, targets );
        
        ParamString pstr = new ParamString( "RemotePairSolveMsg" );
        // _CELLS_ must come before _CELLS_REMOVE_ in the message text, or replaceFirst would match
        // the prefix of _CELLS_REMOVE_ instead.
        pstr.replaceFirst( "_CELLS_", cellsLabel.toString() );
        pstr.replaceAll ( "_POSSIBILITIES_",
                            _doc._grid.stringForPossibilities( possibilities ) );
        pstr.replaceFirst( "_CELLS_REMOVE_", targetsLabels.toString() );
        _doc.addLogString( pstr.strBuf );
    }    
    public void foundMsg( MyBitSet loks ) {
        ParamString pstr = new ParamString( "RemotePairFoundMsg" );
        pstr.replaceAll( "_POSSIBILITIES_",
                         _doc._grid.stringForPossibilities( loks ) );
        _doc.setClueMessage( pstr.toString() );
    }    
    public void cantSolveMsg() {
        _doc.setWarningMessage( WelvaVex.getResString("RemotePairCantSolveMsg") );
    }    
    public void bigClueMsg( GridModel.CellSet locked, MyBitSet possibilities )
    {
        StringBuffer cellsLabel    = 
            _doc._grid.getCellsListLabel( locked );
        ParamString pstr = new ParamString( "RemotePairBigClueMsg" );
        pstr.replaceFirst ( "_CELLS_", cellsLabel.toString() );
        pstr.replaceFirst ( "_POSSIBILITIES_",
                            _doc._grid.stringForPossibilities( possibilities ) );
        _doc.setClueMessage( pstr.toString() );
    }

    public boolean runInMode( int targetMode )
        throws GridModel.ConflictException
    {
        final GridModel       grid     = _doc._grid;

        // These arrays and sets are allocated once and reused for every start cell. forbids alone
        // is never cleared, so it covers the whole call.
        boolean[]     colorPredFalse  = null;
        GridModel.CellSet   forbids             = null;
        GridModel.CellSet   starts              = null;
        GridModel.CellSet   lockedAllPoss       = null;
        GridModel.CellSet   lockedColorPredsF   = null;
        GridModel.CellSet   lockedColorPredsT   = null;
        GridModel.CellSet   buddies             = null;
        GridModel.CellSet   bi2                 = null;
        
        for (CellModel start : (Iterable<CellModel>) grid._unsolvedCells) {
            // A cell already in an earlier chain would only rebuild that same chain.
            if (forbids != null && forbids.contains(start) )
                continue;
            
            /* Only pair cells can begin a remote pair chain!
             */
            if ( start.countPossibilities() !=2 )
                continue;
            
            final MyBitSet axePoss = start._possibilities;
            /* Cells whose possibilities lie within the pair of the start cell.
             */
            starts = grid.getCellsWithPossibilities( axePoss, starts );

            /* Color of each visited cell of the chain.
             */
            if (colorPredFalse==null)
                 colorPredFalse = new boolean[grid._cells.length];
            else Arrays.fill( colorPredFalse, false ); 

            /* Cells of the chain.
             */
            if ( lockedAllPoss       == null ) lockedAllPoss     = grid.newCellSet();
            else                               lockedAllPoss.clear();

            /* Buddies of the cells of each color.
             */
            if ( lockedColorPredsF   == null ) lockedColorPredsF = grid.newCellSet();
            else                               lockedColorPredsF.clear();

            if ( lockedColorPredsT   == null ) lockedColorPredsT = grid.newCellSet();
            else                               lockedColorPredsT.clear();

            /* Cells already part of an explored chain.
             */
            if ( forbids==null )
                 forbids = grid.newCellSet();

            /* Cells still to be explored.
             */
            if ( bi2      == null ) bi2 = grid.newCellSet();
            else                    bi2.clear();

            bi2.add( start );

            while ( !bi2.isEmpty() ) {
                final CellModel   predCell  = bi2.firstCell(); bi2.remove( predCell );
                lockedAllPoss.add( predCell );
                /* Buddies of the current cell within 'starts',
                 * not yet part of the chain.
                 */
                buddies = predCell.getBuddies( buddies );
                buddies.retainAll( starts );
                // Removing the chain cells keeps the walk from revisiting them.
                buddies.removeAll( lockedAllPoss );

                // false marks the start cell's color. Each pair buddy gets the opposite color of
                // the cell it was reached from.
                final boolean  colorPred     = colorPredFalse[predCell._index];
                final GridModel.CellSet  lockedColor = 
                    colorPred ?  lockedColorPredsT : lockedColorPredsF;

                // The T set gathers buddies of true-colored cells and the F set gathers buddies of
                // false-colored ones, so their intersection sees both colors.
                lockedColor.addAll( buddies );
                final boolean nPredColor = !colorPred;
                
                for (final CellModel buddy : (Iterable<CellModel>) buddies) {
                    // Only buddies holding exactly the start pair extend the chain.
                    if (!axePoss.equals(buddy._possibilities))
                        continue;

                    bi2                  .add        ( buddy );
                    colorPredFalse[buddy._index] = nPredColor;
                }
            }
            /* At this point lockedAllPoss contains the cells of the full chain
             */
            forbids.addAll( lockedAllPoss );

            // Short chains are still recorded in forbids above, so they are not walked again from
            // another of their cells.
            if (lockedAllPoss.size() < 4) {
                /* Chain too short.
                 */
                continue;
            }

            /* Cells seeing both colors, excluding the chain itself.
             */
            lockedColorPredsF.retainAll( lockedColorPredsT );
            // The intersection is kept in lockedColorPredsF, which then serves as the removal
            // targets.
            lockedColorPredsF.removeAll( lockedAllPoss );
            if ( lockedColorPredsF.isEmpty() )
                continue;

            /* At this point a solution has been found 
             */
            GridModel.CellSet       removables;

            // Modes 0 and 4 highlight and then share mode 1's message. Only mode 3 changes the
            // grid and counts a solve.
            switch ( targetMode ) {
            case 0 :
            case 4 :
                _doc.mGridView.highlightCells( lockedAllPoss );
                _doc.mGridView.highlightCells( lockedColorPredsF, 2, false );       
                /* fall through */
            case 1 :
                foundMsg( axePoss );
                break;
            case 2 :
                bigClueMsg( lockedAllPoss, axePoss );
                break;
                
            case 3 :
                removables =  lockedColorPredsF;
                for (final CellModel removable : (Iterable<CellModel>) removables) {
                    removable.removePossibilities( axePoss );
                }
                solveMsg( lockedAllPoss, axePoss, removables );
                _numSolve++;
                break;
            default :
                break;
            }
            // Every mode, even an unknown one, stops at the first chain with targets, so one call
            // handles at most one chain.
            return true;
        }
        // Reached when no chain of four or more cells has an outside cell seeing both colors.
        return false;
    }    
}
