/*
 * Builds a graph of candidate links for a grid model. Ends (a digit in one cell or in a group of
 * cells) are registered in a map that builders can share, and strong links between them come from
 * constraints holding a digit in exactly two places, from grouped placements, from bivalue cells
 * and from cage digit pairs. Weak links are searched over every pair of indexed ends, but only
 * when strong links were added since the last search. findStrongChains passes one builder's strong
 * links through an optional ChainFilter and asks each to enlarge itself against this builder, and
 * foundNewChain stores accepted three-link chains as new strong links. Helper methods also
 * assemble fixed XY-wing, Y-wing and skyscraper chains from given cells.
 */
package welvavex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public
class LinkBuilder {

	/**
	 * Grid that supplies every constraint and cell used here; the copy constructor passes it on
	 * unchanged.
	 */
	final GridModel _grid;
	/**
	 * Strong links and chains in the order added; every add method returns this same list, so
	 * callers holding it also see later additions.
	 */
	List _strongLinks;

	/**
	 * Indexed with key LinkEnd.
	 */
	Map _strongEnds;
	/**
	 * Filter set by findStrongChains; while it is null, every link and every chain is accepted.
	 */
	ChainFilter _chainFilter;

	/**
	 * Bitset over the indexes of the strong ends.
	 */
	MyBigBitSet _endsIdxSet;
	/**
	 * Or of the kind flags below, one per add method run since construction or clear; an add
	 * method sets its flag even when it found no link.
	 */
	int _linkKinds;

	// Link kinds, or-ed into _linkKinds.
	public static final int STRONG_X = 1;
	public static final int GROUPED_X = 2;
	/**
	 * Masks that join both X kinds and both XY kinds into one value.
	 */
	public static final int ANY_X = STRONG_X | GROUPED_X;
	public static final int CELL_XY = 4;
	public static final int CAGE_XY = 8;
	public static final int ANY_XY = CELL_XY | CAGE_XY;

	/** True when strong links were added since the weak links were last found. */
	private boolean weakLinksDirty;

	/**
	 * Lets findStrongChains narrow the chain search: mayIncludeLink decides per link and per
	 * strength, and shouldAddChain decides whether foundNewChain keeps a chain of three links
	 * between two ends.
	 */
	public interface ChainFilter {
		/**
		 * @param isStrong true if this link is strong.
		 */
		boolean mayIncludeLink(LinkEdge link, boolean isStrong);
		boolean shouldAddChain(LinkEnd end1, LinkEdge link1, LinkEdge link2, LinkEdge link3, LinkEnd end2);
	}

	/**
	 * Starts with no ends and no links, and marks the weak links as stale so the first search
	 * runs.
	 */
	public
	LinkBuilder(GridModel grid) {
		_grid = grid;
		_strongEnds = new HashMap();
		_strongLinks = new ArrayList();
		weakLinksDirty = true;
	}

	/**
	 * Shares the strong ends of the previous builder.
	 */
	public
	LinkBuilder(LinkBuilder prev) {
		// The ends map is the same object as prev's, so ends added through either builder appear
		// in both, while each builder keeps its own strong link list.
		_grid = prev._grid;
		_strongEnds = prev._strongEnds;
		_strongLinks = new ArrayList();
		_linkKinds = prev._linkKinds;
	}

	/**
	 * Empties the ends map too; a builder made from this one with the copy constructor shares that
	 * map and so loses its ends as well.
	 */
	public void
	clear() {

		_strongLinks.clear();
		_strongEnds.clear();
		weakLinksDirty = true;
		_linkKinds = 0;
	}

	/**
	 * Sorts a copy of the grid's constraints, so the grid's own list keeps its order.
	 */
	public List
	addStrongLinks(int num) {

		ArrayList constraints = new ArrayList(_grid._constraints);
		Collections.sort(constraints, AbstractConstraint.getEachOneFirstComparator());
		return addStrongLinks(constraints, num);
	}

