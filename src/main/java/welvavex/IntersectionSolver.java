package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An Intersection Solver eliminates a value using two intersecting constraints.<BR>
 * When all the cells of one constraint that can hold a value also belong to other constraints,
 * the value can be eliminated from the other cells of those constraints.<BR>
 * <P>This solver has two configurations: 
 *    Either the first constraint must be an EachOne (row, column, block, etc.) constraint
 *    or any two constraints are intersected.
 *    The latter is selected with the attribute type="complex".
 */
public class IntersectionSolver extends AbstractSolver implements Serializable
{
   /**
    * Constructor for an IntersectionSolver
    */
   public IntersectionSolver() 
   { 
      _eachOneOnly = true;
   }

   /**
    * Constructor for an IntersectionSolver
    * @param eachOneOnly Set to true to require the constraint holding the locked cells to be an EachOne constraint.<BR>
    *    If false, any intersections will be found.
    */
   public IntersectionSolver(boolean eachOneOnly)
   {
      _eachOneOnly = eachOneOnly;
   }

   /**
    * @see AbstractSolver#getName
    */
   public String getName() { return WelvaVex.getResString(_eachOneOnly ? "IntersectionSolverName" : "ComplexIntersectionSolverName"); }
   public String getDefaultID() { return _eachOneOnly ? "LC" : "CLC"; }
   public String getHelpPage() { return _eachOneOnly ? "simpleTechniques.html#intersections" : "killerSolvers.html#intersections"; }
   
   /**
    * Help page of the simple intersection solver.
    */
   public static final String helpPage = "simpleTechniques.html#intersections";
   
   /** append technique to solve message buffer 
    * @param value The intersection value
    * @param constraintUsed The <CODE>AbstractConstraint</CODE> whose cells with the value are all locked.
    * @param cellsLocked The cells locked by constraintUsed and the other locked constraints
    * @param cellsRemove The cells from which the value is eliminated
    */
   public void solveMsg(int value, AbstractConstraint constraintUsed, GridModel.CellSet cellsLocked, GridModel.CellSet cellsRemove)
   {
      ParamString ms = new ParamString(constraintUsed instanceof EachOneConstraint ? "IntersectionSolveMsg" : "ComplexIntersectionSolveMsg");
      ms.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
      ms.replaceAll("_AREA_LOCKED_", constraintUsed.getDisplayName());
      ms.replaceFirst("_CELLS_LOCKED_", _doc._grid.getCellsListLabel(cellsLocked).toString());
      ms.replaceFirst("_AREA_DEL_", _doc._grid.lockedCellsBuddiesString(cellsLocked, cellsRemove).toString());
      _doc.addLogString(ms.strBuf);
   }

   /** Found msg when value hints are being displayed 
    */
   public void foundMsg(int value)
   {
      ParamString ms = new ParamString("IntersectionHighlightMsg");
      ms.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
      _doc.setClueMessage(ms.toString());
   }
   
   /** can't solve msg 
    */
   public void cantSolveMsg()
   {
      _doc.setWarningMessage(WelvaVex.getResString("IntersectionCantSolveMsg"));
   }
   
   /** solver hint msg 
    */
   public void clueMsg()
   {
      _doc.setClueMessage(WelvaVex.getResString("IntersectionClueMsg"));
   }

   /** solver big hint msg 
    * @param value The intersection value
    * @param constraint The <CODE>AbstractConstraint</CODE> whose cells with the value are all locked.
    * @param cellsLocked The locked cells
    */
   public void bigClueMsg(int value, AbstractConstraint constraint, GridModel.CellSet cellsLocked)
   {
      ParamString ms = new ParamString("IntersectionBigClueMsg");
      ms.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
      ms.replaceAll("_AREA_LOCKED_", constraint.getDisplayName());
      ms.replaceFirst("_CELLS_LOCKED_", _doc._grid.getCellsListLabel(cellsLocked).toString());
      _doc.setClueMessage(ms.toString());
   }

