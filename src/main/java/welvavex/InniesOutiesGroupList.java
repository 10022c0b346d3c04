package welvavex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import welvavex.CellModel.CellListener;
import welvavex.GridModel.CellSet;

/*****************************************************************************
 * All InniesOutiesGroups for one GridModel instance.
 ****************************************************************************/
public class InniesOutiesGroupList implements CellListener
{
	/****** The only real field(s), the others are just caches */
	final GridModel _grid;

	/****** List of InniesOutiesGroup */
	private final ArrayList[] _ioGroups; // index 1 ... gridSize/2
	/**
	 * The keys are the groups' own union sets, so a union must not change while its group is in
	 * this map.
	 */
	private final HashMap _ioGroupsByCells; // get an IOGroup by CellSet
	/**
	 * Collects the changed cells from cellChanged and collectionChanged until the next
	 * invalidateChanges.
	 */
	private final CellSet _cellsChanged;

	/*****************************************************************************
	 * The lists ioGroups[n] are built on demand.
	 ****************************************************************************/
	public InniesOutiesGroupList(GridModel a_grid)
	{
		_grid = a_grid;
		// Index 0 is unused. For a 9-wide grid the length is 5 and the valid sizes are 1 to 4.
		_ioGroups = new ArrayList[_grid._gridSize/2+1];
		_ioGroupsByCells = new HashMap(_grid._numCells*9);
		_cellsChanged = _grid.newCellSet();

		// listen to the cells for changes
		addAllObservers();
	} // InniesOutiesGroupList(GridModel)


	/*****************************************************************************
	 * This is the way you fetch my lists.  They are built on first request
	 * and cached.  Returns null when n_ioGroups is out of range.
	 ****************************************************************************/
	public ArrayList getInniesOutiesGroups(int n_ioGroups)
	{
		if (n_ioGroups >= 1 && n_ioGroups < _ioGroups.length)
		{	// maybe it became invalid when a cell was changed
			// Pending cell changes are passed to the groups before a list is handed out.
			invalidateChanges();
			if (_ioGroups[n_ioGroups] == null)
			{	// actually build _ioGroups
				initInniesOutiesGroups(n_ioGroups);
			} // _ioGroups == null
			return _ioGroups[n_ioGroups];
		}

		return null;
	} // getInniesOutiesGroups


