package welvavex;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import welvavex.GridModel.CellSet;

/*****************************************************************************
 * An internal use object.
 * It is simply a group of constraints and its cached innies/outies formulas.
 ****************************************************************************/
public class InniesOutiesGroup implements Comparable
{
	GridModel _grid;

	/****** The only real field, the others are just caches */
	ArrayList _constraints;

	/****** Caches */
	ConstraintsCollection _collection;
	boolean _eachOnes;
	int _overlapsCount = -1;
	CellSet _allCells;
	CellSet _cellsAround;

	/*******  Caches for the IO regions answer */
	HashMap _formulaByClass = new HashMap(12);


	/*****************************************************************************
	 * Constructor from a single constraint.
	 ****************************************************************************/
	public InniesOutiesGroup(AbstractConstraint a_constraint)
	{
		_grid = a_constraint._grid;
		_constraints = new ArrayList(1);
		_constraints.add(a_constraint);

		_collection = a_constraint._collection;
		_eachOnes = a_constraint instanceof EachOneConstraint;
		_overlapsCount = 0;
		// The set is cloned because addConstraint and resetWithConstraint later change _allCells
		// in place, and that must not alter the constraint's own cells.
		_allCells = (CellSet)a_constraint._cells.clone();
	} // InniessOutiesGroup(AbstractConstraint)


	/*****************************************************************************
	 * Constructor from a InniesOutiesGroup.  This is a "clone" constrictor,
	 * the union of the cells is left to be set or rebuilt.
	 ****************************************************************************/
	public InniesOutiesGroup(InniesOutiesGroup a_ioGroup)
	{
		// _allCells is left null, so getAllCells rebuilds the union later or the caller assigns
		// it. _cellsAround is cloned so that growing the copy leaves the source unchanged.
		_grid = a_ioGroup._grid;
		// The +1 leaves room for the constraint that is usually added to the copy next.
		_constraints = new ArrayList(a_ioGroup._constraints.size()+1);
		_constraints.addAll(a_ioGroup._constraints);

		_collection = a_ioGroup._collection;
		_eachOnes = a_ioGroup._eachOnes;
		_overlapsCount = a_ioGroup._overlapsCount;
		_cellsAround = a_ioGroup._cellsAround != null ? (CellSet)a_ioGroup._cellsAround.clone() : null;
	} // InniessOutiesGroup(InniesOutiesGroup)


	/****************************************************************************
	 * Constructor from a Collection of constraints.
	 ****************************************************************************/
	public InniesOutiesGroup(GridModel a_grid, Collection c)
	{
		_grid = a_grid;
		// When c is empty, _collection stays null, _eachOnes stays true and _allCells is empty.
		_constraints = new ArrayList(c);
		_collection = null;
		_eachOnes = true;
		_allCells = _grid.newCellSet();

		int len = _constraints.size();
		for (int i=0; i<len; ++i)
		{
			AbstractConstraint cst = (AbstractConstraint)_constraints.get(i);
			_allCells.addAll(cst._cells);
			if (i==0)
			{
				_collection = cst._collection;
				_eachOnes = cst instanceof EachOneConstraint;
			}
			else
			{
				if (_collection != cst._collection)
				{	// they do not all have the same collection
					_collection = null;
				}
				if (! (cst instanceof EachOneConstraint) )
				{	// they are not all EachOnes
					_eachOnes = false;
				}
			}
		} // for i
	} // InniesOutiesGroup(GridModel,Collection)


	/****************************************************************************
	 * Add a constraint to this group.
	 ****************************************************************************/
	public void addConstraint(AbstractConstraint a_constraint)
	{
		// Once the group mixes collections, _collection stays null for good, because a null never
		// equals a real collection.
		if (_collection != a_constraint._collection)
			_collection = null;
		_constraints.add(a_constraint);
		// The flag is a running AND, so one non-EachOne constraint clears it for good.
		_eachOnes &= a_constraint instanceof EachOneConstraint;
		// Marks the overlap count as stale, so countOverlaps recomputes it from the new union.
		_overlapsCount = -1;

		// _cellsAround can only be kept up to date while the union is known, because the group's
		// own cells have to be subtracted. Otherwise it is dropped and getCellsAround rebuilds it.
		if (_allCells != null)
		{
			_allCells.addAll(a_constraint._cells);
			if (_cellsAround != null)
			{	// keep the cells around up to date
				_cellsAround.addAll(a_constraint.getCellsAround());
				// This must run after the union has grown, so the around set never holds cells of
				// the group.
				_cellsAround.removeAll(_allCells);
			}
		}
		else
			_cellsAround = null;
	} // addConstraint