	/**
	 * Sorts once and reuses the sorted list for every digit from 0 to gridSize - 1, e.g. 0 to 8
	 * when gridSize is 9.
	 */
	public List
	addAllStrongLinks() {

		ArrayList constraints = new ArrayList(_grid._constraints);
		Collections.sort(constraints, AbstractConstraint.getEachOneFirstComparator());
		int gridSize = _grid._gridSize;
		for(int num = 0; num < gridSize; ++num) {

			addStrongLinks(constraints, num);
		}
		return _strongLinks;
	}

	/**
	 * 
	 * @param eachOneFirstConstraints see {@link AbstractConstraint#getEachOneFirstComparator()}.
	 */
	public List
	addStrongLinks(ArrayList eachOneFirstConstraints, int num) {

		// The set returned by each getUnsolvedCellsWithPossibility call is passed back into the
		// next one, so one set serves the whole loop.
		GridModel.CellSet set = null;
		CellModel[] pair = new CellModel[2];

		int size = eachOneFirstConstraints.size();
		for(int constrIndex = 0; constrIndex < size; ++constrIndex) {
			AbstractConstraint constr = (AbstractConstraint) eachOneFirstConstraints.get(constrIndex);
			// Keeps unsolved constraints whose cells must all differ and which must still hold
			// num; the assignment inside the test then keeps only those with exactly two candidate
			// cells, so num lies in one of the two.
			if(!constr.isSolved() && constr.areAllNeq() && constr.isUnsolvedMandatoryInclusion(num)
			&& (set = constr.getUnsolvedCellsWithPossibility(num, set)).size() == 2) {
				// The two-slot array is reused for every pair found.
				pair = (CellModel[]) set.toArray(pair);

				LinkEnd strongEnd1 = CellEnd.getOrAddEnd(pair[0], num, _strongEnds);
				LinkEnd strongEnd2 = CellEnd.getOrAddEnd(pair[1], num, _strongEnds);
				// A pair already linked, e.g. two cells sharing both a row and a block, gets a
				// link only from the first constraint in sorted order.
				if(!strongEnd1.isStrongLinkedTo(strongEnd2)) {
					LinkEdge linkEdge = new LinkEdge(_grid, strongEnd1, constr, strongEnd2, (byte)3);
					_strongLinks.add(linkEdge);
					weakLinksDirty = true;
				}					
			}
		}

		_linkKinds |= STRONG_X;
		return _strongLinks;
	}

	public List
	addGroupedStrongLinks(int num) {

		ArrayList constraints = new ArrayList(_grid._constraints);
		Collections.sort(constraints, AbstractConstraint.getEachOneFirstComparator());
		return addGroupedStrongLinks(constraints, num);
	}

	public List
	addAllGroupedStrongLinks() {

		ArrayList constraints = new ArrayList(_grid._constraints);
		Collections.sort(constraints, AbstractConstraint.getEachOneFirstComparator());
		int gridSize = _grid._gridSize;
		for(int num = 0; num < gridSize; ++num) {

			addGroupedStrongLinks(constraints, num);
		}
		return _strongLinks;
	}