	/*****************************************************************************
	 * Build the group lists of sizes 1 up to n_ioGroups that are not built yet.
	 ****************************************************************************/
	public void initInniesOutiesGroups(int n_ioGroups)
	{
mainloop:
		{
			if (n_ioGroups < 1)
				break mainloop;
			else if (n_ioGroups >= _ioGroups.length)
				n_ioGroups = _ioGroups.length - 1;

			// Only the requested size is checked. The loop below also builds any smaller sizes
			// that are still missing.
			if (_ioGroups[n_ioGroups] != null)
				break mainloop;

			int g = _grid._gridSize;
			if (n_ioGroups > g/2)
			{	// there can never be this many!
				_ioGroups[n_ioGroups] = new ArrayList();
				break mainloop;
			} // n_ioGroups large

			ArrayList eachones = new ArrayList(g*3); // roughly
			_grid.getConstraintsOfClass(_grid._constraints, EachOneConstraint.class, eachones);
			// A fixed order of EachOnes gives a fixed order of candidate groups.
			Collections.sort(eachones, AbstractConstraint.getEachOneFirstComparator());
			int numEachOnes = eachones.size();

			// cache a common reusable hashset to save the building of a gazillion variations
			CellSet ioTemp = _grid.newCellSet();

			// gg is the overlap threshold passed to intersectsAtLeast; it is 3 for a 9-wide grid.
			int gg = g/3;

			// build the small group sizes first, each one grows from the previous
			for (int k=1; k<=n_ioGroups; ++k)
			{	// for each incr group size, with lazy lookups in each step

				if (_ioGroups[k] == null)
				{	// not already computed
					_ioGroups[k] = new ArrayList(k*numEachOnes); // to big, but could use k*g/2
					if (k == 1)
					{	// k==1, trivial, size 1-group is same as constraint
						for (int i=0; i<numEachOnes; ++i)
						{
							EachOneConstraint ab = (EachOneConstraint)eachones.get(i);
							// Only constraints covering exactly gridSize cells make groups.
							if (ab._cells.size() != g)
								continue;
							// Two constraints over the same cells would give the same group, so
							// only the first is kept.
							if (_ioGroupsByCells.containsKey(ab._cells))
								continue;
							InniesOutiesGroup ab_plus = new InniesOutiesGroup(ab);
							_ioGroups[1].add(ab_plus);
							_ioGroupsByCells.put(ab_plus.getAllCells(), ab_plus);
						} // for i
					}
					else
					{	// k>1,  get complicated, was previous group

						ArrayList prev_ioGroups = _ioGroups[k-1];
						int numGroups = prev_ioGroups.size();
						for (int j=0; j<numGroups; ++j)
						{	// for j each small k-1 group
							InniesOutiesGroup ioGroup = (InniesOutiesGroup)prev_ioGroups.get(j);
							// Groups of size 4 and up are grown only from groups whose constraints
							// share one collection.
							if (k > 3)
							{	// optimization
								if (ioGroup._collection == null)
									continue;  // skip odoku etc
							}
							// Only groups without overlaps are grown, so every group of size k
							// comes from an overlap-free group of size k-1.
							if (ioGroup.countOverlaps() != 0)
							{	// optimization
								continue;  // a square gives a big hit
							}

							CellSet ioCellsWithin = ioGroup.getAllCells();
							CellSet ioCellsAround = ioGroup.getCellsAround();

							for (int i=0; i<numEachOnes; ++i)
							{	// for i each eachone
								EachOneConstraint ab = (EachOneConstraint)eachones.get(i);
								if (ab._cells.size() != g)
									continue;  // we only support non-shrinkwrapped AllDifferents for now
								if (ioGroup._constraints.contains(ab))
									continue;  // disallow group duplicates
								if (ioCellsWithin.containsAll(ab._cells))
									continue;  // disallow overlaps
								if (! ab.intersectsCells(ioCellsAround))
									continue;  // not adjacent
								if (ab._cells.intersectsAtLeast(ioCellsWithin,gg))
									continue;  // too many overlaps in common

								// if not already a clone, steal the HashSet and re-allocate for the next group
								ioTemp.setSet(ioCellsWithin);
								ioTemp.addAll(ab._cells);
								if (_ioGroupsByCells.containsKey(ioTemp))
									continue;  // disallow group duplicates

								// build a k group with j group and eachone_i
								// adding 'That' at the end keeps the eachones in order and groups 1D then multi-D
								InniesOutiesGroup ioGroup_plus = new InniesOutiesGroup(ioGroup);
								ioGroup_plus.addConstraint(ab);
								// The copy constructor leaves _allCells null, and addConstraint
								// does not build it. The scratch set then becomes the group's
								// union and must not be reused.
								if (ioGroup_plus._allCells == null)
								{	// Not already build by accident
									ioGroup_plus._allCells = ioTemp; // for caching
									ioTemp = _grid.newCellSet();  // allocate for next time
								}

								_ioGroups[k].add(ioGroup_plus);
								_ioGroupsByCells.put(ioGroup_plus.getAllCells(), ioGroup_plus);

							} // for i
						} // for j
					} // k>1

					_ioGroups[k].trimToSize();
					// The lists are kept sorted by compareTo, because insertNewGroup relies on
					// binarySearch.
					Collections.sort(_ioGroups[k]);

				} // _ioGroups[n_ioGroups] == null
			} // for k

		} // mainloop

	} // initInniesOutiesGroups


