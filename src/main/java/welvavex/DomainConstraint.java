/*
 * Restricts a group of cells to a fixed set of allowed values, the domain. applyConstraint narrows
 * each unsolved cell to the domain, removeInvalidPossibilities narrows a given set the same way,
 * and checkConflicts raises a DomainException when a changed cell still allows a value outside it.
 * The display name is built lazily from the domain and cached; serialization writes only the
 * domain.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** constraint limiting a group of cells to a domain of values. */
public class DomainConstraint extends AbstractConstraint
						implements Serializable {
	MyBitSet _domain;
	
	static final long serialVersionUID = 1L;
	
	public DomainConstraint(GridModel grid, MyBitSet domain) {
		super(grid);
		_domain = domain;
		_backgroundColor = grid.getNextColor();
	}
	
	public DomainConstraint(GridModel grid, MyBitSet domain, String displayName) {
		super(grid);
		_domain = domain;
		_backgroundColor = grid.getNextColor();
		this.displayName= displayName;
	}
	
	public String getDisplayName() {
		if (displayName == null)
			displayName = new StringBuffer().append("{").append(_grid.stringForPossibilities(_domain)).append('}').toString(); //$NON-NLS-1$
		return displayName;
	}

	public void checkConflicts(CellModel changedCell) throws DomainException {
		// The test covers the cell's whole possibility set, not just a chosen value, so any single
		// possibility outside the domain counts as a conflict.
		if(!changedCell._possibilities.subsetOf(_domain))
			throw new DomainException(changedCell);
	}
	
	public void removeInvalidPossibilities(CellModel cell, MyBitSet possibilities) {
		possibilities.intersectSet(_domain);
	}
	
	/** limits the possibilities of all the unsolved cells of this constraint to the domain.<br>
	 * Returns true if some cell was changed.
	 */
	public boolean applyConstraint(boolean initialize) {
		boolean changed = false;
		// Uses |= rather than || so every cell is limited, even after an earlier one has already
		// changed.
		for (CellModel cell : (Iterable<CellModel>)_unsolvedCells)
			changed |= cell.limitToPossibilities(_domain);
		return changed;
	}

	// ------------------------ Serialization
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Written unshared, so it must be read back with readUnshared in readObject below.
		out.writeUnshared(_domain);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		_domain = (MyBitSet)in.readUnshared();
	}

	// --------------------------------------------------------------------
	// Inner Classes
	// --------------------------------------------------------------------
	public class DomainException extends AbstractConstraint.ConstraintConflictException {
		final CellModel _cell;

		public DomainException(CellModel cell) {
			this(cell, null);
		}

		public DomainException(CellModel cell, Throwable cause) {
			super(cell.getDisplayName() + " conflicts with its domain " + DomainConstraint.this.getDisplayName(), cause); //$NON-NLS-1$
			_cell = cell;
		}

		public String getLocalizedMessage() {
			// Builds the message from the DomainException template, filling the _CELL_ and
			// _DOMAIN_ placeholders, unlike the fixed message passed to the superclass.
			ParamString paramStr = new ParamString("DomainException"); //$NON-NLS-1$
			paramStr.replaceFirst("_CELL_", _cell.getDisplayName()); //$NON-NLS-1$
			paramStr.replaceFirst("_DOMAIN_", DomainConstraint.this.getDisplayName()); //$NON-NLS-1$
			return paramStr.toString();
		}		
	}

}