	/**
	 * 
	 * @param eachOneFirstConstraints see {@link AbstractConstraint#getEachOneFirstComparator()}.
	 */
	public List
	addGroupedStrongLinks(ArrayList eachOneFirstConstraints, int num) {

		// Reusable sets: set holds constr's candidate cells for num, innerSet those also in
		// another constraint, outerSet those outside it.
		GridModel.CellSet set = _grid.newCellSet();
		GridModel.CellSet innerSet = _grid.newCellSet();
		GridModel.CellSet outerSet = _grid.newCellSet();
		// Created on first use and emptied before return, so it carries nothing from one call to
		// the next.
		if(groupedLinksDone == null) {
			groupedLinksDone = new HashSet();
		}

		int size = eachOneFirstConstraints.size();
		for(int constrIndex = 0; constrIndex < size; ++constrIndex) {
			AbstractConstraint constr = (AbstractConstraint) eachOneFirstConstraints.get(constrIndex);
			if(!constr.isSolved() && constr.areAllNeq() && constr.isUnsolvedMandatoryInclusion(num)) {
				set = constr.getUnsolvedCellsWithPossibility(num, set);
				int cardinality = set.size();
				// Two candidate cells are left to addStrongLinks; grouping needs at least three.
				if(cardinality >= 3) {
					// Each other constraint is tried once per constr, however many of constr's
					// candidate cells it passes through.
					groupedLinksDone.clear();
					for(Iterator itCells = set.iterator(); itCells.hasNext(); ) {
						CellModel cell = (CellModel) itCells.next();
						for(Iterator itConstraints = cell._noDupConstraints.iterator();
						itConstraints.hasNext(); ) {
							AbstractConstraint check = (AbstractConstraint) itConstraints.next();
							// Skips constr itself, constraints whose cells need not differ and
							// ones already tried; add returns false for a duplicate, so this test
							// also records the constraint.
							if(check == constr || !check.areAllNeq() || !groupedLinksDone.add(check)) {
								continue;
							}
							innerSet.setSet(set);
							innerSet.retainAll(check._unsolvedCells);

							int common = innerSet.size();
							// The shared part must have at least two cells and leave some outside;
							// e.g. five candidates in a row, three of them in a block, give
							// innerSet three cells and outerSet two.
							if(common >= 2 && common != cardinality) {
								outerSet.setSet(set);
								outerSet.removeAll(check._unsolvedCells);
								LinkEnd innerCovery;
								CellModel firstOuterCell = outerSet.firstCell();
								byte linkKind = 3;
								// With one outside cell, that cell alone becomes the end.
								if(outerSet.size() == 1) {
									innerCovery = CellEnd.getOrAddEnd(firstOuterCell, num, _strongEnds);
								} else {
									// Stays null unless some constraint through the first outside
									// cell holds all the outside cells.
									innerCovery = null;

									// Look for another constraint, through the first outer cell,
									// covering all the outer cells.
									for(Iterator itOuter = firstOuterCell._noDupConstraints.iterator();
									itOuter.hasNext(); ) {
										AbstractConstraint check1 = (AbstractConstraint) itOuter.next();
										if(check1 == constr || !check1.areAllNeq() || groupedLinksDone.contains(check1)) {
											continue;
										}
										// check if outerSet is contained in check1
										if(check1._unsolvedCells.containsAll(outerSet)) {
											if(innerSet.intersects(check1._unsolvedCells)) {
												// check1 also covers inner cells: the outer end becomes
												// the cells of set within check1.
												linkKind = 1;
												outerSet.setSet(set);
												outerSet.retainAll(check1._unsolvedCells);
											}
											// Marks the covering constraint as tried so later
											// cells of set do not use it as check.
											groupedLinksDone.add(check1);
											innerCovery = GroupedEnd.getOrAddEnd(_grid, outerSet, num, _strongEnds);
											break;
										}
									}
								}
								// Outside cells that no single cell or constraint covers form no
								// end, so this check gives no link.
								if(innerCovery == null) {
									continue;
								}
								// Built from the shared cells; since constr must hold num and
								// innerSet plus the outside cells make up set, num lies in one of
								// the two ends.
								LinkEnd outerCovery = GroupedEnd.getOrAddEnd(_grid, innerSet, num, _strongEnds);
								if(!outerCovery.isStrongLinkedTo(innerCovery)) {
									LinkEdge linkEdge = new LinkEdge(_grid, outerCovery, constr, innerCovery, linkKind);
									_strongLinks.add(linkEdge);
									weakLinksDirty = true;
								}
							}
						}
					}
				}
			}
		}
		groupedLinksDone.clear();

		_linkKinds |= GROUPED_X;
		return _strongLinks;
	}

