/*
 * Keeps two cells equal, both on the live grid and inside the DLX search. When the grid has
 * duplicated values, "equal" also covers any value in the same class as given by
 * getEqualPossibilities. On the grid, canSolve tests whether narrowing would change anything,
 * applyConstraint and doSolve narrow both cells to their shared values, and checkConflicts throws
 * once the cells can no longer match. didChangeValues replaces the constraint through
 * reverseRelation once the two values differ. For DLX, getPropagator returns a new inner
 * propagator that counts how many of the two cells hold a value and prunes the other cell's
 * column. The custom serialization writes and reads only cageOper.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EqualConstraint
    extends RelationalConstraint
    implements DLXSolver.PropagatorProvider, Serializable
{

    static final String relStr = "=";

    /**
     * Null when built with the three-argument constructor; it sets the result string, selects the
     * builder-based display name and is handed to reverseRelation to create a cage constraint.
     */
    CageOperator cageOper;

    /**
     * solverStarted must run before the other callbacks because it sets the columns and bit sets.
     * solverFinished leaves it in an inert state with no columns, a count of 2 and isSatisfied
     * true, so revise and isValidSolution then return true.
     */
    private class DLXPropagator
        implements DLX.Propagator
    {
        /**
         * Number of the two cells that currently have a value. Fixed cells without a column are
         * counted at start, and each instantiation adds one; the value 0, 1 or 2 picks the branch
         * in revise and didInstanciate.
         */
        private int dlxNumCells;
        private boolean isSatisfied;

        private DLXSolver.CellColumn col1;
        private DLXSolver.CellColumn col2;
        /** Temporary possibilities used to store elementary cell possibilities. */
        private MyBitSet poss1;
        private MyBitSet poss2;
        /** Intersection of the cell1 / cell2 possibilities */
        private MyBitSet interPoss;
        /** Equivalent possibilities for all of interPoss ; only used when _duplicatedValues is true */
        private MyBitSet interEqPoss;

        public void solverStarted(DLX solver)
        {
            DLXSolver dlx = (DLXSolver) solver;
            dlxNumCells = 0;
            col1 = dlx.columnForCell( _cell1 );
            col2 = dlx.columnForCell( _cell2 );
            // If neither cell has a column, or a cell without a column is not fixed, the
            // propagator goes inert and never constrains the search.
            if ( col1 == null && col2 == null) {
                solverFinished( solver );
                return;
            }
            if ( col1 == null ) {
                if ( ! _cell1.isFixed() ) {
                    solverFinished( solver );
                    return;
                }
                dlxNumCells++;
            }
            if ( col2 == null ) {
                if ( ! _cell2.isFixed() ) {
                    solverFinished( solver );
                    return;
                }
                dlxNumCells++;
            }
            isSatisfied = false;
            poss1 = new MyBitSet();
            poss2 = new MyBitSet();
            interPoss = new MyBitSet();
            interEqPoss = new MyBitSet();
        }

        public void solverFinished(DLX solver)
        {
            col1 = col2 = null;
            poss1 = poss2 = interPoss = interEqPoss = null;
            dlxNumCells = 2;
            isSatisfied = true;
        }

        public void didInstanciate(DLX solver, DLX.Node node)
        {
            // The count rises before the branch, so the first cell given a value takes the
            // dlxNumCells == 1 branch.
            dlxNumCells++;
            if ( col1 == null && col2 == null )
                return;

            DLXSolver dlx = (DLXSolver) solver;
            // With one cell known, the other is cut to values equal to it. Without duplicates,
            // value 3 cuts {1,3,5} to {3}; if the result is empty, gotConflict is raised.
            if ( dlxNumCells == 1 ) {
                DLXSolver.CellColumn newCol = (DLXSolver.CellColumn) node.col;
                DLXSolver.CellColumn otherCol = (newCol == col1 ? col2 : col1);
                if (otherCol == null) {
                    // The other cell is fixed and has no column, so its possibilities are only
                    // checked for a conflict and never written back.
                    poss1.setSet( newCol == col1 ? _cell2._possibilities : _cell1._possibilities );
                } else {
                    if ( !dlx.getCellPossibilities(otherCol, poss1) )
                        return;
                }
                int value = ((DLXSolver.CellNode) node).value;
                if (_grid._duplicatedValues) {
                    // The value is a bit index, so 1<<value is the single-value mask that is
                    // widened to its equivalent values.
                    interPoss.setSet( 1<<value );
                    getUnionEqualPossibilities( interPoss, interEqPoss );
                } else {
                    interEqPoss.setSet( 1<<value );
                }
                // The old bits are compared so that setCellPossibilities is called only when the
                // intersection removed something.
                int oldBits = poss1._bits;
                poss1.intersectSet( interEqPoss );
                if ( oldBits != poss1._bits ) {
                    if ( poss1.isEmpty() ) {
                        dlx.gotConflict = true;
                        return;
                    }
                    if (otherCol != null)
                        dlx.setCellPossibilities( otherCol, poss1 );
                }
            } else if ( dlxNumCells == 2 ) {
                int value1 = (col1 != null ? col1.curValue : _cell1._value);
                int value2 = (col2 != null ? col2.curValue : _cell2._value);
                // Satisfaction compares the mapped _intValues, not the indices, so two different
                // indices with the same integer value count as equal.
                isSatisfied = (_grid._intValues[value1] == _grid._intValues[value2]);
            }
        }

        public void didUninstanciate(DLX solver, DLX.Node node)
        {
            dlxNumCells--;
            // After an undo, at most one cell is assigned, so the pair can no longer be satisfied.
            isSatisfied = false;
        }

        /**
         * Returning false reports a dead end. With both cells open, each domain is cut to the
         * shared values: {1,2,4} and {2,4,5} both become {2,4}, and disjoint domains fail. With
         * one cell known, didInstanciate has already pruned, so the method returns true.
         */
        public boolean revise(DLX solver)
        {
            if ( col1 == null && col2 == null )
                return true;

            if ( dlxNumCells == 2 )
                return isSatisfied;

            DLXSolver dlx = (DLXSolver) solver;
            if ( dlxNumCells == 0 ) {
                if ( col1 == null ) {
                    poss1.setSet( _cell1._possibilities );
                } else {
                    if ( !dlx.getCellPossibilities(col1, poss1) )
                        return false;
                }
                if ( col2 == null ) {
                    poss2.setSet( _cell2._possibilities );
                } else {
                    if ( !dlx.getCellPossibilities(col2, poss2) )
                        return false;
                }
                interPoss.setSet( poss1 );
                interPoss.intersectSet( poss2 );
                if ( interPoss.isEmpty() ) {
                    return false;
                }
                if (_grid._duplicatedValues) {
                    getUnionEqualPossibilities( interPoss, interEqPoss );
                } else {
                    interEqPoss.setSet( interPoss );
                }
                if ( ! poss1.subsetOf(interEqPoss) && col1 != null ) {
                    poss1.intersectSet( interEqPoss );
                    dlx.setCellPossibilities( col1, poss1 );
                }
                if ( ! poss2.subsetOf(interEqPoss) && col2 != null ) {
                    poss2.intersectSet( interEqPoss );
                    dlx.setCellPossibilities( col2, poss2 );
                }
            }
            return true;
        }

        public boolean isValidSolution(DLX solver)
        {
            if ( col1 == null && col2 == null )
                return true;
            return isSatisfied;
        }

    }

    /** Equivalent possibilities for all possibilities in p; returns false if empty. */
    private boolean getUnionEqualPossibilities(MyBitSet p, MyBitSet eP)
    {
        eP.setSet( p );
        if ( p.isEmpty() )
            return false;
        if (! _grid._duplicatedValues)
            return true;
        MyBitSet[] equalPoss = _grid.getEqualPossibilities();
        for (int i = p.lowest(); i >= 0; i = p.next(i+1))
            eP.unionSet( equalPoss[i] );
        return true;
    }

    /**
     * Cage equalities cache a name from their collection's builder, or from the "kenken" builder
     * when there is no collection or no builder.
     */
    @Override
    public String getDisplayName()
    {
        if (cageOper == null)
            return super.getDisplayName();
        if (displayName == null) {
            ConstraintsBuilder builder =  _collection != null ? _collection._builder : null;
            if ( builder == null )
                builder = ConstraintsBuilder.getBuilder("kenken");
            displayName = builder.getDisplayName(_collection, this);
        }
        return displayName;
    }

    @Override
    public String getResultStr()
    {
        // Two equal values have a quotient or ratio of 1; every other operator reports 0.
        if ( cageOper == CageOperator.OPER_QUOTIENT || cageOper == CageOperator.OPER_RATIO )
            return "1";
        else
            return "0";
    }

    public CageOperator getOperator()
    {
        return cageOper;
    }

    public EqualConstraint(GridModel grid, CellModel cell1, CellModel cell2)
    {
        super(grid, cell1, cell2);
        cageOper = null;
        _allNeq = false;
    }

    public EqualConstraint(GridModel grid, CellModel cell1, CellModel cell2, CageOperator cageOper)
    {
        super(grid, cell1, cell2);
        this.cageOper = cageOper;
        _allNeq = false;
    }

    @Override
    public String getRelStr()
    {
        return relStr;
    }

    @Override
    public void checkConflicts() throws GridModel.ConflictException
    {
        // The check does nothing when automatic propagation is off. Otherwise it throws only if
        // the raw domains are disjoint and, with duplicated values, the widened domains are also
        // disjoint.
        if (!DocFrame.autoPropagateConstraints)
            return;
        if ( _cell1._possibilities.intersects(_cell2._possibilities) )
            return;
        if ( _grid._duplicatedValues ) {
            MyBitSet eP1 = new MyBitSet();
            MyBitSet eP2 = new MyBitSet();
            if ( getUnionEqualPossibilities( _cell1._possibilities, eP1 ) &&
                 getUnionEqualPossibilities( _cell2._possibilities, eP2 ) &&
                  eP1.intersects(eP2) )
                return;
        }
        throw new ConstraintConflictException();
    }

    @Override
    public void removeInvalidPossibilities(CellModel cell, MyBitSet res)
    {
        // Acts only when the other cell is fixed. It restricts res to the fixed value's equal
        // class, or to that cell's possibilities.
        CellModel otherCell = (cell == _cell1) ? _cell2 : _cell1;
        if ( otherCell.isFixed() ) {
            if (_grid._duplicatedValues) {
                MyBitSet[] equalPoss = _grid.getEqualPossibilities();
                res.intersectSet( equalPoss[ otherCell._value ] );
            } else {
                res.intersectSet( otherCell._possibilities );
            }
        }
    }

    @Override
    public boolean canSolve()
    {
        // Returns true only if cutting each domain to the shared, possibly widened values would
        // remove something. possUnion holds the intersection of the two domains.
        if ( _cell1.isFixed() && _cell2.isFixed() )
            return false;
        if ( _cell1._possibilities.isEqualTo( _cell2._possibilities ) )
            return false;
        MyBitSet possUnion = (MyBitSet) _cell1._possibilities.clone();
        possUnion.intersectSet( _cell2._possibilities );
        MyBitSet eP = possUnion;
        if ( _grid._duplicatedValues ) {
            eP = new MyBitSet();
            getUnionEqualPossibilities( possUnion, eP );
        }
        return ( !_cell1._possibilities.subsetOf(eP) || !_cell2._possibilities.subsetOf(eP) );
    }

    @Override
    public boolean doSolve() throws GridModel.ConflictException
    {
        boolean bRet = applyConstraint( true );
        if ( bRet )
            _grid.checkConflicts();
        return bRet;
    }

    public boolean applyConstraint( boolean verbose )
    {
        if ( _cell1.isFixed() && _cell2.isFixed() )
            return false;
        MyBitSet possUnion = (MyBitSet) _cell1._possibilities.clone();
        possUnion.intersectSet( _cell2._possibilities );
        MyBitSet eP = possUnion;
        if ( _grid._duplicatedValues ) {
            eP = new MyBitSet();
            getUnionEqualPossibilities( possUnion, eP );
        }
        boolean bModified1 = false;
        boolean bModified2 = false;
        // Only unsolved cells are limited. When verbose is set, a change is logged as "name ->
        // cell = {...}" for each modified cell.
        if ( _cell1.isUnsolved() )
            bModified1 = _cell1.limitToPossibilities( eP );
        if ( _cell2.isUnsolved() )
            bModified2 = _cell2.limitToPossibilities( eP );
        boolean bModified = (bModified1 | bModified2);
        if ( bModified && verbose ) {
            StringBuffer str = (new StringBuffer(getDisplayName())).append(" -> ");
            if ( bModified1 )
                str.append(_cell1.getDisplayName()).append(" = {")
                    .append(_grid.stringForPossibilities(_cell1._possibilities)).append('}');
            if ( bModified2 ) {
                if ( bModified1 )
                    str.append(", ");
                str.append(_cell2.getDisplayName()).append(" = {")
                    .append(_grid.stringForPossibilities(_cell2._possibilities)).append('}');
            }
            _grid._doc.addLogString( str );
        }
        return bModified;
    }

    public void reverseRelation() throws GridModel.ConflictException
    {
        AbstractConstraint newConstraint = null;
        // A solved cage asks its operator for a non-duplicating constraint over the same cells;
        // otherwise, or if that yields null, a NoDuplicateConstraint takes this one's place in the
        // collection.
        if ( cageOper != null && isSolved() )
            newConstraint = cageOper.createConstraint( _grid, _cells, null, CageDuplicate.CANNOT_DUPLICATE );
        if (newConstraint == null )
            newConstraint = new NoDuplicateConstraint( _cells, _grid );
        _collection.replaceConstraint(this, newConstraint);
    }

    @Override
    public void didChangeValues() throws GridModel.ConflictException
    {
        super.didChangeValues();
        // Once the assigned integer values differ, the equality no longer holds and is swapped
        // out.
        if (_grid._intValues[ _cell1._value ] != _grid._intValues[ _cell2._value ])
            reverseRelation();
    }

    public DLX.Propagator getPropagator(DLXSolver solver) 
    {
        return new DLXPropagator();
    }

    /**
     * readObject must read the same single object that this method writes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject( cageOper );
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        cageOper = (CageOperator) in.readObject();
    }

    static final long serialVersionUID = 1L;

}