	/*****************************************************************************
	 * Fetch the group covering exactly the given cells, building it from the
	 * EachOneConstraints when it is not cached yet.  Returns null when the
	 * cells can not be covered.
	 ****************************************************************************/
	public InniesOutiesGroup getInniesOutiesGroupWithCells(CellSet a_cellsWithin)
	{
		int g = _grid._gridSize;
		int lenCells = a_cellsWithin.size();
		if (lenCells < g)
			return null;

		// maybe it became invalid when a cell was changed
		invalidateChanges();

		// Ceiling division: 20 cells in a 9-wide grid need 3 constraints.
		int lenIOGroups = (lenCells + g-1) / g;
		if (lenIOGroups < _ioGroups.length && _ioGroups[lenIOGroups] == null)
			initInniesOutiesGroups(lenIOGroups);

		InniesOutiesGroup ioGroup = (InniesOutiesGroup)_ioGroupsByCells.get(a_cellsWithin);
		if (ioGroup == null)
		{	// Brut search, just look over all the EachOneConstraints, for a Mapping!
			// For a non-multiple of g, overlapping constraints may be taken, as long as each lies
			// inside the cells and removes something still uncovered. For a multiple of g, each
			// constraint must lie in the uncovered cells, so the chosen ones are disjoint.
			boolean isNot1k = (lenCells % g != 0);
			CellSet inv = (CellSet)a_cellsWithin.clone();
			// sloppiness to avoid a few of the overlaps
			HashSet hs = new HashSet(lenIOGroups * 4/3 + 5);
			HashSet eachones = (HashSet)_grid.getConstraintsOfClass(null, EachOneConstraint.class);
			// The iteration order of a HashSet is unspecified, so the cover found can differ
			// between runs.
			for (Iterator iter = eachones.iterator(); iter.hasNext(); )
			{
				EachOneConstraint ea = (EachOneConstraint)iter.next();
				if (ea._cells.isEmpty())
					continue;
				if (isNot1k)
				{	// contains all the cells and closes the deal
					if (a_cellsWithin.containsAll(ea._cells))
						if (inv.removeAll(ea._cells))
						{	// it closes the deal somewhere, and keeps the cells
							hs.add(ea);
							if (inv.isEmpty())
								break;
						}
				}
				else
				{	// exact multiple of the grid size, shortcut
					if (inv.containsAll(ea._cells))
						if (inv.removeAll(ea._cells))
						{
							hs.add(ea);
							if (inv.isEmpty())
								break;
						}
				}
			} // for iter

			if (!inv.isEmpty())
			{	// a cell was skipped because no constraint covered it
				ioGroup = null;
			}
			else if (!hs.isEmpty())
			{	// build a new group from the covering constraints
				ioGroup = new InniesOutiesGroup(_grid, hs);
				// The group is cached only when the list of that size exists. Otherwise it is
				// still returned but built again on the next call.
				insertNewGroup(ioGroup, hs.size());
			}
		} // ioGroup == null

		return ioGroup;
	} // getInniesOutiesGroupWithCells


	/*****************************************************************************
	 * Tell all the groups that they have changed.
	 ****************************************************************************/
	public void setAllInniesOutiesGroupsDirty()
	{
		int n = _ioGroups.length;
		for (int i=1; i<n; ++i)
		{
			if (_ioGroups[i] != null)
			{
				int ni = _ioGroups[i].size();
				for (int j=0; j<ni; ++j)
					((InniesOutiesGroup)_ioGroups[i].get(j)).setDirty();
			}
		}
	} // setAllInniesOutiesGroupsDirty


	/*****************************************************************************
	 * Drop all the groups and stop listening to the cells.
	 ****************************************************************************/
	public void removeAllInniesOutiesGroups()
	{
		removeAllObservers();

		int n = _ioGroups.length;
		for (int i=1; i<n; ++i)
		{
			if (_ioGroups[i] != null)
			{
				int ni = _ioGroups[i].size();
				for (int j=0; j<ni; ++j)
					((InniesOutiesGroup)_ioGroups[i].get(j)).removeAllObservers();
				_ioGroups[i] = null;
			}
		}

		_ioGroupsByCells.clear();
	} // removeAllInniesOutiesGroups


