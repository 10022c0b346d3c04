package welvavex;

import java.io.Serializable;

/** Implementation of a "Less Than" constraint (ex: a < b).
  */
public class LessThanConstraint extends RelationalConstraint implements AbstractConstraint.NoDuplicate, DLXSolver.PropagatorProvider, Serializable
{
    /**
     * Constructor.
     */
    public LessThanConstraint(GridModel grid, CellModel cell1, CellModel cell2)
    { super(grid, cell1, cell2);
    }

    //--------------------------------------------------------------------
    public void checkConflicts() throws GridModel.ConflictException
    {
        // Conflict checks here are skipped unless automatic propagation of constraints is turned
        // on.
        if (!DocFrame.autoPropagateConstraints)
            return;

        // A negative bound means the cell has no usable value, so nothing can be compared and no
        // conflict is raised.
        int min = _cell1.getMin();
        if (min < 0)
            return;
        int max = _cell2.getMax();
        if (max < 0)
            return;

        int [] intValues = _grid._intValues;

        // Bounds are compared through the grid's integer values, not the indices. The smallest
        // value cell1 can take must stay strictly below the largest value cell2 can take.
        if (intValues[min] >= intValues[max])
            throw new AbstractConstraint.ConstraintConflictException();
    }

    //--------------------------------------------------------------------
    public void removeInvalidPossibilities(CellModel cell, MyBitSet possibilities)
    {
        int [] intValues = _grid._intValues;

        if (cell == _cell1)
        {
            if (_cell2.isFixed())
            {
                int max = _cell2._value;
                // Indices mapping to the same integer value can't satisfy a strict less-than, so
                // the bound steps down past neighbors that share its value.
                while ((max>0) && (intValues[max-1] == intValues[max]))
                    --max;
                // Keeps only the bits below max. For example, max 3 gives the mask 0b111. Shift
                // counts wrap at 32 in Java, so this relies on value indices staying small.
                possibilities._bits &= (1<<max)-1;
            }
        }
        else
        {
            if (_cell1.isFixed())
            {
                int min = _cell1._value+1;
                // Mirror of the cell1 case: the bound steps up past neighbors that share its
                // integer value.
                while ((min < intValues.length-1) && (intValues[min+1] == intValues[min]))
                    ++min;
                // Clears every bit below min. For example, min 3 clears bits 0 to 2.
                possibilities._bits &= ~((1<<min)-1);
            }
        }
    }

    //--------------------------------------------------------------------
    // Can solve !
    public boolean canSolve()
    { if (!_cell1.isFixed() && _cell1.getMax() > _cell2.getMax()-1)
        return true;
      // Also true when cell2 is unfixed and its minimum may still be raised above cell1's minimum.
      if (!_cell2.isFixed() && _cell2.getMin() < _cell1.getMin()+1)
        return true;

      return false;
    }

    //--------------------------------------------------------------------
    public boolean doSolve() throws GridModel.ConflictException
    { boolean result = applyConstraint(true);
      // The whole grid is rechecked only when a bound actually moved, since a narrowed cell can
      // clash with other constraints.
      if (result)
        _grid.checkConflicts();
      return result;
    }

    //--------------------------------------------------------------------
    // Remove impossible values for cell1 & 2
    //--------------------------------------------------------------------
    public boolean applyConstraint(boolean logMsg)
    { boolean result = false;
      // Stays null until the first deduction, so the log gets one combined message, and none when
      // nothing changed.
      StringBuffer s = null; //message

      // Remove invalid values for this cell
      if (!_cell1.isFixed())
      {
        int max = _cell2.getMax()-1;
        int [] intValues = _grid._intValues;

        // Moves the bound to the first index of its run of equal integer values.
        while ((max>0) && (intValues[max-1] == intValues[max]))
          --max;

        if (_cell1.limitToMax (max))
        {
          result = true;
          if (logMsg)
            s = AbstractSolver.appendDeduceMsg(getDisplayName(),_cell1,s);
        }
      }

      if (!_cell2.isFixed())
      {
        int min = _cell1.getMin()+1;
        int [] intValues = _grid._intValues;

        // Moves the bound to the last index of its run of equal integer values.
        while ((min < intValues.length-1) && (intValues[min+1] == intValues[min]))
          ++min;

        if (_cell2.limitToMin (min))
        {
          result = true;
          if (logMsg)
            s = AbstractSolver.appendDeduceMsg(getDisplayName(),_cell2,s);
        }
      }

      if (s != null) //some cells got deductions
        _grid._doc.addLogString(s);

      return result;
    }

    /** Returns a propagator for DLX solver. */
    public DLX.Propagator getPropagator(DLXSolver solver)
    { return new DLXPropagator();
    }

