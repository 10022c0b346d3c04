/*
 * Builds a constraint from the four corner cells of a rectangle given by rows r1, r2 and columns
 * c1, c2. It works out which values those corners could all share, for unique-rectangle reasoning,
 * and keeps the corner fields in step with affine transforms.
 */
package welvavex;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;

public class UniqueRectInference extends AbstractConstraint implements Serializable
{
	public int 		r1, r2, c1, c2;

	static final long serialVersionUID = 1L;

	public UniqueRectInference(GridModel grid, int r1, int r2, int c1, int c2)
	{
		super(grid);
		
		this.r1 = r1;
		this.r2 = r2;
		this.c1 = c1;
		this.c2 = c2;
		
		addCell(grid.getCellAtRowColumn(r1, c1));
		addCell(grid.getCellAtRowColumn(r1, c2));
		addCell(grid.getCellAtRowColumn(r2, c1));
		addCell(grid.getCellAtRowColumn(r2, c2));
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractConstraint#getDisplayName()
	 */
	public String getDisplayName()
	{
		// Builds the label once and caches it in displayName: the two rows and the two columns are
		// formatted as sets, and the result is prefixed with UR:.
		if (displayName == null)
		{
			ParamString		s = new ParamString(DocFrame.resbundleCellRef, "CellLabel");
			MyBitSet	bs = new MyBitSet();

			bs.add(r1);
			bs.add(r2);
			s.replaceFirst("_ROW_", GridModel.stringForRows(bs));

			bs.clear();
			bs.add(c1);
			bs.add(c2);
			s.replaceFirst("_COLUMN_", GridModel.stringForColumns(bs));

			s.strBuf.insert(0, "UR:");
			displayName = s.toString();
		}

		return displayName;
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractConstraint#hasGivens()
	 */
	public boolean hasGivens()
	{
		return _cells.intersects(_grid._givenCells);
	}

	public MyBitSet getUniqueRectPossibilities(MyBitSet fixedPoss)
	{
		// Clears a passed bit set and fills it in place, or returns a new one; the result stays
		// empty when a corner is given or the constraint is solved.
		if (fixedPoss != null)
			fixedPoss.clear();
		else
			fixedPoss = new MyBitSet();

		if (!hasGivens()
			&& !isSolved())
		{
			// Simple unique Rectangle (missing region)
			if (_unsolvedCells.size() == 4)
			{
				Iterator	it = _unsolvedCells.iterator();
				fixedPoss.setSet(((CellModel) it.next())._possibilities);
				while(it.hasNext())
					fixedPoss.intersectSet(((CellModel) it.next())._possibilities);
			}
			else	// uses cell possibilities cache !
			{
				// With some corners solved, the result starts from the cached fixed possibilities
				// and is emptied if any unsolved corner shares none of them.
				fixedPoss.setSet(peekFixedPossibilities());
				for (CellModel c : (Iterable<CellModel>) _unsolvedCells)
				{
					if (!fixedPoss.intersects(c._possibilities))
					{
						fixedPoss.clear();
						break;
					}
				}
			}
		}

		return fixedPoss;
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractConstraint#areAllNeq()
	 */
	public boolean areAllNeq()
	{
		// The corners are not required to differ from each other.
		return false;
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractConstraint#affineTransform(welvavex.MyTransform, int[])
	 */
	public void affineTransform(MyTransform trans, int[] intRef)
	{
		super.affineTransform(trans, intRef);

		// Corners are refreshed from the transformed area's bounds, where x is the column and y
		// the row; for example, a rectangle at y = 2 with height 5 gives r1 = 2 and r2 = 6.
		final Rectangle rect = getArea().getBounds();
		r1 = rect.y;
		c1 = rect.x;
		r2 = rect.y + rect.height - 1;
		c2 = rect.x + rect.width - 1;
	}
}