	/**
	 * Each unsolved cell with two candidates gives a strong link between them, with the cell
	 * itself as the link's source.
	 */
	public List
	addStrongXYCellLinks() {

		for(Iterator it = _grid._unsolvedCells.iterator(); it.hasNext(); ) {
			CellModel cell = (CellModel) it.next();

			if(cell.countPossibilities() != 2) {
				continue;
			}
			// With exactly two candidates, min and max are the only two.
			int num = cell.getMin();
			int num2 = cell.getMax();

			LinkEnd strongEnd1 = CellEnd.getOrAddEnd(cell, num, _strongEnds);
			LinkEnd strongEnd2 = CellEnd.getOrAddEnd(cell, num2, _strongEnds);
			LinkEdge linkEdge = new LinkEdge(_grid, strongEnd1, cell, strongEnd2, (byte)3);
			_strongLinks.add(linkEdge);
			weakLinksDirty = true;
		}

		_linkKinds |= CELL_XY;
		return _strongLinks;
	}

	/**
	 * For each unsolved cage whose cells must differ, each digit pair returned by
	 * getMandatoryPairs gives a strong link between the cells that may hold its lower digit and
	 * those that may hold its higher one.
	 */
	public List
	addStrongXYCageLinks() {

		ArrayList cageList = new ArrayList();
		// Returns early when no Combinable constraint exists, and then the CAGE_XY flag is not
		// set.
		_grid.getConstraintsOfClass(null, AbstractConstraint.Combinable.class, cageList);
		if(cageList.isEmpty()) {
			return _strongLinks;
		}
		Collections.sort(cageList, AbstractConstraint.getNumCellsPossComparator());

		ArrayList bipossList = null;
		GridModel.CellSet firstSet, secondSet;
		firstSet = _grid.newCellSet();
		secondSet = _grid.newCellSet();
		int size = cageList.size();
		for(int i = 0; i < size; ++i) {
			AbstractConstraint constr = (AbstractConstraint) cageList.get(i);
			if(!constr.areAllNeq() || constr.isSolved()) {
				continue;
			}
			// The list from the previous cage is passed back for reuse.
			bipossList = constr.getMandatoryPairs(bipossList, null);
			int bipossListSz = bipossList.size();
			for(int k = 0; k < bipossListSz; ++k) {
				MyBitSet poss = (MyBitSet) bipossList.get(k);
				int num1 = poss.lowest();
				int num2 = poss.highest();

				LinkEnd firstEnd, secondEnd;

				firstSet = constr.getUnsolvedCellsWithPossibility(num1, firstSet);
				secondSet = constr.getUnsolvedCellsWithPossibility(num2, secondSet);
				// A digit left in one cell gives a cell end; more cells give a grouped end. The
				// second digit is handled the same way.
				if(firstSet.size() == 1) {
					firstEnd = CellEnd.getOrAddEnd(firstSet.firstCell(), num1, _strongEnds);
				} else {
					firstEnd = GroupedEnd.getOrAddEnd(_grid, firstSet, num1, _strongEnds);
				}
				if(secondSet.size() == 1) {
					secondEnd = CellEnd.getOrAddEnd(secondSet.firstCell(), num2, _strongEnds);
				} else {
					secondEnd = GroupedEnd.getOrAddEnd(_grid, secondSet, num2, _strongEnds);
				}

				if(!firstEnd.isStrongLinkedTo(secondEnd)) {
					byte linkKind = 3;
					if(constr.mayHaveAllPossibilities(poss)) {
						linkKind = 1;
					}
					LinkEdge linkEdge = new LinkEdge(_grid, firstEnd, constr, secondEnd, linkKind);
					_strongLinks.add(linkEdge);
					weakLinksDirty = true;
				}
			}
		}

		_linkKinds |= CAGE_XY;
		return _strongLinks;
	}

	/** Indexes the strong ends and finds the weak links between them. */
	private
	void findAllWeakLinks() {

		// Nothing to do when no strong link was added since the last run, so the indexes and weak
		// links found then still hold.
		if(!weakLinksDirty) {
			return;
		}

		int size = _strongEnds.size();
		_endsIdxSet = new MyBigBitSet(size);

		// Copies the ends into an array to number them 0 to size - 1 in the map's iteration order.
		LinkEnd[] strongEndsArr = (LinkEnd[]) _strongEnds.keySet().toArray(new LinkEnd[size]);
		for(int i = 0; i < size; ++i) {
			strongEndsArr[i]._index = i;
		}
		// Tries each unordered pair once, the lower index calling; e.g. 4 ends give the pairs
		// (0,1), (0,2), (0,3), (1,2), (1,3), (2,3), six calls.
		for(int i = 0; i < size - 1; ++i) {
			LinkEnd end1 = strongEndsArr[i];
			for(int k = i + 1; k < size; ++k) {
				end1.findWeakLinkTo(strongEndsArr[k], this);
			}
		}

		weakLinksDirty = false;
	}