    /** Returns the relation symbol between the two cells.
     */
    public String getRelStr()
    { return relStr;
    }

    /** Reverses invalid relation between the two cells.
     * Swaps the two cells and reloads the relation string.
     */
    public void reverseRelation()
    { _orderedCells = null;
      CellModel cell = _cell1;
      _cell1 = _cell2;
      _cell2 = cell;
      // The display name embeds the cell order, so it is rebuilt after the swap and listeners are
      // told the collection changed.
      displayName = _cell1.getDisplayName() + relStr + _cell2.getDisplayName();
      if (_collection != null)
        _collection.fireCollectionChanged(8, null);
    }

    /** Must check / reverse relation orientation.
    * @throw GridModel.ConflictException.
    */
    public void didChangeValues() throws GridModel.ConflictException
    { if ((_cell1._value<0) || (_cell2._value<0))
        return;

      // The superclass call may change the values, so they are tested again before comparing.
      super.didChangeValues();

      if ((_cell1._value<0) || (_cell2._value<0))
        return;

      // Values that contradict the relation are resolved by swapping the cells, not by reporting a
      // conflict.
      if (_grid._intValues[_cell1._value] >= _grid._intValues[_cell2._value])
      { reverseRelation();

        if ((_cell1._value<0) || (_cell2._value<0))
          return; //beware conflict !
      }
    }

    //------------------------------------------------------------------------
    //
    // LessThanConstraint.DLXPropagator
    //
    //------------------------------------------------------------------------
    private class DLXPropagator implements DLX.Propagator
    {
        /**
         * Number of the two cells currently filled. Fixed cells outside the matrix count as filled
         * from the start. At 1 the other cell is pruned; at 2 the values are compared.
         */
        private int dlxNumCells;
        private boolean isSatisfied;
        private DLXSolver.CellColumn col1;
        private DLXSolver.CellColumn col2;
        private MyBitSet poss1,poss2;

        public void solverStarted (DLX dlx)
        { DLXSolver solver = (DLXSolver) dlx;

          dlxNumCells = 0;
          // A cell with no column is either fixed, and counted as a constant, or unfixed, in which
          // case nothing can be propagated and the propagator parks itself as finished.
          col1 = solver.columnForCell (_cell1);
          col2 = solver.columnForCell (_cell2);

          if (col1==null && col2==null) //nothing to check
          { solverFinished(dlx);
            return;
          }
          if (col1==null)
          { if (!_cell1.isFixed()) //this is a DLXPP !
            { solverFinished(dlx); //can't propagate anything
              return;
            }
            ++dlxNumCells; //constant cell for first filled cell action
          }
          if (col2==null)
          { if (!_cell2.isFixed()) //this is a DLXPP !
            { solverFinished(dlx); //can't propagate anything
              return;
            }
            ++dlxNumCells; //constant cell for first filled cell action
          }

          isSatisfied = false;
          poss1 = new MyBitSet();
          poss2 = new MyBitSet();
        }

        public void solverFinished (DLX dlx)
        { col1 = null;
          col2 = null;
          poss1 = null;
          poss2 = null;
          // Null columns with count 2 and isSatisfied true make revise and isValidSolution accept
          // every row.
          dlxNumCells = 2; //invariant
          isSatisfied = true; //we were satisfied !
        }

