package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A Kenken numeric binary constraint which requires that the ratio of the
 * larger value to the smaller value is a specific integer, regardless of
 * which cell contains the larger value.
 */
public class QuotientConstraint extends RelationalConstraint
    implements AbstractConstraint.NoDuplicate, AbstractConstraint.Combinable,
        DLXSolver.PropagatorProvider, Serializable
{
    /**
     * The relation symbol, used to construct labels for this constraint.
     */
    public static final String relStr = "/";
    
    
    // Data
    
    /**
     * The larger cell value divided by the smaller one must equal this
     * quotient.
     */
    private int _value;

    /**
     * Contains a MyBitSet for each value index.  Each set indicates
     * which value indexes the other cell may hold when one cell holds
     * that value, as a result of the constraint.
     */
    private transient MyBitSet[] _allCombinations;
    
    
    static final long serialVersionUID = 1L;
    

    // Methods
    
    public QuotientConstraint(GridModel grid, CellModel cell1, CellModel cell2,
        int quotient)
    {
        super(grid, cell1, cell2);
        // The quotient must be at least 2, since a ratio of 1 would require equal values.
        if (quotient <= 1) {
            throw new IllegalArgumentException();
        }

        _value = quotient;
        displayName = null;
        _allCombinations = null;
        initCombinations();
    }

    @Override
    public String getDisplayName()
    {
        if (displayName == null) {
            ConstraintsBuilder cb = (_collection != null) ?
                    _collection._builder : null;
            if (cb == null) {
                cb = ConstraintsBuilder.getBuilder("kenken");
            }
            displayName = cb.getDisplayName(_collection, this);
        }
        return displayName;
    }

    public String getResultStr()
    {
        return Integer.toString(_value);
    }

    public CageOperator getOperator() 
    { 
        return CageOperator.OPER_QUOTIENT; 
    }

    public String getRelStr() { return relStr; }

    /**
     * Computed once and cached until _value changes. Returns null if the constraint does not have
     * exactly two cells or the table is empty, but _forced is always cleared first.
     */
    private MyBitSet[] initCombinations() 
    {
        if(_allCombinations != null){
            return _allCombinations;
        }
        
        MyBitSet foundNothing;
        if (_forced != null && _forced instanceof MyBitSet) {
            foundNothing = (MyBitSet)_forced;
            foundNothing.clear();
        }
        else {
            _forced = foundNothing = new MyBitSet();
        }

        if (_cells.size() != 2) {
            return null;
        }

        _allCombinations = getQuotientPossibilities(_value, _grid);

        if ( _allCombinations == null ||
             _allCombinations.length == 0){
             return null;
        }

        // _forced becomes the value indexes the other cell may hold whatever this cell holds. With
        // values 1..6 and quotient 2, index 0 pairs with {1}, index 1 with {0,3} and index 4 with
        // {}, so the intersection is empty.
        foundNothing.setSet(_allCombinations[0]);
        for(int i = _allCombinations.length - 1; i > 0; i--){
            foundNothing.intersectSet(_allCombinations[i]);
            if(foundNothing.isEmpty()){
                break;
            }
        }

        return _allCombinations;
    }

    @Override
    public void checkConflicts() throws GridModel.ConflictException
    {
        if (!DocFrame.autoPropagateConstraints) {
            return;
        }
        
        // Are the required numbers present?
        if (_cell1._value >= 0 && _cell2._value >= 0) {
            // All are assigned.
        } else {
            // Still choosing values.
            return;
        }

        // Cell values are indexes into _intValues and are compared as the numbers they index.
        // prod2 > 0 guards the division. For quotient 2, 6 and 3 pass, while 6 and 4 fail the
        // remainder test.
        int prod1 = _grid._intValues[_cell1._value];
        int prod2 = _grid._intValues[_cell2._value];

        // Make sure prod1 is the highest value.
        if (prod1 < prod2) {
            int tmp = prod1;
            prod1 = prod2;
            prod2 = tmp;
        }

        // Check for valid quotient
        if (prod2 <= 0 || prod1%prod2 != 0 || prod1/prod2 != _value) {
            throw new AbstractConstraint.ConstraintConflictException();
        }
    }

    @Override
    public void removeInvalidPossibilities(CellModel cell, MyBitSet poss)
    {
        CellModel other = (cell == _cell1) ? _cell2 : _cell1;

        if (other.isFixed()) {
            MyBitSet[] allCombinations = initCombinations();
            // other._value must be a valid index once the cell is fixed.
            poss.intersectSet(allCombinations[other._value]);
        }
    }

    @Override
    public boolean canSolve()
    {
        // Reports work only if one cell's possibilities would shrink. Fixed cells are handled by
        // removeInvalidPossibilities().
        if (_cell1.isFixed() || _cell2.isFixed()) {
            return false;
        }

        MyBitSet subsetUnion = new MyBitSet();
        MyBitSet[] allCombinations = initCombinations();

        if ( getUnionRelPossibilities(
                allCombinations, _cell1._possibilities, subsetUnion) 
            && !_cell2._possibilities.subsetOf(subsetUnion))
        {
            return true;
        }
        if ( getUnionRelPossibilities(
                allCombinations, _cell2._possibilities, subsetUnion)
            && !_cell1._possibilities.subsetOf(subsetUnion))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean doSolve() throws GridModel.ConflictException
    {
        if (_cell1.isFixed() || _cell2.isFixed()) {
            return false;
        }

        boolean didSomething = false;
        MyBitSet subsetUnion = new MyBitSet();
        MyBitSet[] allCombinations = initCombinations();

        // At most one direction is narrowed per call; the other waits for a later call. Any
        // narrowing is followed by a grid-wide conflict check.
        if ( getUnionRelPossibilities(
                allCombinations, _cell1._possibilities, subsetUnion)
            && _cell2.limitToPossibilities(subsetUnion))
        {
            StringBuffer sb = new StringBuffer(_cell1.getDisplayName()).
                    append(" = {").
                    append(_grid.stringForPossibilities(_cell1._possibilities)).
                    append('}');
            sb.append(" -> ").append(_cell2.getDisplayName()).append(" = {").
                append(_grid.stringForPossibilities(_cell2._possibilities)).
                append('}');
            _grid._doc.addLogString(sb);
            didSomething = true;
        }
        else if ( getUnionRelPossibilities(
                allCombinations, _cell2._possibilities, subsetUnion)
            && _cell1.limitToPossibilities(subsetUnion))
        {
            StringBuffer sb = new StringBuffer(_cell2.getDisplayName()).
                    append(" = {").
                    append(_grid.stringForPossibilities(_cell2._possibilities)).
                    append('}');
            sb.append(" -> ").append(_cell1.getDisplayName()).append(" = {").
                append(_grid.stringForPossibilities(_cell1._possibilities)).
                append('}');
            _grid._doc.addLogString(sb);
            didSomething = true;
        }
        if (didSomething) {
            _grid.checkConflicts();
        }
        return didSomething;
    }

    @Override
    public void reverseRelation()
    {
        // The quotient does not depend on the order of the cells.
    }

    @Override
    public void didChangeValues() throws GridModel.ConflictException
    {
        super.didChangeValues();

        int quotient;

        // Derives the quotient from the current values. Equal values replace this constraint with
        // an EqualConstraint, and a non-integer ratio is a conflict. For example, 8 and 2 set
        // _value to 4 and rebuild the caches.
        int prod1 = _grid._intValues[_cell1._value];
        int prod2 = _grid._intValues[_cell2._value];
        if(prod1 == prod2){
            // Kenken rules say this constraint cannot be true anymore.
            // Change it to an EqualConstraint.
            EqualConstraint cc = new EqualConstraint(
                    _grid, _cell1, _cell2, CageOperator.OPER_QUOTIENT);
            _collection.replaceConstraint(this, cc);
            return;
        }

        // Make sure prod1 is the highest value.
        if (prod1 < prod2) {
            int tmp = prod1;
            prod1 = prod2;
            prod2 = tmp;
        }

        if (prod2 > 0 && prod1%prod2 == 0) {
            quotient = prod1/prod2;
        } else {
            // This will result in a conflict.
            throw new AbstractConstraint.ConstraintConflictException();
        }

        if (_value != quotient) {
            _value = quotient;

            // Flush the cached Strings and BitSets.
            cageLabel = null;
            displayName = null;
            _allCombinations = null;
            initCombinations();
        }
    }

    @Override
    public AbstractConstraint.SaveState saveInto(
            AbstractConstraint.SaveState buffer)
    {
        QuotientConstraint.SaveState sb;
        // Reuses the caller's buffer when it is of this class; otherwise allocates one.
        if (buffer != null && buffer instanceof QuotientConstraint.SaveState) {
            sb = (QuotientConstraint.SaveState) buffer;
        } else {
            buffer = sb = new QuotientConstraint.SaveState();
        }
        sb._value = _value;
        return super.saveInto(sb);
    }

    @Override
    public void restoreFrom(AbstractConstraint.SaveState buffer, boolean swap)
    {
        // The buffer must come from this class's saveInto().
        QuotientConstraint.SaveState sb = (QuotientConstraint.SaveState) buffer;

        boolean fastPath = true;
        fastPath = (fastPath && sb._value == _value);
        if (!fastPath) {
            // With swap, the buffer receives the value being replaced, so the same buffer can
            // restore it again.
            if (swap) {
                int tmpCount = _value;
                _value = sb._value;
                sb._value = tmpCount;
            } else {
                _value = sb._value;
            }

            // Flush the cached Strings and BitSets.
            cageLabel = null;
            displayName = null;
            _allCombinations = null;
            initCombinations();
        }

        super.restoreFrom(buffer, swap);

        // Listeners are notified only when the quotient actually changed.
        if (!fastPath && _collection != null) {
            _collection.fireCollectionChanged(8, null);
        }
    }
    
    /* interface DLXSolver.PropagatorProvider
     */
    
    public DLX.Propagator getPropagator(DLXSolver solver)
    {
        // A new propagator per call, so each solver gets its own state.
        return new DLXPropagator();
    }
    
    /** DLX.Propagator implementation for use with solving a grid
     * with QuotientConstraint.  Part of the DLX.Coordinator
     * framework.  This one does work with two columns that have
     * numeric possibilities.
     */
    private class DLXPropagator implements DLX.Propagator
    {
        /**
         * dlxNumCells counts how many of the two cells hold a value, including fixed cells outside
         * the solver. isSatisfied is meaningful only at 2.
         */
        private int dlxNumCells;
        private boolean isSatisfied;
        private DLXSolver.CellColumn col1, col2;
        private MyBitSet poss1, poss2, relPoss;
        
        /**
         * An array of MyBitSets, where the index is equal to a value
         * that one cell might contain, and each entry is a MyBitSet
         * of the possibilities that the other cell may contain, as imposed
         * by this constraint.
         */
        private MyBitSet[] relCombs;
        
        public DLXPropagator()
        {
        }
        
        /* DLX.Propagator interface.
         */
        
        public void solverStarted(DLX dlx)
        {
            DLXSolver solver = (DLXSolver) dlx;
            
            // Without a column for either cell, or with an unfixed cell that has no column, the
            // constraint is switched off through solverFinished().
            dlxNumCells = 0;
            col1 = solver.columnForCell(_cell1);
            col2 = solver.columnForCell(_cell2);
            if (col1 == null && col2 == null) {
                solverFinished(dlx);
                return;
            }
            if (col1 == null) {
                if (! _cell1.isFixed()) {
                    solverFinished(dlx);
                    return;
                }
                dlxNumCells++;
            }
            if (col2 == null) {
                if (! _cell2.isFixed()) {
                    solverFinished(dlx);
                    return;
                }
                dlxNumCells++;
            }
            
            isSatisfied = false;
            poss1 = new MyBitSet();
            poss2 = new MyBitSet();
            relPoss = new MyBitSet();
            relCombs = initCombinations();
        }
        
        public void solverFinished(DLX dlx)
        {
            relCombs = null;
            poss1 = poss2 = relPoss = null;
            col1 = col2 = null;
            
            // Count 2 and satisfied, so a switched-off constraint never rejects a solution.
            dlxNumCells = 2;
            isSatisfied = true;
        }
        
        public void didInstanciate(DLX dlx, DLX.Node chosenNode)
        {
            // Counted before the inactive test so it stays balanced with didUninstanciate().
            dlxNumCells++;
            if (col1 == null && col2 == null) {
                // The constraint is not being solved over DLX.
                return;
            }
            
            DLXSolver solver = (DLXSolver) dlx;
            // When the first cell is set, the other cell is narrowed to relCombs[value1]. If
            // nothing remains, the solver is flagged with a conflict.
            if (dlxNumCells == 1) {
                DLXSolver.CellColumn changedCol
                        = (DLXSolver.CellColumn) chosenNode.col;
                DLXSolver.CellColumn otherCol
                        = (changedCol == col1) ? col2 : col1;
                if (otherCol == null) {
                    // Just use the possibilities that we already know about.
                    CellModel cell = (changedCol == col1) ? _cell2 : _cell1;
                    poss1.setSet(cell._possibilities);
                } else {
                    // Get the other column's possible values.
                    if (! solver.getCellPossibilities(otherCol, poss1)) {
                        return;
                    }
                }

                // Limit poss1 to the possibilities as enforced by this constraint.
                int value1 = ((DLXSolver.CellNode) chosenNode).value;
                // Compares the raw bits to detect a change without allocating.
                int oldPoss = poss1._bits;
                poss1.intersectSet(relCombs[value1]);
                if (oldPoss != poss1._bits) {
                    // Check for conflict.
                    if (poss1.isEmpty()) {
                        solver.gotConflict = true;
                        return;
                    }
                    // Set the new poss1.
                    if (otherCol != null) {
                        solver.setCellPossibilities(otherCol, poss1);
                    }
                }
            }
            else if (dlxNumCells == 2) {
                // With both cells set, only record whether the quotient holds. revise() and
                // isValidSolution() report it.
                int prod1;
                if (col1 != null) {
                    prod1 = col1.curValue;
                } else {
                    prod1 = _cell1._value;
                    // We know we have a value, or we wouldn't be here.
                }
                int prod2;
                if (col2 != null) {
                    prod2 = col2.curValue;
                } else {
                    prod2 = _cell2._value;
                    // We know we have a value, or we wouldn't be here.
                }

                // Converts value indexes to the numbers they stand for.
                prod1 = QuotientConstraint.this._grid._intValues[prod1];
                prod2 = QuotientConstraint.this._grid._intValues[prod2];

                // Make sure prod1 is the highest value.
                if (prod1 < prod2) {
                    int tmp = prod1;
                    prod1 = prod2;
                    prod2 = tmp;
                }

                // Satisfied only if the larger value divided by the smaller
                // one is exactly the required quotient.
                isSatisfied = (prod2 > 0 && prod1 % prod2 == 0 && prod1 / prod2 == QuotientConstraint.this._value);
            }
        }

        public void didUninstanciate(DLX dlx, DLX.Node chosenNode)
        {
            // Any unassignment drops satisfaction until both cells are set again.
            dlxNumCells--;
            isSatisfied = false;
            // We don't need to do anything else.  poss1, poss2 and relPoss
            // are recomputed by didInstanciate() or revise() when needed.
        }

        /**
         * @return false if our column has run out of choices.
         */
        public boolean revise(DLX dlx)
        {
            if (col1 == null && col2 == null) {
                // The constraint is not being solved over DLX.
                return true;
            }
            if (dlxNumCells == 2) {
                return isSatisfied;
            }

            DLXSolver solver = (DLXSolver) dlx;
            // With no cell set, each side is narrowed against the other. poss1 is checked against
            // poss2 after poss2 has already been narrowed. With one cell set, didInstanciate() has
            // already pruned, so true is returned.
            if (dlxNumCells == 0) {
                if (col1 == null) {
                    // Cell already has a value.
                    poss1.setSet(QuotientConstraint.this._cell1._possibilities);
                } else if (! solver.getCellPossibilities(col1, poss1)) {
                    return false;
                }
                if (poss1.isEmpty()) {
                    return false;
                }

                if (col2 == null) {
                    // Cell already has a value.
                    poss2.setSet(QuotientConstraint.this._cell2._possibilities);
                } else if (! solver.getCellPossibilities(col2, poss2)) {
                    return false;
                }
                if (poss2.isEmpty()) {
                    return false;
                }

                // Check if we need to revise the entries of poss1 and poss2.
                if (getUnionRelPossibilities(relCombs, poss1, relPoss)
                        && !poss2.subsetOf(relPoss))
                {
                    // We need to restrict poss2.
                    poss2.intersectSet(relPoss);
                    if (poss2.isEmpty()) {
                        return false;
                    }
                    if (col2 != null) {
                        solver.setCellPossibilities(col2, poss2);
                    }
                }
                if (getUnionRelPossibilities(relCombs, poss2, relPoss)
                        && !poss1.subsetOf(relPoss))
                {
                    // We need to restrict poss1.
                    poss1.intersectSet(relPoss);
                    if (poss1.isEmpty()) {
                        return false;
                    }
                    if (col1 != null) {
                        solver.setCellPossibilities(col1, poss1);
                    }
                }
            }
            return true;
        }

        public boolean isValidSolution(DLX dlx)
        {
            if (col1 == null && col2 == null) {
                // The constraint is not being solved over DLX.
                return true;
            }
            return isSatisfied;
        }
    }


    // Serialization support.

    // NOTE: If we define writeObject() and readObject(), then defaultReadObject()
    // does not automatically happen.

    private void writeObject(ObjectOutputStream out) 
    throws IOException
    {
        // Only the quotient is written. _allCombinations stays null after reading and is rebuilt
        // by the first initCombinations().
        out.writeInt(_value);
    }

    private void readObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException
    {
        _value = in.readInt();
    }
    
    /**
     * Keyed by the grid's value table, then by quotient. Entries are never removed. Access is
     * serialized by the synchronized method below.
     */
    private static final Map intValsToSumsCells = new HashMap();

    /**
     * Returns a MyBitSet for each index in the grid's value table.
     * Each MyBitSet indicates which indexes in the grid's value table
     * hold a value whose ratio with the value at that index (larger
     * divided by smaller) equals the specified quotient.
     *
     * @param value the quotient of the cells must equal this value.
     * @param grid the grid to get possibilities from.
     * @return for each value index, the indexes the other cell may hold
     */
    public static synchronized MyBitSet[] getQuotientPossibilities(int value,
                                                            GridModel grid)
    {
        GridModel.IntValues valueTableId = grid.getIntValues();
        int[] intValueTable = grid._intValues;

        Map valueToPossibilities = 
            (Map)QuotientConstraint.intValsToSumsCells.get(valueTableId);

        if(valueToPossibilities == null){
            // Make a good guess at the size needed to hold all 
            // possible value indexes.
            int hashsize = 4*intValueTable.length/3+5; 
            // 4n/3+5 keeps n entries under the default 0.75 load factor; 9 values give 17.
            valueToPossibilities = new HashMap(hashsize);
            QuotientConstraint.intValsToSumsCells.put(
                valueTableId, valueToPossibilities);
        }

        Integer valKey = new Integer(value);

        MyBitSet[] possibilities = 
           (MyBitSet [])valueToPossibilities.get(valKey);

        if(possibilities == null){
            int length = intValueTable.length;
            // The table must be ascending, so the last entry is the largest. Both loops break
            // early on that basis.
            int maxValue = intValueTable[length-1];

            possibilities = new MyBitSet[length];

            valueToPossibilities.put(valKey, possibilities);

            for(int i = 0; i < length; i++){
                possibilities[i] = new MyBitSet();
            }

            for(int i = 0; i < (length - 1); i++){
                // Each smaller value is paired with value×quotient if that number is in the table.
                // For values 1..9 and quotient 3 the pairs are 1–3, 2–6 and 3–9. At 4 the product
                // 12 exceeds 9 and the loop stops.
                int product = intValueTable[i]*value;
                if(product > maxValue){
                    // No larger value in the table can match.
                    break;
                }

                // Only later indexes are searched, because with a quotient of at least 2 the
                // partner is the larger value. Both directions are recorded.
                for(int j = i+1; j < length; j++){
                    if(intValueTable[j] > product){
                        break;
                    }
                    if(intValueTable[j] == product){
                        possibilities[i].add(j);
                        possibilities[j].add(i);
                    }
                }
            }
        }

        return possibilities;
    }

    /**
     * A SaveState subclass that saves the fields of this class
     * that could change.
     */
    public static class SaveState extends RelationalConstraint.SaveState {
        int _value;
    }
}
