package welvavex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * The document window: one grid, its view, a log pane and a message line, with the menus that
 * reach every job of the program. Static state mirrors the preferences the Preferences dialog
 * edits; the setters write the same Prefs keys that dialog reads.
 */
public class DocFrame extends JFrame implements WelvaVex.ModifiableWindow {

  // ---------------------------------------------------------------------------------------------
  // Static state kept in Prefs

  public static boolean autoPropagateConstraints;
  public static boolean logNakedSingles;
  public static boolean logHiddenSingles;
  public static boolean autoSolveNakedSingles;
  public static boolean ShowTimer;
  public static boolean generateAtStart;
  /** Highlight > Strong Links: strong links are drawn with the candidate highlight. */
  public static boolean ShowStrongLinks;

  /** Each name is a bundle "welvavex.<name>" and a WelvaVex resource key for its title. */
  public static final String[] CellRefNotations = {"R1C1", "A1"};
  public static String CellRefNotation;
  /** The notation bundle chained over the WelvaVex bundle. */
  public static ResourceBundle resbundle;
  public static ResourceBundle resbundleCellRef;

  public static String RowColHeadings;
  public static String PencilMarksStyle;
  public static int UndoLimit;

  public static File defaultDir;
  public static Icon warningIcon;

  public static Map<String, Object> defaultDisplayProperties;

  /** The menus as a frame shows them; PrefPane's Key Bindings list reads this instance. */
  public static JMenuBar sMainMenuBar;
  static JMenu sCellPrefMenu;

  /** Grid commands, parents of the grid view's own maps. */
  static ActionMap sGridActionMap;
  static InputMap sGridInputMap;
  /** Document commands of the menus. */
  static ActionMap sDocActionMap;
  static InputMap sDocInputMap;

  static final String FRAME_PREF_KEY = "DocFrame";
  static final String SOLVE_WORK_MODE = "SolveWorkMode";
  static final String DESIGN_WORK_MODE = "DesignWorkMode";
  /** Count solutions stops after this many. */
  static final int MAX_COUNTED_SOLUTIONS = 1000;

  // ---------------------------------------------------------------------------------------------
  // Instance state

  GridModel _grid;
  GridView mGridView;
  /** An innies/outies formula picked for a new cage; null designs the cage from the selection. */
  AbstractIOFormula _inOut;
  /**
   * "DesignWorkMode" on a grid without givens, where typed values become givens, until a solve
   * command runs; "SolveWorkMode" on a grid that has them.
   */
  String WorkMode = DESIGN_WORK_MODE;
  /** Set while a generator or solver runs, to silence the log or the message line. */
  boolean logOff;
  boolean msgOff;

  JTextArea mLogArea;
  JScrollPane mLogScroll;
  JLabel mMessageLabel;
  /** Show timer: the time since the puzzle was opened, pasted or generated, until it is solved. */
  JLabel mTimerLabel;
  javax.swing.Timer mTimer;
  long mPuzzleStart;
  JSplitPane mSplitPane;
  final UndoManager mUndoManager = new UndoManager();
  /** The user's solver list, with this window as their document. */
  AbstractSolver[] mSolvers;
  /** The list of techniques beside the log. */
  SolversTableModel mSolversModel;
  JTable mSolversTable;
  PossibilityHighlighter mPossibilityHighlighter;
  MustIncludeHighlighter mMustIncludeHighlighter;
  CombinationCountHighlighter mCombinationCountHighlighter;
  /** Set between progressWillStartThread and progressThreadDied. */
  boolean mThreadRunning;
  /** Runs on the event thread once the monitored thread has ended. */
  Runnable mWhenThreadDies;
  ProgressDialog mProgressDialog;

  // ---------------------------------------------------------------------------------------------
  // Construction

  public DocFrame(File file, boolean forceNewWindow) {
    if (file != null && !forceNewWindow) {
      // An empty, untouched window takes the file instead of a new one; this object is then
      // dropped without being shown.
      DocFrame active = activeDocFrame();
      // Files named at start-up come before the first window is active: that one takes them.
      DocFrame[] frames = getDocFrames();
      if (active == null && frames.length == 1)
        active = frames[0];
      if (active != null && active.isEmptyDoc()) {
        active.openFile(file);
        return;
      }
    }
    initComponents();
    GridModel grid = file != null ? readGridFile(file) : null;
    if (grid != null) {
      setGrid(grid);
      showFrame();
    } else {
      setGrid(defaultGrid());
      showFrame();
      if (generateAtStart)
        generate(true);
    }
  }

  /** A new window on a grid already read, used by Paste and Open. */
  DocFrame(GridModel grid) {
    initComponents();
    setGrid(grid);
    showFrame();
  }

  private GridModel defaultGrid() {
    GridModel grid = new GridModel(GridModel.getDefaultGridSize());
    applyVariantPrefs(grid, generateAtStart);
    return grid;
  }

