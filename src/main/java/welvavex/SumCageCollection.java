package welvavex;

import java.io.Serializable;

/**
 * Collection of sum cages: made by SumCagesBuilder for the "cages", "cages2" and "split_cages"
 * layers. A cage without a sum (sum 0, e.g. a cage left without a number, or a no-repeat cage of
 * CageOperator.OPER_NONE) is a zero cage.
 */
public class SumCageCollection extends ConstraintsCollection
						implements Serializable {

	static final long serialVersionUID = 1L;

	public SumCageCollection(GridModel grid, ConstraintsBuilder builder, int id, String name) {
		super(grid, builder, id, name);
	}

	public boolean hasZeroCages() {
		for (int i = 0, many = _constraints.size(); i < many; ++i) {
			if (((AbstractConstraint) _constraints.get(i)).getSum() == 0)
				return true;
		}
		return false;
	}

	/**
	 * Removes every zero cage, revising the possibilities of its cells.
	 * @return true if a cage was removed.
	 */
	public boolean removeZeroCages() {
		boolean removed = false;
		// Backwards, since removing shifts the later constraints down.
		for (int i = _constraints.size(); i-- > 0; ) {
			AbstractConstraint cage = (AbstractConstraint) _constraints.get(i);
			if (cage.getSum() == 0)
				removed |= removeConstraint(cage, true);
		}
		return removed;
	}

	/**
	 * Adds the cell to the cage known by key, first creating that cage with the given sum when
	 * there is none yet; a cage's sum is the one passed with its first cell.
	 */
	public void addCell(CellModel cell, Object key, int sum) {
		AbstractConstraint cage = (AbstractConstraint) _constraintsById.get(key);
		if (cage == null) {
			cage = new SumConstraint(_grid, sum);
			cage._id = key;
			addConstraint(cage);
		}
		addCell(cell, cage);
	}

}
