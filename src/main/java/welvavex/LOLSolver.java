/*
 * Finds and applies LOL patterns built from the grid's innies-outies groups. runInMode first
 * checks isEnabled, then scans groups of each size, keeps the formula that ranks lowest by
 * compareTo among those that would change a possibility, and finally highlights, hints or solves
 * with it depending on the mode. getSolveMsg builds the text that both the solve log and the big
 * clue show.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;

/** {@link AbstractSolver Solver} for LOL patterns.
 * This builds on the {@link InniesOutiesGroup}s to identify these patterns. 
 */
public class LOLSolver extends AbstractSolver implements Serializable
{
   public LOLSolver() {}

   public LOLSolver(int size) { super(size); }

   public boolean hasPatternSize() { return true; }
   
   public String getName() {
      // A _maxSize above 30 uses the plain name; otherwise the size is put in place of _COUNT_.
      if (_maxSize > 30) {
         return WelvaVex.getResString("LOLSolverName");
      }
      ParamString ms = new ParamString("LOLUpToSolverName");
      ms.replaceFirst("_COUNT_", Integer.toString(_maxSize));
      return ms.toString();
   }
   
   /**
    * Sizes below 10 put their digit in the ID, so size 6 gives "LOL6", while every larger size
    * shares "LOL+".
    */
   public String getDefaultID() { return _maxSize < 10 ? "LOL"+_maxSize : "LOL+"; }

   public String getHelpPage() { return helpPage; }
   /**
    * Help page of this solver.
    */
   public static final String helpPage = "jigsawTechniques.html#lol";
   
   /**
    * The area label is substituted first and the formula string is then appended after the message
    * text, so the log and the big clue read alike.
    */
   StringBuffer getSolveMsg(InniesOutiesGroup iog, AbstractIOFormula lol)
   {
      ParamString ms = new ParamString("LOLSolveMsg");
      ms.replaceFirst("_AREA_", iog.getAreaLabel());
      ms.strBuf.append(lol.formulaString());
      return ms.strBuf;
   }

   /** append technique to solve message buffer 
    */
   public void solveMsg(InniesOutiesGroup iog, AbstractIOFormula lol)
   {
      _doc.addLogString(getSolveMsg(iog, lol));
   }

   /** append LOL formula to big clue message buffer
    */
   public void bigClueMsg(InniesOutiesGroup iog, AbstractIOFormula lol)
   {
      _doc.setClueMessage(getSolveMsg(iog, lol).toString());
   }

   /** solver hint msg 
    */
   public void clueMsg(InniesOutiesGroup iog, int halfTerms)
   {
      ParamString ms = new ParamString("LOLClueMsg");
      ms.replaceFirst("_COUNT_", Integer.toString(halfTerms));
      _doc.setClueMessage(ms.toString());
   }

   public void cantSolveMsg()
   {
      _doc.setWarningMessage(WelvaVex.getResString("LOLCantSolveMsg"));
   }

   /**
    * The sub grid count is checked first, so a grid with 5 or more sub grids stays disabled even
    * when it has irregular blocks.
    */
   public boolean isEnabled() {
      // Rules aren't enabled if there are too many subGrids.
      if (_doc._grid.numSubGrids() >= 5)
         return false;
      
      // Rules aren't enabled unless the grid has subGrids, irregular Blocks, or irregular EachOne constraints
      return _doc._grid.hasIrregularBlocks()? true
            : _doc._grid.hasSubGrids() ? true
            : _doc._grid.hasIrregularConstraints(EachOneConstraint.class);
   }

   public boolean runInMode(int mode) throws GridModel.ConflictException {
      
      if (!isEnabled())
         return false;
      GridModel grid = _doc._grid;
      InniesOutiesGroup iog = null, easiestIog = null;  
      AbstractIOFormula lol = null, easiestLOL = null; 
      
      // Integer division gives 2*9/3 = 6 for a 9x9 grid; a _maxSize of 0 or less, or mode 4, keeps
      // this default bound.
      int maxHalfCells = (2*grid._gridSize)/3;    // 6 for 9x9, 10 for 16x16
      if (_maxSize < maxHalfCells && _maxSize > 0 && mode != 4) {
         // mode 4 ignores the size limit
         maxHalfCells = _maxSize;
      }
      int minHalfCells = _minSize;
      
   cellLoop:
      for (int i = 1; i <= grid._gridSize/2; i++)
      {
         ArrayList iogs = grid.getInniesOutiesGroups(i);
         for (int ii = 0, kk = iogs.size(); ii < kk; ii++) {
            iog = (InniesOutiesGroup)iogs.get(ii);
            lol = iog.getLoL();
            if (lol == null) continue;
            if (lol.isSolvedOrEmpty()) continue;
            
            // Half the formula's cell count is the size tested against the bounds; for example, 8
            // cells give a size of 4.
            int halfCells = lol.getNumCells()/2;
            if (halfCells < minHalfCells || halfCells > maxHalfCells)
               continue;

            // skip formulas which would not change any possibility
            SameSetConstraint myLolSolver = (SameSetConstraint)lol.toConstraint();
            // Formulas with no out-of-sync possibility would change nothing, so they are dropped
            // before ranking.
            if (myLolSolver == null || myLolSolver.countOutOfSyncPoss() == 0)
               continue;
               
            if ( easiestLOL == null || lol.compareTo(easiestLOL) < 0)
            {
               easiestLOL = lol;
               easiestIog=iog;
               // A new best formula of size 1 ends the search at once, so no later group can
               // replace it.
               if (halfCells == 1) break cellLoop;
            }
         }
      }
      
      if (easiestLOL != null)
      {
         switch (mode)
         {
            case 0:              
            case 4:
               // Cells with coefficient 1 are highlighted normally and cells with -1 use style 2;
               // modes 0 and 4 then fall through to the clue message.
               GridModel.CellSet lowCells = easiestLOL.getCellsWithCoeff(1,null);
               GridModel.CellSet highCells = easiestLOL.getCellsWithCoeff(-1,null);
               _doc.mGridView.highlightCells(lowCells);
               _doc.mGridView.highlightCells(highCells,2,false);
                 // fall through
            case 1: clueMsg(easiestIog, easiestLOL.getNumCells()/2); break;
            case 2: bigClueMsg(easiestIog,easiestLOL); break;
            case 3: 
               solveMsg(easiestIog,easiestLOL);
               // The formula is applied through the grid's same-sets collection after the message
               // is logged.
               easiestLOL.doSolve( grid.getSameSetsCollection() );
               _numSolve++;
               break;
         }
         return true;
      }
      return false;
   }

   /**
    * Used to serialize the solver to be remembered across loads. */
   static final long serialVersionUID = 1L;
   
   public static final String[] enabledKeys = { "blocks", "irregularEach1" };
}
