package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;

// a group of cells all containing the same set of numbers
public class SameSetConstraint extends AbstractConstraint implements Serializable {
   /**
    * Each half points at its twin, and the second constructor sets both links. Code reading
    * _otherSet assumes it is non-null, so only the linked constructor yields a usable half.
    */
   SameSetConstraint _otherSet;  // each SameSet has a pointer to its twin

   // true if the cells of the sets are all-neq with each other => all fixed values must be unique
   transient boolean _allNeq;

   private boolean _inApplyConstraint = false;   //avoids re-entrancy problems

   // Construct an independent (non-linked) SameSetConstraint
   public SameSetConstraint(Collection cellIndexes, GridModel grid) {
      super(cellIndexes, grid);
      _otherSet = null;

      // Without a twin, the all-different flag depends only on whether this set's cells are
      // buddies.
      _allNeq = _grid.areCellsBuddies(cellIndexes);
   }

   // Construct one half of a linked pair
   public SameSetConstraint(Collection cellIndexes, GridModel grid, SameSetConstraint otherSet) {
      super(cellIndexes, grid);
      _otherSet = otherSet;
      // Back-link the twin so each half can reach the other.
      otherSet._otherSet = this;

      // The flag is kept the same on both halves: true if either half's cells are buddies.
      if (otherSet._allNeq)
         _allNeq = true;
      else
         otherSet._allNeq = _allNeq = _grid.areCellsBuddies(cellIndexes);

      // Both halves share one forced-number set, so a number forced through either half is seen by
      // both.
      _forced = _otherSet._forced = newNumSet();
   }

   // True if all cells of the set must hold different numbers
   public boolean areAllNeq() {
      return _allNeq;
   }

   public String getDisplayName() {
      // Built on first call and cached, so later changes to the cell list are not reflected.
      if (displayName == null) {
         StringBuffer sb = new StringBuffer("{");
         sb.append(_grid.getCellsListLabel(_cells));
         sb.append('}');
         displayName = sb.toString();
      }
      return displayName;
   }


   public void checkConflicts() throws GridModel.ConflictException {
      if (! DocFrame.autoPropagateConstraints)
         return;

      // Without all-different cells a fixed value may repeat, so the subset test below would not
      // hold.
      if (!_allNeq)
         return;  // the logic here assumes all-neq

      // The fixed values of the other set must all still be possible in this set
      MyNumSet poss = _otherSet.getFixedPossibilities();
      if (poss.isEmpty())
         return;  // no conflict

      // Every value fixed in the twin must still be possible somewhere in this set. For example,
      // twin fixed {3,7} against possibilities {1,3,5} fails on 7.
      if (! poss.subsetOf(getAllPossibilities(null)))
         throw new MissingMandatoryException(poss);
   }


   // returns true if the set of cells *must* contain the number.
   public boolean isMandatoryInclusion(int num, boolean includeFixed) {
      return super.isMandatoryInclusion(num, false)  // mandatory by my own cells
             || _otherSet._forced != null && _otherSet._forced.contains(num);
   }


   // returns a set of numbers that must be in this cell set
   public MyNumSet getMandatoryInclusions(MyNumSet result, boolean includeFixed) {
      result = super.getMandatoryInclusions(result, includeFixed);
      if (_otherSet._forced != null)
         result.unionSet(_otherSet._forced);
      // Values already fixed in either half count as mandatory here.
      unionFixedPossibilities(result);
      _otherSet.unionFixedPossibilities(result);
      return result;
   }

   // returns a set of numbers that must be in this cell set, but not fixed yet
   public MyNumSet getUnsolvedMandatoryInclusions(MyNumSet result) {
      result = super.getMandatoryInclusions(result, false);
      if (_otherSet._forced != null)
         result.unionSet(_otherSet._forced);
      _otherSet.unionFixedPossibilities(result);
      // Values fixed in this set are dropped, leaving only numbers still to be placed. The twin's
      // fixed values stay unless they are fixed here too.
      removeFixedPossibilities(result);
      return result;
   }

