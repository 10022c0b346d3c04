/*
 * Enforces that the values of a cage's cells multiply to a target product, where each value index
 * maps to an integer through the grid's _intValues table. A static, synchronized cache lists, for
 * each cell count, every combination of value indices and groups them by product. getCombinations
 * and getProducts filter those combinations by how often one value may repeat. initCombinations
 * reads the cache and stores the matching combinations with their intersection (_forced, indices
 * every combination uses) and union (_unionCombinations, indices some combination allows); it
 * rebuilds whenever _allCombinations has been cleared. A nested propagator keeps a running product
 * for the DLX solver.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductConstraint
	extends AbstractConstraint
	implements AbstractConstraint.Combinable, DLXSolver.PropagatorProvider, Serializable
{
	protected long _product;
	/**
	 * How many extra times one value may appear in the cage: 0 for NoDuplicate classes, while -1
	 * means not yet computed and is resolved lazily by updtFlags.
	 */
	protected transient int _maxRepeat;

	/**
	 * Combinations matching _product and the repeat limit; null means stale, and initCombinations
	 * then rebuilds it together with _forced and _unionCombinations.
	 */
	protected transient MyCountedBitSet[] _allCombinations;
	protected transient MyNumSet _unionCombinations;

	public ProductConstraint(GridModel aGrid, long aProduct) {
		super(aGrid);
		_product = aProduct;
		// With no cells yet, -1 defers the repeat limit until updtFlags first needs it.
		_maxRepeat = (this instanceof NoDuplicate) ? 0 : -1;
	}

	public ProductConstraint(Collection aCollection, GridModel aGrid, long aProduct) {

		super(aCollection, aGrid);
		_product = aProduct;
		_maxRepeat = (this instanceof NoDuplicate) ? 0 : _grid.getMaxRepeat(aCollection);
		initCombinations();
	}

	public void addCell(CellModel aCell) {
		super.addCell(aCell);
		displayName = null;
		_allCombinations = null;
		// A new cell changes the cell count and possibly the repeat limit, so both the
		// combinations and the limit are reset for lazy recomputation.
		_maxRepeat = (this instanceof NoDuplicate) ? 0 : -1;
	}

	public long getProduct() {
		return _product;
	}

	public String getResultStr() {
		return Long.toString(_product);
	}

	public CageOperator getOperator() {
		return CageOperator.OPER_PRODUCT;
	}

	public String getDisplayName() {
		if (displayName == null) {
			ConstraintsBuilder builder = (_collection != null) ? _collection._builder : null;
			if (builder == null)
				builder = ConstraintsBuilder.getBuilder("kenken");
			displayName = builder.getDisplayName(_collection, this);
		}
		return displayName;
	}

	public boolean areAllNeq() {
		// Resolves a pending -1 first, so the answer reflects the current cells.
		updtFlags();
		return _maxRepeat == 0;
	}

	protected void updtFlags() {
		if (_maxRepeat < 0) {
			_maxRepeat = (this instanceof NoDuplicate) ? 0 : _grid.getMaxRepeat(_cells);
			// A new limit changes which combinations qualify, so the cached list is dropped.
			_allCombinations = null;
		}
	}

	public void didChangeValues()
		throws GridModel.ConflictException
	{
		super.didChangeValues();
		// Recomputes the target from the cells' current values, e.g. cells holding 2, 3 and 4 give
		// 24; caches tied to the old target are cleared only when the result differs.
		long product = 1;
		for (CellModel cell : (Iterable<CellModel>)_cells)
			product *= (long)_grid._intValues[cell._value];
		if (_product != product) {
			_product = product;
			cageLabel = null;
			displayName = null;
			_allCombinations = null;
		}

		initCombinations();
	}

	protected MyCountedBitSet[] initCombinations() {

		updtFlags();
		// Rebuilds only when stale; a null _forced also triggers a rebuild.
		if (_allCombinations == null || _forced == null) {
			Class setClass;
			// No repeats calls for a MyBitSet, otherwise a MyCountedBitSet; existing _forced and
			// _unionCombinations objects of that class are cleared and reused, and any others are
			// replaced through newNumSet().
			if (_maxRepeat == 0) {
				if (myBitSetClass == null)
					myBitSetClass = loadClass("welvavex.MyBitSet");
				setClass = myBitSetClass;
			} else {
				if (myCountedBitSetClass == null)
					myCountedBitSetClass = loadClass("welvavex.MyCountedBitSet");
				setClass = myCountedBitSetClass;
			}
			if (_forced != null && _forced.getClass() == setClass)
				_forced.clear();
			else
				_forced = newNumSet();
			if (_unionCombinations != null && _unionCombinations.getClass() == setClass)
				_unionCombinations.clear();
			else
				_unionCombinations = newNumSet();

			// An empty cage, or a product with no combination, returns null and leaves _forced and
			// _unionCombinations empty.
			int nbCells = _cells.size();
			if (nbCells == 0)
				return null;
			_allCombinations = getCombinations(nbCells, _product, _maxRepeat, _grid);
			if (_allCombinations == null || _allCombinations.length == 0)
				return null;
			// Seeds both sets from the first combination, then the loop folds in indices length-1
			// down to 1; e.g. index sets {1,6} and {2,3} give an empty _forced and the union
			// {1,2,3,6}.
			_forced.setSet(_allCombinations[0]);
			_unionCombinations.setSet(_allCombinations[0]);
			int nbComb = _allCombinations.length;
			while(--nbComb > 0) {
				_forced.intersectSet(_allCombinations[nbComb]);
				_unionCombinations.unionSet(_allCombinations[nbComb]);
			}
		}
		return _allCombinations;
	}

	public boolean isMandatoryInclusion(int anIdx, boolean anAddExternal) {
		// A null _forced means the combinations were never built, so a rebuild is forced.
		if (_forced == null) {
			_allCombinations = null;
			initCombinations();
		}
		if (_forced.contains(anIdx))
			return true;
		// With anAddExternal, an index not forced by this cage alone is delegated to the combiner.
		if (anAddExternal)
			return getCombiner().isMandatoryInclusion(anIdx, null);
		return false;
	}

	public MyNumSet getMandatoryInclusions(MyNumSet aTarget, boolean anAddExternal) {

		if (_forced == null) {
			_allCombinations = null;
			initCombinations();
		}

		if (anAddExternal)
			return getCombiner().getMandatoryInclusions(aTarget);

		// aTarget is reused only when its class matches _forced; otherwise a clone is returned, so
		// callers must use the return value.
		if (aTarget == null || aTarget.getClass() != _forced.getClass())
			aTarget = (MyNumSet)_forced.clone();
		else
			aTarget.setSet(_forced);

		return aTarget;
	}

	public void removeInvalidPossibilities(CellModel cell, MyBitSet possibilities) {
		super.removeInvalidPossibilities(cell, possibilities);

		initCombinations();
		// A cell can only keep indices that appear in at least one valid combination.
		possibilities.intersectSet(_unionCombinations);
	}

	public AbstractConstraint.SaveState saveInto(AbstractConstraint.SaveState aState) {
		// Any state that is not of this subclass is replaced, so the product slot exists.
		if (aState == null || !(aState instanceof ProductConstraint.SaveState))
			aState = new ProductConstraint.SaveState();

		((ProductConstraint.SaveState)aState)._product = _product;
		return super.saveInto(aState);
	}

	public void restoreFrom(AbstractConstraint.SaveState aState, boolean anUndoable){
		ProductConstraint.SaveState sstate = (ProductConstraint.SaveState)aState;
		boolean changed = (sstate._product != _product);
		if (changed) {
			// An undoable restore swaps the values, leaving the replaced product in the state so
			// that applying the state again reverses the change.
			if (anUndoable) {
				long tmp = _product;
				_product = sstate._product;
				sstate._product = tmp;
			} else {
				_product = sstate._product;
			}
			cageLabel = null;
			displayName = null;
			_allCombinations = null;
			initCombinations();
		}
		super.restoreFrom(aState, anUndoable);
		// Listeners are notified only after the superclass has restored the rest, and only when
		// the product changed.
		if (changed && _collection != null)
			_collection.fireCollectionChanged(8, null);
	}

	public DLX.Propagator getPropagator(DLXSolver aSolver) {
		return new DLXPropagator();
	}

	private class DLXPropagator
		implements DLX.Propagator
	{
		/**
		 * dlxNumCells counts cells not yet assigned, dlxProduct multiplies assigned and fixed
		 * values, and _solverCellCol holds the solver columns, with trailing slots left null; a
		 * null array disables the propagator.
		 */
		private int dlxNumCells;
		private long dlxProduct;
		private DLXSolver.CellColumn[] _solverCellCol;
		private MyBitSet dlxInEnabledPoss;

		public void solverStarted(DLX aSolver) {
			DLXSolver solver = (DLXSolver)aSolver;
			dlxNumCells = _cells.size();
			dlxProduct = 1;
			_solverCellCol = new DLXSolver.CellColumn[dlxNumCells];
			dlxInEnabledPoss = new MyBitSet();
			int cpt = 0;
			DLXSolver.CellColumn solverCell;
			// Cells outside the solver that are fixed are folded into the starting product; an
			// unfixed cell outside the solver clears _solverCellCol, after which revise and
			// isValidSolution accept everything.
			for (CellModel cell : (Iterable<CellModel>)_cells) {
				solverCell = solver.columnForCell(cell);
				if (solverCell != null) {
					_solverCellCol[cpt++] = solverCell;
				} else if (cell.isFixed()) {
					dlxProduct *= (long)_grid._intValues[cell._value];
					dlxNumCells--;
				} else {
					solverFinished(aSolver);
					return;
				}
			}
		}
		public void solverFinished(DLX aSolver) {
			_solverCellCol = null;
			dlxInEnabledPoss = null;
		}
		public void didInstanciate(DLX aSolver, DLX.Node aSolverCell) {
			dlxNumCells--;
			dlxProduct *= (long)_grid._intValues[((DLXSolver.CellNode)aSolverCell).value];
		}
		public void didUninstanciate(DLX aSolver, DLX.Node aSolverCell) {
			dlxNumCells++;
			// The division undoes the multiplication in didInstanciate, so calls must pair in
			// reverse order for dlxProduct to stay exact.
			dlxProduct /= (long)_grid._intValues[((DLXSolver.CellNode)aSolverCell).value];
		}

		public boolean revise(DLX aSolver) {
			if (_solverCellCol == null)
				return true;
			if (dlxNumCells == 0)
				return dlxProduct == _product;

			DLXSolver solver = (DLXSolver)aSolver;
			long minProduct = dlxProduct;
			long maxProduct = dlxProduct;
			// Bounds the reachable product by multiplying in, for each open cell (state 0), the
			// values at its lowest and highest possible indices; e.g. assigned product 2, target
			// 12 and one open cell whose bounds map to 2 and 4 give the range 4..8, so the branch
			// is rejected.
			for(int cpt=0; cpt<_solverCellCol.length; cpt++) {
				DLXSolver.CellColumn col = _solverCellCol[cpt];
				// Slots past the cells the solver manages stay null.
				if (col == null)
					break;
				if (col.state == 0) {
					// A cell with no possibility left makes the branch fail at once.
					if (!solver.getCellPossibilities(col, dlxInEnabledPoss) || dlxInEnabledPoss.isEmpty())
						return false;
					minProduct *= (long)_grid._intValues[dlxInEnabledPoss.lowest()];
					maxProduct *= (long)_grid._intValues[dlxInEnabledPoss.highest()];
				}
			}
			return (minProduct <= _product && _product <= maxProduct);
		}

		public boolean isValidSolution(DLX aSolver) {
			if (_solverCellCol == null)
				return true;
			// Valid only when every cell is assigned and the product matches exactly.
			return (dlxNumCells == 0 && dlxProduct == _product);
		}
	};

	//------------------------------------------------------------------------
	// Serialization
	//
	private void writeObject(ObjectOutputStream os)
		throws IOException
	{
		// Only the product is written; readObject rebuilds the transient repeat limit and
		// combinations from it.
		os.writeLong(_product);
	}
	private void readObject(ObjectInputStream is)
		throws IOException, ClassNotFoundException
	{
		_product = is.readLong();
		_maxRepeat = (this instanceof NoDuplicate) ? 0 : -1;
		initCombinations();
	}

	public static class SaveState
		extends AbstractConstraint.SaveState
	{
		protected long _product;
	}


	final static long serialVersionUID = 1l;
	//------------------------------------------------------------------------
	// Combinaisons management

	private static final Map intValsToNumCells = new HashMap();

	/**
	 * Looks up the combinations for numCells and product, then keeps those whose highest per-index
	 * count is at most maxRepeat+1; e.g. 3 cells with maxRepeat 0 keep only combinations using
	 * each index once. No filtering is needed once maxRepeat+1 reaches numCells. Returns null for
	 * an out-of-range count or an unreachable product.
	 */
	public static MyCountedBitSet[] getCombinations(
		int numCells,
		long product,
		int maxRepeat,
		GridModel grid)
	{
		Map productToCombs = getProductToCombinations(numCells, grid);
		if (productToCombs == null)
			return null;

		MyCountedBitSet[] result =
			(MyCountedBitSet[])productToCombs.get(new Long(product));
		if (result == null)
			return null;

		if (++maxRepeat < numCells) {
			ArrayList filtered = new ArrayList(result.length);
			for(int cpt=0; cpt<result.length; cpt++)
				if (result[cpt].getMaxCount() <= maxRepeat)
					filtered.add(result[cpt]);
			result = (MyCountedBitSet[])filtered.toArray(new MyCountedBitSet[filtered.size()]);
		}
		return result;
	}

	/**
	 * Lists reachable products in ascending order and drops each product none of whose
	 * combinations respects the repeat limit; an out-of-range cell count yields an empty list.
	 */
	public static List getProducts(int numCells, int maxRepeat, GridModel grid)
	{
		Map productToCombs = getProductToCombinations(numCells, grid);
		if (productToCombs == null)
			return Collections.EMPTY_LIST;
		List products = new ArrayList(productToCombs.keySet());
		Collections.sort(products);

		if (++maxRepeat < numCells) {
			for(Iterator it=products.iterator(); it.hasNext();) {
				MyCountedBitSet[] combs = (MyCountedBitSet[])productToCombs.get((Long)it.next());
				boolean hasCombination = true;
				for(int cpt=0; cpt<combs.length && hasCombination; cpt++)
					if (combs[cpt].getMaxCount() <= maxRepeat)
						hasCombination = false;
				if (hasCombination)
					it.remove();
			}
		}
		return products;
	}

	/**
	 * Lazily builds and caches, per IntValues key, an array indexed by cell count from 1 to the
	 * number of values; each level maps a product to a sorted array of the index combinations
	 * giving it. It is synchronized because the cache is static and shared.
	 */
	public static synchronized Map getProductToCombinations(int numCells, GridModel grid) {
		int valsTab[] = grid._intValues;
		if (numCells <= 0 || numCells >= valsTab.length + 1)
			return null;

		GridModel.IntValues intValues = grid.getIntValues();
		Map[] numCellsTab = (Map[])intValsToNumCells.get(intValues);
		if (numCellsTab == null) {
			numCellsTab = new Map[valsTab.length + 1];
			intValsToNumCells.put(intValues, numCellsTab);

			Map map;
			map = new HashMap(4 * valsTab.length / 3 + 5);
			numCellsTab[1] = map;
			// Level 1 holds each index alone, keyed by its integer value; equal values share a
			// key.
			for (int cpt = 0; cpt < valsTab.length; cpt++) {
				Long product = new Long(valsTab[cpt]);

				MyCountedBitSet combTab = new MyCountedBitSet(valsTab.length);
				combTab.add(cpt);

				Set combs = (Set)map.get(product);
				if (combs == null) {
					combs = new HashSet(4);
					map.put(product, combs);
				}
				combs.add(combTab);
			}
			combListToArray(map);
		}

		Map result = numCellsTab[numCells];
		if (result == null) {
			Map preceding = numCellsTab[1];
			// Missing levels are built in order, each from the level before it.
			for (int cellCpt = 2; cellCpt <= numCells; cellCpt++) {
				Map current = numCellsTab[cellCpt];
				if (current == null) {
					current = new HashMap(
						(2 * valsTab.length + 4 * preceding.size() / 3 + 5));
					numCellsTab[cellCpt] = current;
					for (Iterator iter = preceding.entrySet().iterator(); iter.hasNext();) {
						Map.Entry entry = (Map.Entry) iter.next();
						long product = ((Long) entry.getKey()).longValue();
						MyCountedBitSet[] combTabs = (MyCountedBitSet[]) entry.getValue();

						for(int combCpt = 0; combCpt<combTabs.length; combCpt++) {

							MyCountedBitSet combTab = combTabs[combCpt];

							// Extend each combination only with values not below its highest one
							for(int cpt = combTab.highest(); cpt < valsTab.length; cpt++) {
								// Because indices never decrease, a combination is not produced
								// again in another order; e.g. with values 1,2,3, {index 0} yields
								// products 1, 2 and 3 at level 2, and {index 1} yields 4 and 6.
								MyCountedBitSet newComb = (MyCountedBitSet)combTab.clone();
								newComb.add(cpt);
								Long allProduct = new Long(product * valsTab[cpt]);
								Set combs = (Set)current.get(allProduct);
								if (combs == null) {
									combs = new HashSet();
									current.put(allProduct, combs);
								}
								combs.add(newComb);
							}
						}
					}
					combListToArray(current);
				}
				preceding = current;
			}
			result = numCellsTab[numCells];
		}
		return result;
	}

	/**
	 * Replaces each Set value with a sorted array, stopping at the first value that is no longer a
	 * Collection.
	 */
	private static void combListToArray(Map combs) {
		for (Iterator iter = combs.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object value = entry.getValue();
			if (value instanceof Collection) {
				Collection coll = (Collection) value;
				MyCountedBitSet[] array =
					(MyCountedBitSet[]) coll.toArray(new MyCountedBitSet[coll.size()]);
				Arrays.sort(array);
				entry.setValue(array);
			} else {
				break;
			}
		}
	}
	//-----------------------------------------------------------------
	//-----------------------------------------------------------------
	static Class myBitSetClass;
	static Class myCountedBitSetClass;

	/**
	 * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
