package welvavex;

import java.io.Serializable;
import java.util.List;

// An advanced technique that eliminates possibilities from cells when two Sets are known to have exactly the same values
//
public class SameSetSolver extends AbstractSolver implements Serializable {

   /**
    * Marks pairs already handled so later runs skip them; it is always set on both halves
    * together.
    */
   static final String solverFlag = "SameSetSolver";

   public static final String helpPage = "jigsawTechniques.html#lol";
   public static final String enabledKeys = "same_set";
   static final long serialVersionUID = 1L;
   public String getName()               {  return WelvaVex.getResString("LOLSyncSolverName");  }
   public String getDefaultID()          {  return "LOLSYNC";  }
   public String getHelpPage()           {  return helpPage;  }
   public void cantSolveMsg()            {  _doc.setWarningMessage(WelvaVex.getResString("LOLCantSolveMsg"));  }


   @Override
   public boolean isEnabled() {
      return _doc._grid.hasSameSets();
   }

   @Override
   public boolean runInMode(int SOLVER_MODE) throws GridModel.ConflictException {
      GridModel grid = _doc._grid;
      // With no same-set pairs there is nothing to compare.
      if (! grid.hasSameSets())
         return false;

      List sameSets = grid.getSameSets();
      MyBitSet poss   = null;
      MyBitSet otherPoss = null;

      // Only SameSetConstraint entries are examined; anything else in the list is skipped.
      for (Object csObj : sameSets) {
         if (! (csObj instanceof SameSetConstraint))
            continue;

         SameSetConstraint sameSet = (SameSetConstraint)csObj;
         if (sameSet.hasSolveFlag(solverFlag))   continue;

         // The two bit sets are passed back in, so they are reused on every pass of the loop.
         poss      = sameSet.getAllPossibilities(poss);
         otherPoss = sameSet._otherSet.getAllPossibilities(otherPoss);

         // now we have the possibilities of both sets of cells.  If they differ, restrict both to their intersection.
         if (! poss.isEqualTo(otherPoss)) {

            // The intersection becomes the limit for the cells of both halves.
            poss.intersectSet(otherPoss);   // we will use this to de-possibility the cells of both sets



            // ===============================================================
            switch(SOLVER_MODE) {
            // Only this mode changes cells and flags the pair. The other modes leave the pair
            // unflagged, so the same pair is found again on the next run.
            case 3:
               {
               StringBuffer sd = null;
               for (CellModel cell : (Iterable<CellModel>) sameSet._unsolvedCells) {
                  if (cell.limitToPossibilities(poss))
                     sd = appendDeduceMsg(cell, sd);
               }
               for (CellModel cell : (Iterable<CellModel>) sameSet._otherSet._unsolvedCells) {
                  if (cell.limitToPossibilities(poss))
                     sd = appendDeduceMsg(cell, sd);
               }

               sameSet.addSolveFlag(solverFlag);
               sameSet._otherSet.addSolveFlag(solverFlag);
               _numSolve++;
               if (sd != null)
                  _doc.addLogString(sameSet.getDisplayName()+" = "+sameSet._otherSet.getDisplayName() + sd);
               }
               break;

            case 2:
               StringBuffer msg = new StringBuffer( WelvaVex.getResString("LOLSyncClueMsg") );
               msg.append(' ').append(sameSet.getDisplayName()).append(" = ").append(sameSet._otherSet.getDisplayName());
               _doc.setClueMessage(msg.toString());
               break;

            // These modes highlight the unsolved cells of both halves, then fall through to set
            // the plain clue message.
            case 0:
            case 4:
               GridModel.CellSet cells = grid.newCellSet(sameSet._unsolvedCells);
               cells.addAll(sameSet._otherSet._unsolvedCells);
               _doc.mGridView.highlightCells(cells);
               // fall thru
            case 1:
               _doc.setClueMessage(WelvaVex.getResString("LOLSyncClueMsg"));
               break;
            }  //switch
            // ===============================================================
            return true;

         } // if not same poss

         // mark this set of cells (and their opposite set) as having been tried
         sameSet.addSolveFlag(solverFlag);
         sameSet._otherSet.addSolveFlag(solverFlag);

      } // for constraints

      return false;        // couldn't find any
   }
}
