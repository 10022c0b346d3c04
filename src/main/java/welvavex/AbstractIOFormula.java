package welvavex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/****
 * <p>
 * A formula holds a list of coefficient-weighted cell references, plus a total,
 * representing the sum of the weighted cell references. Coefficients may be
 * negative, representing a difference of the cell references rather than a sum
 * (i.e., subtraction rather than addition).
 * <p>
 * A formula can give rise to one constraint.
 *
 * @see Combiner
 *  */

public abstract class AbstractIOFormula implements Comparable {
	final GridModel _grid;

	final InniesOutiesGroup _group;

	/**
	 * A hash table, indexed by CellModel, of Integers.
	 */
	HashMap _coeffByCells = new HashMap();

	/**
	 * Sum of all cells (some can be negative, indicating subtraction). May be
	 * 0, positive, or negative.
	 */
	int _sum = 0;

	/**
	 * True if the coefficients are not all equal. Property is determined by
	 * updtFlags().
	 */
	boolean _complexSum;

	/**
	 * True if the same valued combination could appear in different cells of
	 * this _coeffByCells. Property is determined by updtFlags(). May be false
	 * if all cells are buddies.
	 */
	boolean _mayDuplicate;

	/**
	 * The smallest and largest values in _coeffByCells, if they have not
	 * changed since _dirty was set true. If the values have been changed, _min
	 * and _max have garbage values. Property is determined by updtFlags().
	 */
	int _minCoeff;

	/**
	 * The smallest and largest values in _coeffByCells, if they have not
	 * changed since _dirty was set true. If the values have been changed, _min
	 * and _max have garbage values. Property is determined by updtFlags().
	 */
	int _maxCoeff;

	/**
	 * True when _coeffByCells has changed since the flags were last calculated.
	 */
	boolean _dirty = true;

	/**
	 * Constraint cached by toConstraint; null when stale.
	 */
	AbstractConstraint _tmpConstraint = null;

	Combiner _combiner = null;
	
	/**
	 * True when updateFormula must rebuild the cells from scratch.
	 */
	boolean _changed = true;
	
	boolean _solved = false;

	/**
	 * Creates a new AbstractIOFormula for the given group of IN or OUT cells.
	 */
	public AbstractIOFormula(InniesOutiesGroup group) {
		_group = group;
		_grid = group._grid;
	}

	/**
	 * Searches for all cells in or adjacent to the InniesOutiesGroup that have
	 * the coefficient characteristics needed for the formula rule, then adds
	 * into the formula structure all cells with those characteristics.
	 */
	public abstract void buildFormula();

	/**
	 * When a formula and its constraint are identical, this method both
	 * removes the formula from this structure and removes the constraint from
	 * _grid.
	 */
	public abstract void removeIdenticalConstraint();

	/**
	 * A string describing the formula.
	 */
	public abstract String formulaString();

	public abstract AbstractConstraint makeConstraint();

	public abstract boolean doSolve(ConstraintsCollection constraints)
		throws GridModel.ConflictException ;

	/**
	 * Flags are refreshed first so makeConstraint sees normalized coefficients. A null result
	 * marks the formula solved, which empties it. Otherwise the result is cached until setDirty or
	 * setChanged.
	 */
	public final AbstractConstraint toConstraint() {
		updtFlags();
		if (_tmpConstraint==null && !_solved) {
			_tmpConstraint = makeConstraint();
			if (_tmpConstraint==null) {
				setSolved();
			}
		}
		return _tmpConstraint;
	}

    /**
	 * Marks the flags as stale and discards the cached constraint and combiner.
	 */
	public void setDirty() {
		// Unlike setChanged, this keeps _changed and _solved, so no rebuild follows.
		_dirty = true;
		_tmpConstraint = null;
		if (_combiner!=null) {
            _combiner.removeAllObservers();
            _combiner = null;
        }
	}

	public boolean isSolvedOrEmpty() {
		// An empty formula counts as solved and is reset by setSolved.
		if (!_solved && _coeffByCells.isEmpty()) {
			setSolved();
		}
		return _solved;
	}
	
	public void setChanged() {
		_changed = true;
		_solved = false;
		_dirty = true;
		_tmpConstraint = null;
		if (_combiner!=null) {
            _combiner.removeAllObservers();
            _combiner = null;
        }
	}
	
	public void invalidateChanges(GridModel.CellSet valuesChanged) {
		// _solved is cleared even when no changed cell belongs to this formula. A rebuild is only
		// requested for a formula not already marked changed.
		_solved = false;
		if (!_changed && Utils.collectionsIntersects(valuesChanged, _coeffByCells.keySet())) {
			setChanged();
		}
	}
	