   /**
    * Modes: 0 and 4 highlight the cells, 1 gives a hint, 2 gives a bigger hint, and 3 removes the
    * value. Returns true when any intersection was found.
    */
   public boolean runInMode(int mode) throws GridModel.ConflictException {
      GridModel grid = _doc._grid;
      int gridSize = grid._gridSize;
      IntersectionGetter easiestGetter = new IntersectionGetter();
      IntersectionGetter getter = null;  
      int[] cellsByCount = grid.getValuesByCellCount();
      HashSet[] valSolvedSets = grid._solveFlagsByValue;
   
      String solveName = "Intersection";
      ArrayList useConstraints;
      // Mode 4 always searches all constraints, even when this solver is set to EachOne-only.
      if (_eachOneOnly && mode != 4) 
      {
         // limit intersections to EachOneConstraint
         useConstraints = new ArrayList();
         grid.getConstraintsOfClass(grid._constraints, EachOneConstraint.class, useConstraints);
      }
      else
      {
         // any intersections
         useConstraints = new ArrayList(grid._constraints);
         // The solved flag is keyed by this name, so the simple and complex searches keep separate
         // flags for each value.
         solveName = "ComplexIntersection";
      }
      // Nonets come first. A later candidate replaces the best one only if it compares strictly
      // better, so on ties the earlier constraint wins.
      Collections.sort(useConstraints, AbstractConstraint.getNonetsFirstComparator());
      int numConstraints = useConstraints.size();
   // One pass over all values, keeping the best intersection found for any of them.
   cellLoop:
      for (int i = 0; i < gridSize; i++)
      {
         int valoss = cellsByCount[i];
         // Only entries of at least 0x100 are searched, and the value sits in the low 8 bits.
         if (valoss >= 0x100)
         {
            int val = valoss & 0xFF;
            // A value flagged by an earlier pass that found no intersection is skipped until the
            // flag is removed.
            if (valSolvedSets[val].contains(solveName))
               continue;   // no intersection left for this value
            // Stays true only if no constraint gave an intersection for this value; only then is
            // the value flagged as finished.
            boolean complete = true;
            easiestGetter.setValue(val);
            for (int cIndex=0; cIndex < numConstraints; cIndex++)
            {
               AbstractConstraint constraint = (AbstractConstraint)useConstraints.get(cIndex);
               if (constraint.isSolved())
                  continue;   // skip attempt if constraint is solved
               if (constraint instanceof AbstractInference)
                  continue;   // skip attempt if constraint is an inference
               // The constraint must still need val in an unsolved cell, or there is nothing to
               // lock.
               if (!constraint.isUnsolvedMandatoryInclusion(val))
                  continue;   // the value must still be required in this constraint
               if (easiestGetter.findIntersection(constraint))
               {
                  complete = false;
                  // The two getters swap roles: getter keeps the best result and easiestGetter
                  // becomes the scratch object for the next constraint.
                  if (getter == null || easiestGetter.compareTo(getter) < 0)
                  {
                     IntersectionGetter oldGetter=getter;
                     getter = easiestGetter;
                     easiestGetter=oldGetter;
                     // A result that would leave a single ends the whole search at once, even
                     // though a later value or constraint might rank higher.
                     if (getter.numSingles != 0) break cellLoop;
                     // On the first hit there is no old getter to reuse, so a new scratch object
                     // is made. setValue then aligns its value with the current one.
                     if (easiestGetter == null) easiestGetter=new IntersectionGetter();
                     easiestGetter.setValue(val);
                  }
               }
            }
            if (complete)
               valSolvedSets[val].add(solveName);
         }
      }
      if (getter != null)
      {
         int val = getter.val;
         switch (mode)
         {
            case 0:
            case 4:
               foundMsg(val);
               _doc.mGridView.highlightCells(getter.cellsLocked);
               _doc.mGridView.highlightCells(getter.cellsRemove, 2, false);
               break;
            case 1:
               clueMsg();
               break;
            case 2:
               bigClueMsg(val,getter.consA,getter.cellsLocked);
               break;
            case 3:
            {            
               // Mode 3 only: val is taken out of every cell outside consA that shares a locked
               // constraint.
               for (CellModel cell : (Iterable<CellModel>) getter.cellsRemove){
                  cell.removePossibility(val);
               }
               // The message needs both the locked and the cleared cells. It is written after the
               // removal.
               solveMsg(val,getter.consA,getter.cellsLocked,getter.cellsRemove);
               // add the locked cells as mandatory inclusions of val to the all-Neq locked constraints
               GridModel.CellSet addCells = null;
               for (AbstractConstraint consc : (ArrayList<AbstractConstraint>) getter.constraintsLocked)
               {
                  if (!consc.areAllNeq()) 
                     continue;   // only add to all-Neq constraints
                  if (consc instanceof AbstractInference)
                     continue;   // skip attempt if constraint is an inference
                  if (consc.isUnsolvedMandatoryInclusion(val))
                     continue;   // already a mandatory inclusion
                  // A single set is reused for every constraint; setSet overwrites it each time.
                  if (addCells == null)
                     addCells = grid.newCellSet();
                  // The cells shared by consA and consc. This is where val must now go in consc.
                  addCells.setSet(getter.consA._unsolvedCells);
                  addCells.retainAll(consc._unsolvedCells);
                  consc.addMandatoryInclusion(val, addCells);
                  // Applied right away, so the new inclusion can prune other cells in this step.
                  consc.applyConstraint(true); // apply the new inclusion
               }
               // Counts one step, however many cells were cleared.
               _numSolve++;
            }
            break;
         }
         return true;
      }
      return false;
   }
   