	/****************************************************************************
	 * Reset this IOG with another constraint.
	 ****************************************************************************/
	public void resetWithConstraint(AbstractConstraint a_constraint)
	{
		if (_constraints.size() == 1)
		{
			_constraints.set(0, a_constraint);
		}
		else
		{
			_constraints.clear();
			_constraints.add(a_constraint);
		}
		_collection = a_constraint._collection;
		_eachOnes = a_constraint instanceof EachOneConstraint;
		_overlapsCount = 0;
		if (_allCells != null)
			_allCells.setSet(a_constraint._cells);
		else
			_allCells = (CellSet)a_constraint._cells.clone();
		if (_cellsAround != null)
		{	// keep the cells around up to date
			_cellsAround.setSet(a_constraint.getCellsAround());
			_cellsAround.removeAll(_allCells);
		}
		// The observers are removed before the map is cleared, because afterwards the old formulas
		// can no longer be reached. Formulas built for the old constraints must not be served
		// again.
		removeAllObservers();
		_formulaByClass.clear();
	} // resetWithConstraint


	/*****************************************************************************
	 * positive N is the number of extra multiples.
	 * negative N is the number of missing multiples.
	 * Zero is no overlaps.
	 ****************************************************************************/
	public int countOverlaps()
	{
		if (_overlapsCount < 0)
		{	// actually count the overlaps
			int count = _constraints.size();
			int unique = getAllCells().size();
			// This is the number of cell slots minus the distinct cells. For example, two 9-cell
			// constraints sharing 3 cells give 2*9-15 = 3, and two disjoint rows give 0. It is
			// negative when the constraints cover fewer cells than count*gridSize.
			_overlapsCount = count * _grid._gridSize - unique;
		}
		return _overlapsCount;
	}


	/*****************************************************************************
	 * Fetch the union of the group
	 ****************************************************************************/
	public CellSet getAllCells()
	{
		if (_allCells == null)
		{	// actually build _allCells
			_allCells = _grid.newCellSet();
			int len = _constraints.size();
			for (int i=0; i<len; ++i)
			{
				AbstractConstraint cst = (AbstractConstraint)_constraints.get(i);
				_allCells.addAll(cst._cells);
			} // for
		}
		return _allCells;
	} // getAllCells


	/*****************************************************************************
	 * Fetch the cells around of the group
	 ****************************************************************************/
	public CellSet getCellsAround()
	{
		if (_cellsAround == null)
		{	// actually build _cellsAround
			_cellsAround = _grid.newCellSet();
			int len = _constraints.size();
			for (int i=0; i<len; ++i)
			{
				AbstractConstraint cst = (AbstractConstraint)_constraints.get(i);
				_cellsAround.addAll(cst.getCellsAround());
			} // for
			_cellsAround.removeAll(getAllCells());
		}
		return _cellsAround;
	} // getCellsAround



	/*****************************************************************************
	 * Label of the constraints of this group.
	 ****************************************************************************/
	public String getAreaLabel()
	{
		return GridModel.getConstraintsListLabel(_constraints).toString();
	} // getAreaLabel


	/*****************************************************************************
	 * Tell our formulas of a change.
	 ****************************************************************************/
	public void setDirty()
	{
		// A null entry means newFormula returned null for that class. It is kept so the factory is
		// not called again.
		Collection<AbstractIOFormula> all = _formulaByClass.values();
		for (AbstractIOFormula ioFormula : all)
		{
			if (ioFormula != null)
				ioFormula.setDirty();
		}
	} // setDirty


	/*****************************************************************************
	 * Mark our formulas as changed, dropping the null entries.
	 ****************************************************************************/
	public void setChanged()
	{
		// Removing a null entry here means the next getter for that class calls newFormula again.
		for (Iterator iter=_formulaByClass.values().iterator(); iter.hasNext(); )
		{
			AbstractIOFormula ioFormula = (AbstractIOFormula)iter.next();
			if (ioFormula != null)
				ioFormula.setChanged();
			else
				iter.remove();
		}
	} // setChanged


	/*****************************************************************************
	 * Pass the changed cells to our formulas, or mark them all as changed
	 * when a cell of this group changed.
	 ****************************************************************************/
	public void invalidateChanges(CellSet a_cellsChanged)
	{
		// A change inside the group marks every formula as changed. Otherwise each formula checks
		// the changed cells against its own cells.
		if (a_cellsChanged.intersects(getAllCells()))
		{
			setChanged();
		}
		else
		{
			Collection<AbstractIOFormula> all = _formulaByClass.values();
			for (AbstractIOFormula ioFormula : all)
			{
				if (ioFormula != null)
					ioFormula.invalidateChanges(a_cellsChanged);
			}
		}
	} // invalidateChanges