	public boolean isSolved() { return _solved; }
	
	public void setSolved() {
		// Observers are detached before _combiner is dropped, or they would stay registered.
		removeAllObservers();
		_coeffByCells.clear();
		_sum = _minCoeff = _maxCoeff = 0;
		_mayDuplicate = _complexSum = false;
		_changed = _dirty = false;		
		_solved = true;
		_tmpConstraint = null;
        _combiner = null;
	}

	/**
	 * Build or rebuild the formula for real.
	 */
	public final void updateFormula() {
		// Solved formulas are never rebuilt; setChanged clears _solved to allow a rebuild.
		if (_solved)
			return;
		if (_changed) {
			removeAllObservers();
			_coeffByCells.clear();// Will be rebuilt
            _sum = _minCoeff = _maxCoeff = 0;
            _mayDuplicate = _complexSum = false;
            _changed = false;
            _dirty = true;
            _tmpConstraint = null;
            _combiner = null;
            buildFormula();				
			// Runs after buildFormula, because it compares the finished formula with its
			// constraint.
			removeIdenticalConstraint();
		}
	}

	/**
	 * Recomputes the flags and coefficient bounds when the formula is dirty.
	 * When all coefficients are equal, they are normalized to 1 and the sum
	 * divided accordingly.
	 */
	public void updtFlags() {
		if (_dirty) {
			_dirty = false;
			_mayDuplicate = false;
			_complexSum = false;
            _maxCoeff = 0;
            _minCoeff = 0;
			if (_coeffByCells.isEmpty())
				return;

			// _mayDuplicate is false only when every cell is a buddy of all the others.
			_mayDuplicate = !_grid.areCellsBuddies(_coeffByCells.keySet());

			
			boolean first = true;
			for (Iterator it = _coeffByCells.values().iterator(); it.hasNext();) {
				int value = ((Integer) it.next()).intValue();
				if (first) {
					first = false;
					_minCoeff = _maxCoeff = value;
					continue;
				}
				if (_minCoeff>value) {
                    _minCoeff = value;
                }
                if (_maxCoeff<value) {
                    _maxCoeff = value;
                }
            }

			if (_minCoeff!=_maxCoeff) {
				_complexSum = true;
				return;
			}

			// A single common coefficient k is divided out of the sum. For example, all
			// coefficients 2 with sum 10 become coefficients 1 with sum 5. A sum of 7 gives 3*2=6,
			// so the sum is restored and this throws. _dirty is already false, so later calls
			// return the kept values instead of throwing again.
			if (_minCoeff!=1) {
				int oldSum = _sum;
				_sum = _sum/_minCoeff;
				int sum = _sum*_minCoeff;
				if (sum!=oldSum) {
					_sum = oldSum;
					_complexSum = true;
					throw new IllegalStateException("Inconsistent formula");
				}
				Integer one = Utils.getInteger(1);
				for (Iterator it = _coeffByCells.entrySet().iterator(); it
						.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					entry.setValue(one);
				}
				_maxCoeff = 1;
				_minCoeff = 1;
			}
		}
	}

	/**
	 * Returns the sum of the formula when it contains only like terms.
	 */
	public int getSum() {
		updtFlags();
		return _sum;
	}

	/**
	 * True if the coefficients are not all equal.
	 */
	public boolean isComplexSum() {
		updtFlags();
		return _complexSum;
	}

	/**
	 * True if the same valued combination could appear in different cells of
	 * this _coeffByCells. May be false if all cells are buddies.
	 */
	public boolean mayDuplicate() {
		updtFlags();
		return _mayDuplicate;
	}

	public int getNumCells() {
		return _coeffByCells.size();
	}

	public Set getCells() {
		return _coeffByCells.keySet();
	}

	public HashMap getCoeffByCells() {
		return _coeffByCells;
	}

	public int getCoeffForCell(CellModel cell) {
		Object value = _coeffByCells.get(cell);
		if (value!=null)
			return ((Integer) value).intValue();
		// Absent cells yield 0 and a log line.
		System.err.println("AbstractIOFormula getCoeffForCell "
				+ cell.getDisplayName() + " not in formula");
		return 0;
	}

	public GridModel.CellSet getCellsWithCoeff(int coeff,
			GridModel.CellSet result) {
		// A supplied set is cleared and reused; null allocates a new one.
		if (result==null) {
            result = _grid.newCellSet();
        } else {
            result.clear();
        }
		for (Iterator it = _coeffByCells.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (((Integer) entry.getValue()).intValue()==coeff)
				result.add((CellModel) entry.getKey());
		}
		return result;
	}

