/*
 * Base for highlighters that keep a transient document and a bit set of flags. Being active is the
 * default flag. Live highlighting is cleared after deserialization and on clone, because its
 * listeners are registered on the document's cells, which neither copy keeps. setLiveHighlight
 * turns that flag on or off for subclasses that listen to cells.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class AbstractHighlighter
				implements Cloneable, Serializable {
	protected transient DocFrame _doc;
	protected int _flags = SolverActive;

	public static final int SolverActive = 0x01;
	public static final int LiveHighlight = 0x08;
	static final long	serialVersionUID = 2L;

	public AbstractHighlighter() {
		super();
	}

	public AbstractHighlighter(DocFrame doc) {
		_doc = doc;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		_flags &= ~LiveHighlight;
	}

	protected boolean setFlag(int itemFlag, boolean value) {
		// Flips the bit only when its state differs from value, and returns whether it changed.
		if (((_flags & itemFlag)!=0) != value) {
			_flags = _flags ^ itemFlag;
			return true;
		}
		return false;
	}

	public interface LiveHighlighter
					extends CellModel.CellListener {
	}

	public abstract boolean highlight();

	public abstract void cantSolveMsg();

	public boolean isLiveHighlight() {
		return (_flags & LiveHighlight)!=0;
	}

	public boolean setLiveHighlight(boolean flagvalue) {
		if (this instanceof LiveHighlighter) {
			// Listeners are added or removed only on a real change, so repeated calls never
			// register the same highlighter twice. It returns true for a live-capable highlighter
			// even when nothing changed.
			if (setFlag(LiveHighlight,flagvalue)) {
				for (CellModel cell: _doc._grid._cells) {
					if (cell == null) {
						continue;
					}
					if (flagvalue) {
						cell.addCellListener((LiveHighlighter)this);
					} else {
						cell.removeCellListener((LiveHighlighter)this);
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public Object clone() {
		try {
			AbstractHighlighter	rslt = (AbstractHighlighter) super.clone();
			rslt._doc = null;
			rslt._flags &= ~LiveHighlight;
			return rslt;
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