	public static ChainFilter
	getXYChainFilter() {
		return sXYChainFilter;
	}

	/**
	 * A strong link passes only if it is an XY kind, a weak link only if it is not; a chain is
	 * kept when its last link is an XY kind.
	 */
	static final ChainFilter sXYChainFilter = new ChainFilter() {
		public boolean
		mayIncludeLink(LinkEdge link, boolean isStrong) {
			return isStrong == link.isKindOfXYLink();
		}
		public boolean
		shouldAddChain(LinkEnd end1, LinkEdge link1, LinkEdge link2, LinkEdge link3, LinkEnd end2) {
			return link3.isKindOfXYLink();
		}
	};


	public static ChainFilter
	getTwoStringKiteFilter() {
		return sTwoStringKiteFilter;
	}

	/**
	 * Strong links in rows or columns, weak links elsewhere; the first and last
	 * links must be in different collections.
	 */
	static final ChainFilter sTwoStringKiteFilter = new ChainFilter() {
		// Only X links made by a constraint qualify, and isStrong must match whether that
		// constraint belongs to the rows or the columns, so weak links come from any other
		// collection.
		public boolean
		mayIncludeLink(LinkEdge link, boolean isStrong) {

			if(!link.isKindOfXLink()) {
				return false;
			}
			if(!(link._link instanceof AbstractConstraint)) {
				return false;
			}
			AbstractConstraint constr = (AbstractConstraint)link._link;
			GridModel grid = link._grid;
			return isStrong == (constr._collection == grid._rows || constr._collection == grid._columns);
		}
		public boolean
		shouldAddChain(LinkEnd end1, LinkEdge link1, LinkEdge link2, LinkEdge link3, LinkEnd end2) {
			if(!link1.isKindOfXLink() || !link2.isKindOfXLink() || !link3.isKindOfXLink()) {
				return false;
			}
			if(!(link1._link instanceof AbstractConstraint)
			|| !(link2._link instanceof AbstractConstraint)
			|| !(link3._link instanceof AbstractConstraint)) {
				return false;
			}
			AbstractConstraint constr1 = (AbstractConstraint) link1._link;
			AbstractConstraint constr3 = (AbstractConstraint) link3._link;
			return constr1._collection != constr3._collection;
		}
	};


	public static ChainFilter
	getEmptyRectFilter() {
		return sEmptyRectFilter;
	}