	public GridModel.CellSet getCellsWithCoeffSign(int coeff,
			GridModel.CellSet result) {
		if (result==null) {
            result = _grid.newCellSet();
        } else {
            result.clear();
        }
		for (Iterator it = _coeffByCells.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Only the sign of coeff matters; coeff 0 selects the positive cells.
			if ((((Integer) entry.getValue()).intValue()<0)==(coeff<0))
				result.add((CellModel) entry.getKey());
		}
		return result;
	}

	/**
	 * Coefficients of a repeated key are added together. A total of 0 removes the key, so stored
	 * coefficients from this path are never 0. For example, 1 plus -1 drops the cell.
	 */
	protected void addSubObject(Object obj, int coeff, HashMap hashTable) {
		Object cmpVal = hashTable.get(obj);
		if (cmpVal==null)
			hashTable.put(obj, Utils.getInteger(coeff));
		else {
			coeff += ((Integer) cmpVal).intValue();
			if (coeff!=0)
				hashTable.put(obj, Utils.getInteger(coeff));
			else
				hashTable.keySet().remove(obj);
		}
	}

	protected void addSubCell(CellModel cell, int colTot, int coeff) {
		addSubObject(cell, coeff, _coeffByCells);
		_sum += colTot*coeff;
		_dirty = true;
	}

	/**
	 * colTot is counted once for the whole collection, not once per cell. For example, a row total
	 * of 45 with coeff -1 lowers _sum by 45.
	 */
	protected void addSubCells(Collection cells, int colTot, int coeff) {
		for (Iterator it = cells.iterator(); it.hasNext();) {
			CellModel cell = (CellModel) it.next();
			Integer objCoeff = (Integer) _coeffByCells.get(cell);
			if (objCoeff==null) {
				objCoeff = Utils.getInteger(coeff);
				_coeffByCells.put(cell, objCoeff);
				continue;
			}
			int cmpCoeff = objCoeff.intValue();
			cmpCoeff += coeff;
			if (cmpCoeff!=0) {
				objCoeff = Utils.getInteger(cmpCoeff);
				_coeffByCells.put(cell, objCoeff);
				continue;
			}
			_coeffByCells.keySet().remove(cell);
		}
		_sum += colTot*coeff;
		_dirty = true;
	}

	/**
	 * For plus/minus constraints each cell gets x's own coefficient times coeff, and the sum is
	 * added once. Otherwise every cell of x, solved or not, gets coeff alongside x's sum.
	 */
	protected void addSubConstraint(AbstractConstraint x, int coeff) {
		if (x instanceof PlusMinusConstraint) {
			PlusMinusConstraint pm = (PlusMinusConstraint) x;
			HashMap pmCoeffByCells = pm._coeffByCells;
			for (Iterator it = pmCoeffByCells.keySet().iterator(); it.hasNext();) {
				CellModel cell = (CellModel) it.next();
				int r = ((Integer) pmCoeffByCells.get(cell)).intValue()*coeff;
				addSubCell(cell, 0, r);
			}
			_sum += x.getSum()*coeff;
			_dirty = true;
		} else
			addSubCells(x._cells, x.getSum(), coeff);
	}

	protected void addConstraint(AbstractConstraint x) {
		addSubConstraint(x, 1);
	}

	protected void subtractConstraint(AbstractConstraint x) {
		addSubConstraint(x, -1);
	}

	protected void addSubConstraints(Collection constraints, int coeff) {
		for (Iterator it = constraints.iterator(); it.hasNext();) {
			AbstractConstraint x = (AbstractConstraint) it.next();
			addSubConstraint(x, coeff);
		}
	}

	protected void addConstraints(Collection constraints) {
		addSubConstraints(constraints, 1);
	}

	protected void subtractConstraints(Collection constraints) {
		addSubConstraints(constraints, -1);
	}

	/**
	 * Only constraints whose unsolved cells all lie in the formula are added. myCells is the live
	 * key view, so the emptiness check sees cells cancelled by earlier additions.
	 */
	protected void addSubConstraintsAllIn(Collection constraints, int coeff) {
		Set myCells = _coeffByCells.keySet();
		if (myCells.isEmpty())
			return;
		for (Iterator it = constraints.iterator(); it.hasNext();) {
			AbstractConstraint x = (AbstractConstraint) it.next();
			if (x.getSimpleSumCoeff()!=0
					&& myCells.containsAll(x._unsolvedCells)) {
				addSubConstraint(x, coeff);
				if (myCells.isEmpty())
					return;
			}
		}
	}

