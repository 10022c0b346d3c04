package welvavex;

public class SplitCageFormula extends AbstractSumIOFormula implements Comparable {
	
	public SplitCageFormula(InniesOutiesGroup aGroup) {
		super(aGroup);
	}
	
	public static AbstractIOFormula newFormula(
			InniesOutiesGroup group) {
		// Groups with each-one constraints are not handled here.
		if(group._eachOnes)
			return null;
		else {// Make sure no other constraint types are present
			int numConstraints = group._constraints.size();
			for(int i = 0; i < numConstraints; i++)
				if(!(group._constraints.get(i) instanceof AbstractConstraint.Summable))
					return null;
		}// end if we need to deal with all of the other possible constraints.
		return new SplitCageFormula(group);
	}
	
	/** Build up the formula for this split cage. */
	public void buildFormula() {
		// Order matters: start from the group's constraints, take out split cages lying wholly
		// inside, then fixed cells, then naked subsets.
		addConstraints(_group._constraints);
		subtractConstraintsAllIn(_grid.getSplitCages());
		removeFixedCells();
		// Remove naked subsets to make the cage smaller.
		removeNakedSubsets();
	}

}
