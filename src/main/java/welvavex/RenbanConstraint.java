package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class RenbanConstraint
    extends welvavex.NoDuplicateConstraint
    implements AbstractConstraint.NoDuplicate,
	       AbstractConstraint.Combinable,
               DLXGenerator.GeneratorPropagatorProvider,
               java.io.Serializable
{
    static final long serialVersionUID = 1L;

    public RenbanConstraint( GridModel grid ) { super( grid ); }
    public RenbanConstraint( Collection elems, GridModel grid ) {
	super( elems, grid );
        // Computed after super has added the cells, since it depends on their count and the grid
        // order.
        _forced = getMandatoryInclusions( _cells.size(), _grid._gridSize, _forced );
    }
	
    public void addCell( CellModel cell ) {
        super.addCell( cell );
        /* Invalidate displayName: will be computed lazily.  */
        displayName = null;
    }

    public String getDisplayName() {
        if ( displayName == null ) {
            ParamString pstr = new ParamString( "renbanLabel" );
            pstr.replaceFirst( "_COUNT_",
                                Integer.toString( _cells.size() ) );
            pstr.replaceFirst( "_CELLS_",
                                _grid.getCellsListLabel( _cells ).toString() );
            displayName = pstr.toString();
        }
        return displayName;
    }

    /* -------------------------- NoDuplicate Methods ---------------------------
     */
    public boolean applyBasic( ) {
        if ( _unsolvedCells.isEmpty() )
            return false;
        
        int numCells = _cells.size();
        // A single cell has no interval to enforce.
        if ( numCells <= 1  )
            return false;

        boolean      hasInvalidPossibilities = false;
        if (_forced==null) {
            _forced = getMandatoryInclusions( numCells, _grid._gridSize, _forced);
        }

        /* Get all fixed values....
         */
        MyBitSet       allFixed = new MyBitSet(); 
        getFixedPossibilities( allFixed );

        /* Compute all fixed values AND forced.
         */
        final MyBitSet fixedAndForced = new MyBitSet( allFixed );
        fixedAndForced.unionSet( _forced );

        /* Compute all possible intervals.
         */
        MyBitSet allIntervals = super.getAllPossibilities( null );

        /* Keep all intervals that keeps all fixed and forced.
         */
        MyBitSet possibilities = getAllPossibilities( numCells, _grid._gridSize, fixedAndForced,
                                                      allIntervals );
        
	/* Remove all fixed values...
         */
        possibilities.minusSet( allFixed );

        /* Set possibilities to all unsolved cells...
         */
        for (CellModel cell : (Iterable<CellModel>) _unsolvedCells) {
            // The result is true if any cell reports invalid possibilities.
            hasInvalidPossibilities |=
                cell.limitToPossibilities( possibilities );
        }
        return hasInvalidPossibilities;
    }

    public void checkConflicts()
        throws GridModel.ConflictException
    {
        /* super.checkConflicts() will checks that each cell owns unique value.
         */
        super.checkConflicts();

        /* The interval checks are done only if DocFrame.autoPropagateConstraints.
         */
        if ( !DocFrame.autoPropagateConstraints )
            return;
        
        int numCells = _cells.size();
        if ( numCells <= 1  )
            return;

        if (_forced==null) {
            _forced = getMandatoryInclusions( numCells, _grid._gridSize, _forced);
        }

        /* Get all fixed values....
         */
        MyBitSet       allFixed = new MyBitSet(); 
        getFixedPossibilities( allFixed );

        /* Compute all forced possibilities.
         */
        final MyBitSet fixedAndForced = new MyBitSet( allFixed );
        fixedAndForced.unionSet( _forced );

        /* Compute all possible intervals.
         */
        MyBitSet allIntervals = super.getAllPossibilities( null );

        /* Restrict possible intervals according all fixed.
         */
        MyBitSet cellsPoss = getAllPossibilities( numCells, _grid._gridSize, fixedAndForced,
                                                   allIntervals );

        /* No possibilities implies a combination exception.
         */
        if (    cellsPoss.isEmpty()
		/* The span of the possible values must be able to hold all the cells.
		 */
             ||    cellsPoss.highest()
                 - cellsPoss.lowest() + 1 <  _cells.size() ) 
        {
            throw new NoCombinationException();
        }
    }

    public void didChangeValues()
        throws GridModel.ConflictException
    {
        super.didChangeValues();
        // _forced depends only on the cell count and the grid size.
        _forced = getMandatoryInclusions( _cells.size(), _grid._gridSize, _forced);
        MyNumSet allFixed = peekFixedPossibilities();
        /* The fixed values must form an interval of exactly _cells size.
         */
        if (     allFixed.highest()
               - allFixed.lowest() + 1 != _cells.size() 
           )
        {
            // Example: four cells fixed to 3, 4, 5 and 7 span 5 values and throw; 3, 4, 5 and 6
            // pass.
            throw new ConstraintConflictException();
        }
    }

    /* ------------------- Combinable Methods --------------
     */
    public MyBitSet getUnsolvedPossibilities( MyBitSet possibilities ) {
        if ( possibilities != null )
             possibilities.clear();
        else possibilities = new MyBitSet( );
        MyNumSet[] combs        = getCombinations();
        int        numCombs     = combs.length;
        // The entries are only read here, never altered.
        while ( --numCombs >= 0 ) {
            possibilities.unionSet( (MyBitSet)combs[numCombs] );
        }
        /* For a constraint, we must remove fixed.
         */
        removeFixedPossibilities( possibilities );
        return possibilities;
    }

    public MyNumSet getMandatoryInclusions( MyNumSet retSet, boolean optimized ) {
        if (_forced==null)
            _forced = getMandatoryInclusions( _cells.size(), _grid._gridSize, _forced);
        if ( optimized )
            return getCombiner().getMandatoryInclusions( retSet );
        /* else we should return elems included in every combination!
         */
        if ( retSet!=null && retSet.getClass()==_forced.getClass() )
             retSet.setSet(_forced);
        else retSet     = (MyNumSet)_forced.clone();
        // When retSet cannot be reused, a clone is returned, so callers never hold _forced itself.
        return retSet;
    }

   /* ----------------------------- BackTrackingObjectProvider Methods -------------------
     */
    public DLX.Propagator getPropagator( DLXSolver dlxSolver ) {
        /* No propagator for a constraint associated to a single cell.
         */
        if ( _cells.size() <= 1  )
            return null;
        return new DLXPropagator();
    }

    /* Only the mandatory inclusions are rebuilt after deserialisation.
     */
    private void writeObject( ObjectOutputStream s )
        throws IOException
    {
    }

    private void readObject( ObjectInputStream s )
        throws IOException, ClassNotFoundException
    {
        // Runs after the superclass has restored _cells and _grid, which this computation needs.
        // writeObject adds nothing of its own.
        _forced = getMandatoryInclusions( _cells.size(), _grid._gridSize, _forced );
    }

    private class DLXPropagator
        implements DLX.Propagator
    {
        private int                dlxNumCells;
        private int                dlxColIdx;
        /* Local array of the combinations (intervals) still feasible.
         */
        private MyBitSet[]        dlxCombs;
        private MyBitSet          dlxFixedPoss;
        private MyBitSet          dlxOutEnabledPoss;
        private MyBitSet          dlxOutMandatoryPoss;
        private MyBitSet          dlxInEnabledPoss;
        private MyBitSet          dlxInMandatoryPoss;

        /* ---------------------------- BackTrackingObject Methods ---------------
         */
        public void solverStarted( DLX dlx ) {
            DLXSolver solver = (DLXSolver)dlx;
            // dlxNumCells counts the cells still to be instantiated. didInstanciate and
            // didUninstanciate must stay balanced.
            dlxNumCells          = _cells.size();
            dlxColIdx            = solver.columnIdxForConstraint( RenbanConstraint.this );

            dlxCombs             = getCombinations( dlxNumCells, _grid._gridSize );
            dlxFixedPoss         = new MyBitSet();
            dlxOutEnabledPoss    = new MyBitSet();
            dlxOutMandatoryPoss  = new MyBitSet();
            dlxInEnabledPoss     = new MyBitSet();
            dlxInMandatoryPoss   = new MyBitSet();

            /* Collect the possibilities of the cells and the values of the fixed
             * cells not handled by the solver, then keep only the combinations
             * compatible with them.
             */
            for (CellModel cell : (Iterable<CellModel>) _cells) {
                /* UnionBuilding for fixed and enabled possibilities.
                 */
                dlxInEnabledPoss.unionSet( cell._possibilities );

                // A fixed cell outside the solver is already decided: its value becomes mandatory
                // and the cell no longer counts.
                if ( ! solver.cellToIdx.containsKey( cell ) ) {
                    if ( cell.isFixed() ) {
                        --dlxNumCells;
                        dlxFixedPoss.add( cell._value );
                        dlxInMandatoryPoss.add( cell._value );
                    } else {
                        /* Some unsolved cells are not part of the solver:
                         * we must disactivate ourselves!
                         */
                        solverFinished( solver );
                        return;
                    }
                }
            }

            // Filtering is skipped when every value is enabled and nothing is fixed, since every
            // interval then passes. A new array is built because dlxCombs starts as the shared
            // cached array.
            if (  !_grid._allPossibilities.isEqualTo(dlxInEnabledPoss )
                   || !dlxInMandatoryPoss.isEmpty()
               )
            {
                ArrayList newCombs = new ArrayList( dlxCombs.length );
                for (int i=0;  i<dlxCombs.length;  ++i ) {
                    MyBitSet comb = dlxCombs[i];
                    if (comb.subsetOf( dlxInEnabledPoss ) ) {
                        // Example (grid 9, 3 cells): enabled bits 0-4 with mandatory bit 2 keep
                        // bits 0-2, 1-3 and 2-4.
                        if ( dlxInMandatoryPoss.subsetOf( comb ) )
                            newCombs.add( comb );
                    }
                }
                dlxCombs = (MyBitSet[])
                                    newCombs.toArray( new MyBitSet[newCombs.size()] );
            }
        }

        public void solverFinished( DLX dlx ) {
            dlxCombs            = null;
            dlxInMandatoryPoss  = null;
            dlxInEnabledPoss     = null;
            dlxOutMandatoryPoss = null;
            dlxOutEnabledPoss = null;
            dlxFixedPoss = null;
        }
        public void didInstanciate( DLX dlx, DLX.Node node ) {
            --dlxNumCells;
        }
        public void didUninstanciate( DLX dlx, DLX.Node node ) {
            ++dlxNumCells;
        }

        /* ---------------------------------- Propagator Methods ------------------------------
         */
        public boolean revise( DLX dlx ) {
            if ( dlxCombs == null )
                /* Solver Finished.
                 */
                return true;

            if ( dlxNumCells == 0 )
                /* All cells are instanciated: nothing left to revise.
                 */
                return true;

            // A negative index means the solver has no column for this constraint.
            if ( dlxColIdx < 0 )
                return true;

            final DLXSolver solver = (DLXSolver)dlx;
            
            /* Get possibilities by reference!
             */
            if ( !solver.getConstraintPossibilities(
                                         dlxColIdx,
                                         dlxInEnabledPoss,
                                         dlxInMandatoryPoss
                                    )
               )
            {
                /* A conflict occurs!
                 */
                return false;
            }            
            // Values fixed outside the matrix are not in the column, so they are added back before
            // matching.
            dlxInEnabledPoss.unionSet( dlxFixedPoss );
            dlxInMandatoryPoss.unionSet( dlxFixedPoss );

            final int numCombs = dlxCombs.length;

            dlxOutEnabledPoss   .clear();
            dlxOutMandatoryPoss .clear();

            boolean     noCombinationYet = true;
            for (int i=0;  i<numCombs;  ++i ) {
                 MyBitSet comb = dlxCombs[i];
                 /* Does the combination has unfeasible value? So skip!
                  */
                 if (    !comb             .subsetOf   ( dlxInEnabledPoss   )
                          || !dlxInMandatoryPoss.subsetOf   ( comb )
                    )
                 {
                      continue;
                 }
                 /* This combination is feasible.
                  */
                 dlxOutEnabledPoss .unionSet ( comb );

                 if ( noCombinationYet ) {
                      /* First possible combination...
                       */
                     noCombinationYet = false;
                     dlxOutMandatoryPoss.setSet( comb );
                 } else {
                      dlxOutMandatoryPoss.intersectSet( comb );
                 }

/**/if ( dlxInEnabledPoss.subsetOf( dlxOutEnabledPoss ) ) {
     // Once both conditions hold, further intervals can only leave both sets unchanged, so
     // stopping early loses nothing.
     if ( dlxOutMandatoryPoss.isEqualTo( dlxInMandatoryPoss ) )
        /* The feasible combinations collected so far already allow
         * every enabled possibility: nothing can be restricted.
         */
         return true;
    }
            }
 
            // The in set now holds the values to disable and the out set holds the newly mandatory
            // values. setConstraintPossibilities receives these differences.
            dlxInEnabledPoss.minusSet( dlxOutEnabledPoss );
            dlxOutMandatoryPoss.minusSet( dlxInMandatoryPoss );

            // With no feasible interval, both out sets are empty, so every enabled value is passed
            // for disabling before false is returned.
            solver.setConstraintPossibilities
                    ( dlxColIdx, dlxInEnabledPoss, dlxOutMandatoryPoss );

            /* No feasible combination at all means a conflict.
             */
            return !noCombinationYet;
        }

        public boolean isValidSolution( DLX dlx ) {
            if ( dlxCombs == null )
                /* Solver Finished.
                 */
                return true;

            if ( dlxNumCells == 0 )
                /* All cells are instanciated.
                 */
                return true;
            
            // Not yet valid while any cell of the constraint remains uninstantiated.
            return false;
        }
    }

    /* Combinations are cached per grid order and number of cells,
     * shared by all instances of the class.
     */
    private static final java.util.HashMap intValsToNumCells = new java.util.HashMap();
        
    /**
     * Synchronized because the cache is static and shared by every instance. Callers must not
     * modify the returned array or its sets.
     */
    static synchronized
    public MyBitSet[] getCombinations( int numCells, int gridOrder ) {
        Integer         gridOrderObj = new Integer( gridOrder );
        Integer         numCellsObj  = new Integer( numCells );
        HashMap         numCellsHash = (HashMap)intValsToNumCells.get( gridOrderObj );
        if ( numCellsHash==null) {
            numCellsHash = new HashMap();
            intValsToNumCells.put( gridOrderObj, numCellsHash );
        }
        MyBitSet[] ret = (MyBitSet[])numCellsHash.get( numCellsObj );
        if ( ret==null ) {
            // Requires numCells <= gridOrder + 1, or the array size is negative, and gridOrder
            // must fit the 32 bits of the int mask. Example: gridOrder 9 and numCells 3 give 7
            // intervals, with masks 0b111, 0b1110 up to 0b111000000.
            int numComb = gridOrder - numCells + 1;
            ret         = new MyBitSet[numComb];
            // Stored before it is filled. The lock keeps other callers from seeing it half-built.
            numCellsHash.put( numCellsObj, ret );
            int base    = (1<<numCells) - 1;
            int comb    = 0;
            while (comb < numComb) {
                ret[comb] = new MyBitSet(base);
                comb++; base <<= 1;
            }
        }
        return ret;
    }

    /* Build an MyBitSet containing all valid possibilities according restrictions.
     * restriction is a list of possibilities which a valid combination must include;
     * possibilities bounds the values a valid combination may use.
     */
    static 
    public MyBitSet getAllPossibilities( int                         numCells,
				      int                         gridOrder,
				      MyBitSet                    restriction,
				      MyBitSet                    possibilities
                                    )
    {
        MyBitSet ret = new MyBitSet();

        int       niblings = restriction.count();
        // Filtering is skipped here, so the result can include values outside 'possibilities'.
        if ( niblings >= numCells ) {
            /* As many restrictions as elems in combinations:
             * the restriction itself is returned when it is an interval.
             */
            if ( restriction.highest() - restriction.lowest() + 1 == numCells )
                ret.setSet( restriction );
            return ret;
        }
           
        MyBitSet[] combs = getCombinations( numCells, gridOrder );
        
        if ( combs==null )
            return ret;

        int        numCombs     = combs.length;
        // Example: grid 9, 3 cells and restriction bit 4 pass the intervals at bits 2-4, 3-5 and
        // 4-6, giving bits 2-6 when all of them lie in possibilities.
        while ( --numCombs >= 0 ) {
            MyBitSet comb = combs[ numCombs];
            /* These are the filters...
             */
            if(     !restriction.subsetOf( comb )
                   ||    !comb.subsetOf( possibilities )
                )
            {
                continue;
            }
            ret.unionSet( comb );
        }
        return ret;
    }

    /* Returns the values included in every combination
     * (intersection of the first interval of the interval sequence
     * with the last one).
     * The result may be empty.
     */
    static
    public MyBitSet getMandatoryInclusions( int numCells, int gridOrder, MyNumSet retSet) {
        /* retSet is reused only if it is a MyBitSet.
         */
        MyBitSet ret;
        if (   retSet == null
             || !(retSet instanceof MyBitSet)
           )
        {
            ret = new MyBitSet();
        } else {
            ret = (MyBitSet)retSet;
            ret.clear();
        }
        
        // With 2*numCells <= gridOrder, the first and last intervals are disjoint. Example: 4
        // cells in 9 give bits 0-3 and 5-8.
        if ( 2 * numCells <= gridOrder ) {
            /* Nothing sure...
             */
            return ret;
        }
        /* gridOrder < (2 * numCells)
         */
        MyBitSet[] combins = getCombinations( numCells, gridOrder );
        if ( combins==null || combins.length==0 )
            return ret;

        // Every interval lies between the first and the last, so their intersection is common to
        // all. Example: 5 cells in 9 give bits 0-4 and 4-8, leaving bit 4.
        ret.setSet( combins[0] );
        if ( combins.length > 1 )
            ret.intersectSet( combins[combins.length-1] );
        return ret;
    }
}