   public boolean sameKind(AbstractSolver other)
   {
      // The simple and complex configurations count as different kinds.
      if (other.getClass() != this.getClass()) return false;
      return _eachOneOnly == ((IntersectionSolver)other)._eachOneOnly;
   }

   public boolean equals(Object other) {
      if (!super.equals(other)) return false;
      // Two solvers with equal base attributes still differ if their configurations differ.
      return _eachOneOnly == ((IntersectionSolver)other)._eachOneOnly;
   }

   void setAttr(String key, String value) throws Exception  {
      // Any type other than "complex" (case-insensitive) selects EachOne-only.
      if ("type".equals(key))
         _eachOneOnly = !"complex".equalsIgnoreCase(value);
      else
         super.setAttr(key, value);
   }
   void appendAttrs(StringBuffer sb) { 
      super.appendAttrs(sb); 
      // Only the complex setting is written; when the attribute is missing, setAttr is never
      // called and the default stays.
      if (!_eachOneOnly) sb.append(" type=\"complex\"");
   }

   /** True to only use EachOne constraints as the constraint holding the locked cells */
   boolean _eachOneOnly;

   static final long serialVersionUID = 1L;
   
   /**
    * Helper class which gathers the information needed to perform an intersection removal for one value.
    */
   class IntersectionGetter implements Comparable
   {
      /**
       * -1 matches no value, so the first setValue always fills cellsWithVal.
       */
      int val = -1;                    // Intersection value for which IntersectionGetter is valid
      int minPossLeft;                 // Fewest possibilities left in a cell of cellsRemove after the removal
      int minCellLeft;                 // Fewest cells left for val in a constraint of constraintsRemoved after the removal
      int numSingles;                  // The number of cells where 1 possibility would be left and mandatory inclusions which would have 1 cell left.
      AbstractConstraint consA;        // The constraint whose cells with val are all locked.
      final GridModel.CellSet cellsLocked;        // Cells being tested for locked in both consA and constraintsLocked
      final GridModel.CellSet cellsRemove;        // cells to remove val from
      final GridModel.CellSet cellsWithVal;       // cells having val as a possibility
      final ArrayList constraintsLocked;           // Constraints in which all the cellsLocked are locked.
      final HashSet constraintsRemoved;                // other constraints of the cells in cellsRemove
      
      /** Constructs a getter and therefore all the supporting objects
       */
      IntersectionGetter()
      {
         GridModel grid = _doc._grid;
         cellsLocked = grid.newCellSet();
         cellsRemove = grid.newCellSet();
         cellsWithVal = grid.newCellSet();
         constraintsLocked = new ArrayList(4);
         constraintsRemoved = new HashSet();
      }
      
      /** Set the value to search for and collect the cells having it as a possibility.
       */
      void setValue(int v)
      {
         // The same value keeps its cellsWithVal. Possibilities don't change during a search, so
         // the set stays valid across constraints.
         if (val == v) return;
         val = v;
         _doc._grid.getCellsWithPossibility(val, cellsWithVal);
      }
      