	/*****************************************************************************
	 * Listen to all the cells of the grid.
	 ****************************************************************************/
	public void addAllObservers()
	{
		for (int i=_grid._cells.length; --i>=0; )
		{
			CellModel cell = _grid._cells[i];
			if (cell != null)
				cell.addCellListener(this);
		}
	} // addAllObservers


	/**************************************************************************
	 * Stop listening to the cells of the grid.
	 **************************************************************************/
	public void removeAllObservers()
	{
		for (int i=_grid._cells.length; --i>=0; )
		{
			CellModel cell = _grid._cells[i];
			if (cell != null)
				cell.removeCellListener(this);
		}
	} // removeAllObservers


	/*****************************************************************************
	 * The only way to get a IOGroup outside of the trusted getIOGroups()
	 * is to build it here, and then it needs to be added in the correct location
	 * in the cache.  If you doit wrong, you could have correctness issues.
	 ****************************************************************************/
	private void insertNewGroup(InniesOutiesGroup newGroup, int n_ioGroups)
	{
		if (n_ioGroups < 1 || n_ioGroups >= _ioGroups.length)
			return;
		if (_ioGroups[n_ioGroups] == null)
			return;

		int g = _grid._gridSize;
		if (n_ioGroups > g/2)
			return;  // can not be here

		// The list must already be sorted. A negative result -(p)-1 gives insertion point p; for
		// example -3 gives 2.
		int idx = Collections.binarySearch(_ioGroups[n_ioGroups],newGroup);
		if (idx < 0)
			idx = -idx - 1;
		_ioGroups[n_ioGroups].add(idx, newGroup);

		// cache for re-use
		_ioGroupsByCells.put(newGroup.getAllCells(), newGroup);
	} // insertNewGroup


	/*****************************************************************************
	 * Pass the cells changed since the last call to all the groups.
	 ****************************************************************************/
	public void invalidateChanges()
	{
		// Returning early skips the walk over every group when nothing has changed.
		if (_cellsChanged.isEmpty())
			return;

		int n = _ioGroups.length;
		for (int i=1; i<n; ++i)
		{
			if (_ioGroups[i] != null)
			{
				int ni = _ioGroups[i].size();
				for (int j=0; j<ni; ++j)
				{
					InniesOutiesGroup ioGroup = (InniesOutiesGroup)_ioGroups[i].get(j);
					ioGroup.invalidateChanges(_cellsChanged);
				}
			}
		}

		_cellsChanged.clear();
	} // invalidateChanges



	/*****************************************************************************
	 * Remember the changed cell until the next invalidateChanges().
	 ****************************************************************************/
	public void cellChanged(CellModel a_cell, int N, int a, int b)
	{
		// The work is deferred. The groups see the change on the next fetch through
		// invalidateChanges.
		_cellsChanged.add(a_cell);
	} // cellChanged(CellModel,int,int,int)


	/*****************************************************************************
	 * Update the groups when a constraint is added or removed.
	 ****************************************************************************/
	public void collectionChanged(ConstraintsCollection a_collection, int a_type, AbstractConstraint a_cst)
	{
		if (a_cst == null)
			return;

		switch (a_type)
		{
		// Type 0 still records the constraint's cells. Unknown types record nothing.
		case 0:
			break;
		case 1:	// added
			constraintAdded(a_cst);
			break;
		case 2:	// removed
			constraintRemoved(a_cst);
			break;
		default:
			return;
		} // switch type

		// The cells of an added or removed constraint count as changed, so the formulas touching
		// them refresh on the next fetch.
		_cellsChanged.addAll(a_cst._cells);
	} // collectionChanged


