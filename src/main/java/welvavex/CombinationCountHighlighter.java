/*
 * Highlights the cells of every unsolved combinable constraint whose number of possible
 * combinations equals the chosen _value. It shows a clue message with the count, or an error when
 * no value is set. A count of one is named with the "Unique" resource string in messages.
 */
package welvavex;

import java.util.Iterator;

public class CombinationCountHighlighter extends ValueHighlighter {
    public CombinationCountHighlighter(DocFrame doc) {
        super(doc);
    }

    public String nameForCount(int count) {
        return (count == 1) ? WelvaVex.getResString("Unique") : Integer.toString(count);
    }

    public void cantSolveMsg() {
        ParamString paramString = new ParamString("CombinationCountCantSolveMsg");

        paramString.replaceFirst("_COMB_", nameForCount(_value));
        _doc.setWarningMessage(paramString.toString());
    }

    protected void foundMsg(int count) {
        ParamString paramString = new ParamString("CombinationCountFoundMsg");

        paramString.replaceFirst("_COUNT_", Integer.toString(count));
        paramString.replaceFirst("_COMB_", nameForCount(_value));
        _doc.setClueMessage(paramString.toString());
    }

    /**
     * Returns true only when at least one constraint matched. For example, with _value 2 and three
     * unsolved constraints having two combinations each, count is 3 and the union of their cells
     * is highlighted.
     */
    public boolean highlight() {
        if (_value < 0) {
            _doc.mGridView.unhighlightAllCells();
            _doc.setErrorMessage("No value!");
            return false;                   // haven't highlighted anything
        } else {
            int count = 0;
            GridModel.CellSet cells = null;

            // Passing null lists constraints of the Combinable class across the whole grid.
            for (Iterator i=_doc._grid.getConstraintsOfClass(null,
                    AbstractConstraint.Combinable.class).iterator(); i.hasNext(); ) {
                AbstractConstraint constr = (AbstractConstraint)i.next();
                if (constr.isSolved() || (constr.countCombinations() != _value))
                    continue;
                count++;
                if (cells == null)
                    cells = _doc._grid.newCellSet();
                cells.addAll(constr._cells);
            }
            // When nothing matches, no message is set here and the current highlighting is kept.
            if ((count != 0) && (cells != null)) {
                foundMsg(count);
                _doc.mGridView.highlightCells(cells);
            }
            return (count != 0);
        }
    }
}
