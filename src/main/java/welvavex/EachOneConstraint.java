package welvavex;

import java.io.Serializable;
import java.util.Collection;

/** no-duplicate constraint where each value appears once, with a fixed sum or product. */
public class EachOneConstraint extends NoDuplicateConstraint
						implements Serializable {
	/** standard operator for this constraint */
	CageOperator cageOper = CageOperator.OPER_SUM;
	
	static final long serialVersionUID = 1L;

	public EachOneConstraint(GridModel grid){
		super(grid);
	}

	public EachOneConstraint(Collection cells, GridModel grid){
		super(cells, grid);
	}

	public EachOneConstraint(Collection cells, GridModel grid, CageOperator operator){
		super(cells, grid);
		// A null operator is reported as a sum by getOperator.
		this.cageOper=operator;
	}

	protected void initTransients() {
		super.initTransients();
		// Every value appears once, so all grid possibilities are forced.
		_forced = _grid.getAllPossibilities(_forced);
	}

	// -------------------------------------------------------------------
	// Override Methods
	// -------------------------------------------------------------------
	
	/** returns true if a given possibility for a given group is mandatory 
	 * Here we answer true for each possibility
	 */
	public boolean isMandatoryInclusion(int num, boolean assumeNoConflicts) {
		// Each value must appear once, so every value is mandatory.
		return true;
	}

	/** returns a BitSet containing the possibilities that are already forced at this point for the associated cells. */
	public MyNumSet getMandatoryInclusions(MyNumSet tmp, boolean assumeNoConflict) {
  		if (_forced == null) {
  			_forced = _grid.getAllPossibilities(_forced);
  		}
  		// tmp is reused only if it is the same set class as _forced; otherwise a clone is
  		// returned.
  		if(tmp == null || tmp.getClass() != _forced.getClass())
  		{
  			tmp = (MyNumSet)_forced.clone();
  		}else{
  			tmp.setSet(_forced);
  		}
  		return tmp;
	}
	
	/** optimization for a constraint of type { a + b + c == fixed value } */
	public boolean isFixedSum() {
		return true;
	}

	/** for a constraint of type { a + b + c == fixed value }, returns the sum */
	public int getSum() {
		// Taken from the grid, so all each-one constraints share the same sum.
		return _grid._eachOneSum;
	}

	public long getProduct() {
		return _grid._eachOneProduct;
	}

	/** returns the result str (cage result, sum, difference...) */
	public String getResultStr() {
		return cageOper == CageOperator.OPER_PRODUCT ? _grid.getEachOneProductStr() : _grid.getEachOneSumStr();
	}

	/** returns the cage operator (specific to each derived constraint). */
	public CageOperator getOperator() {
		return (cageOper!=null) ? cageOper : CageOperator.OPER_SUM;
	}

	/** returns the coefficient if this constraint has a sum(m*cells) expression. */
	public int getSimpleSumCoeff() {
		return 1;
	}
	
	public int countCombinations() {
		// All values are always used, so there is a single combination.
		return 1;
	}


}
