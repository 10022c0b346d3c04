/*
 * Base class for the solvers. Each subclass implements runInMode: highlight and highlightOrClue
 * call it for display, and deduce calls it to change the grid. This class also handles the shared
 * size range, the active flag, drag-and-drop transfer and the stored solver list. getSolverList
 * fills a static list once, trying in turn a legacy preference, the XML file in the working
 * directory and the built-in default list, and gives each caller a deep copy. setSolverList
 * replaces that list, and a shutdown hook writes it back at exit, deleting the file when the list
 * equals the defaults. setupAllMinSize runs after every build or read, so each solver's minimum
 * size starts above the maximum of earlier solvers of the same class.
 */
package welvavex;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AbstractSolver extends AbstractHighlighter implements Cloneable, Serializable, Transferable {
    /**
     * Largest size this solver handles. It is the only field declared here that is not transient,
     * so it is the one kept when a solver goes through Java serialization; a value of zero or
     * below is replaced by the default in setupMinSize.
     */
    protected int _maxSize = Integer.MAX_VALUE;
    /**
     * Smallest size to check, normally computed by setupMinSize from earlier solvers rather than
     * set directly. Because it is transient and the class is Serializable, a deserialized solver
     * gets 0 here, not 1, since field initializers do not run during deserialization.
     */
    protected transient int _minSize = 1;
    /**
     * Reset to zero by clone, and saved and restored by SaveState.
     */
    protected transient int _numSolve = 0;
    /**
     * Read from and written as the generate-min attribute. It and _generateMax are written only
     * when they form a range (min not above max) and differ from 0 and Integer.MAX_VALUE.
     */
    protected transient int _generateMin = 0;
    protected transient int _generateMax = Integer.MAX_VALUE;
    /**
     * Filled lazily from getDefaultID by getID, or read from the id attribute.
     */
    protected transient String _id = null;

    /* Constructors. */

    public AbstractSolver() {
        // Setup defaults
        _maxSize = getDefaultMaxSize();
        // Like the getDefaultMaxSize call above, this is a virtual call, so a subclass override
        // runs before that subclass's own field initializers have run.
        _minSize = getDefaultMinSize();
    }

    public AbstractSolver(int maxSize) {
        // The given maximum is stored as is; zero or a negative value is later replaced by
        // getDefaultMaxSize in setupMinSize.
        _maxSize = maxSize;
        _minSize = getDefaultMinSize();
    }

    public boolean hasPatternSize() {
        return false;
    }

    public int getDefaultMinSize() {
        return 1;
    }

    public int getDefaultMaxSize() {
        return Integer.MAX_VALUE;
    }

    /**
     * The bounds a user may choose default to the solver's default sizes unless a subclass
     * overrides them.
     */
    public int getMinMinSize() {
        return getDefaultMinSize();
    }

    public int getMaxMaxSize() {
        return getDefaultMaxSize();
    }

    /**
     * Raise _minSize above the _maxSize of every earlier active solver of the same kind
     * in the given list, so this solver only checks the sizes those solvers don't cover.
     * <p>
     * Only the solvers before this one in the array are considered.
     * </p>
     */
    public void setupMinSize(AbstractSolver[] array) {

        // A non-positive maximum falls back to the default size.
        if (_maxSize <= 0) {
            _maxSize = getDefaultMaxSize();
        }

        // This also covers a deserialized solver, whose transient _minSize arrives as 0.
        if (_minSize <= 0) {
            _minSize = getDefaultMinSize();
        }

        // There is nothing left to narrow: the minimum is clamped to the maximum, so the range
        // holds one size.
        if (_minSize >= _maxSize) {
            _minSize = _maxSize;
            return;
        }

        // Earlier solvers are met in array order, and the scan stops once the range has shrunk to
        // a single size. Example: this solver has max 5 and min 1, and earlier solvers of the same
        // class have max 2 and then max 4; min becomes 3, then 5. In the reverse order, max 4
        // gives min 5 first and ends the scan, so the result is the same.
        for (int i = 0; i < array.length && _minSize < _maxSize; ++i) {
            final AbstractSolver prev = array[i];
            // Only solvers before this one count; if this solver is not in the array, every entry
            // is scanned.
            if (prev == this) break;
            if (!prev.isActive()) continue;
            if (!sameKind(prev)) continue;
            // Skip an earlier solver whose maximum lies below the current minimum, since those
            // sizes are already excluded. Also skip one whose maximum reaches this solver's
            // maximum, since raising the minimum past it would leave no range.
            if (prev._maxSize <= _minSize - 1 || prev._maxSize >= _maxSize) continue;
            // The starting value is whatever _minSize already holds, so a repeated call never
            // lowers a minimum raised before. Because prev._maxSize is below _maxSize here, the
            // result stays at or below _maxSize.
            _minSize = prev._maxSize + 1;
        }
    }

    /**
     * Setup the _minSize field for all solvers, based on each's _maxSize and _flags.
     * This requires knowing the order specified in the given array.
     * <p>
     * Scan in the order given by the array, and for each, call its setupMinSize() method passing the array.
     * </p>
     */
    public static void setupAllMinSize(AbstractSolver[] array) {

        // Running in array order matters: an earlier solver's non-positive _maxSize is replaced by
        // its default during its own call, before later solvers compare against it.
        for (int i = 0; i < array.length; ++i) {
            array[i].setupMinSize(array);
        }
    }

    public abstract String getDefaultID();

    public String getID() {
        // The default is fetched on first use and stored, so later calls return the same string
        // unless an id was read from a file.
        if (_id == null) _id = getDefaultID();
        return _id;
    }

    /**
     * Does the solver's work in one of the mode constants below. highlight, highlightOrClue and
     * deduce all call it, and only deduce lets a conflict reach its caller.
     */
    public abstract boolean runInMode(int mode) throws GridModel.ConflictException;

    public boolean highlightOrClue(int mode) {
        try {
            return runInMode(mode);
        } catch (GridModel.ConflictException e) {
            // A conflict found while highlighting or giving a clue is reported through the
            // document's error message and counted as no result.
            _doc.setErrorMessage(e);
            return false;
        }
    }

    /**
     * Same as highlightOrClue in SolverHighlightAnyMode, so a conflict is reported rather than
     * thrown.
     */
    public final boolean highlight() {
        return highlightOrClue(SolverHighlightAnyMode);
    }

    /**
     * Live highlighting is switched off for the whole deduction and switched back on in finally,
     * even when a conflict is thrown, and only if it was on before.
     */
    public final boolean deduce() throws GridModel.ConflictException {
        boolean liveHighlight;
        if ((liveHighlight = isLiveHighlight())) setLiveHighlight(false);
        try {
            boolean result = runInMode(SolverDeduceMode);
            // The grid is checked for conflicts only when the solver reports that it did
            // something.
            if (result) _doc._grid.checkConflicts();
            return result;
        } catch (GridModel.ConflictException e) {
            // Wraps the conflict with this solver's name, so the caller can tell which solver hit
            // it.
            throw new GridModel.ConflictException(getName(), e);
        } finally {
            if (liveHighlight) setLiveHighlight(true);
        }
    }

    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }

    public String getHelpPage() {
        return "solvers.html";
    }

    /**
     * Returns whether or not this solver should be enabled or greyed out by the gui.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns whether or not this solver is active (flag bit 1).
     * The active property is saved with the solvers' list.
     */
    public boolean isActive() {
        return (_flags & 1) != 0;
    }

    /**
     * Set the active status of this solver.
     *
     * @return whether or not the active status changed.
     */
    public boolean setActive(boolean newActive) {
        if (setFlag(1, newActive)) {
            // Deactivating also turns live highlighting off; activating leaves live highlighting
            // as it is.
            if (!newActive && isLiveHighlight()) {
                setLiveHighlight(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds one deduction message across several calls. Pass null to start a new buffer beginning
     * with "-> ", then pass the returned buffer back, so each further cell is appended after a
     * comma separator.
     */
    public static StringBuffer appendDeduceMsg(CellModel cell, StringBuffer deductions) {
        if (deductions == null) {
            deductions = new StringBuffer("-> ");
        } else {
            deductions.append(", ");
        }
        deductions.append(cell.getDisplayName());
        // A fixed cell shows its value, a cell with one candidate left shows that candidate, and
        // any other cell shows its candidate set in braces.
        if (cell.isFixed()) {
            deductions.append(" = ").append(cell._grid.stringForValue(cell._value));
        } else if (cell._possibilities.count() == 1) {
            deductions.append(" = ").append(cell._grid.stringForValue(cell._possibilities.lowest()));
        } else {
            deductions.append(" = {").append(cell._grid.stringForPossibilities(cell._possibilities)).append('}');
        }
        return deductions;
    }

    /**
     * Same as the two-argument form, except that a new buffer starts with the candidate text, if
     * not null, before " -> ". The candidate is ignored when a buffer is passed in.
     */
    public static StringBuffer appendDeduceMsg(String candidate, CellModel cell, StringBuffer deductions) {
        if (deductions == null) {
            deductions = new StringBuffer();
            if (candidate != null) deductions.append(candidate);
            deductions.append(" -> ");
        } else {
            deductions.append(", ");
        }
        deductions.append(cell.getDisplayName());
        if (cell.isFixed()) {
            deductions.append(" = ").append(cell._grid.stringForValue(cell._value));
        } else if (cell._possibilities.count() == 1) {
            deductions.append(" = ").append(cell._grid.stringForValue(cell._possibilities.lowest()));
        } else {
            deductions.append(" = {").append(cell._grid.stringForPossibilities(cell._possibilities)).append('}');
        }
        return deductions;
    }

    /* Modes for runInMode(). */

    public static final int SolverHighlightMode = 0;
    /**
     * Mode values passed to runInMode. deduce uses SolverDeduceMode and highlight uses
     * SolverHighlightAnyMode; callers of highlightOrClue choose any mode.
     */
    public static final int SolverGetClueMode = 1;
    public static final int SolverGetBigClueMode = 2;
    public static final int SolverDeduceMode = 3;
    public static final int SolverHighlightAnyMode = 4;
    public static final String helpPage = "solvers.html";

    /* Data transfer for use by drag'n'drop. */

    class MyTransferData {
        /**
         * Returns the solver that created this inner instance, so a drop target reaches the
         * dragged solver through the wrapper.
         */
        AbstractSolver getSolver() {
            return AbstractSolver.this;
        }
    }

    /**
     * myTransferDataClass is declared later without an initializer, so the class stored here
     * during static initialization is not reset when that declaration is reached. A class name
     * that cannot be found becomes a NoClassDefFoundError, which fails class initialization.
     */
    public static final DataFlavor solverDataFlavor = new DataFlavor(AbstractSolver.myTransferDataClass == null
            ? (AbstractSolver.myTransferDataClass = classForName("welvavex.AbstractSolver$MyTransferData"))
            : AbstractSolver.myTransferDataClass,
            "welvavex solver");

    /**
     * Carries an array of solvers for a list drag; getTransferData returns the wrapper itself, and
     * the receiver then calls getSolvers.
     */
    static class MyListTransferData implements Transferable {

        /**
         * The array is held as given; createListTransferData passes a fresh array, though the
         * solver objects in it are shared with the caller's array.
         */
        final AbstractSolver[] mSolvers;

        MyListTransferData(AbstractSolver[] array) {
            mSolvers = array;
        }

        public AbstractSolver[] getSolvers() {
            return mSolvers;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { solverListDataFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.match(solverListDataFlavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Any flavor other than the list flavor is refused with UnsupportedFlavorException.
            if (!flavor.match(solverListDataFlavor)) throw new UnsupportedFlavorException(flavor);
            return this;
        }
    }

    /**
     * Built the same way as solverDataFlavor, from the later-declared myListTransferDataClass.
     */
    public static final DataFlavor solverListDataFlavor = new DataFlavor(AbstractSolver.myListTransferDataClass == null
            ? (AbstractSolver.myListTransferDataClass = classForName("welvavex.AbstractSolver$MyListTransferData"))
            : AbstractSolver.myListTransferDataClass,
            "welvavex solvers list");

    /**
     * Java serialization checks this value when reading, and a serialized solver written under
     * another value fails to read.
     */
    static final long serialVersionUID = 2L;

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { solverDataFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.match(solverDataFlavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!flavor.match(solverDataFlavor)) throw new UnsupportedFlavorException(flavor);
        // Each call makes a new wrapper bound to this solver.
        return this.new MyTransferData();
    }

    public static MyListTransferData createListTransferData(Object[] array) {
        // Null or empty input yields a wrapper holding an empty array rather than null.
        if (array == null || array.length == 0) return new MyListTransferData(new AbstractSolver[0]);
        // Only the first element's type is checked; a later element that is not an AbstractSolver
        // makes System.arraycopy throw ArrayStoreException.
        if (!(array[0] instanceof AbstractSolver)) throw new IllegalArgumentException();
        AbstractSolver[] arrayCopy = new AbstractSolver[array.length];
        System.arraycopy(array, 0, arrayCopy, 0, array.length);
        return new MyListTransferData(arrayCopy);
    }

    /**
     * Test whether or not the given solver is the same kind of solver as this.
     *
     * @return true only if this and otherSolver are of identical classes.
     */
    public boolean sameKind(AbstractSolver otherSolver) {
        // Requires an exact class match, so a subclass counts as a different kind, while solvers
        // of one class with different sizes are the same kind.
        return otherSolver.getClass() == this.getClass();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (obj.getClass() != this.getClass()) return false;

        AbstractSolver solver = (AbstractSolver) obj;
        // Only the class, flag bit 1 (active) and _maxSize take part; _minSize, _id, the generate
        // bounds and the other flag bits are ignored. Arrays.equals relies on this when the
        // current list is compared with the default list.
        return ((_flags ^ solver._flags) & 1) == 0 && (_maxSize == solver._maxSize);
    }

    @Override
    public int hashCode() {
        // Built from the class and _maxSize, both of which equals requires to match, so equal
        // solvers hash alike.
        return getClass().hashCode() ^ (_maxSize);
    }

    @Override
    public Object clone() {
        AbstractSolver copy = (AbstractSolver) super.clone();
        // A copy starts with a zero solve count, and deepCopySolverList relies on clone for every
        // element.
        copy._numSolve = 0;
        return copy;
    }

    /* Saving and restoring the solve count and flags (flag bit 8 is left untouched). */

    public class SaveState {
        /**
         * Snapshot of the solve count and of every flag bit except 8, taken in the constructor.
         */
        int _savedNumSolve;
        int _savedFlags;

        public SaveState() {
            _savedNumSolve = _numSolve;
            _savedFlags = _flags & ~8;
        }

        /**
         * With swap false, the saved values are put back. With swap true, the current and saved
         * values trade places, so a second restore(true) returns to the state before the first. In
         * both cases bit 8 keeps its current value. Example: captured flags 9 give saved 1; if
         * flags are now 8, restore(true) sets flags to 9 and saved to 0.
         */
        public void restore(boolean swap) {
            if (swap) {
                int tmp = _numSolve;
                _numSolve = _savedNumSolve;
                _savedNumSolve = tmp;
                int tmp2 = _flags;
                _flags &= 8;
                _flags |= (_savedFlags & ~8);
                _savedFlags = (tmp2 & ~8);
            } else {
                _numSolve = _savedNumSolve;
                _flags &= 8;
                _flags |= (_savedFlags & ~8);
            }
        }
    }

    /**
     * Captures the state at the time of this call.
     */
    public SaveState getSaveState() {
        return this.new SaveState();
    }

    /* -----------------------------------------------------------
     * Read/Write XML.
     * ----------------------------------------------------------- */

    void setAttr(String name, String value) throws Exception {
        // Default handling for an attribute that readSolverList does not know: print a warning and
        // ignore it. An override may accept its own attributes; if it throws, readSolverList(Node)
        // returns null for the whole list.
        System.err.println("Warning: <solver class=\"" + getClass().getName()
                + "\"> with unknown attribute " + name);
    }

    void appendAttrs(StringBuffer buf) {
        // maxSize is omitted when it equals or exceeds the default, so reading such an entry keeps
        // the value the no-argument constructor set.
        if (_maxSize < getDefaultMaxSize()) buf.append(" maxSize=\"" + _maxSize + "\"");
        // id is always written, falling back to the default id, and is passed through
        // GeneratorSettings.escape.
        buf.append(" id=\"" + GeneratorSettings.escape(_id != null ? _id : getDefaultID()) + "\"");
        // Only inactive solvers get enabled="false"; on reading, a missing enabled attribute
        // leaves the flag as the constructor set it.
        if ((_flags & 1) == 0) buf.append(" enabled=\"false\"");
        // The generate bounds are written only when min is not above max, and each only when it
        // differs from its default of 0 or Integer.MAX_VALUE.
        if (_generateMin <= _generateMax) {
            if (_generateMin > 0) buf.append(" generate-min=\"" + _generateMin + "\"");
            if (_generateMax < Integer.MAX_VALUE)
                buf.append(" generate-max=\"" + _generateMax + "\"");
        }
    }

    public interface Uniqueness {
    }

    /* -----------------------------------------------------------
     * The list of active solvers.
     * ----------------------------------------------------------- */

    private static AbstractSolver[] sDefaultSolvers = null;

    /**
     * Get the list of default solvers in the order that they should be used.
     */
    public static AbstractSolver[] getDefaultSolverList() {
        // The default list is built once and cached. The returned array is the cache itself, so
        // callers must not change it; getSolverList works on deep copies of it.
        if (sDefaultSolvers != null) return sDefaultSolvers;

        // Order is significant because setupAllMinSize runs on this array: for a class listed more
        // than once, each entry's minimum size depends on the _maxSize of the active entries of
        // that class listed before it.
        sDefaultSolvers = new AbstractSolver[] {
            new FullHouseSolver(),
            new LastDigitSolver(),
            new NakedSingleSolver(),
            new HiddenSingleSolver(true),
            new InniesOutiesSolver(1),
            new SplitCagesSolver(1),
            new UniqueCombSolver(2),
            new NakedSubSetSolver(2),
            new HiddenSubSetSolver(2, true),
            new SameSetSolver(),
            new TwinNonetsSolver(),
            new LOLSolver(3),
            new LessThanSolver(),
            new NonConsecutiveSolver(),
            new HiddenSingleSolver(false),
            new UniqueCombSolver(3),
            new IntersectionSolver(true),
            new NakedSubSetSolver(3),
            new HiddenSubSetSolver(3, true),
            new LockedNonConsSolver(),
            new LOLSolver(5),
            new ExtraGroupSolver(false),
            new OddCombinationsSolver(2),
            new HiddenSubSetSolver(2, false),
            new OddCombinationsSolver(3),
            new HiddenSubSetSolver(3, false),
            new InniesOutiesSolver(2),
            new SplitCagesSolver(2),
            new MustIncludeSolver(),
            new UniqueCombSolver(4),
            new NakedSubSetSolver(4),
            new HiddenSubSetSolver(4, true),
            new OddCombinationsSolver(4),
            new HiddenSubSetSolver(4, false),
            new IntersectionSolver(false),
            new InniesOutiesSolver(3),
            new SplitCagesSolver(3),
            new OutiesMinusInniesSolver(2),
            new KillerNakedSubSetSolver(2),
            new ComplexHiddenSubSetSolver(2),
            new ConflictingCombinationSolver(2, true, true),
            new InniesOutiesSolver(4),
            new SplitCagesSolver(4),
            new OutiesMinusInniesSolver(3),
            new FishyCycleSolver(2),
            new PointingCellsSolver(2),
            new UniqueCombSolver(Integer.MAX_VALUE),
            new NakedSubSetSolver(Integer.MAX_VALUE),
            new HiddenSubSetSolver(Integer.MAX_VALUE, true),
            new OddCombinationsSolver(Integer.MAX_VALUE),
            new HiddenSubSetSolver(Integer.MAX_VALUE, false),
            new FishyCycleSolver(3),
            new PointingCellsSolver(3),
            new LockedCagesSolver(Integer.MAX_VALUE),
            new RemotePairSolver(),
            new GeneralNakedSubSetSolver(Integer.MAX_VALUE),
            new KillerNakedSubSetSolver(3),
            new ConflictingCombinationSolver(3, true, true),
            new SkyscraperSolver(),
            new TwoStringKiteSolver(),
            new FinnedFishSolver(2),
            new GeneralFishyCycleSolver(2),
            new TurbotFishSolver(2),
            new EmptyRectSolver(),
            new XYWingSolver(),
            new XYZWingSolver(),
            new YWingSolver(),
            new UniqueRectSolver(1),
            new UniqueRectSolver(2),
            new UniqueRectSolver(5),
            new UniqueRectSolver(3),
            new UniqueRectSolver(4),
            new UniqueRectSolver(6),
            new UniqueRectSolver(0),
            new BUG1Solver(),
            new FinnedFishSolver(3),
            new GroupedFishyCycleSolver(2),
            new GroupedTurbotFishSolver(2),
            new FishyCycleSolver(4),
            new FinnedFishSolver(4),
            new GeneralFishyCycleSolver(3),
            new TurbotFishSolver(3),
            new SueDeCoqSolver(6),
            new XYChainSolver(5),
            new GroupedFishyCycleSolver(3),
            new GroupedTurbotFishSolver(3),
            new XYChainSolver(3, true, false, false),
            new XYChainSolver(3, true, true, false),
            new ALS_XZSolver(5),
            new SueDeCoqSolver(Integer.MAX_VALUE),
            new ConflictingCombinationSolver(2, false, true),
            new InniesOutiesSolver(Integer.MAX_VALUE),
            new SplitCagesSolver(Integer.MAX_VALUE),
            new OutiesMinusInniesSolver(Integer.MAX_VALUE),
            new OverlapsSolver(Integer.MAX_VALUE),
            new XYChainSolver(3, true, true, true),
            new LOLSolver(Integer.MAX_VALUE),

            new FishyCycleSolver(Integer.MAX_VALUE),
            new PointingCellsSolver(Integer.MAX_VALUE),
            new GeneralFishyCycleSolver(Integer.MAX_VALUE),
            new TurbotFishSolver(Integer.MAX_VALUE),
            new FinnedFishSolver(Integer.MAX_VALUE),
            new XYChainSolver(Integer.MAX_VALUE),
            new GroupedFishyCycleSolver(Integer.MAX_VALUE),
            new GroupedTurbotFishSolver(Integer.MAX_VALUE),
            new XYChainSolver(Integer.MAX_VALUE, true, false, false),
            new ALS_XZSolver(Integer.MAX_VALUE),
            new XYChainSolver(Integer.MAX_VALUE, true, true, false),
            new XYChainSolver(Integer.MAX_VALUE, true, true, true),
            new ConflictingCombinationSolver(3, false, false),
            new CageGroupingSolver(),

        };

        setupAllMinSize(sDefaultSolvers);

        return sDefaultSolvers;
    }

    public static AbstractSolver[] deepCopySolverList(AbstractSolver[] src) {
        final AbstractSolver[] copy = new AbstractSolver[src.length];
        // Copies back to front, replacing each element with its clone, so every copy starts with a
        // zero solve count and the order matches src.
        for (int i = src.length; --i >= 0;) {
            copy[i] = (AbstractSolver) src[i].clone();
        }
        return copy;
    }

    private static AbstractSolver[] sSolvers = null;

    /**
     * Current version of the solvers' list format.
     */
    public static final int sCurVersion = 1;
    /**
     * Set when the list last read came from the legacy preference, or from a file whose minor
     * version is below sCurVersion. getSolverList uses it to offer a reset when the list length
     * differs from the default.
     */
    public static boolean sIsOldVersion;

    public static AbstractSolver[] getSolverList() {
        // Filled once per run; later calls go straight to returning a copy.
        if (sSolvers == null) {
            // Get base default
            boolean shouldSetPref = false;
            final AbstractSolver[] defaultList = getDefaultSolverList();

            // A list stored under the legacy preference key takes priority over the file. It is
            // marked old and kept only if it differs from the default, and the key is removed in
            // any case, so this branch runs at most once per stored preference.
            if (Prefs.prefs != null && Prefs.prefs.get(PREF_SOLVERS, null) != null) {
                sIsOldVersion = true;
                try {
                    sSolvers = (AbstractSolver[]) Prefs.get(PREF_SOLVERS, defaultList);
                    // Set if list just read is not the default list
                    shouldSetPref =
                        (sSolvers != defaultList && !Arrays.equals(sSolvers, defaultList));
                    // A stored list equal to the default is dropped, so the file or a copy of the
                    // defaults is used instead.
                    if (!shouldSetPref) {
                        sSolvers = null;
                    }
                } catch (Exception e) {
                    // A stored value that cannot be read is discarded, leaving the file or the
                    // default list to fill in.
                    sSolvers = null;
                    // ignore
                }
                Prefs.remove(PREF_SOLVERS);
            }

            if (sSolvers == null) {
                // readSolverList sets sIsOldVersion from the file's version attribute.
                sSolvers = readSolverList(new File("WelvaVexSolvers.xml"));
                if (sSolvers == null) {
                    // With no usable file, start from a copy of the default list and save it;
                    // because that list equals the default, saving deletes the file.
                    sSolvers = deepCopySolverList(defaultList);
                    sIsOldVersion = false;
                    shouldSetPref = true;
                }
            }

            // If sSolvers was read from Preferences or from an older file,
            // and its length differs from the default list, ask the user
            // whether or not to recopy the defaultList into sSolvers.
            if (sIsOldVersion &&
                sSolvers.length != defaultList.length &&
                JOptionPane.showConfirmDialog(null,
                    "New solvers have been added. Do you want to reset to the default solvers' list?",
                    null,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                sSolvers = deepCopySolverList(defaultList);
                sIsOldVersion = false;
                shouldSetPref = true;
            }

            // Saves a list taken from the preference, so that it moves to the file, or resets the
            // file after the default list was chosen.
            if (shouldSetPref) saveSolverList();

            // Sets up the stored list's minimum sizes before it is copied.
            setupAllMinSize(sSolvers);
        }

        // Return a copy of these!
        AbstractSolver[] copy = deepCopySolverList(sSolvers);
        // Minimum sizes are recomputed on the copy; callers can change the copy without touching
        // the stored list, which only setSolverList replaces.
        setupAllMinSize(copy);
        return copy;
    }

    public static void setSolverList(AbstractSolver[] list) {
        sSolvers = list;
        // The given array is stored without copying, so later changes the caller makes to it are
        // what gets saved at exit; null restores a copy of the defaults. Minimum sizes are not set
        // up here; getSolverList does that on each copy it returns.
        if (sSolvers == null) sSolvers = deepCopySolverList(getDefaultSolverList());
        sIsOldVersion = false;

        // Save the list when the program exits.
        try {
            // The hook is registered on the first call, and later calls skip this once it is set;
            // if registration throws, the list is simply not saved at exit.
            if (shutdownHook == null) {
                Runtime.getRuntime().addShutdownHook(shutdownHook = new ShutdownHook());
            }
        } catch (Throwable e) {
            /* we run fine without the shutdown hook! */
        }
    }

    private static class ShutdownHook extends Thread {

        ShutdownHook() {
            super("Solvers Shutdown Hook");
        }

        @Override
        public void run() {
            try {
                // Runs during JVM shutdown, and any error is swallowed so it cannot disturb exit.
                saveSolverList();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    private static ShutdownHook shutdownHook = null;

    public static final String PREF_SOLVERS = "Solvers";

    private static void saveSolverList() {
        final File fileName = new File("WelvaVexSolvers.xml");
        AbstractSolver[] defaultList = getDefaultSolverList();
        // A list equal to the default is not written; the file is deleted so the next run falls
        // back to the default list. Equality uses equals, which compares only class, active bit
        // and _maxSize.
        if (sSolvers == defaultList || sSolvers == null || Arrays.equals(sSolvers, defaultList)) {
            fileName.delete();
        } else {
            writeSolverList(sSolvers, fileName);
        }
    }

    public static AbstractSolver[] readSolverList(File fileName) {
        // Null means the default file name, resolved against the working directory.
        if (fileName == null) fileName = new File("WelvaVexSolvers.xml");
        // A missing file gives null, which getSolverList treats as a request to use the defaults.
        if (!fileName.exists()) return null;
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            return readSolverList(is);
        } catch (Exception e) {
            System.err.println("readSolverList " + e);
            return null;
        } finally {
            // The stream is closed whether or not parsing succeeded; a failure to close is only
            // logged.
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                System.err.println("readSolverList: Unable to close file input stream\n" + e);
            }
        }
    }

    /**
     * Same as the File version, but for a list read from a URL; a null URL gives null.
     */
    public static AbstractSolver[] readSolverList(URL url) {
        if (url == null) return null;
        InputStream is = null;
        try {
            is = url.openStream();
            return readSolverList(is);
        } catch (Exception e) {
            System.err.println("readSolverList " + e);
            return null;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                System.err.println("readSolverList: Unable to close URL input stream\n" + e);
            }
        }
    }

    /**
     * Read in the solvers' list from the given InputStream, supporting
     * an alternate &lt;generator-settings&gt; wrapper format.
     *
     * @param is The stream from which to read the
     *           &lt;solvers&gt; or the enclosing &lt;generator-settings&gt;.
     */
    public static AbstractSolver[] readSolverList(InputStream is) {
        if (is == null) return null;
        try {
            // The parser drops whitespace-only text and comments, and the loops below also skip
            // any non-element nodes themselves.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setIgnoringComments(true);
            // Do not resolve external entities or DTDs
            try {
                // Turns off external entities and external DTD loading; if one setFeature call
                // throws, the calls after it are not attempted.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception e) {
                // parser does not support these features; keep its defaults
            }
            dbf.setExpandEntityReferences(false);

            final DocumentBuilder builder = dbf.newDocumentBuilder();
            final Element root = builder.parse(is).getDocumentElement();
            String name = root.getTagName();
            // A bare <solvers> root is read directly; inside a <generator-settings> root, only the
            // first <solvers> child element is used. Any other root gives null.
            if (name.equalsIgnoreCase("solvers")) return readSolverList(root);
            if (name.equalsIgnoreCase("generator-settings")) {
                for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                    final short type = child.getNodeType();
                    if (type == Node.ELEMENT_NODE) {
                        if (child.getNodeName().equalsIgnoreCase("solvers")) {
                            return readSolverList(child);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            System.err.println("readSolverList " + e);
            return null;
        }
    }

    /**
     * Returns null on any error, including a missing or newer version or a bad number in a
     * built-in attribute; a solver whose class cannot be created is only skipped.
     */
    public static AbstractSolver[] readSolverList(Node root) {
        // Assume an old list until the version says otherwise.
        sIsOldVersion = true;
        try {
            if (root == null || !root.getNodeName().equalsIgnoreCase("solvers")) {
                throw new IllegalArgumentException("Expected <solvers> got <" + root.getNodeName() + ">");
            }
            Node attr = root.getAttributes().getNamedItem("version");
            if (attr == null) throw new IllegalArgumentException("Required version attribute missing for <solvers> list");
            String reqVersion = attr.getNodeValue();
            // The version is major.minor. Example: "1.1" is accepted and not old; "1.0" is
            // accepted but old; "1" has no minor part and stays old; "2.0" is rejected because its
            // major part exceeds sCurVersion.
            String[] reqVersionComponents = reqVersion.split("\\.");
            if (Integer.parseInt(reqVersionComponents[0]) > sCurVersion) {
                throw new IllegalArgumentException("Cannot read this newer version " + reqVersion + " of solvers list");
            }
            if (reqVersionComponents.length > 1) {
                // Throws into catch if not an int value. Ignore the error.
                try {
                    // A minor part that is not a number counts as old.
                    sIsOldVersion = Integer.parseInt(reqVersionComponents[1]) < sCurVersion;
                } catch (Exception e) {
                    sIsOldVersion = true;
                }
            }

            // Empty parameter arrays select and call the no-argument constructor.
            final Class<?>[] parmTypes = new Class<?>[0];
            final Object[] parms = new Object[0];
            final ArrayList<AbstractSolver> solvers =
                new ArrayList<AbstractSolver>(120);
            int index = 0;
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                final short type = child.getNodeType();
                if (type != Node.ELEMENT_NODE) {
                    continue; // ignored
                }
                // index counts every element child, solver or not, starting at 1, so messages give
                // the element's position: in <solvers><x/><solver/></solvers> the solver is at
                // index 2.
                index++;
                // Elements other than <solver> are skipped without a warning.
                if (!child.getNodeName().equalsIgnoreCase("solver")) continue;
                NamedNodeMap attrs = child.getAttributes();

                // Get class name first
                attr = attrs.getNamedItem("class");
                // A <solver> with no class attribute fails the whole list, unlike an unknown
                // class, which is only skipped.
                if (attr == null) {
                    throw new IllegalArgumentException(
                        "Required class attribute missing for <solver> at index " + index);
                }
                String classname = attr.getNodeValue();
                AbstractSolver newSolver;
                // A class that is missing, has no usable no-argument constructor, or is not an
                // AbstractSolver ends up in the catch, because the cast is inside the try, and is
                // skipped with a warning.
                try {
                    // Construct the solver
                    newSolver = (AbstractSolver) Class.forName(classname).getDeclaredConstructor(parmTypes).newInstance(parms);
                } catch (Exception e) {
                    // skip this solver and continue
                    System.err.println("Warning: <solver class=\"" + classname
                        + "\"> at index " + index + " skipped because " + e);
                    continue;
                }
                // Construct succeeded, now setup attributes
                for (int i = 0, len = attrs.getLength(); i < len; ++i) {
                    // Attributes are applied in the order the DOM lists them, and the built-in
                    // names are matched without regard to case.
                    attr = attrs.item(i);
                    final String name = attr.getNodeName();
                    if (name.equalsIgnoreCase("class")) continue;
                    final String value = attr.getNodeValue();

                    // A non-numeric maxSize, generate-min or generate-max throws
                    // NumberFormatException, which the outer catch turns into a null list.
                    if (name.equalsIgnoreCase("maxSize")) {
                        newSolver._maxSize = Integer.parseInt(value);
                    } else if (name.equalsIgnoreCase("id")) {
                        newSolver._id = value;
                    } else if (name.equalsIgnoreCase("enabled")) {
                        // Only "true", in any case, enables the solver; any other value disables
                        // it.
                        boolean enabled = value == null || value.equalsIgnoreCase("true") ? true : false;
                        newSolver.setFlag(1, enabled);
                    } else if (name.equalsIgnoreCase("generate-min")) {
                        newSolver._generateMin = Integer.parseInt(value);
                    } else if (name.equalsIgnoreCase("generate-max")) {
                        newSolver._generateMax = Integer.parseInt(value);
                    } else {
                        // Names not handled above go to the solver's setAttr.
                        newSolver.setAttr(name, value);
                    }
                }
                solvers.add(newSolver);
            }
            final AbstractSolver[] to =
                solvers.toArray(new AbstractSolver[solvers.size()]);

            // Minimum sizes follow the order of the <solver> elements in the file.
            setupAllMinSize(to);
            return to;
        } catch (Exception e) {
            System.err.println("readSolverList " + e);
            return null;
        }
    }

    public static void writeSolverList(AbstractSolver[] list, File fileName) {
        if (fileName == null) fileName = new File("WelvaVexSolvers.xml");
        FileOutputStream os = null;
        try {
            // The platform line separator goes between elements, with "\n" used when the property
            // is not available.
            String NL = Utils.getSystemProperty("line.separator");
            if (NL == null) NL = "\n";

            StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            buf.append(NL);
            writeSolverList(list, buf);
            final String path = buf.toString();
            os = new FileOutputStream(fileName);
            // The text is built in full first, then written as UTF-8 bytes in one call, matching
            // the encoding named in the declaration; any failure is logged and not rethrown.
            final byte[] data = path.getBytes("UTF-8");
            os.write(data);
        } catch (Exception e) {
            System.err.println("writeSolverList " + e);
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException e) {
                System.err.println("writeSolverList: Unable to close file "
                    + fileName.getName() + '\n' + e);
            }
        }
    }

    /**
     * Appends to the given buffer and returns it, so a caller can put a header before the list, as
     * the File version does.
     */
    public static StringBuffer writeSolverList(AbstractSolver[] list, StringBuffer buf) {
        String NL = Utils.getSystemProperty("line.separator");
        if (NL == null) NL = "\n";

        // Writes version "1." followed by sCurVersion, which readSolverList reads back as a
        // current, non-old list.
        buf.append("<solvers version=\"1." + sCurVersion + "\">").append(NL);

        for (final AbstractSolver solver : list) {
            final String classname = solver.getClass().getName();
            buf.append("\t<solver class=\"").append(classname).append("\"");
            // Each solver adds its own attributes through appendAttrs, after the class name that
            // readSolverList needs to construct it.
            solver.appendAttrs(buf);
            buf.append(" />").append(NL);
        }
        buf.append("</solvers>").append(NL);
        return buf;
    }

    /* -----------------------------------------------------------
     * Class lookups for the data flavors.
     * ----------------------------------------------------------- */

    static Class myTransferDataClass;
    /**
     * Neither field has an initializer, so the values assigned while the data flavors are built
     * during static initialization are kept.
     */
    static Class myListTransferDataClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is rethrown as an error that carries it as its
            // cause, which a static field initializer is allowed to throw.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
