/*
 * Highlights every grid cell that still lists the chosen value as a possibility and keeps the
 * strong-link display in step with that value. setValue and setLiveHighlight drive the strong
 * links, highlight() recomputes all cells, and cellChanged updates one cell.
 */
package welvavex;

public class PossibilityHighlighter extends ValueHighlighter
                                    implements AbstractHighlighter.LiveHighlighter {

    public PossibilityHighlighter(DocFrame doc) {
        super(doc);
    }

    public void setValue(int value) {
        super.setValue(value);
        _doc.mGridView.highlightStrongLinks(value);
    }

    public void cantSolveMsg() {
        // ignore
    }

    public boolean highlight() {
        if (_value < 0) {
            _doc.mGridView.unhighlightAllCells( );
            _doc.setErrorMessage("No value!");
            return false;
        }

        // rc ends true if at least one cell still allows the value; null slots in the cell array
        // are skipped.
        boolean rc = false;
        for (CellModel m : _doc._grid._cells) {
            if (m != null) {
                boolean hasPossibility = m.hasPossibility(_value);
                m.setHighlighted(hasPossibility ? 1 : 0);
                rc |= hasPossibility;
            }
        }
        if (_doc.ShowStrongLinks) {
            // Redraw strong links
            _doc.mGridView.repaintStrongLinks( );
        }
        _doc.clearMessage( );
        return rc;
    }

    public boolean setLiveHighlight(boolean flag) {
        boolean ret = super.setLiveHighlight(flag);
        if (!flag) {
            // -1 is the same negative "no value" sign that highlight() rejects.
            _doc.mGridView.highlightStrongLinks(-1);
        }
        return ret;
    }

    public void cellChanged(CellModel m, int row, int col, int oldValue) {

        // A negative value unhighlights the cell; strong links are repainted only when
        // setHighlighted reports true.
        boolean hl = _value >= 0 && m.hasPossibility(_value);
        if (m.setHighlighted(hl)) {
            if (_doc.ShowStrongLinks) {
                // Redraw strong links
                _doc.mGridView.repaintStrongLinks( );
            }
        }
    }
}
