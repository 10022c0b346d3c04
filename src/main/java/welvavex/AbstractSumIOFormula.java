package welvavex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Util class for common methods for sums constraints, relating sums of values
// of CellModels, weighted by an integer coefficient (e.g. 2*A1 + B1 + 3*C1 ...).
// formulaString() groups the cells by coefficient, the positive ones first,
// then the negative ones: e.g. B1+C1+2*(A1+D1)-E1-F1.
public abstract class AbstractSumIOFormula 
extends AbstractIOFormula implements Comparable 
{
   public AbstractSumIOFormula(InniesOutiesGroup ioGroup) {
      super(ioGroup);
   }
   
   //===================================================================
   // some util functions, used in Disjoint and Summable constraints.
   
   // Formula is value formatted as described in the class comment.
   public String formulaString() 
   {
      // The flags and coefficient bounds read below must be current.
      updtFlags();
      if (!_complexSum)
         // simplest. formula is merely the sum of all cells.
         return _grid.getCellsListLabel(_coeffByCells.keySet(), "+").toString();

      // general case, with possibly various coefficients, 
      // from which we collect and sum the unit-weighted +, then the other
      // positive ones, then the negative ones: A1+B1+2*(C2+D2)-F5-G5.
      StringBuffer sbuf = new StringBuffer();
      
      // positive units coefficient.
      GridModel.CellSet cells = getCellsWithCoeff(1, null);
      if (!cells.isEmpty())
         sbuf.append(_grid.getCellsListLabel(cells, "+"));
      
      // other positive coeffs > 1.
      for (int coeff=2; coeff<=_maxCoeff; ++coeff) {
         cells = getCellsWithCoeff(coeff, cells);
         if (!cells.isEmpty()) {
            if (sbuf.length() != 0)
               sbuf.append('+');
            sbuf.append(coeff) // e.g. "2*(A1+B1+C1)"
               .append("*(")
               .append(_grid.getCellsListLabel(cells, "+"))
               .append(')');
         }
      }
      
      // negative coeffs.
      if (_minCoeff < 0) {
         // negative units coefficient.
         cells = getCellsWithCoeff(-1, cells);
         // Unit negatives: "-" then labels joined by "-", e.g. "-F5-G5".
         if (!cells.isEmpty()) 
            sbuf.append('-')
                .append(_grid.getCellsListLabel(cells, "-"));
         
         for (int coeff=-2; coeff>=_minCoeff; --coeff) {
            cells = getCellsWithCoeff(coeff, cells);
            if (!cells.isEmpty()) 
               sbuf.append(coeff)
                   .append("*(")
                   .append(_grid.getCellsListLabel(cells, "+"))
                   .append(')');
         }
      }
      return sbuf.toString();
   }
   
   // Remove all fixed cells by decrementing sum by val*coeff.
   // Mark the formula as dirty.
   protected void removeFixedCells() {
      Set cells = _coeffByCells.keySet();
      if (cells.isEmpty()) 
         return;
      CellModel cell;
      int coeff;
      Iterator it = cells.iterator();
      while (it.hasNext()) {
         cell = (CellModel)it.next();
         if (!cell.isFixed())
            continue;
         coeff = ((Integer)_coeffByCells.get(cell)).intValue();
         // E.g. a fixed cell of value 5 with coefficient 2 lowers the sum by 10.
         _sum -= _grid._intValues[cell._value] * coeff;
         // Removing through the key set iterator drops the entry from the map.
         it.remove();
         _dirty = true;
      }
   }
   
   // Mark the formula as solved when a summable constraint already covers
   // the same cells.
   public void removeIdenticalConstraint() {
      if (_solved)
         return;
      if (_coeffByCells.isEmpty()) {
         setSolved();
         return;
      }

      final Set cells = _coeffByCells.keySet();
      // Any constraint over exactly these cells contains the first one, so its constraints are
      // enough to search.
      HashSet allConstraints = ((CellModel)cells.iterator().next())._constraints;

      // search for an identical summable constraint.
      Iterator iterc = allConstraints.iterator();
      while (iterc.hasNext()) {
         Object c = iterc.next();
         if (!(c instanceof AbstractConstraint.Summable))
            continue;
         // Only the cell sets are compared, not coefficients or sums.
         if (cells.equals(((AbstractConstraint)c)._unsolvedCells)){
            setSolved();
            return;
         }
      }
   }

   // remove a naked subset from the sum cells.
   // sum -= naked_subset_sum * weight.
   protected void removeNakedSubset(NakedSubsetInference nakedSubSet) {
      // to avoid some overhead, we make the following approximation: update
      // the sum with the least weight of the subSet, that is easy to find 
      // except for complex sums.
      int weight = _minCoeff;
      if (_complexSum) {
         int coeff=0, lowsize = Integer.MAX_VALUE;
         Iterator ic = nakedSubSet._cells.iterator();
         while (ic.hasNext()) {
            CellModel cell = (CellModel)ic.next();
            coeff = ((Integer)_coeffByCells.get(cell)).intValue();
            if (Math.abs(coeff) < lowsize)
               lowsize = Math.abs(coeff);
         }
         // The sign comes from the last cell iterated, the magnitude from the smallest
         // coefficient.
         weight = coeff < 0? -lowsize : lowsize; // NB last coeff.
      }
      addSubConstraint(nakedSubSet, -weight);
   }

   // check for each known naked subsets contained in cells.
   protected boolean removeKnownNakedSubsets(GridModel.CellSet cells) {
      if (_grid._nakedSubsets == null)
         return false;
      
      if (cells.size() < 2)
         return false;
      
      boolean changed = false;
      Set mainCells = _coeffByCells.keySet();

      ArrayList list = _grid._nakedSubsets._constraints;
      for (int i=0, n=list.size(); i<n; ++i) {
         NakedSubsetInference nakedSubSet = (NakedSubsetInference)list.get(i);
         // cells is narrowed in place, so the caller's set changes.
         if (cells.containsAll(nakedSubSet._cells)) {
            removeNakedSubset(nakedSubSet);
            changed = true;
            // update cells with the main list.
            cells.retainAll(mainCells);
            if (cells.size() < 2)
               break;
         }
      }
      return changed;
   }
   
   // Remove the grid naked subsets from the sum cells, taking the cells
   // with positive and negative coefficients separately.
   protected void removeNakedSubsets() {
      int size = _coeffByCells.size();
      if (size < 2)
         return;
      Set cells = _coeffByCells.keySet();
      updtFlags(); // collect coeff and types.
      
      // a whole house with unit coefficients: clear the formula.
      if (!_mayDuplicate 
      &&  !_complexSum 
      &&  size == _grid._gridSize)
      {
         removeAllObservers();
         cells.clear();
         _sum = 0;
         _maxCoeff = _minCoeff = 0;
         _complexSum = false;
         return;
      }
      
      // find the grid naked subsets.
      _grid.findAllNakedSubsets();
      
      GridModel.CellSet plus_cells = null, minus_cells = null;
      // All coefficients share one sign, so one set covers every cell.
      if ((_minCoeff < 0) == (_maxCoeff < 0)) { 
         if (_minCoeff > 0) 
            plus_cells = _grid.newCellSet(cells);
         else 
            minus_cells = _grid.newCellSet(cells);

      }
      else {
         // remove subsets in combined plus || minus cells.
         plus_cells  = getCellsWithCoeffSign(1, null);
         minus_cells = getCellsWithCoeffSign(-1, null);
      }
      
      if (plus_cells != null)
         removeKnownNakedSubsets(plus_cells);
      
      if (minus_cells != null)
         removeKnownNakedSubsets(minus_cells);
   }
   
   //===================================================================
   // Inference interface methods.
   
   public Combiner getCombiner() {
      updtFlags();
      // Built lazily and cached; stays null when solved or when no constraint can be made.
      if (_combiner==null 
      &&  !_solved) 
      {
         AbstractConstraint constraint = toConstraint();
         if (constraint != null) {
            _combiner = new Combiner(constraint);
            _combiner._listCombinations = true;
         }
      }
      return _combiner;
   }

   // Compare complexity of the two formulas.  Solved formulas last, then
   // sort is made on number of cells involved.
   public int compareTo(Object o) {
      AbstractIOFormula ioFormula = (AbstractIOFormula)o;
      // easy: solved formulas are bottom of the scale.
      if (_solved) 
         return ioFormula._solved? 0 : 1;
      if (ioFormula._solved)
         return -1;
      
      // then formulas with less unknowns.
      int size = _coeffByCells.size();
      int oSize = ioFormula._coeffByCells.size();
      if (size != oSize)
         return size!=0 && oSize!=0? size - oSize : size!=0? -1 : 1;
      
      if (size == 0)
         return 0;
      
      // else, compare combinations numbers.  
      Combiner c1 = getCombiner();
      Combiner c2 = ioFormula.getCombiner();
      // Without both combiners the formulas rank equal.
      if (c1 == null || c2 == null)
         return 0;
      return c1.compareTo(c2);
   }

   //===================================================================
   public boolean doSolve(ConstraintsCollection constraints) 
   throws GridModel.ConflictException
   {
      if (_solved) 
         return false;
      boolean changed = false;
      if (constraints == null)
         constraints = _grid.getSplitCagesCollection();

      // convert sum to positive value.
      if (_sum < 0) 
         makePositiveSum();

      updtFlags();
      int size = _coeffByCells.size();

      // Observers are dropped before solving, since the formula is marked solved afterwards.
      removeAllObservers();
      if (size==1) {
         // single cell: value is sum / coeff.
         Map.Entry entry = (Map.Entry)_coeffByCells.entrySet().iterator().next();
         CellModel cell = (CellModel)entry.getKey();
         Integer intCoeff = (Integer)entry.getValue();
         // E.g. sum 12 with coefficient 2 fixes the cell to 6.
         cell.setIntValueAndCheck(_grid.bitForNumber(_sum / intCoeff.intValue()));
         changed = true;
      }
      else {
         // add a summable constraint and try it.
         AbstractConstraint sumC = toConstraint();
         if (sumC != null) {
            constraints.addConstraint(sumC);
            sumC.applyConstraint(true); 
            changed = true;
         }
      }
      if (changed)
         _grid.checkConflicts();
      // Marked solved even when nothing changed, so it is not tried again.
      setSolved();
      return changed;
   }

   // Return Constraint corresponding to this inference.
   public AbstractConstraint makeConstraint() {
      int nbSize = _coeffByCells.size();
      // Fewer than 2 or more than gridSize cells give no constraint.
      if (nbSize < 2 || nbSize > _grid._gridSize)
         return null;
      if (_sum < 0) 
         makePositiveSum();
      
      updtFlags();
      if (!_mayDuplicate 
      &&  !_complexSum) 
      {
         if (nbSize == _grid._gridSize) {
            // A full house must sum to the each-one total, or no constraint is made.
            if (_sum != _grid._eachOneSum)
               return null;
            // Each one.
            return new EachOneConstraint(_coeffByCells.keySet(), _grid);
         }
         // Summable constraint.
         return new SumConstraint(_grid, this);
      }
      // PlusMinus constraint, general case.
      return new PlusMinusConstraint(_grid, this);
   }
}
