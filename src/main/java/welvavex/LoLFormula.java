package welvavex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import welvavex.GridModel.CellSet;
import welvavex.GridModel.ConflictException;

/**
 * Formula derived from an InniesOutiesGroup of each-one constraints,
 * equating a set of cells with coefficient +1 to a set with coefficient -1.
 */
public class LoLFormula extends AbstractIOFormula implements Comparable
{

public LoLFormula(InniesOutiesGroup group)
{
super(group);
}

/**
 * Factory function to create in-lists/out-lists formulas.
 * Return a new formula if it can be set up, else null.
 */
public static AbstractIOFormula newFormula(InniesOutiesGroup group)
{
// Only groups of each-one constraints with no overlapping cells qualify.
if (group._eachOnes == false)
    return null;
int overlaps = group.countOverlaps();
if (overlaps != 0)
    return null;
return new LoLFormula(group);
}

/**
 * Do the work for the formula constructor.
 */
public void buildFormula()
{
addConstraints(_group._constraints);
// Gather any constraints that overlap the inlist/outlist cells.
int coffset = _grid._gridSize / 3;
// On a 9x9 grid coffset is 3.
HashSet allConstraints = _grid.getAllConstraintsOfCells(_group.getAllCells(), _grid._constraints,
        EachOneConstraint.class, coffset, null);
// The group's own constraints were already added, so they are not subtracted again.
allConstraints.removeAll(_group._constraints);
subtractConstraintsMainlyIn(allConstraints, true);

// Every cell cancelled out; nothing is left to deduce.
if (_coeffByCells.isEmpty())
    {// no extra cells outside inlists/outlists.
    setSolved();
    return;
    }

updtFlags();
// A nonzero sum gets one more constraint, added with the sign opposite to the sum, to try to reach
// zero; if the sum stays nonzero the formula is given up.
if (_sum != 0)
    {// If we can remove anything, then it may be a solution.
    if (_minCoeff != _maxCoeff)
        {// would need the full formula machinery to handle this.
        setSolved();
        return;
        }
    Set cells = _coeffByCells.keySet();
    EachOneConstraint mbc = null;
    int maxoverlap = 0;
    for (Iterator iter = allConstraints.iterator(); iter.hasNext(); )
        {// Find the constraint having the most cells in intersection.
        EachOneConstraint ac = (EachOneConstraint)iter.next();
        int ncells = ac.countIntersectingCells(cells);
        // Strict comparison keeps the first constraint among ties; mbc stays null if none
        // intersect.
        if (ncells > maxoverlap)
            {// mark largest so far
            maxoverlap = ncells;
            mbc = ac;
            }
        }// next constraint
    if (mbc != null)
        {// remove some of this one for a possible further solution.
        addSubConstraint(mbc, _sum < 0 ? 1 : -1);
        updtFlags();
        }
    if (_sum != 0)
        {// still have a sum
        setSolved();
        return;
        }
    }// end if sum != 0
    
    CellSet posc = getCellsWithCoeff(1, null);
    CellSet negc = getCellsWithCoeff(-1, null);
    int nPos = posc.size();
    int nNeg = negc.size();
    int nCoeffs = _coeffByCells.size();
    // Balanced means only +1 and -1 coefficients in equal numbers, e.g. 4 and 4 with 8
    // coefficients.
    if (nPos != nNeg || nPos + nNeg != nCoeffs)
        {// not a balanced equation of two cell sets
        setSolved();
        return;
        }
    removeFixedCells(posc, negc);
}

/**
 * Remove pairs of fixed cells having the same value, one from the
 * positive cells and one from the negative cells, from the formula.
 */
protected void removeFixedCells(CellSet posc, CellSet negc)
{
Set cells = _coeffByCells.keySet();
if (cells.isEmpty())
    return;

// Each fixed positive cell cancels at most one fixed negative cell of the same value; iterator
// removal keeps both loops valid.
for (Iterator is = posc.iterator(); is.hasNext(); )
    {// Find posc cell that has a match in negc
    CellModel c1 = (CellModel)is.next();
    if (!c1.isFixed())
        continue;
    for (Iterator ket = negc.iterator(); ket.hasNext(); )
        {// Tentative matching cell
        CellModel c2 = (CellModel)ket.next();
        if (!c2.isFixed())
            continue;
        if (c2._value == c1._value)
            {// Got match; remove the pair of cells.
            is.remove();
            ket.remove();
            cells.remove(c1);
            cells.remove(c2);
            _dirty = true;
            break; // match has been found
            }
        }// look for match in negc
    }// look for match in posc
}

/**
 * Mark this formula solved if a SameSetConstraint identical to it
 * already exists.
 */
public void removeIdenticalConstraint()
{
if (_solved)
    return;
if (_coeffByCells.isEmpty())
    {// all inlist cells are in outlists as well
    setSolved();
    return;
    }
CellSet posc = getCellsWithCoeff( 1, null);
CellSet negc = getCellsWithCoeff(-1, null);
// Any matching SameSetConstraint holds all of posc, so checking the first cell's constraints is
// enough.
CellModel firstcell = posc.firstCell();
for (Iterator iter = firstcell._constraints.iterator(); iter.hasNext(); )
    {// See if this inlist is covered by a corresponding outlist.
    // The only constraints we need to check are those belonging to one cell.
    AbstractConstraint ac = (AbstractConstraint)iter.next();
    if (!(ac instanceof SameSetConstraint))
        continue;
    // Both halves must match, in this orientation.
    if (posc.equals(ac._cells) && negc.equals(((SameSetConstraint)ac)._otherSet._cells))
        {// these two sets correspond.
        setSolved();
        return;
        }
    }// next covering constraint
}

/**
 * Ordering of formulas.
 */
public int compareTo(Object o)
{
AbstractIOFormula f2 = (AbstractIOFormula)o;
// Solved formulas sort after unsolved ones.
if (_solved)
    return f2._solved ? 0 : +1;
if (f2._solved)
    return -1;
int n1 = _coeffByCells.size();
int n2 = f2._coeffByCells.size();
if (n1 == 0 || n2 == 0)
    return n2 - n1; // most cells in front

if (o instanceof LoLFormula)
    {// Prioritize sets by their number of "out of sync" possibilities.
    // Constraints are rebuilt on every comparison; null means the formula could not become one.
    SameSetConstraint ss1 = (SameSetConstraint)toConstraint();
    SameSetConstraint ss2 = (SameSetConstraint)f2.toConstraint();
    if (ss1 == null)
        return ss2 == null ? 0 : +1; // no constraint goes last
    if (ss2 == null)
        return -1; // no constraint goes last
    int oos1 = ss1.countOutOfSyncPoss();
    int oos2 = ss2.countOutOfSyncPoss();
    if (oos1 != oos2)
        return oos2 - oos1; // most out-of-sync in front
    }
    
return n1 - n2; // fewest cells in front
}

public String formulaString()
{
updtFlags();
StringBuffer sb = new StringBuffer();
CellSet posc = getCellsWithCoeff(1, null);
CellSet negc = getCellsWithCoeff(-1, null);
sb.append('{').append(_grid.getCellsListLabel(posc)).append("} = {")
    .append(_grid.getCellsListLabel(negc)).append('}');
return sb.toString();
}

/**
 * Solve this formula if possible.
 */
public boolean doSolve(ConstraintsCollection collection)
    throws ConflictException
{
if (_solved)
    return false;
boolean didsolve = false;
if (collection == null)
    collection = _grid.getSameSetsCollection();
// Observers are removed before the constraints are applied.
removeAllObservers();

SameSetConstraint ssc = (SameSetConstraint)toConstraint();
if (ssc != null)
    {// Put the constraints in the collection and apply them.
    // Both halves are added to the collection and applied.
    collection.addConstraint(ssc);
    collection.addConstraint(ssc._otherSet);
    ssc.applyConstraint(true);
    ssc._otherSet.applyConstraint(true);
    didsolve = true;
    
    if (_grid.hasAnySumCages() || _grid.hasConstraintsOfClass(AbstractConstraint.Summable.class))
        {// Convert the formula to its outside part and see what we get.
        OutiesMinusInniesFormula omif = new OutiesMinusInniesFormula(this);
        omif.buildFormula();
        omif.removeIdenticalConstraint();
        int nomiCells = omif.getNumCells();
        // Only 1 to 6 summed cells are worth the solver.
        if (nomiCells != 0 && nomiCells <= 6)
            {// A small group of summed cells can be solved.  See what the solver can do.
            omif.doSolve(_grid.getSplitCagesCollection());
            }
        }// end if we have sum cages that might contradict this formula
    
    }// end if we're a non-trivial same-set formula.
// A conflict is possible only when something was applied.
if (didsolve)
    _grid.checkConflicts(); // else not possible to have conflict

// Marked solved even when no constraint could be made.
setSolved();
return didsolve;
}

/**
 * Create new constraint to represent this formula,
 * or null if it can't be made into a constraint.
 */
public AbstractConstraint makeConstraint()
{
// A constraint requires a zero sum, coefficients exactly -1 and +1, an even count of at most twice
// the grid size (18 on 9x9), and equal halves.
if (_sum != 0)
    return null;
if (_minCoeff != -1 || _maxCoeff != 1)
    return null;
int nco = _coeffByCells.size();
if ((nco & 1) != 0)
    return null;
if (nco > 2 * _grid._gridSize)
    return null;

CellSet ynCells = getCellsWithCoeff( 1, null);
CellSet nnCells = getCellsWithCoeff(-1, null);
int n1 = ynCells.size();
int n2 = nnCells.size();
if (n1 != n2 || n1 + n2 != nco)
    return null;

SameSetConstraint ysCon = new SameSetConstraint(ynCells, _grid);
// The result is not kept; passing ysCon ties the two halves together.
new SameSetConstraint(nnCells, _grid, ysCon);
return ysCon;
}

}// class LoLFormula