        // * When 1st cell is filled     : remove unallowed values from other cell
        // * When 2nd cell is filled too : check (isSatisfied)
        public void didInstanciate (DLX dlx, DLX.Node node)
        { ++dlxNumCells;
          if (col1==null && col2==null)
            return;

          DLXSolver solver = (DLXSolver) dlx;

          // First filled cell: the other cell's possibilities are trimmed at once, before the
          // search goes deeper.
          if (dlxNumCells==1)
          { DLXSolver.CellColumn col = (DLXSolver.CellColumn)node.col;
            int value = ((DLXSolver.CellNode)node).value;

            // Prune possibilities of other cell
            if (col==col1)
            { if (col2==null)
                poss2.setSet (_cell2._possibilities);
              else if (!solver.getCellPossibilities (col2,poss2))
                return;
              if (poss2.isEmpty()) //already dead
                return;

              int max = _grid._intValues.length-1;
              while ((value < max) && (_grid._intValues[value+1] == _grid._intValues[value]))
                ++value;
              // The run of equal values reaches the last index, so no greater value is left for
              // cell2.
              if (value >= max)
              { solver.gotConflict = true;
                return;
              }
              int old = poss2._bits; //remember which possibilities changed
              // Clears bits below the last index of the run sharing the placed value.
              poss2._bits &= ~((1<<value)-1);
              if (old != poss2._bits)
              { if (poss2.isEmpty()) //ouch: other cell also dead !
                { solver.gotConflict = true;
                  return;
                }
                // A fixed cell has no column, so its trimmed copy only serves the emptiness check.
                if (col2!=null) //update non-solved cell
                  solver.setCellPossibilities (col2,poss2);
              }
            }
            else
            { if (col1==null)
                poss1.setSet (_cell1._possibilities);
              else if (!solver.getCellPossibilities (col1,poss1))
                return;
              if (poss1.isEmpty()) //already dead
                return;

              while ((value > 0) && (_grid._intValues[value-1] == _grid._intValues[value]))
                --value;
              // The run of equal values reaches index 0, so no smaller value is left for cell1.
              if (value <= 0)
              { solver.gotConflict = true;
                return;
              }
              int old = poss1._bits; //remember which possibilities changed
              poss1._bits &= (1<<value)-1;
              if (old != poss1._bits)
              { if (poss1.isEmpty()) //ouch: other cell also dead !
                { solver.gotConflict = true;
                  return;
                }
                if (col1!=null) //update non-solved cell
                  solver.setCellPossibilities (col1,poss1);
              }
            }
          }
          else if (dlxNumCells==2) //check for children errors
          { int val1 = (col1!=null)? col1.curValue : _cell1._value;
            int val2 = (col2!=null)? col2.curValue : _cell2._value;
            // Both cells are set; revise and isValidSolution read this result.
            isSatisfied = _grid._intValues[val1] < _grid._intValues[val2];
          }
        }

        public void didUninstanciate (DLX dlx, DLX.Node node)
        { --dlxNumCells;
          // With fewer than two cells filled, revise doesn't read this flag, so resetting it
          // cannot leave a stale comparison behind.
          isSatisfied = false; //single filled-cell are OK
        }

        /** Propagates bounds between the two cells.
          * Returns false if we must BackJump. */
        public boolean revise (DLX dlx)
        { if (col1==null && col2==null)
            return true; //static relation !

          // With both cells set, the comparison made in didInstanciate decides.
          if (dlxNumCells==2) //have children
            return isSatisfied; //check if we passed early

          DLXSolver solver = (DLXSolver) dlx;

          // If all cells behind us, update bounds
          if (dlxNumCells==0)
          { if (col1==null)
              poss1.setSet (_cell1._possibilities);
            else if (!solver.getCellPossibilities (col1,poss1))
              return false;
            if (poss1.isEmpty()) //already dead
              return false;

            if (col2==null)
              poss2.setSet (_cell2._possibilities);
            else if (!solver.getCellPossibilities (col2,poss2))
              return false;
            if (poss2.isEmpty()) //already dead
              return false;

            //Update col1 with col2 bounds
            int max = poss2.highest();
            // Steps below every index sharing cell2's highest value, so cell1 keeps only strictly
            // smaller values.
            while ((max > 0) && (_grid._intValues[max-1] == _grid._intValues[max]))
              --max;
            if (max <= 0) //yikes, constraint is dead
              return false;

            int old = poss1._bits; //remember which possibilities changed
            poss1._bits &= (1<<max)-1;

            if (old != poss1._bits) //update col1
            { if (poss1.isEmpty()) //ouch
                return false;
              if (col1!=null)
                solver.setCellPossibilities (col1,poss1);
            }

            //Update col2 with col1 bounds
            int min = poss1.lowest();
            int lastValuedIndex = _grid._intValues.length-1;

            while ((min < lastValuedIndex) && (_grid._intValues[min+1] == _grid._intValues[min]))
              ++min;
            // Cell1's lowest value is already in the top run of equal values, so nothing greater
            // remains for cell2.
            if (min >= lastValuedIndex) //yikes, constraint is dead
              return false;

            old = poss2._bits; //remember which possibilities changed
            poss2._bits &= ~((1<<min)-1);

            if (old != poss2._bits) //update col2
            { if (poss2.isEmpty()) //ouch
                return false;
              if (col2!=null)
                solver.setCellPossibilities (col2,poss2);
            }
          }

          // With exactly one cell filled, the pruning was already done in didInstanciate.
          return true;
        }

        /** Get informed that the current row will form a valid solution with
         * those currently selected items.
         * Here: either we compared the two cells, or one of the two cell is empty.
         */
        public boolean isValidSolution (DLX dlx)
        { if (col1==null && col2==null)
            return true;

          return isSatisfied;
        }
    }

    final static String relStr = "<";

    /**
     * Needed to permit serialization with different compilers.
     */
    static final long serialVersionUID = 1L;
}