	protected void addConstraintsAllIn(Collection constraints) {
		addSubConstraintsAllIn(constraints, 1);
	}

	protected void subtractConstraintsAllIn(Collection constraints) {
		addSubConstraintsAllIn(constraints, -1);
	}

	protected void addSubConstraintsMainlyIn(Collection constraints, int coeff,
			boolean useAllCells) {
		Set myCells = _coeffByCells.keySet();
		if (myCells.isEmpty())
			return;
		for (Iterator it = constraints.iterator(); it.hasNext();) {
			AbstractConstraint x = (AbstractConstraint) it.next();
			if (x.getSimpleSumCoeff()!=0) {
				int count = useAllCells?x.countIntersectingCells(myCells): x
						.countIntersectingUnsolvedCells(myCells);
				// Accepts constraints with at least half their cells inside the formula. With 4
				// cells, 2 shared pass (2>=2), but 1 fails (1>=3 is false).
				if (count>0
						&& count>=(useAllCells?x._cells.size()
								: x._unsolvedCells.size())
								- count) {
					addSubConstraint(x, coeff);
					if (myCells.isEmpty())
						return;
				}
			}
		}
	}

	protected void addConstraintsMainlyIn(Collection constraints, boolean useAllCell) {
		addSubConstraintsMainlyIn(constraints, 1, useAllCell);
	}

	protected void subtractConstraintsMainlyIn(Collection constraints, boolean useAllCell) {
		addSubConstraintsMainlyIn(constraints, -1, useAllCell);
	}

	protected void addSubConstraintsIntersecting(Collection constraints, int coeff) {
		Set myCells = _coeffByCells.keySet();
		if (myCells.isEmpty())
			return;
		for (Iterator it = constraints.iterator(); it.hasNext();) {
			AbstractConstraint x = (AbstractConstraint) it.next();
			if (x.getSimpleSumCoeff()!=0 && x.intersectsCells(myCells)) {
				addSubConstraint(x, coeff);
				if (myCells.isEmpty())
					return;
			}
		}
	}

	protected void addConstraintsIntersecting(Collection constraints) {
		addSubConstraintsIntersecting(constraints, 1);
	}

	protected void subtractConstraintsIntersecting(Collection constraints) {
		addSubConstraintsIntersecting(constraints, -1);
	}