      /** Search for a set in the constraint provided that satisfies the requirements.
       * @param consA The constraint to test.  
       * @return True if (an intersection set is found)
       */
      boolean findIntersection(AbstractConstraint consA)
      {
         CellModel cell;
         this.consA = consA;
         cellsRemove.clear();
         constraintsLocked.clear();
         constraintsRemoved.clear();
         numSingles = 0;
         // 99 is above any possible count, so Math.min takes the first real value. It stays 99
         // when nothing qualifies, which ranks the getter worse.
         minCellLeft = 99;
         minPossLeft = 99;

         // the unsolved cells of consA that can hold val
         cellsLocked.setSet(this.consA._unsolvedCells);
         cellsLocked.retainAll(cellsWithVal);
         // Fewer than two candidate cells leave nothing to intersect.
         if (cellsLocked.size() < 2) 
            return false; // no point
         // Now we must identify all the other constraints that contain all the cellsLocked.
         cell = (CellModel)cellsLocked.firstCell();
         for (AbstractConstraint cons : (HashSet<AbstractConstraint>) cell._noDupConstraints )
         {
            if (cons == this.consA) continue; // The value-locked constraint can not also be the locked constraint.
            if (cons instanceof AbstractInference) continue; // skip inferences
            
            // See if this constraint contains all the cells that the inner constraint has locked.
            if (cons._unsolvedCells.containsAll(cellsLocked))
            {
               // The constraint must have other cells with val to remove it from.
               if (cons.countUnsolvedPossibility(val) <= cellsLocked.size()) continue;
               constraintsLocked.add(cons);
               // All of its unsolved cells are added here; the next two steps narrow them to the
               // cells that lose val.
               cellsRemove.addAll(cons._unsolvedCells);
            }
         }
         if (constraintsLocked.isEmpty())
            return false;   // no point without other constraint 
         // keep the cells of the locked constraints outside consA which have val.
         cellsRemove.removeAll(this.consA._unsolvedCells);
         cellsRemove.retainAll(cellsWithVal);
         if (cellsRemove.isEmpty())
            return false;
         
         // identify potential changes in cells with this value that would be caused by eliminating val.
         for (Iterator iter = cellsRemove.iterator(); iter.hasNext(); )
         {
            cell = (CellModel)iter.next();
            // Count after removing val; 1 means the cell would become a naked single.
            int possLeft = cell._possibilities.count() - 1;
            if (possLeft == 1) 
               ++numSingles;
            minPossLeft = Math.min(minPossLeft,possLeft);
            constraintsRemoved.addAll(cell._noDupConstraints);
         }
         // Keep only constraints that are affected but not used for the lock.
         constraintsRemoved.removeAll(constraintsLocked);
         constraintsRemoved.remove(this.consA);
         
         // Evaluate removed constraints for changes in possibles that would occur.
         for (Iterator iter = constraintsRemoved.iterator(); iter.hasNext(); )
         {
            AbstractConstraint conn = (AbstractConstraint)iter.next();
            if (conn instanceof AbstractInference)
               continue;   // not using inferences to compute removals
            if (!conn.isUnsolvedMandatoryInclusion(val))
               continue;  // This constraint no longer has this value to cause problems.
            // Cells of conn with val minus those losing it. For example, 4 cells with val and 3
            // being cleared leave 1, which counts as a single.
            int cellLeft = cellsWithVal.countIntersections(conn._unsolvedCells) - cellsRemove.countIntersections(conn._unsolvedCells);
            if (cellLeft == 1) 
               ++numSingles;
            minCellLeft = Math.min(minCellLeft,cellLeft);
         }
         return true;
      }

      /** Compares the results to look for the best results.<BR>
       * We prefer more singles, then more removed cells,
       * then the fewest possibilities and cells left after the removal.
       * @param obj Object to compare this with (must be an IntersectionGetter)
       * @return  Negative if this is better, 0 if they are equal, positive otherwise.
       */
      public int compareTo(Object obj)
      {
         IntersectionGetter getter2 = (IntersectionGetter)obj;
         // Negative when this has more singles. For example, 2 singles against 0 gives -2, so this
         // ranks first.
         int result = getter2.numSingles - numSingles; // get more singles instances
         if (result != 0) return result;
         
         // prefer more removed values
         result = getter2.cellsRemove.size() - cellsRemove.size();
         if (result != 0) return result;
         
         // Last, the smaller sum of the two minima wins, since it leaves the grid tighter.
         return minPossLeft + minCellLeft - (getter2.minPossLeft + getter2.minCellLeft);
      }
   }// end class IntersectionGetter
}
