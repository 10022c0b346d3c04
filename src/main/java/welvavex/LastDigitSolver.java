package welvavex;

import java.io.Serializable;

/**
 * A Last Digit Solver solves a value which has only one possible cell left in the grid or in a sub grid.
 */
public class LastDigitSolver extends AbstractSolver implements Serializable
{
   public String getName() { return WelvaVex.getResString("LastDigitSolverName"); }
   public String getDefaultID() { return "D1"; }

   public String getHelpPage() { return helpPage; }
   /**
    * Help page of this solver.
    */
   public static final String helpPage = "simpleTechniques.html#last_digit";
   
   /** append technique to solve message buffer 
    * @param cell The only cell left for the value.
    * @param value The value found.
    * @param subGridName subGrid name or null
    */
   protected void solveMsg(CellModel cell, int value, String subGridName)
   {
      ParamString ms = new ParamString(subGridName == null ? "LastDigitSolveMsg" : "LastDigitSubGridSolveMsg");
      ms.replaceFirst("_CELL_", cell.getDisplayName());
      ms.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
      if (subGridName != null) ms.replaceFirst("_SUB_GRID_", subGridName);
      _doc.addLogString(ms.strBuf);
   }

   /** Found msg when value hints are being displayed 
    * @param cells The number of cells found.
    */
   protected void foundMsg(int cells)
   {
      ParamString ms = new ParamString("LastDigitFoundMsg");
      ms.replaceFirst("_COUNT_", Integer.toString(cells));
      _doc.setClueMessage(ms.toString());
   }
   
   /** can't solve msg 
    */
   public void cantSolveMsg()
   {
      _doc.setWarningMessage(WelvaVex.getResString("LastDigitCantSolveMsg"));
   }
   
   /** solver hint msg
    *  @param subGridName The name of the subGridArea containing a Hidden Single or null.
    */
   protected void clueMsg(String subGridName)
   {
      if (subGridName == null)
         _doc.setClueMessage(WelvaVex.getResString("LastDigitClueMsg"));
      else
      {
         ParamString ms = new ParamString("LastDigitSubGridClueMsg");
         ms.replaceFirst("_SUB_GRID_", subGridName);
         _doc.setClueMessage(ms.toString());
      }
   }

   /** solver big hint msg 
    * @param value The value found
    * @param subGridName subGrid name or null
    */
   protected void bigClueMsg(int value, String subGridName)
   {
      ParamString ms = new ParamString(subGridName == null ? "LastDigitBigClueMsg" : "LastDigitSubGridBigClueMsg");
      ms.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
      if (subGridName != null) ms.replaceFirst("_SUB_GRID_", subGridName);
      _doc.setClueMessage(ms.toString());
   }

   public boolean runInMode(int mode) throws GridModel.ConflictException {
      GridModel _grid = _doc._grid;              
      int gridSize = _grid._gridSize;
      OverlappingVariant ov = _grid._overlapVariant;
      OverlappingVariant.SubGrid[] subGrids = ov != null ? ov._subGrids : null;
      // With no overlap variant there is one pass over the whole grid. The grid's own unsolved set
      // is then only read, never changed.
      int subGrids_count = ov != null ? subGrids.length : 1;
      // Each sub grid needs its own set, since it is cleared and refilled on every pass.
      GridModel.CellSet remainingCells = ov != null ? _grid.newCellSet() : _grid._unsolvedCells;
      GridModel.CellSet dnc = null, note_dnc = null; 
      boolean logSolve = DocFrame.logHiddenSingles && !_doc.logOff;

      boolean pendFoundMsg = false;
      boolean repeat;
      // Only mode 3 sets repeat. The other modes either return or just collect cells and finish in
      // one pass.
      do {
         // solving a cell may reveal more singles, so search again
         repeat = false;
         for (int i = 0; i < subGrids_count; i++) {
            OverlappingVariant.SubGrid sGrid = null;
            String sGridName = null;
            if (ov != null)
            {
               sGrid = subGrids[i];
               sGridName = subGrids[i].getDisplayName(i);
               remainingCells.clear();
               // Every cell of the sub grid by its local row and column, cut down to the unsolved
               // ones.
               for (int r = 0; r < gridSize; r++)
                  for (int c = 0; c < gridSize; c++)
                     remainingCells.add(_grid.getCellAtRowColumn(sGrid,r,c));
               remainingCells.retainAll(_grid._unsolvedCells);
            }
            for (int v = 0; v < gridSize; v++)
            {
               // ok, check for hidden single in this area
               // a value with only one possible cell left
               dnc = _grid.getCellsWithPossibility(v, dnc);
               dnc.retainAll(remainingCells);
               
               // Exactly one cell left means a last digit. A value with no cells is ignored.
               if (dnc.size() == 1) 
               {
                  pendFoundMsg = true;
                  switch (mode)
                  {
                     case 0:
                     case 4:
                        // Modes 0 and 4 collect every single in every sub grid before highlighting
                        // them together.
                        if (note_dnc == null) note_dnc = _grid.newCellSet();
                        note_dnc.addAll(dnc);
                        break;
                     // Hint modes stop at the first single without changing the grid.
                     case 1: clueMsg(sGridName); return true;
                     case 2: bigClueMsg(v,sGridName); return true;
                     case 3: 
                     {
                        CellModel cell = (CellModel)dnc.firstCell();
                        // Can throw ConflictException if placing the value breaks a constraint.
                        cell.setValueAndCheck(v);
                        if (logSolve)
                           solveMsg(cell,v,sGridName);
                        _numSolve++;
                        // Placing a value may leave another value with one cell, so the whole scan
                        // runs again.
                        repeat = true;
                     }
                     break;
                  }
               }
            }
         }
      } while (repeat);
      if ((mode == 0 || 
           mode == 4) && 
          note_dnc != null) 
      {
         _doc.mGridView.highlightCells(note_dnc);
         foundMsg(note_dnc.size());
      }
      
      // True if at least one last digit was found in any mode.
      return pendFoundMsg;
   }               
}
