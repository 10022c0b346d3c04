/*
 * Highlights every unsolved cell that can still hold the selected _value, inside each unsolved
 * constraint that must include it. EachOneConstraint and AbstractInference constraints are
 * skipped.
 */
package welvavex;

import java.util.Iterator;

import welvavex.GridModel.CellSet;

public class MustIncludeHighlighter
	extends ValueHighlighter
{
	public MustIncludeHighlighter(DocFrame doc)
	{ super(doc); }

	public void cantSolveMsg()
	{
		_doc.setWarningMessage(
			WelvaVex.getResString("MustIncludeCantSolveMsg"));
	}

	protected void foundMsg(int numCages)
	{
		ParamString paramStr = new ParamString("MustIncludeFoundMsg");
		paramStr.replaceFirst("_COUNT_", Integer.toString(numCages));
		_doc.setClueMessage(paramStr.toString());
	}

	/**
	 * Returns true when at least one constraint must include _value. If none of those constraints'
	 * cells still offers the value, highlights are cleared and no message is set, yet the result
	 * is still true.
	 */
	public boolean highlight()
	{
		// A negative _value means no value is selected.
		if (_value < 0)
		{
			_doc.mGridView.unhighlightAllCells();
			_doc.setErrorMessage("No value!");
			return (false);
		}

		CellSet cellFilter = null;
		MyNumSet values = null;
		int numContraints = 0;
		Iterator itConstraint = _doc._grid._constraints.iterator();
		while (itConstraint.hasNext())
		{
			AbstractConstraint constraint =
				(AbstractConstraint)itConstraint.next();
			if ((constraint instanceof EachOneConstraint)
				|| (constraint instanceof AbstractInference)
				|| constraint.isSolved())
				continue;
			values =
				constraint.getUnsolvedMandatoryInclusions(values);
			if (values.contains(_value))
			{
				++numContraints;
				Iterator itCell = constraint._unsolvedCells.iterator();
				while (itCell.hasNext())
				{
					CellModel cellAA = (CellModel)itCell.next();
					if (!cellAA.hasPossibility(_value))
						continue;
					// The set is created only on the first match, so null afterwards means no cell
					// qualified.
					if (cellFilter == null)
						cellFilter = _doc._grid.newCellSet();
					cellFilter.add(cellAA);
				}
			}
		}
		if ((numContraints == 0)
			|| (cellFilter == null))
		{
			_doc.mGridView.unhighlightAllCells();
		}
		else
		{
			foundMsg(numContraints);
			_doc.mGridView.highlightCells(cellFilter);
		}
		return (numContraints != 0);
	}
}