	/****************************************************************************
	 * Compare this IOG against another one.
	 ****************************************************************************/
	public int compareTo(Object o)
	{
		// Order: fewer constraints, then EachOne-only groups, then fewer overlaps, then collection
		// priority with null last, then fewer cells around. Sorting also fills the overlap and
		// around caches.
		InniesOutiesGroup that = (InniesOutiesGroup)o;
		int n1,n2;

		// compare the number of constraints
		n1 = _constraints.size();
		n2 = that._constraints.size();
		if (n1 != n2)
			return n1-n2;

		// groups of EachOnes only come first
		if (_eachOnes != that._eachOnes)
			return _eachOnes ? -1 : 1;

		// compare the number of overlaps
		n1 = countOverlaps();
		n2 = that.countOverlaps();
		if (n1 != n2)
			return n1-n2;

		// compare constraint collections
		if (_collection != that._collection)
		{
			if (_collection == null)
				return 1;  // lowest priority
			if (that._collection == null)
				return -1; // lowest priority

			return _collection.getPriority() - that._collection.getPriority();
		}

		// compare cages around
		n1 = getCellsAround().size();
		n2 = that.getCellsAround().size();
		return n1-n2;
	} // compareTo(Object)


	/**************************************************************************
	 * Remove the observers of all our formulas.
	 **************************************************************************/
	public void removeAllObservers()
	{
		Collection<AbstractIOFormula> all = _formulaByClass.values();
		for (AbstractIOFormula ioFormula : all)
		{
			if (ioFormula != null)
				ioFormula.removeAllObservers();
		}
	} // removeAllObservers


	/**************************************************************************
	 * Fetch the cached formula of the given class, building it on first use.
	 **************************************************************************/
	private AbstractIOFormula getFormulaOfClass(Class formulaClass)
	{
		// A key mapped to null differs from an absent key. The first means the formula was already
		// tried and newFormula gave null, the second means it was never built.
		AbstractIOFormula formula = (AbstractIOFormula)_formulaByClass.get(formulaClass);
		if (formula != null)
		{
			formula.updateFormula();
		}
		else if (! _formulaByClass.containsKey(formulaClass))
		{
			try
			{	// dynamic invokation of the newFormula(InniesOutiesGroup) method
				// Each formula class must declare its own static newFormula(InniesOutiesGroup).
				// getDeclaredMethod does not find an inherited one, and invoke with a null
				// receiver requires a static method.
				Method meth = formulaClass.getDeclaredMethod("newFormula", new Class[] { InniesOutiesGroup.class } );
				formula = (AbstractIOFormula)meth.invoke(null, new Object[] { this } ); // static invokation
				if (formula != null)
				{	// newFormula may return null
					formula.buildFormula();
					formula.removeIdenticalConstraint();
					// Cleared only after building and pruning, so a fresh formula is not reported
					// as changed.
					formula._changed = false;
				}
				// null is stored too, so a class whose newFormula declines is not retried on every
				// call.
				_formulaByClass.put(formulaClass, formula);
			} // try
			catch (Exception ex)
			{
				// Nothing is cached on failure, so the next call tries again.
				System.err.println("InniesOutiesGroup getFormulaOfClass " + ex);
				ex.printStackTrace();
			} // catch Exception
		}

		return formula;
	} // getFormulaOfClass


	/*****************************************************************************
	 * Cached InniesFormula.
	 ****************************************************************************/
	public AbstractIOFormula getInnies()
	{
		return getFormulaOfClass(InniesFormula.class);
	} // getInnies


	/*****************************************************************************
	 * Cached OutiesFormula.
	 ****************************************************************************/
	public AbstractIOFormula getOuties()
	{
		return getFormulaOfClass(OutiesFormula.class);
	} // getOuties


	/*****************************************************************************
	 * Cached OutiesMinusInniesFormula.
	 ****************************************************************************/
	public AbstractIOFormula getOutiesMinusInnies()
	{
		return getFormulaOfClass(OutiesMinusInniesFormula.class);
	} // getOutiesMinusInnies


	/*****************************************************************************
	 * Cached SplitCageFormula.
	 ****************************************************************************/
	public AbstractIOFormula getSplitCage()
	{
		return getFormulaOfClass(SplitCageFormula.class);
	} // getSplitCage


	/*****************************************************************************
	 * Cached OverlapsFormula.
	 ****************************************************************************/
	public AbstractIOFormula getOverlaps()
	{
		return getFormulaOfClass(OverlapsFormula.class);
	} // getOverlaps


	/*****************************************************************************
	 * Cached LoL formula.
	 ****************************************************************************/
	public AbstractIOFormula getLoL()
	{
		return getFormulaOfClass(LoLFormula.class);
	} // getLoL


	/*****************************************************************************
	 * Cached ExtraGroup formula.
	 ****************************************************************************/
	public AbstractIOFormula getExtraGroup()
	{
		return getFormulaOfClass(ExtraGroupFormula.class);
	} // getExtraGroup


} // InniesOutiesGroup class