	/**
	 * Only fixed-sum constraints are used. matchLimit is 0 when every unsolved cell of x is in the
	 * formula. Otherwise a strict majority must be shared: with 5 unsolved cells and 3 shared,
	 * matchLimit is 2 and 3>2 proceeds.
	 */
	protected boolean simplifyWithConstraint(AbstractConstraint x) {
		if (!x.isFixedSum())
			return false;
		Set myCells = _coeffByCells.keySet();
		int matchLimit;
		if (myCells.containsAll(x._unsolvedCells)) {
			matchLimit = 0;
		} else {
			int count = x.countIntersectingUnsolvedCells(myCells);
			if (count==0)
				return false;
			matchLimit = x._unsolvedCells.size() - count;
			if (count<=matchLimit)
				return false;
		}
		if (x instanceof PlusMinusConstraint) {
			HashMap xCoeffByCells = ((PlusMinusConstraint) x)._coeffByCells;
			boolean first = true;
			int commonCount = 0;
			for (Iterator it1 = myCells.iterator(); it1.hasNext();) {
				CellModel cell = (CellModel) it1.next();
				if (x._unsolvedCells.contains(cell)) {
					int myK = ((Integer) _coeffByCells.get(cell)).intValue();
					int xK = ((Integer) xCoeffByCells.get(cell)).intValue();
					if (xK==0)
						return false; // Zero coefficient
					// The ratio is the integer quotient and must be equal and nonzero over all
					// shared cells. A formula coefficient of 2 against an x coefficient of 1 gives
					// 2, so x is subtracted twice.
					myK = myK/xK;
					if (myK==0)
						return false; // Uneven division
					if (first) {
						first = false;
						commonCount = myK;
						continue;
					}
					if (commonCount!=myK)
						return false; // Inconsistent ratio
				}
			}
			if (commonCount!=0) {
				addSubConstraint(x, -commonCount);
				return true;
			}
		} else {
			boolean first = true;
			int minCoeff = 0;
			int maxCoeff = 0;
			for (Iterator it1 = myCells.iterator(); it1.hasNext();) {
				CellModel cell = (CellModel) it1.next();
				if (x._unsolvedCells.contains(cell)) {
					int coeff = ((Integer) _coeffByCells.get(cell)).intValue();
					if (first) {
						first = false;
						minCoeff = maxCoeff = coeff;
						continue;
					}
					if (coeff<minCoeff) {
						minCoeff = coeff;
						continue;
					}
					if (coeff>maxCoeff) {
						maxCoeff = coeff;
						continue;
					}
				}
			}
			if (minCoeff==maxCoeff) {
				addSubConstraint(x, -minCoeff);
				return true;
			}

			// With all shared coefficients positive, x is subtracted minCoeff times. This only
			// happens if more than matchLimit shared cells carry minCoeff and so cancel out. For
			// example, with coefficients 1,1,2 and matchLimit 1, the two 1s vanish and the 2
			// becomes 1.
			if (minCoeff>0) {
				if (matchLimit>0) {
					int count = 0;
					for (Iterator it1 = myCells.iterator(); it1.hasNext();) {
						CellModel cell = (CellModel) it1.next();
						if (x._unsolvedCells.contains(cell)) {
							if (((Integer) _coeffByCells.get(cell)).intValue()==minCoeff) {
								count++;
								if (count>matchLimit)
									break;
							}
						}
					}
					if (count<=matchLimit)
						return false;
				}
				addSubConstraint(x, -minCoeff);
				return true;
			}

			// Mirror of the positive case for all-negative coefficients. Mixed signs leave the
			// formula unchanged.
			if (maxCoeff<0) {
				if (matchLimit>0) {
					int count = 0;
					for (Iterator it1 = myCells.iterator(); it1.hasNext();) {
						CellModel cell = (CellModel) it1.next();
						if (x._unsolvedCells.contains(cell)) {
							if (((Integer) _coeffByCells.get(cell)).intValue()==maxCoeff) {
								count++;
								if (count>matchLimit)
									break;
							}
						}
					}
					if (count<=matchLimit)
						return false;
				}
				addSubConstraint(x, -maxCoeff);
				return true;
			}
		}
		return false;
	}

	protected void simplifyWithConstraints(Collection cList) {
		Set myCells = _coeffByCells.keySet();
		if (myCells.isEmpty())
			return;
		for (Iterator it = cList.iterator(); it.hasNext();) {
			AbstractConstraint x = (AbstractConstraint) it.next();
			if (simplifyWithConstraint(x)) {
				if (myCells.isEmpty())
					return;
			}
		}
	}

	protected void simplifyWithConstraintsAllIn(Collection cList) {
		Set myCells = _coeffByCells.keySet();
		if (myCells.isEmpty())
			return;
		for (Iterator it = cList.iterator(); it.hasNext();) {
			AbstractConstraint x = (AbstractConstraint) it.next();
			if (myCells.containsAll(x._unsolvedCells)) {
				if (simplifyWithConstraint(x)) {
					if (myCells.isEmpty())
						return;
				}
			}
		}
	}

	public boolean makePositiveSum() {
		// A sum of 0 or more is left as it is. Otherwise every coefficient is negated, so the
		// formula keeps its meaning.
		if (_sum<0) {
			_sum = -_sum;
			for (Iterator it = _coeffByCells.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				entry.setValue(Utils.getInteger(-((Integer) entry.getValue())
						.intValue()));
			}
			_dirty = true;
			return true;
		}
		return false;
	}

	public Combiner getCombiner() {
		return null;
	}

	/**
	 * For ordering candidate formulas. Solved formulas come last; otherwise
	 * formulas with fewer terms appear ahead of those with more terms, and
	 * empty formulas come after non-empty ones.
	 */
	public int compareTo(Object anObj) {
		// Solved formulas sort last. A solved argument has an empty map after setSolved, so it
		// sorts with the empty formulas, after the non-empty ones. Otherwise fewer cells come
		// first.
		AbstractIOFormula aFormula = (AbstractIOFormula) anObj;
		if (_solved)
			return aFormula._solved ? 0 : 1;
		int n1 = _coeffByCells.size();
		int n2 = aFormula._coeffByCells.size();
		if (n1==0 || n2==0)
			return n2-n1;
		return (n1-n2);
	}
	
	/**
	 * Unlike setDirty, this keeps the _combiner reference.
	 */
	public void removeAllObservers() {
		if (_combiner!=null) 
            _combiner.removeAllObservers();
	}
}
