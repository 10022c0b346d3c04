/*
 * Derives a hidden extra group from an innies-outies group of non-overlapping EachOne constraints.
 * buildFormula adds the group's constraints and subtracts the other EachOne constraints on its
 * cells; unless gridSize cells remain with the each-one sum, the formula is marked solved. doSolve
 * turns a live formula into a new EachOneConstraint in the hidden extra groups collection.
 */
package welvavex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ExtraGroupFormula extends AbstractIOFormula
                implements Comparable
{
    
    public ExtraGroupFormula(InniesOutiesGroup group)
    {
        super( group );
    }
    
    /**
     * Returns null unless the group is made of EachOne constraints, has no overlaps and holds at
     * least two constraints.
     */
    public static AbstractIOFormula newFormula(InniesOutiesGroup group)
    {
        if ( ! group._eachOnes )
            return null;
        if ( group.countOverlaps() != 0 )
            return null;
        if ( group._constraints.size() < 2 )
            return null;
        return new ExtraGroupFormula( group );
    }    

    public void buildFormula()
    {
        addConstraints( _group._constraints );
        HashSet constraints = _grid.getAllConstraintsOfCells( _group.getAllCells() , null, EachOneConstraint.class, _grid._gridSize, null );
        constraints.removeAll( _group._constraints );
        subtractConstraintsAllIn( constraints );
        // A result is kept only when its sum equals _eachOneSum and it covers exactly gridSize
        // cells.
        if ( _sum != _grid._eachOneSum || _coeffByCells.size() != _grid._gridSize )
            setSolved();    
    }

    /**
     * Any EachOneConstraint with the same cell set must contain the first cell, so that cell's
     * _noDupConstraints list is enough to find one. A match, or an empty formula, is marked
     * solved.
     */
    public void removeIdenticalConstraint()
    {
        if ( _solved )
            return;
        if ( _coeffByCells.isEmpty() ) {
            setSolved();
            return;
        }
        Set keys = _coeffByCells.keySet();
        Iterator itr = ((CellModel) keys.iterator().next())._noDupConstraints.iterator();
        while (itr.hasNext()) {
            AbstractConstraint constraint = (AbstractConstraint) itr.next();
            if (constraint instanceof EachOneConstraint)
                if (keys.equals(constraint._cells)) {
                    setSolved();
                    return;
                }
        }
    }

    public String formulaString()
    {
        return _grid.getCellsListLabel( _coeffByCells.keySet() ).toString();
    }
    
    /**
     * Returns true only if a constraint was added, and then re-checks the grid for conflicts. A
     * negative sum is made positive before the flags are updated and the constraint is built. The
     * formula is marked solved either way.
     */
    public boolean doSolve(ConstraintsCollection collection)
        throws GridModel.ConflictException 
    {
        if ( _solved )
            return false;
        boolean bRet = false;
        if (collection == null)
            collection = _grid.getHiddenExtraGroupsCollection();
        if ( _sum < 0 )
            makePositiveSum();
        updtFlags();
        removeAllObservers();
        AbstractConstraint constraint = toConstraint();
        if ( constraint != null ) {
            collection.addConstraint( constraint );
            bRet = true;
        }
        if ( bRet )
            _grid.checkConflicts();
        setSolved();
        return  bRet;
    }

    public AbstractConstraint makeConstraint()
    {
        if ( _sum != _grid._eachOneSum )
            return null;
        // Only all-1 coefficients over exactly gridSize cells form an EachOneConstraint; every
        // other shape yields null.
        if ( _minCoeff == 1 && _maxCoeff == 1 ) {
            if ( _coeffByCells.size() != _grid._gridSize )
                return null;
            return new EachOneConstraint( _coeffByCells.keySet(), _grid );
        }
        return null;
    }
}