	/**
	 * Empty rectangles: one outer strong link is grouped and lies in a block, the
	 * other outer strong link and the middle weak link lie in rows or columns.
	 */
	static final ChainFilter sEmptyRectFilter = new ChainFilter() {
		// Strong links with a grouped end must come from a block; other strong links and every
		// weak link must come from rows or columns.
		public boolean
		mayIncludeLink(LinkEdge link, boolean isStrong) {

			if(!link.isKindOfXLink()) {
				return false;
			}
			if(!(link._link instanceof AbstractConstraint)) {
				return false;
			}
			AbstractConstraint constr = (AbstractConstraint)link._link;
			GridModel grid = link._grid;

			if(isStrong) {
				if(link._end1 instanceof GroupedEnd || link._end2 instanceof GroupedEnd) {
					return constr._collection == grid._blocks;
				} else {
					return constr._collection == grid._rows || constr._collection == grid._columns;
				}
			} else {
				return constr._collection == grid._rows || constr._collection == grid._columns;
			}
		}
		public boolean
		shouldAddChain(LinkEnd end1, LinkEdge link1, LinkEdge link2, LinkEdge link3, LinkEnd end2) {

			if(!link1.isKindOfXLink() || !link2.isKindOfXLink() || !link3.isKindOfXLink()) {
				return false;
			}
			if(!(link1._link instanceof AbstractConstraint)
			|| !(link2._link instanceof AbstractConstraint)
			|| !(link3._link instanceof AbstractConstraint)) {
				return false;
			}
			AbstractConstraint constrOfWeak2 = (AbstractConstraint) link2._link;
			GridModel grid = link1._grid;
			// The middle link must come from a row or a column.
			if(constrOfWeak2._collection != grid._rows && constrOfWeak2._collection != grid._columns) {
				return false;
			}

			boolean grouped1, grouped3;
			grouped1 = link1._end1 instanceof GroupedEnd || link1._end2 instanceof GroupedEnd;
			grouped3 = link3._end1 instanceof GroupedEnd || link3._end2 instanceof GroupedEnd;
			// Exactly one outer link may have a grouped end; chains where both or neither do are
			// rejected.
			if(grouped1 == grouped3) {
				return false;
			}
			// Swaps the local references only, so link1 is the grouped link; the caller's
			// arguments stay as they were.
			if(grouped3) {
				LinkEdge tmp = link1;
				link1 = link3;
				link3 = tmp;
			}
			// The grouped link must come from a block, and the other outer link from a row or a
			// column.
			if(!(((AbstractConstraint)link1._link)._collection == grid._blocks)) {
				return false;
			}
			AbstractConstraint constrOfWeak4 = (AbstractConstraint) link3._link;
			return constrOfWeak4._collection == grid._rows || constrOfWeak4._collection == grid._columns;
		}
	};

	public boolean
	mayIncludeLink(LinkEdge link, boolean isStrong) {

		// Returns true for every link while no filter is set.
		return _chainFilter == null? true : _chainFilter.mayIncludeLink(link, isStrong);
	}

	public boolean
	shouldAddChain(LinkEnd end1, LinkEdge link1, LinkEdge link2, LinkEdge link3, LinkEnd end2) {

		// Returns true for every chain while no filter is set.
		return _chainFilter == null? true : _chainFilter.shouldAddChain(end1, link1, link2, link3, end2);
	}

	/** Adds the chain as a strong link if the chain filter accepts it. */
	void
	foundNewChain(LinkEnd end1, LinkEdge link1, LinkEdge link2, LinkEdge link3, LinkEnd end2) {

		if(!shouldAddChain(end1, link1, link2, link3, end2)) {
			return;
		}
		// The chain joins the same list as plain strong links, so findStrongChains returns it with
		// them.
		StrongChain strongChain = new StrongChain(_grid, end1, link1, link2, link3, end2);
		_strongLinks.add(strongChain);
	}

	/**
	 * 
	 * @param prevBuilder previous link builder. If it has no strong links, nothing
	 * is added.
	 * @param strongLinks builder whose strong links are enlarged.
	 * @param chainFilter condition to choose among all possible strong chains.
	 */
	public List
	findStrongChains(LinkBuilder prevBuilder, LinkBuilder strongLinks, ChainFilter chainFilter) {

		// With no strong links on either side there is nothing to enlarge, and the filter and
		// index set stay as they were.
		if(strongLinks._strongLinks.isEmpty() || prevBuilder._strongLinks.isEmpty()) {
			return _strongLinks;
		}

		// Finds the weak links unless they are still up to date.
		prevBuilder.findAllWeakLinks();

		// Reuses prevBuilder's index bitset, sized for the ends it numbered just before.
		_endsIdxSet = prevBuilder._endsIdxSet;
		// Kept in the field because mayIncludeLink and shouldAddChain read it while the links are
		// enlarged.
		_chainFilter = chainFilter;

		for(Iterator it = strongLinks._strongLinks.iterator(); it.hasNext(); ) {
			LinkEdge strongLink = (LinkEdge) it.next();

			// Only links the filter accepts as strong are enlarged, each against this builder.
			if(mayIncludeLink(strongLink, true /*isStrong*/)) {
				strongLink.enlarge(this);
			}
		}
		return _strongLinks;
	}