  private void initComponents() {
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        closeWindow();
      }
    });

    mGridView = new GridView(this);
    mLogArea = new JTextArea();
    mLogArea.setEditable(false);
    mLogArea.setLineWrap(true);
    mLogArea.setWrapStyleWord(true);
    updateLogFont();
    mLogScroll = new JScrollPane(mLogArea);

    WelvaVex.MyFrameBoundsListener boundsListener =
      new WelvaVex.MyFrameBoundsListener(FRAME_PREF_KEY);
    mSolversModel = new SolversTableModel();
    mSolversTable = new JTable(mSolversModel) {
      // A solver that is no live highlighter has no live highlight to turn on.
      public Component prepareRenderer(TableCellRenderer r, int row, int column) {
        Component c = super.prepareRenderer(r, row, column);
        c.setEnabled(column != 2 || isCellEditable(row, column));
        return c;
      }
    };
    mSolversTable.getColumnModel().getColumn(1).setPreferredWidth(200);
    // A table asks for 400 pixels by default, which would leave the log below it one line.
    mSolversTable.setPreferredScrollableViewportSize(new Dimension(450, 6 * mSolversTable.getRowHeight()));
    // Keys stay with the grid: the table's own copy and paste keys would hide the window's.
    mSolversTable.setFocusable(false);
    mSolversTable.setDragEnabled(true);
    // A row dragged out is the solver itself, which Preferences > Generator takes.
    mSolversTable.setTransferHandler(new TransferHandler() {
      public int getSourceActions(JComponent c) {
        return COPY;
      }

      protected Transferable createTransferable(JComponent c) {
        int row = mSolversTable.getSelectedRow();
        return row >= 0 ? getSolvers()[row] : null;
      }
    });
    JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(mSolversTable),
                                     mLogScroll);
    side.setResizeWeight(0.5);
    side.setBorder(null);
    mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mGridView, side);
    mSplitPane.setResizeWeight(Prefs.getDouble(FRAME_PREF_KEY + "dividerLocation", 0.7));
    mSplitPane.setBorder(null);

    mMessageLabel = new JLabel(" ");
    mMessageLabel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));

    JComponent content = (JComponent) getContentPane();
    content.setLayout(new BorderLayout());
    content.add(mSplitPane, BorderLayout.CENTER);
    mTimerLabel = new JLabel();
    mTimerLabel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
    mTimer = new javax.swing.Timer(1000, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateTimer();
      }
    });
    JComponent south = new JPanel(new BorderLayout());
    south.add(mMessageLabel, BorderLayout.CENTER);
    south.add(mTimerLabel, BorderLayout.EAST);
    content.add(south, BorderLayout.SOUTH);
    // Every stroke bound to a command reaches it here, not only the one its menu item shows; the
    // shared maps carry later Key Bindings changes to open windows.
    content.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, sDocInputMap);
    content.setActionMap(sDocActionMap);

    setJMenuBar(createMenuBar());
    mUndoManager.setLimit(UndoLimit);

    WelvaVex.initFrameBounds(this, FRAME_PREF_KEY, 600, 450);
    addComponentListener(boundsListener);
    // The divider keeps its proportion from the saved resize weight once the pane has a size.
    mSplitPane.setDividerLocation(mSplitPane.getResizeWeight());
    mSplitPane.addPropertyChangeListener("dividerLocation", boundsListener);
  }

  /** Preferences > Appearance fires this after saving, and the log takes the new font. */
  final PropertyChangeListener mPrefsListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      updateLogFont();
    }
  };

  public void addNotify() {
    super.addNotify();
    Prefs.sPropertyChangeSupport.addPropertyChangeListener("GridDisplayProperties", mPrefsListener);
  }

  public void removeNotify() {
    Prefs.sPropertyChangeSupport.removePropertyChangeListener("GridDisplayProperties",
                                                              mPrefsListener);
    mTimer.stop();
    super.removeNotify();
  }

  void updateLogFont() {
    Object logFont = getDisplayProperty("logFont");
    if (logFont instanceof Font)
      mLogArea.setFont((Font) logFont);
  }

  void restartTimer() {
    mPuzzleStart = System.currentTimeMillis();
    updateTimer();
  }

  /** Shows the minutes and seconds while Show timer is set, and stops once the grid is solved. */
  void updateTimer() {
    long seconds = (System.currentTimeMillis() - mPuzzleStart) / 1000;
    mTimerLabel.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
    mTimerLabel.setVisible(ShowTimer);
    if (ShowTimer && !_grid.isSolved())
      mTimer.start();
    else
      mTimer.stop();
  }

  private void showFrame() {
    setVisible(true);
    mGridView.requestFocusInWindow();
  }

  // ---------------------------------------------------------------------------------------------
  // The grid

  /** Replaces the window's grid; the undo history belongs to the old grid and is dropped. */
  void setGrid(GridModel grid) {
    // The live highlighters listen to the old grid's cells.
    if (mPossibilityHighlighter != null)
      mPossibilityHighlighter.setLiveHighlight(false);
    for (int i = 0; mSolvers != null && i < mSolvers.length; i++)
      mSolvers[i].setLiveHighlight(false);
    if (_grid != null && _grid != grid)
      _grid._doc = null;
    _grid = grid;
    grid._doc = this;
    mSolvers = null;
    mSolversModel.fireTableDataChanged();
    mPossibilityHighlighter = null;
    mMustIncludeHighlighter = null;
    mCombinationCountHighlighter = null;
    mUndoManager.discardAllEdits();
    mGridView.setGrid(grid);
    WorkMode = grid.hasGivens() ? SOLVE_WORK_MODE : DESIGN_WORK_MODE;
    WelvaVex.setWindowModified(this, false);
    updateTitle();
    restartTimer();
  }

  void updateTitle() {
    setTitle(_grid._fileName != null ? _grid._fileName
             : _grid._file != null ? _grid._file.getName()
             : WelvaVex.getResString("UntitledTitle"));
  }

  boolean isEmptyDoc() {
    return !WelvaVex.isWindowModified(this) && _grid._file == null && !_grid.hasGivens();
  }

  void setModified() {
    WelvaVex.setWindowModified(this, true);
  }

  /**
   * Applies the variant choices the New Grid dialog saved. Parts the generator builds itself
   * (jigsaw blocks and groups, cages) are left out here when the grid will be generated.
   */
  static void applyVariantPrefs(GridModel grid, boolean generate) {
    try {
      String blocks = Prefs.get("blocks", "rectangular");
      if (blocks.equals("rectangular")) {
        int bh = Prefs.getInt("blockHeight", 0);
        if (bh > 0 && grid._gridSize % bh == 0)
          grid.makeRectangularBlocks(grid._gridSize / bh, bh);
        else
          grid.makeRectangularBlocks(0, 0);
      }
      String diagonals = Prefs.get("diagonals", "none");
      if (!diagonals.equals("none"))
        grid.makeDiagonals(diagonals);
      String extra = Prefs.get("extra_groups", "none");
      if (extra.equals("disjoint-groups")) {
        // With generated jigsaw blocks the generator adds them after the blocks.
        if (!(generate && blocks.equals("jigsaw")))
          grid.addDisjointGroups();
      } else if (!extra.equals("none") && !extra.equals("jigsaw")) {
        grid.addExtraGroups(0, extra);
      }
      if (Prefs.getBoolean("windoku", false))
        grid.makeWindokuGroups();
      String antiChess = Prefs.get("antiChess", "none");
      if (!antiChess.equals("none"))
        grid.addAntiChess(antiChess);
      String cons = Prefs.get("nonConsecutives", "none");
      // Both dialog choices are the builder's kind "adjacent". "both" marks it user defined, as a
      // grid with consecutive pairs is, so the generator solves without the rule and then marks
      // the consecutive neighbours of its solution.
      boolean both = cons.equals("both");
      if (both || cons.equals("all-non-cons"))
        cons = "adjacent";
      if (!cons.equals("none"))
        grid.addNonConsecutives(cons);
      if (both)
        grid._nonConsecutives.setUserDefined(true);
      String domains = Prefs.get("domains", "none");
      if (!domains.equals("none"))
        grid.addDomains(domains);
      if (Prefs.getBoolean("bossdoku", false))
        grid.addBossdoku(null);
      String clues = Prefs.get("clues-variant", "givens");
      if (clues.equals("greater-than") && !(generate && blocks.equals("jigsaw")))
        grid.makeLessThan();
    } catch (Exception ex) {
      // A variant that cannot be built leaves the grid without it.
      ex.printStackTrace();
    }
  }

  /** New Grid: the dialog's Generate or Design button. */
  public void setDefaultGrid(GridModel grid, boolean generate) {
    if (!saveChangesOrCancel())
      return;
    applyVariantPrefs(grid, generate);
    setGrid(grid);
    clearMessage();
    if (generate)
      generate(true);
  }

  // ---------------------------------------------------------------------------------------------
  // ModifiableWindow

  public boolean saveChanges() {
    return save();
  }

  /** Asks to save a modified window; false when the user cancels. */
  boolean saveChangesOrCancel() {
    if (!WelvaVex.isWindowModified(this))
      return true;
    ParamString msg = new ParamString("SaveChangesMsg");
    msg.replaceFirst("_NAME_", getTitle());
    switch (JOptionPane.showConfirmDialog(this, msg.toString(), null,
        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
      case JOptionPane.YES_OPTION:
        return save();
      case JOptionPane.NO_OPTION:
        return true;
      default:
        return false;
    }
  }

  void closeWindow() {
    if (!saveChangesOrCancel())
      return;
    WelvaVex.setWindowModified(this, false);
    dispose();
    // Without the Mac application menu, the program ends with its last window.
    if (!WelvaVex.HAS_MAC_MENU && getDocFrames().length == 0)
      WelvaVex.quit();
  }

  static DocFrame[] getDocFrames() {
    java.util.ArrayList<DocFrame> list = new java.util.ArrayList<DocFrame>();
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      if (frames[i] instanceof DocFrame && frames[i].isDisplayable())
        list.add((DocFrame) frames[i]);
    return list.toArray(new DocFrame[list.size()]);
  }

  static DocFrame activeDocFrame() {
    Window win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    while (win != null && !(win instanceof DocFrame))
      win = win.getOwner();
    return win != null && win.isDisplayable() ? (DocFrame) win : null;
  }

  // ---------------------------------------------------------------------------------------------
  // Files and clipboard

  /** Reads a grid through GridReader; a failure is shown and gives null. */
  GridModel readGridFile(File file) {
    GridReader reader = new GridReader(file);
    reader.run();
    Exception ex = reader.getException();
    GridModel grid = reader.getGrid();
    if (ex != null || grid == null) {
      ParamString msg = new ParamString("OpenErrorMsg");
      msg.replaceFirst("_NAME_", file.getName());
      msg.replaceFirst("_REASON_", ex != null ? describe(ex) : "");
      JOptionPane.showMessageDialog(isDisplayable() ? this : null, msg.toString(), null,
          JOptionPane.ERROR_MESSAGE);
      return null;
    }
    // GridReader has set the grid's _file and _fileName.
    setDefaultDir(file.getParentFile());
    return grid;
  }

  /** Opens a file into this window. */
  void openFile(File file) {
    GridModel grid = readGridFile(file);
    if (grid != null) {
      setGrid(grid);
      clearMessage();
      toFront();
    }
  }

  static void setDefaultDir(File dir) {
    if (dir == null)
      return;
    defaultDir = dir;
    Prefs.put("defaultDir", dir.getPath());
  }

  void doOpen() {
    JFileChooser fc = new JFileChooser(defaultDir);
    fc.addChoosableFileFilter(new FileNameExtensionFilter(
        WelvaVex.getResString("GridFilesFilterName"),
        Utils.txtFileExtension, Utils.pdfFileExtension, Utils.htmFileExtension));
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    File file = fc.getSelectedFile();
    if (isEmptyDoc()) {
      openFile(file);
    } else {
      GridModel grid = readGridFile(file);
      if (grid != null)
        new DocFrame(grid);
    }
  }

  boolean save() {
    if (_grid._file == null)
      return saveAs();
    return writeGrid(_grid._file);
  }

  boolean saveAs() {
    JFileChooser fc = new JFileChooser(defaultDir);
    FileNameExtensionFilter txtFilter = new FileNameExtensionFilter(
        WelvaVex.getResString("TextDefinitionFilterName"), Utils.txtFileExtension);
    fc.addChoosableFileFilter(txtFilter);
    fc.setFileFilter(txtFilter);
    String name = _grid._file != null ? _grid._file.getName()
                  : Utils.setExtension(getTitle(), Utils.txtFileExtension);
    fc.setSelectedFile(new File(fc.getCurrentDirectory(), name));
    if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return false;
    File file = fc.getSelectedFile();
    if (fc.getFileFilter() == txtFilter && Utils.getExtension(file).length() == 0)
      file = Utils.setExtension(file, Utils.txtFileExtension);
    setDefaultDir(file.getParentFile());
    return writeGrid(file);
  }

  /**
   * A ".txt" file gets the grid's text definition; any other name gets the serialized grid,
   * which keeps every variant the text forms cannot write.
   */
  boolean writeGrid(File file) {
    try {
      if (Utils.txtFileExtension.equalsIgnoreCase(Utils.getExtension(file))) {
        // The platform encoding, the one GridReader reads text files with.
        Writer w = new FileWriter(file);
        try {
          w.write(_grid.toDefinitionString(true, true));
        } finally {
          w.close();
        }
      } else {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
          out.writeObject(_grid);
        } finally {
          out.close();
        }
      }
    } catch (Exception ex) {
      ParamString msg = new ParamString("SaveErrorMsg");
      msg.replaceFirst("_NAME_", file.getName());
      msg.replaceFirst("_REASON_", describe(ex));
      JOptionPane.showMessageDialog(this, msg.toString(), null, JOptionPane.ERROR_MESSAGE);
      return false;
    }
    _grid._file = file;
    _grid._fileName = file.getName();
    WelvaVex.setWindowModified(this, false);
    updateTitle();
    return true;
  }

  void copyText(String text) {
    try {
      WelvaVex.appDelegate.setClipboardContents(new StringSelection(text));
      setClueMessage(WelvaVex.getResString("CopiedMsg"));
    } catch (Exception ex) {
      setErrorMessage(ex);
    }
  }

  /** Paste: a grid from the clipboard text, into this window when empty, else a new one. */
  void paste() {
    String text;
    try {
      Transferable t = WelvaVex.appDelegate.getClipboardContents();
      text = t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)
             ? (String) t.getTransferData(DataFlavor.stringFlavor) : null;
    } catch (Exception ex) {
      setErrorMessage(ex);
      return;
    }
    if (text == null || text.trim().length() == 0) {
      setWarningMessage(WelvaVex.getResString("NothingToPasteMsg"));
      return;
    }
    GridReader reader = new GridReader(text);
    try {
      // Plain givens keep this window's design.
      reader.setLayout(_grid);
    } catch (Exception ex) {
      setErrorMessage(ex);
      return;
    }
    reader.run();
    GridModel grid = reader.getGrid();
    if (reader.getException() != null || grid == null) {
      setErrorMessage(reader.getException() != null ? describe(reader.getException())
                      : WelvaVex.getResString("NothingToPasteMsg"));
      return;
    }
    if (isEmptyDoc()) {
      setGrid(grid);
      // A pasted grid has no file yet, so closing asks to save it.
      setModified();
      clearMessage();
    } else {
      new DocFrame(grid).setModified();
    }
  }

  static String describe(Throwable ex) {
    String msg = ex.getLocalizedMessage();
    return msg != null ? msg : ex.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // Messages and log

  public void addLogString(final CharSequence s) {
    if (logOff)
      return;
    if (!EventQueue.isDispatchThread()) {
      final String str = s.toString();
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          appendLog(str);
        }
      });
    } else {
      appendLog(s.toString());
    }
  }

  private void appendLog(String s) {
    mLogArea.append(s);
    if (!s.endsWith("\n"))
      mLogArea.append("\n");
    mLogArea.setCaretPosition(mLogArea.getDocument().getLength());
  }

  public void doShowAndScrollLog() {
    mLogArea.setCaretPosition(mLogArea.getDocument().getLength());
    mLogScroll.repaint();
  }

  private void showMessage(final String msg, final Icon icon, final Color color) {
    if (msgOff)
      return;
    if (!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          showMessage(msg, icon, color);
        }
      });
      return;
    }
    mMessageLabel.setText(msg == null || msg.length() == 0 ? " " : msg);
    mMessageLabel.setIcon(icon);
    mMessageLabel.setForeground(color != null ? color : UIManager.getColor("Label.foreground"));
  }

  /** The text shown in the message line (" " when empty). */
  String getMessage() {
    return mMessageLabel.getText();
  }

  public void setClueMessage(String msg) {
    showMessage(msg, null, null);
  }

  public void setWarningMessage(String msg) {
    showMessage(msg, null, new Color(0x99, 0x66, 0x00));
  }

  public void setErrorMessage(String msg) {
    showMessage(msg, warningIcon, Color.RED.darker());
  }

  public void setErrorMessage(Exception ex) {
    StringBuffer msg = new StringBuffer(describe(ex));
    for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause())
      msg.append(becauseString(describe(cause)));
    setErrorMessage(msg.toString());
  }

  public void clearMessage() {
    showMessage(null, null, null);
  }

  public static String becauseString(String reason) {
    ParamString p = new ParamString("BecauseMsg");
    p.replaceFirst("_REASON_", reason);
    return p.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // Undo

  /** One undoable change of the grid: the grid's state before it and, once undone, after it. */
  public static class UndoableGridEdit extends AbstractUndoableEdit {
    final DocFrame mDoc;
    final GridModel mGrid;
    final GridModel.SaveState mBefore;
    GridModel.SaveState mAfter;
    String mName;

    UndoableGridEdit(DocFrame doc, String name) {
      mDoc = doc;
      mGrid = doc._grid;
      mBefore = mGrid.getSaveState();
      mName = name;
    }

    public void setPresentationName(String name) {
      mName = name;
    }

    public String getPresentationName() {
      return mName != null ? mName : "";
    }

    public void undo() throws CannotUndoException {
      super.undo();
      mAfter = mGrid.getSaveState();
      mGrid.restoreFrom(mBefore, false);
      mDoc.gridRestored();
    }

    public void redo() throws CannotRedoException {
      super.redo();
      mGrid.restoreFrom(mAfter, false);
      mDoc.gridRestored();
    }
  }

  public UndoableGridEdit beginGridUndo(String name) {
    return new UndoableGridEdit(this, name);
  }

  /** False when the singles that follow the edit meet a conflict: the edit is then undone. */
  public boolean endGridUndo(UndoableGridEdit edit) {
    if (autoSolveNakedSingles) {
      // The singles a change leaves are placed in the same undoable edit.
      AbstractSolver singles = new NakedSingleSolver();
      singles._doc = this;
      try {
        singles.deduce();
      } catch (GridModel.ConflictException ex) {
        restoreGridFromUndo(edit, ex);
        return false;
      }
    }
    mUndoManager.addEdit(edit);
    setModified();
    return true;
  }

  /** A failed edit: the grid goes back to its state before it, and the error is shown. */
  public void restoreGridFromUndo(UndoableGridEdit edit, Exception ex) {
    _grid.restoreFrom(edit.mBefore, false);
    gridRestored();
    if (ex != null)
      setErrorMessage(ex);
  }

  void gridRestored() {
    mGridView.unhighlightAllCells();
    setModified();
  }

  void undo() {
    if (!mUndoManager.canUndo()) {
      setWarningMessage(WelvaVex.getResString("NothingToUndoMsg"));
      return;
    }
    String name = mUndoManager.getUndoPresentationName();
    mUndoManager.undo();
    setClueMessage(name);
  }

  void redo() {
    if (!mUndoManager.canRedo()) {
      setWarningMessage(WelvaVex.getResString("NothingToRedoMsg"));
      return;
    }
    String name = mUndoManager.getRedoPresentationName();
    mUndoManager.redo();
    setClueMessage(name);
  }

  // ---------------------------------------------------------------------------------------------
  // Solving

  /** Commands start from the current list, which another window's list may have changed. */
  AbstractSolver[] reloadSolvers() {
    AbstractSolver[] old = mSolvers;
    mSolvers = null;
    AbstractSolver[] solvers = getSolvers();
    // A live highlight turned on in the list goes on with the new copy of its solver.
    for (int i = 0; old != null && i < old.length; i++) {
      if (old[i].isLiveHighlight()) {
        old[i].setLiveHighlight(false);
        if (i < solvers.length && solvers[i].sameKind(old[i]) && solvers[i].isActive())
          solvers[i].setLiveHighlight(true);
      }
    }
    mSolversModel.fireTableDataChanged();
    return solvers;
  }

  static final String[] SOLVER_COLUMN_KEYS = {
      "SolverActiveColumn", "SolverNameColumn", "SolverLiveColumn"};

  /**
   * The window's techniques in the list's order. Turning one on or off stores the list for every
   * window and the next start; a live highlighter's live highlight is for this window's grid.
   */
  class SolversTableModel extends AbstractTableModel {
    public int getRowCount() {
      return getSolvers().length;
    }

    public int getColumnCount() {
      return SOLVER_COLUMN_KEYS.length;
    }

    public String getColumnName(int column) {
      return WelvaVex.getResString(SOLVER_COLUMN_KEYS[column]);
    }

    public Class getColumnClass(int column) {
      return column == 1 ? String.class : Boolean.class;
    }

    public boolean isCellEditable(int row, int column) {
      AbstractSolver s = getSolvers()[row];
      return column == 0
          || (column == 2 && s instanceof AbstractHighlighter.LiveHighlighter && s.isActive());
    }

    public Object getValueAt(int row, int column) {
      AbstractSolver s = getSolvers()[row];
      return column == 0 ? Boolean.valueOf(s.isActive())
             : column == 1 ? s.getName() : Boolean.valueOf(s.isLiveHighlight());
    }

    public void setValueAt(Object value, int row, int column) {
      AbstractSolver s = getSolvers()[row];
      boolean on = ((Boolean) value).booleanValue();
      if (column == 2) {
        mGridView.unhighlightAllCells();
        s.setLiveHighlight(on);
        if (on)
          s.highlight();
        return;
      }
      s.setActive(on);
      // The stored list gets copies, which have no document and no live highlight.
      AbstractSolver.setSolverList(AbstractSolver.deepCopySolverList(mSolvers));
      DocFrame[] docs = getDocFrames();
      for (int i = 0; i < docs.length; i++)
        docs[i].reloadSolvers();
    }
  }

  AbstractSolver[] getSolvers() {
    if (mSolvers == null) {
      mSolvers = AbstractSolver.getSolverList();
      for (int i = 0; i < mSolvers.length; i++)
        mSolvers[i]._doc = this;
    }
    return mSolvers;
  }

  /**
   * The first solver of the user's list of that class whose size (or kind number, ending its
   * ID) is n; null when the list has none.
   */
  public AbstractSolver getSolver(Class cls, int n) {
    AbstractSolver[] solvers = getSolvers();
    for (int i = 0; i < solvers.length; i++) {
      AbstractSolver s = solvers[i];
      if (s.getClass() == cls && (s._maxSize == n || s.getID().endsWith(Integer.toString(n))))
        return s;
    }
    return null;
  }

  /**
   * @param compute count the solutions (up to 2) when the grid does not know them yet
   * @param warn say in the message line when the solution is not unique
   */
  public boolean hasUniqueSolution(boolean compute, boolean warn) {
    if (_grid._numSolutions <= 0 && compute) {
      boolean wasLogOff = logOff;
      logOff = true;
      try {
        DLXSolver solver = new DLXSolver(_grid, 2);
        solver.run();
        _grid._numSolutions = solver.numSolutions;
      } finally {
        logOff = wasLogOff;
      }
    }
    boolean unique = _grid._numSolutions == 1;
    if (!unique && warn)
      setWarningMessage(WelvaVex.getResString("NotUniqueSolutionMsg"));
    return unique;
  }

  public void solvedStateChanged(boolean wasSolved, boolean isSolved) {
    if (isSolved)
      setClueMessage(WelvaVex.getResString("GridSolvedMsg"));
  }

  public void highlightNone() {
    if (mPossibilityHighlighter != null)
      mPossibilityHighlighter.setLiveHighlight(false);
    mGridView.unhighlightAllCells();
    mGridView.highlightStrongLinks(-1);
  }

  /** Clue, Big Clue, Highlight: the first active solver that finds something shows it. */
  void runSolversInMode(int mode) {
    WorkMode = SOLVE_WORK_MODE;
    highlightNone();
    clearMessage();
    AbstractSolver[] solvers = reloadSolvers();
    for (int i = 0; i < solvers.length; i++) {
      AbstractSolver s = solvers[i];
      if (s.isActive() && s.isEnabled() && s.highlightOrClue(mode))
        return;
    }
    setWarningMessage(WelvaVex.getResString("NoTechniqueAppliesMsg"));
  }

  /**
   * One deduction of the first active solver that finds one; false when none does or on a
   * conflict. A conflict, or a warning a solver gave, stays in the message line.
   */
  boolean deduceStep(boolean showNone) {
    WorkMode = SOLVE_WORK_MODE;
    highlightNone();
    clearMessage();
    AbstractSolver[] solvers = getSolvers();
    UndoableGridEdit edit = beginGridUndo(null);
    try {
      for (int i = 0; i < solvers.length; i++) {
        AbstractSolver s = solvers[i];
        if (s.isActive() && s.isEnabled() && s.deduce()) {
          edit.setPresentationName(s.getName());
          if (!endGridUndo(edit))
            return false;
          // A solver may clear the message solvedStateChanged gave, so a solved grid says so again.
          setClueMessage(_grid.isSolved() ? WelvaVex.getResString("GridSolvedMsg")
              : new ParamString("DeducedMsg").replaceFirst("_NAME_", s.getName()).toString());
          return true;
        }
      }
    } catch (GridModel.ConflictException ex) {
      restoreGridFromUndo(edit, ex);
      return false;
    }
    if (showNone && getMessage().trim().length() == 0)
      setWarningMessage(WelvaVex.getResString("NoTechniqueAppliesMsg"));
    return false;
  }

  void solveWithTechniques() {
    reloadSolvers();
    int steps = 0;
    while (!_grid.isSolved() && deduceStep(steps == 0))
      steps++;
    if (steps > 0 && !_grid.isSolved() && getMessage().trim().length() == 0) {
      ParamString msg = new ParamString("SolveStepsMsg");
      msg.replaceFirst("_COUNT_", Integer.toString(steps));
      setWarningMessage(msg.toString());
    }
  }

  void highlightValue(ValueHighlighter h, String titleKey, boolean counts) {
    Object[] choices;
    if (counts) {
      choices = new Object[9];
      for (int i = 0; i < choices.length; i++)
        choices[i] = Integer.toString(i + 1);
    } else {
      choices = _grid._allValues.clone();
    }
    Object choice = JOptionPane.showInputDialog(this, WelvaVex.getResString(titleKey), null,
        JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
    if (choice == null)
      return;
    int value = java.util.Arrays.asList(choices).indexOf(choice) + (counts ? 1 : 0);
    highlightNone();
    h.setValue(value);
    // A live highlighter (the candidates one) follows later changes until Highlight > None.
    h.setLiveHighlight(true);
    if (!h.isLiveHighlight() && !h.highlight())
      h.cantSolveMsg();
  }

  // ---------------------------------------------------------------------------------------------
  // Threads: solve, count, generate

  public void progressWillStartThread() {
    mThreadRunning = true;
  }

  public void progressThreadDied() {
    mThreadRunning = false;
    Runnable r = mWhenThreadDies;
    mWhenThreadDies = null;
    if (r != null)
      r.run();
  }

  ProgressDialog getProgressDialog() {
    if (mProgressDialog == null)
      mProgressDialog = new ProgressDialog(this);
    return mProgressDialog;
  }

  boolean isBusy() {
    if (mThreadRunning)
      setWarningMessage(WelvaVex.getResString("BusyMsg"));
    return mThreadRunning;
  }

  /** Count solutions (count true) or Solve: DLXSolver through ProgressDialog. */
  void dlxSolve(final boolean count) {
    if (isBusy())
      return;
    if (!count)
      WorkMode = SOLVE_WORK_MODE;
    highlightNone();
    final DLXSolver solver;
    try {
      solver = new DLXSolver(_grid, count ? MAX_COUNTED_SOLUTIONS : 2);
    } catch (RuntimeException ex) {
      setErrorMessage(ex);
      return;
    }
    mWhenThreadDies = new Runnable() {
      public void run() {
        int n = solver.numSolutions;
        if (!solver.stopped || n >= solver.maxSolutions)
          _grid._numSolutions = n;
        if (n == 0) {
          setWarningMessage(WelvaVex.getResString("NoSolutionMsg"));
          return;
        }
        if (n == 1) {
          setClueMessage(WelvaVex.getResString("FoundOneSolution"));
        } else {
          ParamString msg = new ParamString("FoundNumSolutions");
          msg.replaceFirst("_COUNT_", Integer.toString(n));
          setClueMessage(msg.toString());
        }
        if (!count) {
          UndoableGridEdit edit = beginGridUndo(WelvaVex.getResString("SolveDLXName"));
          solver.storeSolutions();
          endGridUndo(edit);
          mGridView.repaint();
        }
      }
    };
    getProgressDialog().doStart(solver);
  }

  /** Generate: DLXGenerator through ProgressDialog; generateAll also builds the random parts. */
  void generate(boolean generateAll) {
    if (isBusy())
      return;
    highlightNone();
    clearMessage();
    final DLXGenerator generator = new DLXGenerator(_grid, generateAll);
    mWhenThreadDies = new Runnable() {
      public void run() {
        mUndoManager.discardAllEdits();
        mGridView.setGrid(_grid);
        WorkMode = _grid.hasGivens() ? SOLVE_WORK_MODE : DESIGN_WORK_MODE;
        if (generator.verified) {
          restartTimer();
          setModified();
          setClueMessage(WelvaVex.getResString("GeneratedMsg"));
        } else if (getMessage().trim().length() == 0) {
          setWarningMessage(WelvaVex.getResString("GenerateStoppedMsg"));
        }
      }
    };
    getProgressDialog().doStart(generator);
  }

  // ---------------------------------------------------------------------------------------------
  // Design commands on the selected cells

  interface DesignEdit {
    void apply(GridModel grid, Collection cells) throws Exception;
  }

  /** Runs a design change in an undo edit; a DesignException or conflict is undone and shown. */
  void designOnSelection(String nameKey, int minCells, int maxCells, DesignEdit design) {
    Collection cells = mGridView.getSelectedCells();
    int n = cells == null ? 0 : cells.size();
    if (n < minCells || n > maxCells) {
      ParamString msg = new ParamString(minCells == maxCells ? "SelectExactCellsMsg"
                                                               : "SelectCellsMsg");
      msg.replaceFirst("_COUNT_", Integer.toString(minCells));
      setWarningMessage(msg.toString());
      return;
    }
    designEdit(nameKey, cells, design);
  }

  void designEdit(String nameKey, Collection cells, DesignEdit design) {
    UndoableGridEdit edit = beginGridUndo(WelvaVex.getResString(nameKey + "Name"));
    try {
      design.apply(_grid, cells);
      _grid.checkConflicts();
    } catch (Exception ex) {
      restoreGridFromUndo(edit, ex);
      return;
    }
    if (!endGridUndo(edit))
      return;
    highlightNone();
    clearMessage();
  }

  /** Remove commands: a remover that finds nothing to remove says so. */
  interface DesignRemove {
    boolean remove(GridModel grid) throws Exception;
  }

  void designRemove(String nameKey, final DesignRemove remover) {
    final boolean[] removed = {true};
    designEdit(nameKey, null, new DesignEdit() {
      public void apply(GridModel grid, Collection cells) throws Exception {
        removed[0] = remover.remove(grid);
      }
    });
    if (!removed[0])
      setWarningMessage(WelvaVex.getResString("NothingToRemoveMsg"));
  }

  void newCage() {
    Collection cells = mGridView.getSelectedCells();
    if (_inOut == null && (cells == null || cells.isEmpty() || cells.size() > _grid._gridSize)) {
      ParamString msg = new ParamString("SelectCellsMsg");
      msg.replaceFirst("_COUNT_", "1");
      setWarningMessage(msg.toString());
      return;
    }
    new CageSettingsDialog(this).designNewCage();
  }

  void transform(byte code) {
    if (!_grid.canAffineTransform(code)) {
      setWarningMessage(WelvaVex.getResString("CannotTransformMsg"));
      return;
    }
    clearMessage();
    try {
      _grid.affineTransform(code);
    } catch (Exception ex) {
      setErrorMessage(ex);
    }
    // Cells move in the grid's arrays, so earlier saved states no longer fit.
    mUndoManager.discardAllEdits();
    mGridView.setGrid(_grid);
    setModified();
  }

  // ---------------------------------------------------------------------------------------------
  // Static preferences

  static void initStaticVars() {
    autoPropagateConstraints = Prefs.getBoolean("autoPropagateConstraints", true);
    logNakedSingles = Prefs.getBoolean("logNakedSingles", false);
    logHiddenSingles = Prefs.getBoolean("logHiddenSingles", false);
    autoSolveNakedSingles = Prefs.getBoolean("autoSolveNakedSingles", false);
    ShowTimer = Prefs.getBoolean("ShowTimer", false);
    generateAtStart = Prefs.getBoolean("generateAtStart", false);
    ShowStrongLinks = Prefs.getBoolean("ShowStrongLinks", false);

    CellRefNotation = Prefs.get("cellRefNotation", CellRefNotations[0]);
    if (!java.util.Arrays.asList(CellRefNotations).contains(CellRefNotation)) {
      Prefs.remove("cellRefNotation");
      CellRefNotation = CellRefNotations[0];
    }
    initResBundles();
    RowColHeadings = Prefs.get("RowColHeadings", "none");
    PencilMarksStyle = Prefs.get("PencilMarksStyle", "packFit");
    UndoLimit = Prefs.getInt("UndoLimit", 100);
    String dir = Prefs.get("defaultDir", (String) null);
    defaultDir = dir != null ? new File(dir) : null;
    warningIcon = UIManager.getIcon("OptionPane.warningIcon");
    initDefaultDisplayProperties();
    OverlappingVariant.installListeners();

    createActions();
    sMainMenuBar = createMenuBar();
    sCellPrefMenu = createCellPrefMenu();
  }

  static void initResBundles() {
    resbundleCellRef = ResourceBundle.getBundle("welvavex." + CellRefNotation);
    resbundle = new MyResourceBundle(resbundleCellRef, WelvaVex.getResBundle());
  }

  public static String getResString(String key) {
    return resbundle.getString(key);
  }

  public static void setBooleanProperty(String key, boolean value) {
    Prefs.putBoolean(key, value);
    if (key.equals("autoPropagateConstraints"))
      autoPropagateConstraints = value;
    else if (key.equals("logNakedSingles"))
      logNakedSingles = value;
    else if (key.equals("logHiddenSingles"))
      logHiddenSingles = value;
    else if (key.equals("autoSolveNakedSingles"))
      autoSolveNakedSingles = value;
    else if (key.equals("ShowTimer")) {
      ShowTimer = value;
      DocFrame[] docs = getDocFrames();
      for (int i = 0; i < docs.length; i++)
        docs[i].updateTimer();
    }
    else if (key.equals("generateAtStart"))
      generateAtStart = value;
    else if (key.equals("ShowStrongLinks"))
      ShowStrongLinks = value;
  }

  public static void setCellRefNotation(String notation) {
    CellRefNotation = notation;
    // The bundles change before the preference event, so its listeners read the new names.
    initResBundles();
    DocFrame[] docs = getDocFrames();
    for (int i = 0; i < docs.length; i++) {
      docs[i]._grid.cellRefNotationChanged();
      docs[i].repaint();
    }
    Prefs.put("cellRefNotation", notation);
  }

  public static void setRowColHeadings(String value) {
    RowColHeadings = value;
    Prefs.put("RowColHeadings", value);
  }

  public static void setPencilMarksStyle(String value) {
    PencilMarksStyle = value;
    Prefs.put("PencilMarksStyle", value);
  }

  public static void setUndoLimit(int limit) {
    UndoLimit = limit;
    Prefs.putInt("UndoLimit", limit);
    DocFrame[] docs = getDocFrames();
    for (int i = 0; i < docs.length; i++)
      docs[i].mUndoManager.setLimit(limit);
  }

  // ---------------------------------------------------------------------------------------------
  // Display properties

  static void initDefaultDisplayProperties() {
    Map<String, Object> m = new HashMap<String, Object>();
    m.put("logFont", new Font("Monospaced", Font.PLAIN, 12));
    m.put("cellFont", new Font("SansSerif", Font.PLAIN, 24));
    m.put("sumCageFont", new Font("SansSerif", Font.PLAIN, 9));
    m.put("kenkenFont", new Font("SansSerif", Font.BOLD, 10));

    m.put("cellTextUnsolvedColor", new Color(0x4060c0));
    m.put("cellUnsolvedBackgroundColor", Color.WHITE);
    m.put("cellTextUnsolvedHighlightColor", new Color(0x203080));
    m.put("cellUnsolvedHighlightBackgroundColor", new Color(0xfff0a0));
    m.put("cellUnsolvedHighlight2BackgroundColor", new Color(0xffb0b0));
    m.put("cellTextSolvedColor", new Color(0x2050d0));
    m.put("cellSolvedBackgroundColor", Color.WHITE);
    m.put("cellTextSolvedHighlightColor", new Color(0x1030a0));
    m.put("cellSolvedHighlightBackgroundColor", new Color(0xfff0a0));
    m.put("cellTextGivenColor", Color.BLACK);
    m.put("cellGivenBackgroundColor", new Color(0xf0f0f0));
    m.put("cellTextGivenHighlightColor", Color.BLACK);
    m.put("cellGivenHighlightBackgroundColor", new Color(0xffe890));

    m.put("rectangularBlockStroke", new BasicStroke(2.5f));
    m.put("blockStrokeColor", Color.BLACK);
    m.put("jigsawBlockStroke", new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    m.put("jigsawBlockStrokeColor", new Color(0x202020));
    m.put("windokuStroke", new BasicStroke(1.5f));
    m.put("windokuStrokeColor", new Color(0x808080));
    m.put("windokuBackgroundColor", new Color(0xe0f0e0));
    m.put("sumCageStroke", new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                                           new float[] {3f, 2f}, 0f));
    m.put("sumCageStrokeColor", new Color(0x404040));
    m.put("twinCageStroke", new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                                            new float[] {1f, 2f}, 0f));
    m.put("twinCageStrokeColor", new Color(0x8040a0));
    m.put("twinCageBackgroundColor", new Color(0xf4ecf8));
    m.put("kenkenStroke", new BasicStroke(2f));
    m.put("kenkenStrokeColor", new Color(0x303030));
    m.put("renbanStroke", new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    m.put("renbanStrokeColor", new Color(0xc080c0));
    m.put("diagonalStroke", new BasicStroke(1f));
    m.put("diagonalStrokeColor", new Color(0x6080ff));
    m.put("greaterThanStroke", new BasicStroke(1.5f));
    m.put("greaterThanStrokeColor", new Color(0x606060));
    m.put("consecutiveStroke", new BasicStroke(2f));
    m.put("consecutiveStrokeColor", new Color(0x404040));
    m.put("strongLinkStroke", new BasicStroke(1.5f));
    m.put("strongLinkStrokeColor", new Color(0x00a000));
    m.put("weakLinkStroke", new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                                            new float[] {4f, 3f}, 0f));
    m.put("weakLinkStrokeColor", new Color(0xc00000));
    m.put("linkEndStroke", new BasicStroke(1f));
    m.put("linkEndStrokeColor", new Color(0x008000));

    m.put("overlappingBackgroundColor", new Color(0xe8e8ff));
    m.put("bossdokuBackgroundColor", new Color(0xfff0e0));
    m.put("extraGroupColorList", new Color[] {
        new Color(0xffd0d0), new Color(0xd0ffd0), new Color(0xd0d0ff), new Color(0xffffc0),
        new Color(0xffd0ff), new Color(0xc0ffff), new Color(0xffe0c0), new Color(0xe0c0ff),
        new Color(0xc0e0c0)});
    m.put("splitCageColorList", new Color[] {
        new Color(0xfff4c0), new Color(0xd8f0ff), new Color(0xe0ffd8), new Color(0xffe0f0),
        new Color(0xf0e0ff), new Color(0xffe8d0)});
    defaultDisplayProperties = m;
  }

  public static Object getDisplayProperty(String key) {
    return Prefs.get(key, defaultDisplayProperties.get(key));
  }

  /** A value equal to the default removes the stored one, so the default applies again. */
  public static void setDisplayProperty(String key, Object value) {
    Object def = defaultDisplayProperties.get(key);
    if (value == null || Prefs.isDefault(key, value)
        || (def instanceof Color[] && java.util.Arrays.equals((Color[]) def, (Object[]) value)))
      Prefs.remove(key);
    else
      Prefs.put(key, value);
  }

  // ---------------------------------------------------------------------------------------------
  // Look and feel

  /** Menus not shown now are outside every window's component tree. */
  static void updateStaticHiddenUI() {
    if (sMainMenuBar != null) {
      SwingUtilities.updateComponentTreeUI(sMainMenuBar);
      updateMenusUI(sMainMenuBar);
    }
    if (sCellPrefMenu != null) {
      SwingUtilities.updateComponentTreeUI(sCellPrefMenu);
      updateMenuUI(sCellPrefMenu);
    }
    warningIcon = UIManager.getIcon("OptionPane.warningIcon");
  }

  /** The window's closed menus: their pop-ups are not in its component tree. */
  void updateHiddenUI() {
    updateMenusUI(getJMenuBar());
  }

  static void updateMenusUI(JMenuBar bar) {
    for (int i = 0; bar != null && i < bar.getMenuCount(); i++)
      updateMenuUI(bar.getMenu(i));
  }

  static void updateMenuUI(JMenu menu) {
    SwingUtilities.updateComponentTreeUI(menu.getPopupMenu());
    Component[] items = menu.getMenuComponents();
    for (int i = 0; i < items.length; i++)
      if (items[i] instanceof JMenu)
        updateMenuUI((JMenu) items[i]);
  }

  // ---------------------------------------------------------------------------------------------
  // Actions

  /** The window a command acts on: the one its menu item or component is in, else the active one. */
  static DocFrame getDocFrame(ActionEvent e) {
    Object src = e != null ? e.getSource() : null;
    while (src instanceof Component) {
      if (src instanceof DocFrame)
        return (DocFrame) src;
      if (src instanceof JPopupMenu) {
        src = ((JPopupMenu) src).getInvoker();
        continue;
      }
      Component c = (Component) src;
      src = c.getParent();
      if (src == null && c instanceof Window)
        src = ((Window) c).getOwner();
    }
    return activeDocFrame();
  }

  /** A menu command that acts on a document window. */
  abstract static class DocAction extends WelvaVex.CmdAction {
    DocAction(String cmd) {
      super(cmd, sDocActionMap, sDocInputMap);
    }

    public void actionPerformed(ActionEvent e) {
      DocFrame doc = getDocFrame(e);
      if (doc != null)
        perform(doc);
    }

    abstract void perform(DocFrame doc);
  }

  /** A document command that changes the grid: refused while a thread works on it. */
  abstract static class GridAction extends DocAction {
    GridAction(String cmd) {
      super(cmd);
    }

    public void actionPerformed(ActionEvent e) {
      DocFrame doc = getDocFrame(e);
      if (doc != null && !doc.isBusy())
        perform(doc);
    }
  }

  /** A design command on the selected cells. */
  static class SelectionDesignAction extends GridAction {
    final int minCells, maxCells;
    final DesignEdit design;

    SelectionDesignAction(String cmd, int minCells, int maxCells, DesignEdit design) {
      super(cmd);
      this.minCells = minCells;
      this.maxCells = maxCells;
      this.design = design;
    }

    void perform(DocFrame doc) {
      doc.designOnSelection((String) getValue(ACTION_COMMAND_KEY), minCells, maxCells, design);
    }
  }

  static class RemoveDesignAction extends GridAction {
    final DesignRemove remover;

    RemoveDesignAction(String cmd, DesignRemove remover) {
      super(cmd);
      this.remover = remover;
    }

    void perform(DocFrame doc) {
      doc.designRemove((String) getValue(ACTION_COMMAND_KEY), remover);
    }
  }

  static class TransformAction extends GridAction {
    final byte code;

    TransformAction(String cmd, int code) {
      super(cmd);
      this.code = (byte) code;
    }

    void perform(DocFrame doc) {
      doc.transform(code);
    }
  }

  /**
   * A grid command for any value key: its key stroke is stored with VK_NUMBER_SIGN and the view
   * calls performWithValue with the value typed.
   */
  public abstract static class ValuePrototypeAction extends WelvaVex.CmdAction {
    public ValuePrototypeAction(String cmd) {
      super(cmd, sGridActionMap, sGridInputMap);
    }

    public abstract void performWithValue(GridView view, int value);

    /** From a menu there is no value to act with. */
    public void actionPerformed(ActionEvent e) {}
  }

  /** A grid command acting on the view that sent it, or on the active window's view. */
  abstract static class GridViewAction extends WelvaVex.CmdAction {
    GridViewAction(String cmd) {
      super(cmd, sGridActionMap, sGridInputMap);
    }

    public void actionPerformed(ActionEvent e) {
      GridView view = null;
      if (e != null && e.getSource() instanceof GridView) {
        view = (GridView) e.getSource();
      } else {
        DocFrame doc = getDocFrame(e);
        if (doc != null)
          view = doc.mGridView;
      }
      if (view != null)
        perform(view);
    }

    abstract void perform(GridView view);
  }

  static class MoveAction extends GridViewAction {
    final int dCol, dRow;
    final boolean extend;

    MoveAction(String cmd, int dCol, int dRow, boolean extend) {
      super(cmd);
      this.dCol = dCol;
      this.dRow = dRow;
      this.extend = extend;
    }

    void perform(GridView view) {
      view.moveSelection(dCol, dRow, extend);
    }
  }

  static void createActions() {
    sDocActionMap = new ActionMap();
    sDocInputMap = new InputMap();
    sGridActionMap = new ActionMap();
    sGridInputMap = new InputMap();

    // File
    new DocAction("Open") {
      void perform(DocFrame doc) { doc.doOpen(); }
    };
    new DocAction("Save") {
      void perform(DocFrame doc) { doc.save(); }
    };
    new DocAction("SaveAs") {
      void perform(DocFrame doc) { doc.saveAs(); }
    };

    // Edit
    new GridAction("Undo") {
      void perform(DocFrame doc) { doc.undo(); }
    };
    new GridAction("Redo") {
      void perform(DocFrame doc) { doc.redo(); }
    };
    new DocAction("CopyDefinition") {
      void perform(DocFrame doc) { doc.copyText(doc._grid.toDefinitionString(true, true)); }
    };
    new DocAction("CopySolution") {
      void perform(DocFrame doc) {
        try {
          doc.copyText(doc._grid.toSolutionString(true));
        } catch (Exception ex) {
          doc.setErrorMessage(ex);
        }
      }
    };
    new DocAction("CopyCandidates") {
      void perform(DocFrame doc) { doc.copyText(doc._grid.toCandidatesString(true)); }
    };
    new GridAction("Paste") {
      void perform(DocFrame doc) { doc.paste(); }
    };

    // Design
    new GridAction("NewGrid") {
      void perform(DocFrame doc) { new GridSettingsDialog(doc).setupWithDoc(doc); }
    };
    new GridAction("NewCage") {
      void perform(DocFrame doc) { doc.newCage(); }
    };
    new SelectionDesignAction("AddIrregularBlock", 1, Integer.MAX_VALUE, new DesignEdit() {
      public void apply(GridModel grid, Collection cells) throws Exception {
        grid.addIrregularBlock(cells);
      }
    });
    new SelectionDesignAction("AddExtraGroup", 1, Integer.MAX_VALUE, new DesignEdit() {
      public void apply(GridModel grid, Collection cells) throws Exception {
        grid.addExtraGroup(cells);
      }
    });
    new SelectionDesignAction("AddExtraDiagonal", 2, Integer.MAX_VALUE, new DesignEdit() {
      public void apply(GridModel grid, Collection cells) throws Exception {
        grid.addExtraDiagonal(grid.newCellSet(cells));
      }
    });
    new SelectionDesignAction("AddRenban", 2, Integer.MAX_VALUE, new DesignEdit() {
      public void apply(GridModel grid, Collection cells) throws Exception {
        grid.addRenban(cells);
      }
    });
    new SelectionDesignAction("AddBossdoku", 1, Integer.MAX_VALUE, new DesignEdit() {
      public void apply(GridModel grid, Collection cells) throws Exception {
        grid.addBossdoku(grid.newCellSet(cells));
      }
    });
    new SelectionDesignAction("AddGreaterThan", 2, 2, new DesignEdit() {
      public void apply(GridModel grid, Collection cells) throws Exception {
        CellModel[] two = (CellModel[]) cells.toArray(new CellModel[2]);
        grid.addGreaterThan(two[0], two[1]);
      }
    });
    new RemoveDesignAction("RemoveRectangularBlocks", new DesignRemove() {
      public boolean remove(GridModel grid) { return grid.removeRectangularBlocks(); }
    });
    new RemoveDesignAction("RemoveExtraGroups", new DesignRemove() {
      public boolean remove(GridModel grid) throws Exception {
        String kind = grid.getConstraintsCollectionKind(GridModel.EXTRA_GROUPS_ID);
        // Groups the user drew have no kind: the whole collection goes.
        if (kind == null)
          return grid.removeConstraintsCollection(GridModel.EXTRA_GROUPS_ID, true);
        return grid.removeExtraGroups(kind);
      }
    });
    new RemoveDesignAction("RemoveWindokuGroups", new DesignRemove() {
      public boolean remove(GridModel grid) { return grid.removeWindokuGroups(); }
    });
    new RemoveDesignAction("RemoveAllLessThan", new DesignRemove() {
      public boolean remove(GridModel grid) { return grid.removeAllLessThan(); }
    });
    new RemoveDesignAction("RemoveNonConsecutives", new DesignRemove() {
      public boolean remove(GridModel grid) throws Exception {
        String kind = grid.getConstraintsCollectionKind("nonConsecutives");
        return kind != null && grid.removeNonConsecutives(kind);
      }
    });
    new RemoveDesignAction("RemoveBossdoku", new DesignRemove() {
      public boolean remove(GridModel grid) { return grid.removeBossdoku(); }
    });
    new RemoveDesignAction("RemoveAntiChess", new DesignRemove() {
      public boolean remove(GridModel grid) throws Exception {
        String kind = grid.getConstraintsCollectionKind(GridModel.ANTI_CHESS_ID);
        return kind != null && grid.removeAntiChess(kind);
      }
    });
    new RemoveDesignAction("RemoveDomains", new DesignRemove() {
      public boolean remove(GridModel grid) throws Exception {
        String kind = grid.getConstraintsCollectionKind(GridModel.DOMAINS_ID);
        return kind != null && grid.removeDomains(kind);
      }
    });
    // Transform kinds as MyTransform numbers them (Polyomino's kinds 1..7).
    new TransformAction("MirrorLeftRight", 1);
    new TransformAction("MirrorUpDown", 2);
    new TransformAction("HalfTurn", 3);
    new TransformAction("Transpose", 4);
    new TransformAction("TurnClockwise", 5);
    new TransformAction("TurnCounterclockwise", 6);
    new TransformAction("AntiTranspose", 7);

    // Solve
    new GridAction("Clue") {
      void perform(DocFrame doc) { doc.runSolversInMode(AbstractSolver.SolverGetClueMode); }
    };
    new GridAction("BigClue") {
      void perform(DocFrame doc) { doc.runSolversInMode(AbstractSolver.SolverGetBigClueMode); }
    };
    new GridAction("HighlightClue") {
      void perform(DocFrame doc) { doc.runSolversInMode(AbstractSolver.SolverHighlightAnyMode); }
    };
    new GridAction("Deduce") {
      void perform(DocFrame doc) {
        doc.reloadSolvers();
        doc.deduceStep(true);
      }
    };
    new GridAction("SolveTechniques") {
      void perform(DocFrame doc) { doc.solveWithTechniques(); }
    };
    new GridAction("CountSolutions") {
      void perform(DocFrame doc) { doc.dlxSolve(true); }
    };
    new GridAction("SolveDLX") {
      void perform(DocFrame doc) { doc.dlxSolve(false); }
    };
    new GridAction("Generate") {
      void perform(DocFrame doc) { doc.generate(false); }
    };

    // Highlight
    new DocAction("HighlightCandidates") {
      void perform(DocFrame doc) {
        if (doc.mPossibilityHighlighter == null)
          doc.mPossibilityHighlighter = new PossibilityHighlighter(doc);
        doc.highlightValue(doc.mPossibilityHighlighter, "ChooseValueMsg", false);
      }
    };
    new DocAction("HighlightMustInclude") {
      void perform(DocFrame doc) {
        if (doc.mMustIncludeHighlighter == null)
          doc.mMustIncludeHighlighter = new MustIncludeHighlighter(doc);
        doc.highlightValue(doc.mMustIncludeHighlighter, "ChooseValueMsg", false);
      }
    };
    new DocAction("HighlightCombinationCount") {
      void perform(DocFrame doc) {
        if (doc.mCombinationCountHighlighter == null)
          doc.mCombinationCountHighlighter = new CombinationCountHighlighter(doc);
        doc.highlightValue(doc.mCombinationCountHighlighter, "ChooseCountMsg", true);
      }
    };
    WelvaVex.CmdAction strongLinks = new DocAction("ShowStrongLinks") {
      void perform(DocFrame doc) {
        setBooleanProperty("ShowStrongLinks", !ShowStrongLinks);
        setSelected(ShowStrongLinks);
        if (doc.mPossibilityHighlighter != null)
          doc.mPossibilityHighlighter.highlight();
        doc.mGridView.repaintStrongLinks();
      }
    };
    strongLinks.setSelected(ShowStrongLinks);
    new DocAction("HighlightNone") {
      void perform(DocFrame doc) {
        doc.highlightNone();
        doc.clearMessage();
      }
    };

    // Grid commands (Preferences > Key Bindings > Grid)
    new MoveAction("MoveUp", 0, -1, false);
    new MoveAction("MoveDown", 0, 1, false);
    new MoveAction("MoveLeft", -1, 0, false);
    new MoveAction("MoveRight", 1, 0, false);
    new MoveAction("ExtendUp", 0, -1, true);
    new MoveAction("ExtendDown", 0, 1, true);
    new MoveAction("ExtendLeft", -1, 0, true);
    new MoveAction("ExtendRight", 1, 0, true);
    new GridViewAction("ClearValue") {
      void perform(GridView view) { view.setValueOfSelection(0); }
    };
    new ValuePrototypeAction("SetValue") {
      public void performWithValue(GridView view, int value) {
        view.setValueOfSelection(value);
      }
    };
    new ValuePrototypeAction("ToggleCandidate") {
      public void performWithValue(GridView view, int value) {
        view.toggleCandidateOfSelection(value);
      }
    };
    // Set last, so a document stroke is checked for duplicates in its own map only.
    sDocInputMap.setParent(WelvaVex.sAppInputMap);
    sDocActionMap.setParent(WelvaVex.sAppActionMap);
  }

  static Action docAction(String cmd) {
    Action a = sDocActionMap.get(cmd);
    return a != null ? a : WelvaVex.getAppAction(cmd);
  }

  private static JMenu menu(String nameKey, String[] cmds) {
    JMenu menu = new JMenu(WelvaVex.getResString(nameKey));
    addItems(menu, cmds);
    return menu;
  }

  /** null adds a separator. */
  private static void addItems(JMenu menu, String[] cmds) {
    for (int i = 0; i < cmds.length; i++) {
      if (cmds[i] == null)
        menu.addSeparator();
      else
        menu.add(new WelvaVex.MyMenuItem(docAction(cmds[i])));
    }
  }

  /** The menus of a window, and of the static sMainMenuBar. */
  static JMenuBar createMenuBar() {
    JMenuBar bar = new JMenuBar();
    bar.add(menu("FileMenu", new String[] {
        WelvaVex.CMD_NEW_WINDOW, "Open", null, "Save", "SaveAs", null,
        WelvaVex.CMD_CLOSE_WINDOW, WelvaVex.CMD_EXIT}));
    bar.add(menu("EditMenu", new String[] {
        "Undo", "Redo", null, "CopyDefinition", "CopySolution", "CopyCandidates", "Paste"}));

    JMenu design = menu("DesignMenu", new String[] {
        "NewGrid", null, "NewCage", "AddIrregularBlock", "AddExtraGroup", "AddExtraDiagonal",
        "AddRenban", "AddBossdoku", "AddGreaterThan", null});
    design.add(menu("RemoveMenu", new String[] {
        "RemoveRectangularBlocks", "RemoveExtraGroups", "RemoveWindokuGroups",
        "RemoveAllLessThan", "RemoveNonConsecutives", "RemoveBossdoku", "RemoveAntiChess",
        "RemoveDomains"}));
    final JMenu transform = menu("TransformMenu", new String[] {
        "TurnClockwise", "TurnCounterclockwise", "HalfTurn", null, "MirrorLeftRight", "MirrorUpDown",
        "Transpose", "AntiTranspose"});
    // Each turn or mirror is enabled when the window's grid allows it.
    transform.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        DocFrame doc = getDocFrame(new ActionEvent(transform, ActionEvent.ACTION_PERFORMED, null));
        for (Component c : transform.getMenuComponents())
          if (c instanceof JMenuItem && ((JMenuItem) c).getAction() instanceof TransformAction)
            c.setEnabled(doc == null || doc._grid.canAffineTransform(
                ((TransformAction) ((JMenuItem) c).getAction()).code));
      }
      public void menuDeselected(MenuEvent e) {}
      public void menuCanceled(MenuEvent e) {}
    });
    design.add(transform);
    bar.add(design);

    JMenu solve = menu("SolveMenu", new String[] {
        "Clue", "BigClue", "HighlightClue", "Deduce", "SolveTechniques", null});
    final JMenu techniques = new JMenu(WelvaVex.getResString("TechniquesMenu"));
    // The list is read each time the menu opens, so changes from Preferences show at once.
    techniques.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        fillTechniquesMenu(techniques);
      }
      public void menuDeselected(MenuEvent e) {}
      public void menuCanceled(MenuEvent e) {}
    });
    solve.add(techniques);
    addItems(solve, new String[] {null, "CountSolutions", "SolveDLX", null, "Generate"});
    bar.add(solve);

    JMenu highlight = menu("HighlightMenu", new String[] {
        "HighlightCandidates", "HighlightMustInclude", "HighlightCombinationCount"});
    highlight.add(new WelvaVex.MyCheckBoxMenuItem(docAction("ShowStrongLinks")));
    addItems(highlight, new String[] {null, "HighlightNone"});
    bar.add(highlight);

    bar.add(menu("OptionsMenu", new String[] {WelvaVex.CMD_PREFERENCES}));
    JMenu window = menu("WindowMenu", new String[] {
        WelvaVex.CMD_MINIMIZE_WINDOW, WelvaVex.CMD_ZOOM_WINDOW, null,
        WelvaVex.CMD_BRING_ALL_TO_FRONT});
    window.addMenuListener(WelvaVex.sWindowMenuListener);
    bar.add(window);
    bar.add(menu("HelpMenu", new String[] {
        WelvaVex.CMD_HELP, WelvaVex.CMD_VISIT_WEB_SITE, null, WelvaVex.CMD_ABOUT}));
    return bar;
  }

  static void fillTechniquesMenu(JMenu menu) {
    menu.removeAll();
    AbstractSolver[] solvers = AbstractSolver.getSolverList();
    for (int i = 0; i < solvers.length; i++) {
      final String page = solvers[i].getHelpPage();
      // Each technique's item opens its help page.
      Action a = new AbstractAction(solvers[i].getName()) {
        public void actionPerformed(ActionEvent e) {
          HelpFrame.showPage(page);
        }
      };
      a.putValue(WelvaVex.ACTION_HELP_PAGE, page);
      a.setEnabled(page != null);
      menu.add(new JMenuItem(a));
    }
  }

  static JMenu createCellPrefMenu() {
    JMenu menu = new JMenu(WelvaVex.getResString("GridCommandsMenu"));
    String[] cmds = {"MoveUp", "MoveDown", "MoveLeft", "MoveRight", "ExtendUp", "ExtendDown",
                     "ExtendLeft", "ExtendRight", "ClearValue", "SetValue", "ToggleCandidate"};
    for (int i = 0; i < cmds.length; i++)
      menu.add(new WelvaVex.MyMenuItem(sGridActionMap.get(cmds[i])));
    return menu;
  }

  public static MenuElement getCellPrefMenu() {
    return sCellPrefMenu;
  }

  /** Runs a menu command on this window as its menu item would. */
  void perform(String cmd) {
    docAction(cmd).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
  }
}