   public int countOutOfSyncPoss() {
      MyBitSet myPoss = getAllPossibilities(null);
      MyBitSet otherPoss = _otherSet.getAllPossibilities(null);

      // Otherwise the count is the size of the symmetric difference. For example, {1,2,3} against
      // {2,3,4} toggles to {1,4}, giving 2.
      if (myPoss.isEqualTo(otherPoss))
         return 0;

      MyBitSet diffPoss = new MyBitSet(myPoss);
      diffPoss.toggleSet(otherPoss);
      return diffPoss.count();
   }


   // limits this set's cells to the possibilities of the twin set
   // this *can* solve cells
   public boolean applyConstraint(boolean reportDeductions) {
      if (_unsolvedCells.isEmpty())
         return false;

      // The guard is set on both halves, so limiting cells here cannot re-enter either one's
      // applyConstraint.
      if (_inApplyConstraint)
         return false;

      boolean made_deduction = false;
      _otherSet._inApplyConstraint = true;
      _inApplyConstraint = true;

      try {
         int gridSize = _grid._gridSize;
         MyNumSet myPoss = getAllPossibilities(null);
         MyNumSet otherPoss = _otherSet.getAllPossibilities(null);
         MyBitSet hiddenSingleCands = null;
         boolean haveHiddenSingles = false;

         // look for hidden singles among the unsolved mandatory numbers
         MyNumSet myForced = getUnsolvedMandatoryInclusions(null);
         if (! myForced.isEmpty()) {
            CellModel[] rowCells = new CellModel[gridSize];
            hiddenSingleCands = HiddenSingleSolver.findHiddenSingles(rowCells, this, myForced, hiddenSingleCands);
            if (! hiddenSingleCands.isEmpty()) {
               haveHiddenSingles = true;
            }
         }

         // Fast check if they differ.
         if (! myPoss.subsetOf(otherPoss) || haveHiddenSingles) {
            // Reported as a deduction whenever the sets differ or hidden singles exist, even if no
            // cell ends up changed.
            made_deduction = true;

            // eliminate the possibilities that don't overlap
            myPoss.intersectSet(otherPoss);

            // limit my cells to the common possibilities.
            // if there are hidden singles, only keep those where they exist
            StringBuffer deducedMsg = null;
            MyNumSet cellPoss = otherPoss;
            for (CellModel cell : (Iterable<CellModel>) _grid.newCellSet(_unsolvedCells)) {
               cellPoss.setSet(cell._possibilities);
               cellPoss.intersectSet(myPoss);
               if (haveHiddenSingles && cellPoss.intersects(hiddenSingleCands))
                  cellPoss.intersectSet(hiddenSingleCands);
               if (cell.limitToPossibilities(cellPoss) && reportDeductions)
                  deducedMsg = AbstractSolver.appendDeduceMsg(cell, deducedMsg);
            }

            if (deducedMsg != null)
               _grid._doc.addLogString(deducedMsg);
         }

      }
      finally {
         // Cleared in finally, so an exception does not leave either half locked out.
         _otherSet._inApplyConstraint = false;
         _inApplyConstraint = false;
      }

      return made_deduction;
   }



   // Serialization
   //==============
   static final long serialVersionUID = 1L;

   // Only the twin set is written; the shared forced set and _allNeq
   // are rebuilt when reading back.

   private void writeObject(java.io.ObjectOutputStream out) throws IOException {
      // Only the twin reference is written. _forced and _allNeq are rebuilt in readObject, and the
      // guard flag restarts as false.
      out.writeObject(_otherSet);
   }

   private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
      _otherSet = (SameSetConstraint)in.readObject();
      // The twin may still be mid-read with no forced set yet. Whichever half reads second reuses
      // the first half's set, so both share one object.
      if (_otherSet._forced != null)
         _forced = _otherSet._forced;
      else
         _forced = _otherSet._forced = newNumSet();
      // _grid and _cells come from superclass state, which is read before this class's data.
      _allNeq = _otherSet._allNeq = _grid.areCellsBuddies(_cells) || _grid.areCellsBuddies(_otherSet._cells);
   }

}