	/** Constraints already handled while adding grouped links of one constraint. */
	private HashSet groupedLinksDone = null;

	/**
	 * @param cells cells which common neq constraints have to be retrieved.
	 * @param commonConstraints set filled with the result; created if null.
	 * @return intersection of all neq constraints of supplied cells.
	 */
	public HashSet
	addWeakLinksOfCells(Collection cells, HashSet commonConstraints) {

		if(commonConstraints == null) {
			commonConstraints = new HashSet();
		}
		// The first cell's constraints go straight into the result set.
		HashSet constraints = commonConstraints;
		for(Iterator it = cells.iterator(); it.hasNext(); ) {
			CellModel cell = (CellModel) it.next();

			// Example: cells in one row and one block start with {row, column 1, block}; the
			// second cell's {row, column 2, block} leaves {row, block}.
			constraints = cell.getConstraints(AbstractConstraint.NoDuplicate.class, constraints);

			// Getting the result set back means this was the first cell; passing null next makes
			// later cells' constraints come back in another set.
			if(constraints == commonConstraints) {
				constraints = null;
			} else {
				commonConstraints.retainAll(constraints);
				// Stops early once no constraint is common to all cells; an empty cells collection
				// returns the given or new set unchanged.
				if(commonConstraints.isEmpty()) {
					return commonConstraints;
				}
			}
		}
		return commonConstraints;
	}

	/**
	 * Builds the chain cell(num) = cell(num1) - cell1(num1) = cell1(num2)
	 * - cell2(num2) = cell2(num), where num1 and num2 are the other
	 * possibilities of cell and cell2.
	 */
	public StrongChain
	chainWithXYWing(CellModel cell1, CellModel cell, CellModel cell2, int num) {

		// Picks the candidate of cell other than num, so cell must have two candidates, one of
		// them num; cell2 is handled the same way.
		int num1 = cell.getMin();
		if(num1 == num) {
			num1 = cell.getMax();
		}

		int num2 = cell2.getMin();
		if(num2 == num) {
			num2 = cell2.getMax();
		}

		// Room for the five links added below.
		StrongChain chain = new StrongChain(_grid, 5 /*linksCapacity*/);

		chain._end1 = CellEnd.getOrAddEnd(cell, num, _strongEnds);
		LinkEnd fromEnd = CellEnd.getOrAddEnd(cell, num1, _strongEnds);
		LinkEdge linkEdge = new LinkEdge(_grid, chain._end1, cell, fromEnd, (byte)3);
		chain._links.add(linkEdge);

		LinkEnd toEnd = CellEnd.getOrAddEnd(cell1, num1, _strongEnds);
		linkEdge = fromEnd.findWeakLinkTo(toEnd, this);
		chain._links.add(linkEdge);

		fromEnd = CellEnd.getOrAddEnd(cell1, num2, _strongEnds);
		linkEdge = new LinkEdge(_grid, toEnd, cell1, fromEnd, (byte)3);
		chain._links.add(linkEdge);

		toEnd = CellEnd.getOrAddEnd(cell2, num2, _strongEnds);
		linkEdge = fromEnd.findWeakLinkTo(toEnd, this);
		chain._links.add(linkEdge);

		// The last strong link starts where the second weak link ends, at cell2's num2.
		fromEnd = toEnd;
		chain._end2 = CellEnd.getOrAddEnd(cell2, num, _strongEnds);
		linkEdge = new LinkEdge(_grid, fromEnd, cell2, chain._end2, (byte)3);
		chain._links.add(linkEdge);
		return chain;
	}

