/*
 * Keeps a number set for a group of cells, using a MyBitSet when the cells must all differ and a
 * MyCountedBitSet sized by the grid otherwise. Snapshots go through a SaveState subclass that also
 * carries the number set. Serialization writes only that set and the all-different flag.
 * didChangeValues always throws, and applyConstraint always returns false.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;

/**
 * Superclass of constraints derived by inference, holding a set of numbers
 * for its cells.
 */

public abstract class AbstractInference extends AbstractConstraint
		implements Serializable {
	MyNumSet _numSet;

	/**
	 * True if all _cells must have values all different. False if the cells may
	 * contain duplicates.
	 */
	boolean _allNeq;

	final static long serialVersionUID = 1;

	public static class SaveState extends AbstractConstraint.SaveState {
		protected MyNumSet _numSet;
	}

	public AbstractInference(GridModel grid, Collection cells) {
		super(cells, grid);
		// _allNeq is true for NoDuplicate instances or when all cells are buddies; it must be set
		// before newNumSet runs, because newNumSet picks the set type from it.
		_allNeq = this instanceof NoDuplicate || grid.areCellsBuddies(cells);
		_numSet = newNumSet();
	}

	public AbstractInference(GridModel grid, Collection cells, MyNumSet numSet) {
		super(cells, grid);
		_allNeq = this instanceof NoDuplicate || grid.areCellsBuddies(cells);
		_numSet = (MyNumSet) numSet.clone();
	}

	public abstract String getDisplayName();

	public boolean areAllNeq() {
		return _allNeq;
	}

	public MyNumSet newNumSet() {
		return (_allNeq?(MyNumSet) (new MyBitSet())
				: new MyCountedBitSet(_grid._gridSize));
	}

	public void addCell(CellModel cellView) {
		super.addCell(cellView);
		// The cell set changed, so displayName is reset to null.
		displayName = null;
	}

	public final void didChangeValues() {
		throw new IllegalStateException("Internal inconsistency in "
				+ getClass().getName());
	}

	public AbstractConstraint.SaveState saveInto(AbstractConstraint.SaveState state_) {
		// A null state, or one of another class, is replaced by a new SaveState.
		SaveState state = (state_==null || !(state_ instanceof SaveState))
			? new SaveState() : (SaveState) state_;
		// The first save clones the set; later saves copy into the existing set with setSet.
		if (state._numSet==null)
			state._numSet = (MyNumSet) _numSet.clone();
		else
			state._numSet.setSet(_numSet);
		return super.saveInto(state);
	}

	public void restoreFrom(AbstractConstraint.SaveState state, boolean switchAllowed) {
		SaveState subState = (SaveState) state;
		boolean changed = !_numSet.isEqualTo(subState._numSet);
		if (changed) {
			// With switchAllowed, the live and saved sets swap places instead of copying, so
			// afterward the state holds the old live set.
			if (switchAllowed) {
				MyNumSet tmpNumSet = _numSet;
				_numSet = subState._numSet;
				subState._numSet = tmpNumSet;
			} else
				_numSet.setSet(subState._numSet);
		}
		super.restoreFrom(subState, switchAllowed);
	}

    public boolean applyConstraint(boolean strenghten) {
        return false;
    }
    
	/**
	 * Writes only _numSet and then _allNeq; readObject must read them back in this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(_numSet);
		out.writeBoolean(_allNeq);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		_numSet = (MyNumSet) in.readObject();
		_allNeq = in.readBoolean();
	}
}
