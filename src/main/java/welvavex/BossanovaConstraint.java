package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;

public class BossanovaConstraint extends AbstractConstraint
                implements AbstractConstraint.Combinable,
                DLXSolver.PropagatorProvider, Serializable {
    boolean _isTrue;    // if true, the sum of the differences between each
                        // other cell's value and _bCell's value must equal
                        // _bCell's value; if false, it must be different
    CellModel _bCell;   // this cell is one of the cells, chosen as the
                        // reference for N
    static final long serialVersionUID = 1;

    public BossanovaConstraint(boolean isTrue, CellModel bCell, Collection cells,
                                                            GridModel grid) {
        super(cells, grid);
        _isTrue = isTrue;
        _bCell = bCell;

        // The reference cell is always a member, so the propagator can put it at index 0 and fill
        // its arrays exactly.
        if (!cells.contains(_bCell))
            super.addCell(_bCell);
    }

    /**
    * This is called when a cell is added to this constraint.
    * @param cell The cell to be added. Can't be null.
    */
    public void addCell(CellModel cell) {
        super.addCell(cell);
        displayName = null;
    }

    /**
    * Returns the user visible name of this AbstractConstraint.
    * @return A String. Never null.
    */
    public String getDisplayName() {
        if (displayName == null) {
            ParamString paramStr = new ParamString(
                                                _isTrue
                                                    ? "BossanovaLabel"
                                                    : "NonBossanovaLabel");

            paramStr.replaceFirst("_CELL_", _bCell.getDisplayName());

            displayName = paramStr.toString();
        }

        return displayName;
    }

    /**
    * This is called after the value of one of this constraint's unsolved cells
    * was changed.
    */
    public void didChangeValues() throws GridModel.ConflictException {
        super.didChangeValues();

        // Rather than rejecting the current values, this works out which relation they satisfy and
        // switches _isTrue to match. Example: _bCell holds 3 and the others hold 1 and 5, so |1-3|
        // + |5-3| = 4, not 3, and the relation is false. With 2 and 5 the sum is 1 + 2 = 3, so it
        // is true.
        final int nInt = _grid._intValues[_bCell._value];
        int sum = 0;

        for (CellModel cell : (Iterable<CellModel>) _cells) {
            if (cell == _bCell)
                continue;

            sum += Math.abs(_grid._intValues[cell._value] - nInt);
        }

        final boolean newIsTrue = sum == nInt;

        if (_isTrue != newIsTrue) {
            _isTrue = newIsTrue;
            displayName = null;
        }
    }

    /**
    * Reverses the relation required by this constraint.
    */
    public void reverseRelation() {
        _isTrue = !_isTrue;
        displayName = null;
        _orderedCells = null;    // no more valid

        if ((_collection != null)) {
            // warn collection that the constraint changed
            _collection.fireCollectionChanged(8, null);
        }
    }

    /**
     * Creates a new DLXSolver.Propagator for this AbstractConstraint.
     */
    public DLX.Propagator getPropagator(DLXSolver solver) {
        // With one cell or none there is no other cell to sum over, so no propagator is made.
        if (_cells.size() <= 1)
            return null;    // no need for any propagator
        else
            return new DLXPropagator();
    }

	private void writeObject(ObjectOutputStream out) throws IOException {
        // Only these two fields are written, and readObject must read them back in the same order.
        out.writeBoolean(_isTrue);
        out.writeObject(_bCell);
	}

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {

        _isTrue = in.readBoolean();
        _bCell = (CellModel)in.readObject();
	}

    private class DLXPropagator implements DLX.Propagator {
        private int dlxNumCells;    // not counting fixed cells
        private boolean isTrue;
        private DLXSolver.CellColumn _solverCellCol[];  // null for fixed cells
        private CellModel _solverCells[];   // _bCell first, then the others

    /**
     * Notifies the Propagator that the calculus started its execution.
     */
    public void solverStarted(DLX solver) {
            // dlxNumCells counts the cells the solver still has to set. isTrue starts opposite to
            // _isTrue so that isValidSolution fails until every cell has been set and the relation
            // computed.
            dlxNumCells = _cells.size();
            isTrue = !_isTrue;  // may be reset to _isTrue after some instance

            _solverCellCol = new DLXSolver.CellColumn[dlxNumCells];
            _solverCells = new CellModel[dlxNumCells];

            int i = 0;

            // i grows only for non-reference cells, so the others take indexes 1 to size-1.
            for (CellModel cell : (Iterable<CellModel>) _cells) {
                final int n;    // _bCell with index 0

                if (cell == _bCell)
                    n = 0;
                else
                    n = ++i;

                _solverCells[n] = cell;
                _solverCellCol[n] = ((DLXSolver)solver).columnForCell(cell);

                // A fixed cell with no column keeps its given value, which is read later through
                // _value. A non-fixed cell with no column means the solver has no value for it.
                // The arrays are then dropped, and revise and isValidSolution accept from then on.
                if (_solverCellCol[n] == null) {
                    if (cell.isFixed()) {
                        // set with constant value=_value
                        dlxNumCells--;
                        continue;    // and keep cellCol[n] as null
                    } else {
                        // the solver says this cell has no possibility
                        isTrue = _isTrue;   // we don't want revise() to fail
                                            // because of this
                        solverFinished(solver);
                        return; // don't look for any other cell
                    }
                }
            }
    }

    /**
     * Notifies the Propagator that the calculus ended its execution.
     */
    public void solverFinished(DLX model) {
            _solverCellCol = null;
            _solverCells = null;
    }

    /**
     * Notifies the Propagator that a subset was added to the
     * partial solution. Once all cells are set, checks whether
     * the relation holds.
     */
    public void didInstanciate(DLX solver, DLX.Node row) {
            dlxNumCells--;

            // At zero every counted cell has a value. Solver cells give curValue and fixed cells
            // give their own _value.
            if (dlxNumCells == 0) {
                final int nInt = _grid._intValues[(_solverCellCol[0] != null)
                                            ? _solverCellCol[0].curValue
                                            : _solverCells[0]._value];
                int sum = 0;

                for (int i = 1; i < _solverCellCol.length; i++) {
                    sum += Math.abs(_grid._intValues[(_solverCellCol[i] != null)
                                            ? _solverCellCol[i].curValue
                                            : _solverCells[i]._value] - nInt);
                }

                isTrue = sum == nInt;
            }
    }

    /**
     * Notifies the Propagator that a subset was removed
     * from the partial solution. The subset was removed
     * to backtrack over an earlier promising choice.
     * Use this method to cancel the effects of the
     * previous corresponding instanciate() call.
     */
    public void didUninstanciate(DLX solver, DLX.Node row) {
            dlxNumCells++;
            // Any backtrack puts the relation back in the failing state until the count reaches
            // zero again.
            isTrue = !_isTrue;  // may be reset to _isTrue after another instance
    }

    /**
     * Checks the relation once all cells have been set.
     * @return false if all cells are set and the relation doesn't
     * match, true otherwise
     */
    public boolean revise(DLX solver) {
            if (_solverCellCol == null) {
                // the solver says a cell has no possible value
                // so don't bother to check for this constraint too
                return true;
            }

            // Before every cell is set the relation can't be judged, so the search goes on.
            if (dlxNumCells == 0) {    // if all cells have been set
                return (isTrue == _isTrue);
            } else
                return true;
    }

    /**
     * The solution is valid when all constraints
     * return true from isValidSolution().
     * @return true when this propagator doesn't find
     * any inadequation with the already found solution.
     */
    public boolean isValidSolution(DLX model) {
            if (_solverCellCol == null)
                return true;

			return (dlxNumCells == 0) && (isTrue == _isTrue);
    }
    }
}