	/***********************************************************************
	 * Most of the time, we are adding the constraints at the end, so this
	 * will grow the IOGroups in order by exactly one each time.
	 *
	 * Only EachOne constraints are supported for now.
	 ***********************************************************************/
	private void constraintAdded(AbstractConstraint a_cst)
	{
		if (! (a_cst instanceof EachOneConstraint) )
			return;
		if (a_cst._cells.size() != _grid._gridSize)
			return;
		if (_ioGroupsByCells.containsKey(a_cst._cells))
			return;

		int g = _grid._gridSize;
		int gg = g/3;
		int g2 = g/2;
		// Sizes go upward. Groups just inserted at size k-1 already contain a_cst, so the check
		// below skips them at size k.
		for (int k=1; k<=g2; ++k)
		{
			if (_ioGroups[k] == null)
				continue;

			if (k==1)
			{	// trivial case, just take a quick bang stab
				InniesOutiesGroup gk = new InniesOutiesGroup(a_cst);
				insertNewGroup(gk, 1);
				continue;
			}
			// else complicated, try to grow each group of prev size with the constraint.

			ArrayList prev_ioGroups = _ioGroups[k-1];
			// cache a common reusable hashset to save the building of a gazillion variations
			CellSet ioTemp = _grid.newCellSet();
			// Read once, which stays valid because new groups go into _ioGroups[k], not into this
			// list.
			int numGroups = prev_ioGroups.size();
			for (int j=0; j<numGroups; ++j)
			{	// for j each small k-1 group
				InniesOutiesGroup ioGroup = (InniesOutiesGroup)prev_ioGroups.get(j);
				if (ioGroup._constraints.contains(a_cst))
					continue;  // already there
				if (k > 3)
				{	// optimization
					if (ioGroup._collection == null)
						continue;  // skip odoku etc
				}
				if (ioGroup.countOverlaps() != 0)
				{	// optimization
					continue;  // a square gives a big hit
				}

				CellSet ioCellsWithin = ioGroup.getAllCells();
				CellSet ioCellsAround = ioGroup.getCellsAround();

				if (ioCellsWithin.containsAll(a_cst._cells))
					continue;  // disallow overlaps
				if (! a_cst.intersectsCells(ioCellsAround))
					continue;  // not adjacent
				if (a_cst._cells.intersectsAtLeast(ioCellsWithin,gg))
					continue;  // too many overlaps in common

				// if not already a clone, steal the HashSet and re-allocate for the next group
				ioTemp.setSet(ioCellsWithin);
				ioTemp.addAll(a_cst._cells);
				if (_ioGroupsByCells.containsKey(ioTemp))
					continue;  // disallow group duplicates

				// build a k group with j group and eachone_i
				// adding 'That' at the end keeps the eachones in order and groups 1D then multi-D
				InniesOutiesGroup ioGroup_plus = new InniesOutiesGroup(ioGroup);
				ioGroup_plus.addConstraint(a_cst);
				if (ioGroup_plus._allCells == null)
				{	// Not already build by accident
					ioGroup_plus._allCells = ioTemp; // for caching
					ioTemp = _grid.newCellSet();  // allocate for next time
				}

				insertNewGroup(ioGroup_plus, k);

			} // for j
		} // for k

	} // constraintAdded


	/*****************************************************************************
	 * Drop all the groups using the removed EachOne constraint.
	 ****************************************************************************/
	private void constraintRemoved(AbstractConstraint a_cst)
	{
		if (! (a_cst instanceof EachOneConstraint) )
			return;

		for (int i=1; i<_ioGroups.length; ++i)
		{
			if (_ioGroups[i] == null)
				continue;
			int ni = _ioGroups[i].size();
			for (int j=0; j<ni; ++j)
			{
				InniesOutiesGroup gi = (InniesOutiesGroup)_ioGroups[i].get(j);
				if (gi._constraints.contains(a_cst))
				{
					_ioGroupsByCells.remove(gi.getAllCells());  // safe to call
					gi.removeAllObservers();
					// The index and length are stepped back so the element that shifted into slot
					// j is checked too. Larger groups holding a_cst are removed the same way.
					_ioGroups[i].remove(j);
					--j; // force a re-run
					--ni;
				}
			} // for j
		} // for i

	} // constraintRemoved


} // InniesOutiesGroupList class
