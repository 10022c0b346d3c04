/*
 * Models a constraint that ties exactly two cells of a grid by a relation whose test, text and
 * solving are left to subclasses. It registers both cells with the base constraint and caches
 * whether the two cells can never be equal. Serialization writes only the two cells and rebuilds
 * that cached flag on reading. Save/restore records the cell pair and, when a restore changes it,
 * clears the cached display name and notifies the owning collection.
 */
package welvavex;

abstract public class RelationalConstraint
    extends AbstractConstraint
    implements java.io.Serializable
{
    CellModel _cell1, _cell2;
    /* boolean 'allNeq' cached for Speed: indicates that
     * all cells will be 'not-equal' in any valid solution.
     */
    transient boolean _allNeq;
    static final long serialVersionUID = 1L;
    
    public RelationalConstraint( GridModel grid, CellModel cell1, CellModel cell2 )
    {
        super( grid );
        _cell1 = cell1; _cell2 = cell2;
        addCell( _cell1 ); addCell( _cell2 );
        
        // True for any NoDuplicate subclass, or when the two cells are buddies of each other; kept
        // in sync by readObject, which repeats the same test.
        _allNeq = (this instanceof NoDuplicate) || _cell1.isBuddyOfCell( _cell2 );
    }

    public boolean areAllNeq() {
        return _allNeq;
    }

    
    abstract public boolean canSolve();

    abstract public boolean doSolve()
            throws GridModel.ConflictException;

    /* Cached field _allNeq is rebuilt after deserialisation.
     */
    private void writeObject( java.io.ObjectOutputStream s )
        throws java.io.IOException
    {
        // Only the two cells are written, in this order, and readObject must read them back in the
        // same order; _allNeq is transient and is recomputed there.
        s.writeObject( _cell1 );
        s.writeObject( _cell2 );
    }

    private void readObject( java.io.ObjectInputStream s )
        throws java.io.IOException, ClassNotFoundException
    {
        _cell1 = (CellModel)s.readObject();
        _cell2 = (CellModel)s.readObject();
        _allNeq = (this instanceof NoDuplicate) || _cell1.isBuddyOfCell( _cell2 );
    }

    public java.util.ArrayList getOrderedCells() {
        if ( _orderedCells == null ) {
            // Built lazily on first call and then reused, always holding _cell1 before _cell2.
            _orderedCells = new java.util.ArrayList( 2 );
            _orderedCells.add( _cell1 );
            _orderedCells.add( _cell2 );
        }
        return _orderedCells;
    }

    abstract public String getRelStr();

    public String getDisplayName() {
        if ( displayName == null ) {
            // Cached once built; restoreFrom resets it to null whenever it swaps in different
            // cells.
            displayName = _cell1.getDisplayName() + ' ' +
                          getRelStr() + ' ' +
                          _cell2.getDisplayName();
        }
        return displayName;
    }

    abstract public void reverseRelation()
        throws GridModel.ConflictException;
    
    /* Fills 'retPoss' with the union of the 'possTable' entries selected
     * by the possibilities in 'mask'.
     * Returns false (with retPoss empty) if 'mask' is empty, true otherwise.
     */
    protected boolean getUnionRelPossibilities( MyBitSet[] possTable,
                                                MyBitSet    mask,
                                                MyBitSet    retPoss )
    {
        retPoss.clear();
        if ( mask.isEmpty() )
            return false;

        // Walks the set bits of mask: next(i + 1) returns the next set bit at or above i + 1, or a
        // negative value when none is left. For mask {2,5}, retPoss ends as possTable[2] ∪
        // possTable[5].
        for ( int i = mask.lowest(); i >= 0; i = mask.next( i + 1 ) ) {
            retPoss.unionSet( possTable[i] );
        }
        return true;
    }
    
    public static class SaveState extends AbstractConstraint.SaveState {
        protected CellModel _cell1, _cell2;
    }
    /* ---------------------- SaveRestoreApi Methods -------------------------
     */
    public AbstractConstraint.SaveState saveInto( AbstractConstraint.SaveState ss ) {
        // A state of another SaveState class is replaced, so the cast below cannot fail.
        if ( ss == null || !(ss instanceof SaveState) )
            ss = new SaveState();
        SaveState state = (SaveState)ss;
        state._cell1 = _cell1; state._cell2 = _cell2;
        return super.saveInto( ss );
    }
    
    public void restoreFrom( AbstractConstraint.SaveState ss, boolean keepSaveState ) {
        SaveState        state    = (SaveState)ss;
        CellModel     XcurrCell1 = _cell1,  XsaveCell1 = state._cell1;
        CellModel     XcurrCell2 = _cell2,  XsaveCell2 = state._cell2;
        // With keepSaveState the current and saved cells are swapped, so a second restore from the
        // same state brings back the pair in use now.
        boolean           hasGeom    = (XcurrCell1 != XsaveCell1) || (XcurrCell2 != XsaveCell2);
        if (     hasGeom      ) {
            if (keepSaveState) {
                _cell1 = XsaveCell1;                       state._cell1 = XcurrCell1;
                _cell2 = XsaveCell2;                       state._cell2 = XcurrCell2;
            } else {
                _cell1 = XsaveCell1;
                _cell2 = XsaveCell2;
            }
            displayName = null;
        }
        // The base restore runs first, so listeners notified next see the fully restored
        // constraint.
        super.restoreFrom( ss, keepSaveState );
        if (     hasGeom && _collection != null             ) {
            _collection.fireCollectionChanged(8, null);
        }
    }
}
