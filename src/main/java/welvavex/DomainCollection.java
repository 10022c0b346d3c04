package welvavex;

import java.io.Serializable;

/** collection of constraints that keeps the cell domains in sync with the grid values. */
public class DomainCollection extends ConstraintsCollection
						implements Serializable {
	
	static final long serialVersionUID = 1L;

	// --------------------------------------------------------------------
	// Methods - Construction and Saving
	// --------------------------------------------------------------------
	public DomainCollection(GridModel grid, ConstraintsBuilder builder, int id, String name) {
		super(grid, builder, id, name);
	}
	
	/** checks that the collection of cells complies with the current schema */
	public StringBuffer checkConsistency(StringBuffer strb) {
		// The cells of this collection must form an exact cover.
		return checkExactCover(strb);
	}

	/** updates the matching cells when the values have changed */
	public void didChangeValues() throws GridModel.ConflictException {
		int numCells = _grid._cells.length;
		for (int i=0; i<numCells; i++) {
			CellModel cell = _grid._cells[i];
			if (cell != null) {
				// Domains are reset before super.didChangeValues, so the constraints then see the
				// new domains.
				cell.setDomain( _grid.getDomain(cell._value) );
			}
		}
		super.didChangeValues();
	}

}