	/**
	 * Builds a chain from yWing through chainStart to other, starting and ending
	 * with num. Returns null if no end of chainStart is weakly linked to yWing.
	 * chainStart may be reversed so that its first end is the one linked to yWing.
	 */
	public StrongChain
	chainWithYWing(LinkEdge chainStart, CellModel yWing, CellModel other, int num) {

		// The chain's middle digit is the value of chainStart's first end.
		int num2 = chainStart._end1._value;

		StrongChain chain = new StrongChain(_grid, 5 /*linksCapacity*/);
		LinkEnd prevEnd = CellEnd.getOrAddEnd(yWing, num2, _strongEnds);
		// Tries the first end of chainStart, then the second, for a weak link to yWing's num2.
		LinkEdge weakEdge = chainStart._end1.findWeakLinkTo(prevEnd, this);
		if(weakEdge == null) {
			weakEdge = chainStart._end2.findWeakLinkTo(prevEnd, this);
			if(weakEdge == null) {
				return null;
			}
			// The swap changes chainStart itself, which is then placed in the chain, so its first
			// end faces yWing.
			LinkEnd tmp = chainStart._end2;
			chainStart._end2 = chainStart._end1;
			chainStart._end1 = tmp;
		}
		chain._end1 = CellEnd.getOrAddEnd(yWing, num, _strongEnds);
		LinkEdge linkEdge = new LinkEdge(_grid, chain._end1, yWing, prevEnd, (byte)3);
		chain._links.add(linkEdge);

		chain._links.add(weakEdge); // weak1
		chain._links.add(chainStart); // stronger
		prevEnd = CellEnd.getOrAddEnd(other, num2, _strongEnds);
		// After the swap, chainStart's second end is the one linked on to other's num2.
		linkEdge = chainStart._end2.findWeakLinkTo(prevEnd, this);
		chain._links.add(linkEdge); // weak2
		chain._end2 = CellEnd.getOrAddEnd(other, num, _strongEnds);
		linkEdge = new LinkEdge(_grid, prevEnd, other, chain._end2, (byte)3);
		chain._links.add(linkEdge);
		return chain;
	}

	public StrongChain
	chainWithSkyscraper(int num, AbstractConstraint rowOfBase, AbstractConstraint common, AbstractConstraint colOfTop) {

		// The base constraint must hold num in exactly two unsolved cells; the top constraint
		// likewise, reusing the same set.
		GridModel.CellSet set = rowOfBase.getUnsolvedCellsWithPossibility(num, null);
		if(set.size() != 2) {
			return null;
		}

		CellModel[] baseCells = (CellModel[]) set.toArray(new CellModel[2]);
		set = colOfTop.getUnsolvedCellsWithPossibility(num, set);
		if(set.size() != 2) {
			return null;
		}
		CellModel[] topCells = (CellModel[]) set.toArray(new CellModel[2]);

		// Order the cells so that the middle link joins baseCells[1] and topCells[0].
		if(common._cells.contains(baseCells[0])) {
			CellModel cell = baseCells[0];
			baseCells[0] = baseCells[1];
			baseCells[1] = cell;
		}
		if(common._cells.contains(topCells[1])) {
			CellModel cell = topCells[0];
			topCells[0] = topCells[1];
			topCells[1] = cell;
		}

		LinkEnd builderChainStart = CellEnd.getOrAddEnd(baseCells[0], num, _strongEnds);
		LinkEnd builderChainEnd = CellEnd.getOrAddEnd(baseCells[1], num, _strongEnds);

		LinkEnd end3 = CellEnd.getOrAddEnd(topCells[0], num, _strongEnds);
		LinkEnd end4 = CellEnd.getOrAddEnd(topCells[1], num, _strongEnds);

		// Room for the three links: base, middle and top.
		StrongChain chain = new StrongChain(_grid, 3);
		chain._end1 = builderChainStart;
		chain._end2 = end4;
		LinkEdge strongLink = new LinkEdge(_grid, builderChainStart, rowOfBase, builderChainEnd, (byte)3);
		chain._links.add(strongLink);

		LinkEdge strongLink2 = new LinkEdge(_grid, builderChainEnd, common, end3, (byte)2);
		chain._links.add(strongLink2);

		LinkEdge strongLink3 = new LinkEdge(_grid, end3, colOfTop, end4, (byte)3);
		chain._links.add(strongLink3);
		return chain;
	}
}
