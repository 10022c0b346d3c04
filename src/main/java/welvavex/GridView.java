package welvavex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * The component of a DocFrame that draws its grid: cells with their value or candidates, the
 * constraints laid over them, highlights and strong links set by the solvers, and the cell
 * selection. It also turns mouse clicks and value keys into cell edits.
 * Grid coordinates are cell units (x = column, y = row); _gridTx maps them to pixels.
 */
public class GridView extends JComponent
	implements CellModel.CellBackgroundListener, ConstraintsCollection.CollectionListener
{
	final DocFrame _doc;
	GridModel _grid;

	/** Selected cells; mCursor is the cell the arrow keys move from. */
	GridModel.CellSet mSelection;
	CellModel mCursor;

	/** Value whose strong links are shown when ShowStrongLinks is set, -1 for none. */
	int mStrongLinksValue = -1;
	/** Strong links of mStrongLinksValue, null until computed again. */
	List mStrongLinks;
	/** Chain drawn by highlightStrongLink, until the highlights are cleared. */
	StrongChain mChain;
	/** Outline of all cells, built once per grid. */
	Area mAllCellsArea;
	/** Cells with a cage label, whose candidates sit lower; set by each paint. */
	GridModel.CellSet mLabelled;

	// Layout of the last paint: cell size in pixels and the grid transform.
	double mCellSize;
	AffineTransform mGridTx = new AffineTransform();

	// Display properties, read by initDisplayProperties.
	static final String[] kDisplayKeys = {
		"blockStrokeColor", "bossdokuBackgroundColor", "cellFont", "cellGivenBackgroundColor",
		"cellGivenHighlightBackgroundColor", "cellSolvedBackgroundColor",
		"cellSolvedHighlightBackgroundColor", "cellTextGivenColor", "cellTextGivenHighlightColor",
		"cellTextSolvedColor", "cellTextSolvedHighlightColor", "cellTextUnsolvedColor",
		"cellTextUnsolvedHighlightColor", "cellUnsolvedBackgroundColor",
		"cellUnsolvedHighlight2BackgroundColor", "cellUnsolvedHighlightBackgroundColor",
		"consecutiveStroke", "consecutiveStrokeColor", "diagonalStroke", "diagonalStrokeColor",
		"extraGroupColorList", "greaterThanStroke", "greaterThanStrokeColor", "jigsawBlockStroke",
		"jigsawBlockStrokeColor", "kenkenFont", "kenkenStroke", "kenkenStrokeColor", "linkEndStroke",
		"linkEndStrokeColor", "overlappingBackgroundColor", "rectangularBlockStroke", "renbanStroke",
		"renbanStrokeColor", "splitCageColorList", "strongLinkStroke", "strongLinkStrokeColor",
		"sumCageFont", "sumCageStroke", "sumCageStrokeColor", "twinCageBackgroundColor",
		"twinCageStroke", "twinCageStrokeColor", "weakLinkStroke", "weakLinkStrokeColor",
		"windokuBackgroundColor", "windokuStroke", "windokuStrokeColor"
	};
	static final Map sProps = new HashMap();

	/** Font sizes of the display properties are meant for a cell of this many pixels. */
	static final float kRefCellSize = 40f;

	final PropertyChangeListener mPrefsListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			if ("GridDisplayProperties".equals(name) || "cellRefNotation".equals(name)
				|| "RowColHeadings".equals(name) || "PencilMarksStyle".equals(name))
				repaint();
		}
	};

	/** Hears collections being added to or removed from the grid. */
	final GridModel.ConstraintsCollectionListener mCollectionsListener =
		new GridModel.ConstraintsCollectionListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getNewValue() instanceof ConstraintsCollection)
					listenTo((ConstraintsCollection) e.getNewValue());
				mStrongLinks = null;
				repaint();
			}
		};

	public GridView(DocFrame doc)
	{
		_doc = doc;
		if (sProps.isEmpty())
			initDisplayProperties();
		setOpaque(true);
		setFocusable(true);
		getInputMap(WHEN_FOCUSED).setParent(DocFrame.sGridInputMap);
		getActionMap().setParent(DocFrame.sGridActionMap);

		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				CellModel cell = cellAt(e.getX(), e.getY());
				if (cell == null)
					return;
				if (!e.isShiftDown())
					mSelection.clear();
				mSelection.add(cell);
				mCursor = cell;
				repaint();
			}
			public void mouseDragged(MouseEvent e) {
				CellModel cell = cellAt(e.getX(), e.getY());
				if (cell != null && mSelection.add(cell)) {
					mCursor = cell;
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				valueKeyPressed(e);
			}
		});
	}

	/**
	 * Re-reads the grid display properties (Preferences > Appearance) into the static cache.
	 */
	static void initDisplayProperties()
	{
		for (int i = 0; i < kDisplayKeys.length; i++)
			sProps.put(kDisplayKeys[i], DocFrame.getDisplayProperty(kDisplayKeys[i]));
	}

	static Color color(String key) { return (Color) sProps.get(key); }
	static Stroke stroke(String key) { return (BasicStroke) sProps.get(key); }
	static Font font(String key) { return (Font) sProps.get(key); }
	static Color[] colors(String key) { return (Color[]) sProps.get(key); }

	public void addNotify()
	{
		super.addNotify();
		Prefs.sPropertyChangeSupport.addPropertyChangeListener(mPrefsListener);
	}

	public void removeNotify()
	{
		Prefs.sPropertyChangeSupport.removePropertyChangeListener(mPrefsListener);
		super.removeNotify();
	}

	//-------------------------------------------------------------------------------------------
	// Grid and listeners

	/**
	 * Shows another grid: listeners move from the old grid's cells and collections to the new
	 * one's, and the selection and link state start afresh.
	 */
	void setGrid(GridModel grid)
	{
		if (_grid != null) {
			for (int i = 0; i < _grid._cells.length; i++)
				if (_grid._cells[i] != null)
					_grid._cells[i].removeCellListener(this);
			_grid.removeConstraintsCollectionListener(mCollectionsListener);
			for (Iterator it = _grid._collectionsById.values().iterator(); it.hasNext(); )
				((ConstraintsCollection) it.next()).removeCollectionListener(this);
		}
		_grid = grid;
		mSelection = grid.newCellSet();
		mCursor = null;
		mStrongLinks = null;
		mChain = null;
		mAllCellsArea = null;
		for (int i = 0; i < grid._cells.length; i++)
			if (grid._cells[i] != null)
				grid._cells[i].addCellListener(this);
		grid.addConstraintsCollectionListener(mCollectionsListener);
		for (Iterator it = grid._collectionsById.values().iterator(); it.hasNext(); )
			listenTo((ConstraintsCollection) it.next());
		revalidate();
		repaint();
	}

	private void listenTo(ConstraintsCollection cc)
	{
		// addCollectionListener refuses a listener it already has.
		cc.removeCollectionListener(this);
		cc.addCollectionListener(this);
	}

	public void cellChanged(CellModel cll, int oldState, int oldValue, int oldPossibilities)
	{
		repaint();
	}

	public void cellBackgroundChanged(CellModel cll)
	{
		repaint();
	}

	public void collectionChanged(ConstraintsCollection collection, int changeType, AbstractConstraint constraint)
	{
		repaint();
	}

	//-------------------------------------------------------------------------------------------
	// Highlights and links, set by the solvers and highlighters

	/** Highlights only these cells. */
	public void highlightCells(Collection cells)
	{
		highlightCells(cells, CellModel.Highlighted, true);
	}

	/**
	 * Sets the highlight level of the cells, after clearing every other highlight when
	 * unhighlightOthers is set.
	 */
	public void highlightCells(Collection cells, int level, boolean unhighlightOthers)
	{
		if (unhighlightOthers)
			unhighlightAllCells();
		if (cells != null)
			for (Iterator it = cells.iterator(); it.hasNext(); )
				((CellModel) it.next()).setHighlighted(level);
		repaint();
	}

	public void unhighlightAllCells()
	{
		mChain = null;
		CellModel[] cells = _grid._cells;
		for (int i = 0; i < cells.length; i++)
			if (cells[i] != null)
				cells[i].setHighlighted(CellModel.NotHighlighted);
		repaint();
	}

	/** Shows the strong links of a value while ShowStrongLinks is set; -1 shows none. */
	public void highlightStrongLinks(int value)
	{
		mStrongLinksValue = value;
		mStrongLinks = null;
		repaint();
	}

	/** The candidates changed: the strong links are found again on the next paint. */
	public void repaintStrongLinks()
	{
		mStrongLinks = null;
		repaint();
	}

	/** Draws a chain, highlighting its cells and, at the second level, the cells it acts on. */
	public void highlightStrongLink(StrongChain chain, GridModel.CellSet chainCells, GridModel.CellSet targetCells)
	{
		highlightCells(chainCells);
		highlightCells(targetCells, CellModel.RedHighlighted, false);
		mChain = chain;
		repaint();
	}

	public Collection getSelectedCells()
	{
		return _grid.newCellSet(mSelection);
	}

	//-------------------------------------------------------------------------------------------
	// Selection and editing

	/** Moves the cursor cell, skipping void cells; extend keeps the cells already selected. */
	void moveSelection(int dCol, int dRow, boolean extend)
	{
		CellModel cell;
		if (mCursor == null) {
			cell = _grid._allCells.firstCell();
		} else {
			int row = mCursor._row + dRow;
			int col = mCursor._column + dCol;
			cell = null;
			while (cell == null && row >= 0 && row < _grid._gridHeight && col >= 0 && col < _grid._gridWidth) {
				cell = _grid.getCellAtRowColumn(row, col);
				row += dRow;
				col += dCol;
			}
			if (cell == null)
				return;
		}
		if (!extend)
			mSelection.clear();
		mSelection.add(cell);
		mCursor = cell;
		repaint();
	}

	/**
	 * Sets the value (index + 1, 0 clears) of the selected cells as one undoable edit. A value that
	 * breaks a constraint, or a given changed, undoes the whole edit and shows the conflict.
	 */
	void setValueOfSelection(int value)
	{
		if (mSelection.isEmpty())
			return;
		GridModel grid = _grid;
		String name = grid.getCellsListLabel(mSelection).toString()
			+ (value > 0 ? "=" + grid.stringForValue(value - 1) : "");
		DocFrame.UndoableGridEdit edit = _doc.beginGridUndo(name);
		try {
			for (CellModel cell : (Iterable<CellModel>) grid.newCellSet(mSelection)) {
				if (value == 0)
					clearValue(cell);
				else if (DocFrame.DESIGN_WORK_MODE.equals(_doc.WorkMode))
					// While the puzzle is designed, typed values are its givens.
					cell.setValueStateAndCheck(cell.findIntValue(value - 1), CellModel.STATE_GIVEN);
				else
					cell.setIntValueAndCheck(value - 1);
			}
			_doc.endGridUndo(edit);
		} catch (GridModel.ConflictException ex) {
			_doc.restoreGridFromUndo(edit, ex);
		}
	}

	/**
	 * Makes a solved cell unsolved again; its value goes back to the cell and its unsolved
	 * buddies wherever the constraints allow it.
	 */
	private void clearValue(CellModel cell) throws GridModel.ConflictException
	{
		if (cell.isUnsolved())
			return;
		if (!DocFrame.DESIGN_WORK_MODE.equals(_doc.WorkMode))
			cell.checkGiven();
		int oldValue = cell._value;
		cell.setUnsolved();
		cell.setPossibilities(cell.getValidPossibilities());
		for (CellModel buddy : (Iterable<CellModel>) cell.getUnsolvedBuddies(null)) {
			if (buddy.getValidPossibilities().contains(oldValue))
				buddy.addPossibility(oldValue);
		}
		_grid.checkConflicts();
	}

	/** Toggles a candidate (index + 1) of the unsolved selected cells as one undoable edit. */
	void toggleCandidateOfSelection(int value)
	{
		if (mSelection.isEmpty() || value <= 0)
			return;
		GridModel grid = _grid;
		DocFrame.UndoableGridEdit edit = _doc.beginGridUndo(
			grid.getCellsListLabel(mSelection).toString() + " " + grid.stringForValue(value - 1));
		try {
			for (CellModel cell : (Iterable<CellModel>) grid.newCellSet(mSelection))
				if (cell.isUnsolved())
					cell.togglePossibility(value - 1);
			grid.checkConflicts();
			_doc.endGridUndo(edit);
		} catch (GridModel.ConflictException ex) {
			_doc.restoreGridFromUndo(edit, ex);
		}
	}

	/**
	 * A value key goes to the grid command bound to "any value key" with the same modifiers
	 * (SetValue, ToggleCandidate).
	 */
	void valueKeyPressed(KeyEvent e)
	{
		KeyEvent ev = Utils.remapNumPadKeyEvent(e);
		int value = valueForKeyCode(ev.getKeyCode());
		if (value <= 0 || DocFrame.sGridInputMap == null)
			return;
		Object command = DocFrame.sGridInputMap.get(
			KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, ev.getModifiersEx()));
		if (command == null)
			return;
		Action action = DocFrame.sGridActionMap.get(command);
		if (action instanceof DocFrame.ValuePrototypeAction && action.isEnabled()) {
			((DocFrame.ValuePrototypeAction) action).performWithValue(this, value);
			e.consume();
		}
	}

	/**
	 * Digits and letters name the value shown with that character; otherwise a letter counts as a
	 * number in base 36 (A = 10). Returns the value index + 1, or 0 for no value.
	 */
	int valueForKeyCode(int keyCode)
	{
		char ch;
		if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
			ch = (char) ('0' + keyCode - KeyEvent.VK_0);
		else if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9)
			ch = (char) ('0' + keyCode - KeyEvent.VK_NUMPAD0);
		else if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
			ch = (char) ('A' + keyCode - KeyEvent.VK_A);
		else
			return 0;
		return GridReader.valueIndex(_grid, String.valueOf(ch)) + 1;
	}

	//-------------------------------------------------------------------------------------------
	// Layout

	/** Number of heading bands: none 0, top and left 1, all four sides 2. */
	static int headingSides()
	{
		return "all".equals(DocFrame.RowColHeadings) ? 2
			: "topLeft".equals(DocFrame.RowColHeadings) ? 1 : 0;
	}

	public Dimension getPreferredSize()
	{
		if (_grid == null)
			return new Dimension(400, 400);
		int cell = Math.max(20, Math.min(48, 540 / Math.max(_grid._gridWidth, _grid._gridHeight)));
		double extra = headingSides() * 0.6 * cell + 8;
		return new Dimension((int) (_grid._gridWidth * cell + extra), (int) (_grid._gridHeight * cell + extra));
	}

	/** Fits the grid and its headings into the component. */
	void layoutGrid(int width, int height)
	{
		int sides = headingSides();
		int gw = _grid._gridWidth, gh = _grid._gridHeight;
		double cell = Math.floor(Math.min((width - 8) / (gw + sides * 0.6), (height - 8) / (gh + sides * 0.6)));
		if (cell < 4)
			cell = 4;
		double head = sides > 0 ? cell * 0.6 : 0;
		double x0 = Math.floor((width - (gw * cell + sides * head)) / 2 + head);
		double y0 = Math.floor((height - (gh * cell + sides * head)) / 2 + head);
		mCellSize = cell;
		mGridTx = new AffineTransform(cell, 0, 0, cell, x0, y0);
	}

	CellModel cellAt(int x, int y)
	{
		if (_grid == null || mCellSize == 0)
			return null;
		int col = (int) Math.floor((x - mGridTx.getTranslateX()) / mCellSize);
		int row = (int) Math.floor((y - mGridTx.getTranslateY()) / mCellSize);
		return _grid.getCellAtRowColumn(row, col);
	}

	Rectangle2D cellRect(CellModel cell)
	{
		return new Rectangle2D.Double(mGridTx.getTranslateX() + cell._column * mCellSize,
			mGridTx.getTranslateY() + cell._row * mCellSize, mCellSize, mCellSize);
	}

	double cellCenterX(CellModel cell) { return mGridTx.getTranslateX() + (cell._column + 0.5) * mCellSize; }
	double cellCenterY(CellModel cell) { return mGridTx.getTranslateY() + (cell._row + 0.5) * mCellSize; }

	/** Pencil marks sit on a k x k layout, value i at column i % k, row i / k. */
	int candidatesPerSide()
	{
		return (int) Math.ceil(Math.sqrt(_grid._gridSize));
	}

	//-------------------------------------------------------------------------------------------
	// Painting

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setColor(getBackground() != null ? getBackground() : UIManager.getColor("Panel.background"));
			g2.fillRect(0, 0, getWidth(), getHeight());
			if (_grid != null)
				paintGrid(g2, getWidth(), getHeight());
		} finally {
			g2.dispose();
		}
	}

	void paintGrid(Graphics2D g, int width, int height)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		layoutGrid(width, height);
		GridModel grid = _grid;
		CellModel[] cells = grid._cells;

		// Backgrounds: cell state, then group colors, then highlights over them.
		for (int i = 0; i < cells.length; i++)
			if (cells[i] != null)
				fillCell(g, cells[i], stateBackground(cells[i], false));
		fillCells(g, grid._overlappingCells, color("overlappingBackgroundColor"));
		fillConstraints(g, grid._windoku, color("windokuBackgroundColor"), true);
		if (grid._bossdoku != null)
			for (int i = 0; i < grid._bossdoku._constraints.size(); i++) {
				// Only the marked cells, whose neighbours' differences add up to their value.
				BossanovaConstraint bc = (BossanovaConstraint) grid._bossdoku._constraints.get(i);
				if (bc._isTrue)
					fillCell(g, bc._bCell, color("bossdokuBackgroundColor"));
			}
		fillConstraints(g, grid._cages2, color("twinCageBackgroundColor"), false);
		Color[] splitColors = colors("splitCageColorList");
		if (grid._split_cages != null && splitColors != null && splitColors.length > 0) {
			List list = grid._split_cages._constraints;
			for (int i = 0; i < list.size(); i++)
				fillCells(g, ((AbstractConstraint) list.get(i))._cells, splitColors[i % splitColors.length]);
		}
		Color[] groupColors = colors("extraGroupColorList");
		for (int i = 0; i < cells.length; i++) {
			CellModel cell = cells[i];
			if (cell == null)
				continue;
			if (cell._backgroundColor > 0 && groupColors != null && groupColors.length > 0)
				fillCell(g, cell, groupColors[(cell._backgroundColor - 1) % groupColors.length]);
			if (cell._highlight != CellModel.NotHighlighted)
				fillCell(g, cell, stateBackground(cell, true));
		}

		// Cell lines, then the group outlines.
		g.setStroke(new BasicStroke(1f));
		g.setColor(color("blockStrokeColor"));
		for (int i = 0; i < cells.length; i++)
			if (cells[i] != null)
				g.draw(cellRect(cells[i]));
		if (grid._blocks != null) {
			boolean jigsaw = grid.hasIrregularBlocks();
			drawOutlines(g, grid._blocks, stroke(jigsaw ? "jigsawBlockStroke" : "rectangularBlockStroke"),
				color(jigsaw ? "jigsawBlockStrokeColor" : "blockStrokeColor"), false);
		}
		if (mAllCellsArea == null) {
			Area area = new Area();
			for (Iterator it = grid._allCells.iterator(); it.hasNext(); )
				((CellModel) it.next()).addSubCellArea(area, true);
			mAllCellsArea = area;
		}
		g.setStroke(stroke("rectangularBlockStroke"));
		g.setColor(color("blockStrokeColor"));
		g.draw(mGridTx.createTransformedShape(mAllCellsArea));
		drawOutlines(g, grid._windoku, stroke("windokuStroke"), color("windokuStrokeColor"), true);
		drawDiagonals(g);
		drawInsetCages(g, grid._renban, stroke("renbanStroke"), color("renbanStrokeColor"), 0.12f);
		drawInsetCages(g, grid._kenken, stroke("kenkenStroke"), color("kenkenStrokeColor"), 0f);
		drawInsetCages(g, grid._cages, stroke("sumCageStroke"), color("sumCageStrokeColor"), 0.08f);
		drawInsetCages(g, grid._cages2, stroke("twinCageStroke"), color("twinCageStrokeColor"), 0.08f);
		drawRelations(g);

		// Values and candidates; candidates make room for a cage label.
		GridModel.CellSet labelled = grid.newCellSet();
		addLabelledCells(grid._kenken, labelled);
		addLabelledCells(grid._cages, labelled);
		addLabelledCells(grid._cages2, labelled);
		mLabelled = labelled;
		for (int i = 0; i < cells.length; i++)
			if (cells[i] != null)
				drawCellText(g, cells[i], labelled.contains(cells[i]));

		// Cage labels go over the candidates so they stay readable.
		drawCageLabels(g, grid._kenken, font("kenkenFont"), color("kenkenStrokeColor"));
		drawCageLabels(g, grid._cages, font("sumCageFont"), color("sumCageStrokeColor"));
		drawCageLabels(g, grid._cages2, font("sumCageFont"), color("twinCageStrokeColor"));

		// Links.
		if (_doc.ShowStrongLinks && mStrongLinksValue >= 0) {
			if (mStrongLinks == null)
				mStrongLinks = findStrongLinks(mStrongLinksValue);
			for (int i = 0; i < mStrongLinks.size(); i++)
				drawLink(g, (LinkEdge) mStrongLinks.get(i), true);
		}
		if (mChain != null)
			drawLink(g, mChain, true);

		// Selection.
		Color sel = UIManager.getColor("List.selectionBackground");
		if (sel == null)
			sel = new Color(0x3875d7);
		g.setColor(new Color(sel.getRed(), sel.getGreen(), sel.getBlue(), 160));
		g.setStroke(new BasicStroke((float) Math.max(2.0, mCellSize / 14)));
		double in = mCellSize / 14;
		for (Iterator it = mSelection.iterator(); it.hasNext(); ) {
			Rectangle2D r = cellRect((CellModel) it.next());
			g.draw(new Rectangle2D.Double(r.getX() + in, r.getY() + in, r.getWidth() - 2 * in, r.getHeight() - 2 * in));
		}

		drawHeadings(g);
	}

	Color stateBackground(CellModel cell, boolean highlighted)
	{
		if (cell.isGiven())
			return color(highlighted ? "cellGivenHighlightBackgroundColor" : "cellGivenBackgroundColor");
		if (cell.isSolved())
			return color(highlighted ? "cellSolvedHighlightBackgroundColor" : "cellSolvedBackgroundColor");
		if (!highlighted)
			return color("cellUnsolvedBackgroundColor");
		return color(cell._highlight == CellModel.RedHighlighted
			? "cellUnsolvedHighlight2BackgroundColor" : "cellUnsolvedHighlightBackgroundColor");
	}

	Color textColor(CellModel cell)
	{
		boolean hl = cell._highlight != CellModel.NotHighlighted;
		if (cell.isGiven())
			return color(hl ? "cellTextGivenHighlightColor" : "cellTextGivenColor");
		if (cell.isSolved())
			return color(hl ? "cellTextSolvedHighlightColor" : "cellTextSolvedColor");
		return color(hl ? "cellTextUnsolvedHighlightColor" : "cellTextUnsolvedColor");
	}

	void fillCell(Graphics2D g, CellModel cell, Color c)
	{
		if (c == null)
			return;
		g.setColor(c);
		g.fill(cellRect(cell));
	}

	void fillCells(Graphics2D g, Collection cells, Color c)
	{
		if (cells == null || c == null)
			return;
		for (Iterator it = cells.iterator(); it.hasNext(); )
			fillCell(g, (CellModel) it.next(), c);
	}

	/**
	 * Windoku shows only its windows (the rectangular groups); the groups spread over the grid
	 * would cover every cell.
	 */
	void fillConstraints(Graphics2D g, ConstraintsCollection cc, Color c, boolean rectangularOnly)
	{
		if (cc == null)
			return;
		for (int i = 0; i < cc._constraints.size(); i++) {
			AbstractConstraint cstr = (AbstractConstraint) cc._constraints.get(i);
			if (!rectangularOnly || cstr.isRectangular())
				fillCells(g, cstr._cells, c);
		}
	}

	void drawOutlines(Graphics2D g, ConstraintsCollection cc, Stroke s, Color c, boolean rectangularOnly)
	{
		if (cc == null)
			return;
		g.setStroke(s);
		g.setColor(c);
		for (int i = 0; i < cc._constraints.size(); i++) {
			AbstractConstraint cstr = (AbstractConstraint) cc._constraints.get(i);
			if (!rectangularOnly || cstr.isRectangular())
				g.draw(mGridTx.createTransformedShape(cstr.getArea()));
		}
	}

	/** Cage outlines pulled inside the cells by the inset, a fraction of the cell size. */
	void drawInsetCages(Graphics2D g, ConstraintsCollection cc, Stroke s, Color c, float inset)
	{
		if (cc == null)
			return;
		g.setStroke(s);
		g.setColor(c);
		for (int i = 0; i < cc._constraints.size(); i++) {
			AbstractConstraint cstr = (AbstractConstraint) cc._constraints.get(i);
			if (!cstr._cells.isEmpty())
				g.draw(InsetPathBuilder.createInsetPath(cstr, mGridTx, (float) (inset * mCellSize)));
		}
	}

	/** The label (sum, or result and operator) in the top left corner of each cage's first cell. */
	void drawCageLabels(Graphics2D g, ConstraintsCollection cc, Font f, Color c)
	{
		if (cc == null)
			return;
		Font lf = f.deriveFont((float) Math.min(f.getSize2D() * mCellSize / kRefCellSize, mCellSize * 0.3));
		g.setFont(lf);
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < cc._constraints.size(); i++) {
			AbstractConstraint cstr = (AbstractConstraint) cc._constraints.get(i);
			String label = cstr.getCageLabel();
			if (label == null)
				continue;
			CellModel first = cstr.firstCell();
			Rectangle2D r = cellRect(first);
			double x = r.getX() + mCellSize * 0.05;
			double y = r.getY() + mCellSize * 0.04;
			g.setColor(stateBackground(first, first._highlight != CellModel.NotHighlighted));
			g.fill(new Rectangle2D.Double(x, y, fm.stringWidth(label) + 2, fm.getAscent()));
			g.setColor(c);
			g.drawString(label, (float) x + 1, (float) y + fm.getAscent() - 1);
		}
	}

	/** Each diagonal is drawn as lines through the centres of its diagonally adjacent cells. */
	void drawDiagonals(Graphics2D g)
	{
		ConstraintsCollection cc = _grid._diagonals;
		if (cc == null)
			return;
		g.setStroke(stroke("diagonalStroke"));
		g.setColor(color("diagonalStrokeColor"));
		for (int i = 0; i < cc._constraints.size(); i++) {
			AbstractConstraint cstr = (AbstractConstraint) cc._constraints.get(i);
			ArrayList list = new ArrayList(cstr._cells);
			for (int a = 0; a < list.size(); a++)
				for (int b = a + 1; b < list.size(); b++) {
					CellModel c1 = (CellModel) list.get(a), c2 = (CellModel) list.get(b);
					if (Math.abs(c1._row - c2._row) == 1 && Math.abs(c1._column - c2._column) == 1)
						g.draw(new Line2D.Double(cellCenterX(c1), cellCenterY(c1), cellCenterX(c2), cellCenterY(c2)));
				}
		}
	}

	/**
	 * Greater-than marks (a chevron on the shared side, its point towards the smaller cell) and
	 * consecutive marks (a circle on the shared side).
	 */
	void drawRelations(Graphics2D g)
	{
		double s = mCellSize * 0.12;
		ConstraintsCollection cc = _grid._relations;
		if (cc != null) {
			g.setStroke(stroke("greaterThanStroke"));
			g.setColor(color("greaterThanStrokeColor"));
			for (int i = 0; i < cc._constraints.size(); i++) {
				Object o = cc._constraints.get(i);
				if (!(o instanceof LessThanConstraint))
					continue;
				CellModel small = ((LessThanConstraint) o)._cell1, big = ((LessThanConstraint) o)._cell2;
				double dx = small._column - big._column, dy = small._row - big._row;
				if (Math.abs(dx) + Math.abs(dy) != 1)
					continue;
				double mx = (cellCenterX(small) + cellCenterX(big)) / 2;
				double my = (cellCenterY(small) + cellCenterY(big)) / 2;
				double tipX = mx + dx * s, tipY = my + dy * s;
				g.draw(new Line2D.Double(mx - dx * s + dy * s, my - dy * s + dx * s, tipX, tipY));
				g.draw(new Line2D.Double(mx - dx * s - dy * s, my - dy * s - dx * s, tipX, tipY));
			}
		}
		cc = _grid._nonConsecutives;
		if (cc != null) {
			g.setStroke(stroke("consecutiveStroke"));
			g.setColor(color("consecutiveStrokeColor"));
			for (int i = 0; i < cc._constraints.size(); i++) {
				Object o = cc._constraints.get(i);
				if (!(o instanceof ConsecutiveConstraint))
					continue;
				CellModel c1 = ((RelationalConstraint) o)._cell1, c2 = ((RelationalConstraint) o)._cell2;
				double mx = (cellCenterX(c1) + cellCenterX(c2)) / 2;
				double my = (cellCenterY(c1) + cellCenterY(c2)) / 2;
				g.draw(new Ellipse2D.Double(mx - s * 0.8, my - s * 0.8, s * 1.6, s * 1.6));
			}
		}
	}

	static void addLabelledCells(ConstraintsCollection cc, GridModel.CellSet labelled)
	{
		if (cc == null)
			return;
		for (int i = 0; i < cc._constraints.size(); i++) {
			AbstractConstraint cstr = (AbstractConstraint) cc._constraints.get(i);
			if (cstr.getCageLabel() != null)
				labelled.add(cstr.firstCell());
		}
	}

	/**
	 * A fixed cell shows its value; an unsolved one its candidates in the PencilMarksStyle, on a
	 * square below the cage label if the cell has one.
	 */
	void drawCellText(Graphics2D g, CellModel cell, boolean labelled)
	{
		Rectangle2D r = cellRect(cell);
		Font cf = font("cellFont");
		g.setColor(textColor(cell));
		if (cell.isFixed()) {
			float size = (float) Math.min(cf.getSize2D() * mCellSize / kRefCellSize, mCellSize * 0.75);
			drawCentered(g, _grid.stringForValue(cell._value), cf.deriveFont(size),
				r.getCenterX(), r.getCenterY(), mCellSize * 0.9);
			return;
		}
		MyBitSet poss = cell.getPossibilities();
		Font f = null;
		for (int v = poss.lowest(); v >= 0; v = poss.next(v + 1)) {
			double[] p = candidateSpot(cell, v, labelled);
			if ("dots".equals(DocFrame.PencilMarksStyle)) {
				double d = Math.max(2, p[2] * 0.3);
				g.fill(new Ellipse2D.Double(p[0] - d / 2, p[1] - d / 2, d, d));
			} else {
				if (f == null)
					f = cf.deriveFont((float) (p[2] * 0.7));
				drawCentered(g, _grid.stringForValue(v), f, p[0], p[1], p[2] * 0.95);
			}
		}
	}

	/**
	 * Centre and side {x, y, side} of the square of candidate v, on a square below the cage label
	 * if the cell has one. packFit packs the cell's candidates on the smallest square layout
	 * holding them, at least 2 x 2 so that a lone candidate does not look like a value; the other
	 * styles keep value i at column i % k, row i / k.
	 */
	double[] candidateSpot(CellModel cell, int v, boolean labelled)
	{
		Rectangle2D r = cellRect(cell);
		double side = labelled ? mCellSize * 0.78 : mCellSize;
		double ax = r.getX() + (mCellSize - side) / 2, ay = r.getY() + mCellSize - side;
		int per = candidatesPerSide(), j = v;
		if ("packFit".equals(DocFrame.PencilMarksStyle)) {
			MyBitSet poss = cell.getPossibilities();
			per = Math.max(2, (int) Math.ceil(Math.sqrt(poss.count())));
			j = 0;
			for (int w = poss.lowest(); w >= 0 && w < v; w = poss.next(w + 1))
				j++;
		}
		double sub = side / per;
		return new double[] {ax + (j % per + 0.5) * sub, ay + (j / per + 0.5) * sub, sub};
	}

	/** Draws text centred on a point, shrunk to fit maxWidth. */
	static void drawCentered(Graphics2D g, String s, Font f, double cx, double cy, double maxWidth)
	{
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		int w = fm.stringWidth(s);
		if (w > maxWidth && w > 0) {
			g.setFont(f.deriveFont((float) (f.getSize2D() * maxWidth / w)));
			fm = g.getFontMetrics();
			w = fm.stringWidth(s);
		}
		g.drawString(s, (float) (cx - w / 2.0), (float) (cy + (fm.getAscent() - fm.getDescent()) / 2.0));
	}

	/** Row headings on the left (and right), column headings on the top (and bottom). */
	void drawHeadings(Graphics2D g)
	{
		int sides = headingSides();
		if (sides == 0)
			return;
		Font f = font("cellFont").deriveFont(Font.PLAIN, (float) (mCellSize * 0.35));
		g.setColor(Color.gray);
		double x0 = mGridTx.getTranslateX(), y0 = mGridTx.getTranslateY(), head = mCellSize * 0.6;
		double right = x0 + _grid._gridWidth * mCellSize, bottom = y0 + _grid._gridHeight * mCellSize;
		for (int c = 0; c < _grid._gridWidth; c++) {
			String s = GridModel.stringForColumn(c);
			double cx = x0 + (c + 0.5) * mCellSize;
			drawCentered(g, s, f, cx, y0 - head / 2, mCellSize);
			if (sides == 2)
				drawCentered(g, s, f, cx, bottom + head / 2, mCellSize);
		}
		for (int r = 0; r < _grid._gridHeight; r++) {
			String s = GridModel.stringForRow(r);
			double cy = y0 + (r + 0.5) * mCellSize;
			drawCentered(g, s, f, x0 - head / 2, cy, head);
			if (sides == 2)
				drawCentered(g, s, f, right + head / 2, cy, head);
		}
	}

	/** The strong links of one value, plain and grouped. */
	List findStrongLinks(int value)
	{
		// Every link the builder finds for a value joins ends of that value.
		LinkBuilder builder = new LinkBuilder(_grid);
		builder.addStrongLinks(value);
		return builder.addGroupedStrongLinks(value);
	}

	/**
	 * A chain is drawn link by link: even links strong, odd links weak. An edge joins the
	 * candidate positions of its two ends; an end of several cells gets a frame.
	 */
	void drawLink(Graphics2D g, LinkEdge edge, boolean strong)
	{
		if (edge instanceof StrongChain) {
			ArrayList links = ((StrongChain) edge)._links;
			for (int i = 0; i < links.size(); i++)
				if (links.get(i) != null)
					drawLink(g, (LinkEdge) links.get(i), i % 2 == 0);
			return;
		}
		double[] p1 = endPoint(g, edge._end1);
		double[] p2 = endPoint(g, edge._end2);
		g.setStroke(stroke(strong ? "strongLinkStroke" : "weakLinkStroke"));
		g.setColor(color(strong ? "strongLinkStrokeColor" : "weakLinkStrokeColor"));
		g.draw(new Line2D.Double(p1[0], p1[1], p2[0], p2[1]));
	}

	double[] endPoint(Graphics2D g, LinkEnd end)
	{
		Rectangle b = new Rectangle();
		end.getBounds(b);
		int k = candidatesPerSide();
		double sub = mCellSize / k;
		double x0 = mGridTx.getTranslateX() + b.x * mCellSize, y0 = mGridTx.getTranslateY() + b.y * mCellSize;
		if (end.numCells() > 1) {
			g.setStroke(stroke("linkEndStroke"));
			g.setColor(color("linkEndStrokeColor"));
			g.draw(new RoundRectangle2D.Double(x0 + 2, y0 + 2, b.width * mCellSize - 4,
				b.height * mCellSize - 4, sub, sub));
		}
		if (end instanceof CellEnd)
			return candidateSpot(((CellEnd) end)._cell, end._value,
				mLabelled != null && mLabelled.contains(((CellEnd) end)._cell));
		// The candidate's place in the middle cell of the bounds.
		double cx = x0 + ((b.width - 1) / 2.0) * mCellSize + (end._value % k + 0.5) * sub;
		double cy = y0 + ((b.height - 1) / 2.0) * mCellSize + (end._value / k + 0.5) * sub;
		return new double[] {cx, cy};
	}
}
