package welvavex;

import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

/**
 * Solves exact-cover problems using a generalized version of Knuth's
 * Dancing Links data structure. Changes to the data structure made
 * during the search are recorded so they can be undone. Beyond
 * Knuth's design, this class supports propagators and CountColumns,
 * which extend Knuth's 0/1 columns with a non-negative count.
 * @see Column
 **/
public class DLX implements java.lang.Runnable, ProgressProvider  {

    protected EventListenerList listenerList = new EventListenerList();

    /** True if we should stop searching for solutions */
    public volatile boolean stopped;
    /* holds true if we got interrupted */
    public volatile boolean interruped;
    /* if positive, then stop after given maxRuntime in milliseconds */
    public long maxRunTime;
    /* true if we got interrupted by reaching a time limit */
    public volatile boolean gotTimeout;
    /** The number of solutions we have found until now */
    public int numSolutions;
    /** As soon as maxSolutions solutions have been found, stop */
    public int maxSolutions;

    /** Statistics */
    public long numNodesCreated;
    public long numNodesTraversed;
    public int numGuesses;
    private int numSingles;

    /** The root Node of all rows */
    public final RowHead root = new RowHead();
    Column curCol;
    Node curRow;
    Node aNode;

    /** The current stack of search positions and undo operations */
    public StackEntry solutionStack;
    /** A list of propagators used with AC-3 */
    Propagator[] propagators;
    int numPropagators;
    int iProp;
    MyBigBitSet AC3propagators;
    MyBigBitSet instanceProp;
    MyBigBitSet curProp;
    boolean gotConflict;
    /** True once a CountColumn has been created */
    boolean hasCountColumns;

    DLX generator;

    /* A pooled linkedList of stack entries */
    private static StackEntry stackPool;
    /* A pooled linkedList of undo entries */
    private static UndoEntry undoPool;

    public static final Method enableRowMethod;
    public static final Method relinkRowNodeMethod;
    public static final Method uncoverMethod;
    public static final Method undoSetMandatoryMethod;
    public static final Method undoSetOptionalMethod;
    public static final Method doUncoverMethod;
    /**
     * A single null argument, for uncover(Node) invoked as an undo with chooser null.
     * Zero-argument undo methods get null args.
     */
    public static final Object undoNullArgs[] = { null };

    /* Class objects used for reflection and listener lookup */
    static Class<?> nodeClass = classForName("welvavex.DLX$Node");
    static Class<?> columnClass = classForName("welvavex.DLX$Column");
    static Class<?> countColumnClass = classForName("welvavex.DLX$CountColumn");
    static Class<?> solverListenerClass = classForName("welvavex.DLX$SolverListener");
    static Class<?> solutionListenerClass = classForName("welvavex.DLX$SolutionListener");

    static {
        try  {
            Class<?> paramList[] = {};
            enableRowMethod = nodeClass.getDeclaredMethod("enableRow",paramList );
            relinkRowNodeMethod = nodeClass.getDeclaredMethod("relinkRowNode",paramList );
            undoSetMandatoryMethod = columnClass.getDeclaredMethod("undoSetMandatory",paramList );
            undoSetOptionalMethod = columnClass.getDeclaredMethod("undoSetOptional",paramList );
            paramList = new Class<?>[] { nodeClass };
            uncoverMethod = columnClass.getDeclaredMethod("uncover",paramList );
            doUncoverMethod = countColumnClass.getDeclaredMethod("doUncover",paramList );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
 
    /** A single entry in doubly-linked circular list of required exact Cover */
    public class Node  {
        Node left;
        Node right;
        Node up;
        Node down;
        Column col;
        RowHead rowHead;
        /** 0 (enabled), 1 (chosen), 2 (disabled) */
        byte state;

        /**
         * A new Node is a one-element circular list in both directions. Columns and row heads also
         * count in numNodesCreated.
         */
        protected Node() {
            this.down = this;
            this.up = this;
            this.left = this;
            this.right = this;
            numNodesCreated++;
        }

        /**
         * Create a new Node, add it to the given Column and Row.
         **/
        public Node(Column aCol,RowHead aHead) {
            this();
            aHead.addNode(this);
            aCol.addRow(this);
        }

        /**
         * Disable this row and all Nodes in it by removing them from
         * their columns. If solutionStack != null, an undo entry is
         * recorded to allow undoing the changes.
         * @post state==2
         **/
        public boolean disableRow() {
            if (state != enabledState) {
                return false;
            }
            Node aNode = this;
            do {
                Node upNode = aNode.up;
                Node downNode = aNode.down;
                upNode.down = downNode;
                downNode.up = upNode;
                aNode.state = disabledState;
                Column aCol = aNode.col;
                aCol.numRows--;
                // An enabled mandatory column with no rows left can no longer be covered.
                if (aCol.numRows == 0 && aCol.rowHead != null &&
                    aCol.state == enabledState) {
                    gotConflict = true;
                }
                if (aCol.propagators != null) {
                    AC3propagators.qUnionSet(aCol.propagators);
                }
                aNode = aNode.right;
            } while (aNode != this);
            // Without a stack entry the change is permanent, as when building the matrix. Nodes
            // keep their up/down links so enableRow() can relink them.
            if (solutionStack != null) {
                addUndoEntry(this,enableRowMethod,null);
            }
            return true;
        }

        /**
         * Enable all Nodes in this row. Inverts disableRow().
         * @post state==enabled
         **/
        public boolean enableRow() {
            if (state != disabledState) {
                return false;
            }
            Node aNode = this;
            do  {
                Node upNode = aNode.up;
                Node downNode = aNode.down;
                downNode.up = aNode;
                upNode.down = aNode;
                aNode.col.numRows++;
                aNode.state = enabledState;
                aNode = aNode.right;
            }  while (aNode != this);
            return true;
        }

        /** Pull a row Node out of its column */
        public boolean unlinkRowNode() {
            // Detects an already unlinked Node: its former upper neighbour no longer points to it.
            if (up.down != this) {
                return false;
            }
            Node upNode = this.up;
            Node downNode = this.down;
            upNode.down = downNode;
            downNode.up = upNode;
            state = disabledState;
            col.numRows--;
            if (col.numRows == 0 && col.rowHead != null &&
                col.state == enabledState) {
                gotConflict = true;
            }
            if (col.propagators != null) {
                AC3propagators.qUnionSet(col.propagators);
            }

            if (solutionStack != null) {
                addUndoEntry(this,relinkRowNodeMethod,null);
            }
            return true;
        }

        /**
         * Undo the unlinking of the row Node from its column.
         * Inverts unlinkRowNode(). No checks are made.
         * @post state==enabled
         **/
        public boolean relinkRowNode() {
            Node upNode = this.up;
            down.up = this;
            upNode.down = this;
            col.numRows++;
            state = enabledState;
            return true;
        }

        /**
         * Add all nodes in this disabled row to the ends of their columns.
         * @post state==enabled
         **/
        public boolean appendRow() {
            // Unlike enableRow(), Nodes go to the bottom of their columns, not back to their old
            // positions.
            if (state != disabledState) {
                return false;
            }
            Node aNode = this;
            do {
                aNode.col.addRow(aNode);
                aNode.state = enabledState;
                aNode = aNode.right;
            } while (aNode != this);
            return true;
        }
    }

    public class RowHead extends Node {
        int numColumns;

        public RowHead() {
            super();
            rowHead = this;
        }

        /**
         * Create a RowHead that is added as a row to the given Column.
         **/
        public RowHead(Column aCol) {
            super();
            rowHead = this;
            // The head itself is the row's Node in aCol.
            numColumns = 1;
            aCol.addRow(this);
        }

        void addNode(Node aNode) {
            // Inserted before the head, i.e. at the end of the row.
            Node prevNode = aNode.left = this.left;
            aNode.right = this;
            this.left = aNode;
            prevNode.right = aNode;
            aNode.rowHead = this;
            numColumns++;
        }

    }

    /**
     * A Node holding a non-negative count, used with CountColumns.
     **/
    public class CountNode extends Node  {
        final int count;

        /**
         * Create a CountNode in the given column, and add it to the row.
         * @param aCol The Column containing the Node.
         * @param aHead The row containing the Node.
         * @param aCount The non-negative Node count.
         **/
        public CountNode(Column aCol, RowHead aHead, int aCount)  {
            // Calls super() rather than Node(Column,RowHead) because count must be set before
            // addRow(), which AtMostNColumn reads.
            super();
            this.count = aCount;
            aHead.addNode(this);
            aCol.addRow(this);
        }
    }

    public abstract class CountColumn extends Column  {
        /** If >0, remaining budget for this count column */
        int curCount;

        public CountColumn(boolean newMandatory, int aBudget) {
            super(newMandatory);
            this.curCount = aBudget;
            hasCountColumns = true;
        }

        /**
         * Tells this CountColumn that an instance was added.
         * @pre n==chosen instance
         **/
        protected abstract void didInstanciate(CountNode n);

        /**
         * Tells this CountColumn that an instance was removed.
         * @pre n==uninstantiated instance
         **/
        protected abstract void didUninstanciate(CountNode aNode);

        /**
         * Marks this column as chosen and uncovers it.
         **/
        public boolean doUncover(Node chooser) {
            // Setting the state first makes Column.uncover() run even on an enabled column, which
            // it would otherwise refuse. The super call bypasses subclass overrides of uncover().
            this.state = chosenState;
            return super.uncover(chooser);
        }
    }

    /**
     * A mandatory column that becomes optional once the counts of the
     * instantiated rows have used up its budget.
     **/
    public class AtLeastNColumn extends CountColumn  {

        public AtLeastNColumn(int aBudget) {
            super(true,aBudget);
        }

        public boolean setOptional() {
            System.err.println("AtLeastNColumn cannot be optional");
            return false;
        }

        /**
         * Covering never removes this column or its rows. It stays enabled and in the header list,
         * so more rows can be chosen in it until the budget is met.
         */
        public boolean cover(byte chooser,Node coverRow) {
            if (state==disabledState)  {
                System.err.println("AtLeastNColumn.cover() is disabled");
                return false;
            }
            state = enabledState;
            return true;
        }

        public boolean uncover(Node chooser) {
            if (state==disabledState)  {
                System.err.println("AtLeastNColumn.uncover() is disabled");
                return false;
            }
            state = enabledState;
            return true;
        }

        /**
         * Example: budget 3 and chosen rows of count 2, then 1, leave 1, then 0. At 0 the column
         * leaves the mandatory list. setOptional() requires the enabled state, which cover() and
         * uncover() here keep.
         */
        protected void didInstanciate(CountNode n) {
            curCount -= n.count;
            if (curCount<=0 && rowHead!=null) {
                super.setOptional();
                state = enabledState;
            }
            // The chosen Node is pulled out of the column so it is not counted again.
            // unlinkRowNode() marks it disabled, so chosen is set after it. The relink and
            // setOptional undo entries run before didUninstanciate(), which only restores the
            // count.
            if (rowHead != null) {
                n.unlinkRowNode();
            }
            n.state = chosenState;
        }

        protected void didUninstanciate(CountNode n) {
            n.state = enabledState;
            curCount += n.count;
       }

    }

    /**
     * An optional column whose chosen rows' counts may sum up to at
     * most its budget. Rows whose count exceeds the remaining budget
     * are disabled.
     **/
    public class AtMostNColumn extends CountColumn  {
        int largestRowCount;

        public AtMostNColumn(int aBudget) {
            super(false,aBudget);
        }

        void addRow(Node aNode) {
            super.addRow(aNode);
            // Every row added here must be a CountNode; a plain Node or RowHead fails the cast.
            // largestRowCount only grows.
            int nodeCount = ((CountNode)aNode).count;
            if (nodeCount > largestRowCount) {
                largestRowCount = nodeCount;
            }
        }

        public boolean setMandatory() {
            throw new RuntimeException("AtMostNColumn cannot be mandatory");
        }

        public boolean cover(byte chooser,Node coverRow) {
            if (state!=enabledState) {
                return false;
            }
            // Here chooser is the new state. The column is really covered only once the budget is
            // used up. Until then it stays enabled, so further rows can be chosen in it.
            curCount-=((CountNode)coverRow).count;
            if (curCount <= 0) {
                return super.cover(chooser,coverRow);
            }
            return true;
        }

        public boolean uncover(Node chooser) {
            boolean rC = true;
            // Must be tested before the count is added back. A budget at 0 or less means
            // super.cover() ran in cover() and must be reversed. Example: budget 5 with rows of
            // count 3 and 2 leaves 2, then 0 and a full cover. Uncovering the second row sees 0,
            // uncovers, then restores 2.
            if (curCount <= 0) {
                rC = super.uncover(chooser);
            }
            curCount+=((CountNode)chooser).count;
            return rC;
        }

        /**
         * Once a row is chosen and budget remains, other rows whose count no longer fits are
         * disabled. Example: budget 5 and a chosen count of 3 leave 2, so rows of count 3 or more
         * are disabled. The undo entries of disableRow() restore them, so didUninstanciate() has
         * nothing to do.
         */
        protected void didInstanciate(CountNode n) {
            if (curCount > 0) {
                // largestRowCount lets the scan be skipped when no row can exceed the remaining
                // budget.
                if (largestRowCount > curCount)  {
                    for (Node aNode = down;aNode != this;aNode=aNode.down) {
                        if (aNode != n && ((CountNode)aNode).count > curCount) {
                            aNode.disableRow();
                        }
                    }
                }
            }
        }

        protected void didUninstanciate(CountNode n)
        {
        }
    }

    /**
     * A Column of the exact-cover matrix. Mandatory columns are linked
     * into the list of the root RowHead and must be covered exactly
     * once; optional columns may be covered at most once.
     * Each column has a circular linked list of Nodes.
     **/
    public class Column extends Node  {
        int numRows;
        boolean changed;
        /** Indices of the propagators to revise when this column changes */
        MyBigBitSet propagators;

        /**
         * Here setMandatory() flags a conflict because numRows is still 0; run() clears the flag.
         */
        public Column(boolean newMandatory) {
            super();
            if (newMandatory) {
                setMandatory();
            }
        }

        /**
         * Helper method to add a row to the end of this column.
         * @param newRow The row or RowHead that is to be added.
         * @see RowHead#RowHead(Column)
         **/
        void addRow(Node newRow)  {
            // Inserted above the header, i.e. at the bottom of the column.
            Node prevRow = newRow.up=up;
            newRow.down=this;
            up=newRow;
            prevRow.down=newRow;
            newRow.col=this;
            numRows++;
        }

        /**
         * True for mandatory columns.
         **/
        public boolean isMandatory() {
            // A column's rowHead is root exactly while the column is linked into the mandatory
            // list.
            return rowHead!=null;
        }

        /** Make this a mandatory column. */
        public boolean setMandatory() {
            if (rowHead!=null)  {
                return false;
            }
            if (state != enabledState) {
                return false;
            }
            // Appended at the end of the root's column list.
            rowHead = root;
            left = rowHead.left;
            right = rowHead;
            left.right = right.left=this;
            rowHead.numColumns++;
            if (numRows == 0) {
                gotConflict = true;
            }
            if (solutionStack != null) {
                addUndoEntry(this,undoSetMandatoryMethod,null);
            }
            return true;
        }

        public void undoSetMandatory() {
            state = enabledState;
            Node leftCol = left;
            Node rightCol = right;
            leftCol.right = rightCol;
            rightCol.left = leftCol;
            rowHead.numColumns--;
            rowHead = null;
        }

        /**
         * Removes this column from the list of mandatory columns so
         * that it becomes optional.
         **/
        public boolean setOptional() {
            if (rowHead==null) {
                return false;
            }
            if (state != enabledState) {
                return false;
            }
            Node leftCol = left;
            Node rightCol = right;
            leftCol.right = rightCol;
            rightCol.left = leftCol;
            rowHead.numColumns--;
            rowHead = null;
            // With a stack entry, the stale links are kept so undoSetOptional() relinks at the
            // same place. Otherwise they are reset to self.
            if (solutionStack!=null)  {
                addUndoEntry(this,undoSetOptionalMethod,null);
            } else {
                right = left = this;
            }
            return true;
        }

        public void undoSetOptional() {
            state = enabledState;
            Node leftCol = left;
            Node rightCol = right;
            rightCol.left = leftCol.right=this;
            rowHead = root;
            rowHead.numColumns++;
        }

        /**
         * Covers this Column in the disabled state and records an
         * undo entry. A chosen column yields a conflict.
         **/
        public boolean disableColumn() {
            // Always records an undo entry, so solutionStack must be set when this is called.
            if (state == disabledState) {
                return false;
            }
            if (state == chosenState) {
                gotConflict = true;
                return false;
            }
            boolean rC = cover(disabledState,null);
            if (rC) {
                addUndoEntry(this,uncoverMethod,undoNullArgs);
            }
            return rC;
        }

        /**
         * Removes this Column from the header list and removes all
         * other Nodes of the rows in this column from their columns,
         * decreasing their numRows counters.
         * @param newState must be either chosen or disabled.
         **/
        public boolean cover(byte newState, Node chooser) {
            if (state != enabledState) {
                System.err.println("Error: cover() for chosen or disabled Column");
                return false;
            }
            if (rowHead != null)   {
                Node leftCol = left;
                Node rightCol = right;
                leftCol.right = rightCol;
                rightCol.left = leftCol;
                rowHead.numColumns--;
            }
            state = newState;
            if (propagators != null)  {
                AC3propagators.qUnionSet(propagators);
            }
            for (Node aRow = down;aRow!=this;aRow = aRow.down) {
                for (Node aNode = aRow.right; aNode != aRow; aNode = aNode.right) {
                    Node upNode = aNode.up;
                    Node downNode = aNode.down;
                    upNode.down = downNode;
                    downNode.up = upNode;
                    aNode.state = disabledState;
                    Column aCol = aNode.col;
                    aCol.numRows--;
                    // Only a disabling cover reports emptied columns here. When choosing, an empty
                    // mandatory column is found by chooseColumn() on the next level.
                    if (newState == disabledState && aCol.numRows == 0 &&
                            aCol.rowHead != null && aCol.state == enabledState) {
                        gotConflict = true;
                    }
                    if (aCol.propagators != null) {
                        AC3propagators.qUnionSet(aCol.propagators);
                    }
                }
                aRow.state = disabledState;
            }
            return true;
        }

        /**
         * Reverses the actions carried out by cover().
         **/
        public boolean uncover(Node chooser) {
            if (state == enabledState) {
                System.err.println("Error: uncover() for enabled column");
                return false;
            }
            // Restores bottom-up and right-to-left, exactly reversing cover(). Another order can
            // relink a Node next to a neighbour that is still removed.
            for (Node aRow = up; aRow != this; aRow = aRow.up) {
                aRow.state = enabledState;
                for (Node aNode = aRow.left; aNode != aRow; aNode = aNode.left) {
                    Node upNode = aNode.up;
                    aNode.down.up = aNode;
                    upNode.down = aNode;
                    aNode.col.numRows++;
                    aNode.state = enabledState;
                }
            }
            state = enabledState;
            if (rowHead != null)  {
                Node leftCol = left;
                right.left = this;
                leftCol.right = this;
                rowHead.numColumns++;
            }
            return true;
        }

        /**
         * Registers propagator iProp to be revised when this column changes.
         **/
        public void addPropagator(int iProp) {
            if (AC3propagators == null) {
                // Bit sets are sized by numPropagators on first use, so numPropagators must be
                // final before columns register propagators.
                AC3propagators = new MyBigBitSet(numPropagators);
            }
            if (instanceProp == null) {
                instanceProp = new MyBigBitSet(numPropagators);
            }
            if (propagators == null) {
                propagators = new MyBigBitSet(numPropagators);
            }
            propagators.add(iProp);
        }
    }

    public void addSolverListener(SolverListener aListener) {
        listenerList.add((Class<SolverListener>) solverListenerClass,aListener);
    }

    public void removeSolverListener(SolverListener aListener) {
        listenerList.remove((Class<SolverListener>) solverListenerClass,aListener);
    }

    public void addSolutionListener(SolutionListener aListener) {
        listenerList.add((Class<SolutionListener>) solutionListenerClass,aListener);
    }

    public void removeSolutionListener(SolutionListener aListener) {
        listenerList.remove((Class<SolutionListener>) solutionListenerClass,aListener);
    }

    /**
     * Notifies the registered listeners, then the propagators, that
     * the solver has started.
     **/
    protected void fireSolverStarted() {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList holds class/listener pairs. Walking from the end notifies the last
        // added listener first.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==solverListenerClass) {
                ((SolverListener)listeners[i+1]).solverStarted(this);
            }
        }
        int iProp;
        for (iProp = numPropagators;--iProp>=0;)  {
            Propagator aProp = propagators[iProp];
            aProp.solverStarted(this);
        }
    }

    /**
     * Notifies the propagators in index order, then the registered
     * listeners in reverse adding order, that the solver has finished.
     **/
    protected void fireSolverFinished()  {
        int iProp;
        for (iProp=0;iProp<numPropagators;iProp++)  {
            Propagator aProp = propagators[iProp];
            aProp.solverFinished(this);
        }
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==solverListenerClass) {
                ((SolverListener)listeners[i+1]).solverFinished(this);
            }
        }
    }

    protected void fireFoundSolution() {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==solutionListenerClass) {
                ((SolutionListener)listeners[i+1]).foundSolution(this);
            }
        }
    }

    /**
     * An undo operation: a method to be invoked on an object with
     * the given arguments. Entries are pooled.
     **/
    private static class UndoEntry {
        Object undoer;
        Method undoMethod;
        Object[] args;
        UndoEntry next;
    }

    /* gets a fresh UndoEntry from the pool and fills in the data */
    private static synchronized UndoEntry pushUndoEntry(Object undoer, Method undoMethod, Object[] args,UndoEntry next) {
        UndoEntry rC = undoPool;
        if (rC!=null) {
            undoPool=rC.next;
        } else {
            rC = new UndoEntry();
        }
        rC.undoer = undoer;
        rC.undoMethod = undoMethod;
        rC.args = args;
        rC.next = next;
        return rC;
    }

    /* returns the given UndoEntry to the pool and returns next */
    private static synchronized UndoEntry popUndoEntry(UndoEntry anEntry) {
        UndoEntry rC = anEntry.next;
        anEntry.undoer = null;
        anEntry.undoMethod = null;
        anEntry.args = null;
        anEntry.next = undoPool;
        undoPool = anEntry;
        return rC;
    }

    /* An entry of the search stack holding the chosen row and its undo operations */
    static class StackEntry  {
        Node row;
        UndoEntry undo;
        StackEntry next;
        int numGuesses;
        int numSingles;
        private void undoChanges() {
            try {
                // popUndoEntry() recycles each entry after it is invoked and yields the next one.
                // Reflective failures are rethrown as RuntimeException.
                for (UndoEntry entry = undo;
                    entry != null; entry = popUndoEntry(entry)) {
                    entry.undoMethod.invoke(entry.undoer,entry.args);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            undo = null;
        }
    }

    /* Records an undo operation on the current stack entry */
    public void addUndoEntry(Object undoer, Method undoMethod, Object[] args) {
        solutionStack.undo = pushUndoEntry(undoer,undoMethod,args,solutionStack.undo);
    }

    private static synchronized StackEntry pushStackEntry(StackEntry aNext) {
        StackEntry rC = stackPool;
        if (rC != null) {
            stackPool = rC.next;
        } else {
            rC = new StackEntry();
        }
        rC.row = null;
        rC.undo = null;
        rC.next = aNext;
        return rC;
    }

    private static synchronized StackEntry popStackEntry(StackEntry anEntry) {
        StackEntry rC = anEntry.next;
        anEntry.row = null;
        anEntry.undo = null;
        anEntry.next = stackPool;
        stackPool = anEntry;
        return rC;
    }

    /**
     * A constraint propagator that is informed about instantiations
     * and revised when its columns change.
     **/
    public static interface Propagator extends SolverListener {
        /** Revises this propagator; returns false on a conflict */
        boolean revise(DLX eng);

        /**
         * Called after a row has been chosen.
         * @pre n==chosen instance
         **/
        void didInstanciate(DLX eng, Node n);

        /**
         * Called after a chosen row has been taken back.
         * @pre n==uninstanciated instance
         **/
        void didUninstanciate(DLX eng, Node n);

        boolean isValidSolution(DLX eng);

    }

    public interface SolutionListener extends EventListener {
        void foundSolution(DLX eng);
    }

    public interface SolverListener extends EventListener {
        void solverStarted(DLX eng);

        void solverFinished(DLX eng);
    }

    public void shuffleRowsAndColumns() {
        for (Node colNode = root.right; colNode != root; colNode = colNode.right) {
            Column aCol = (Column)colNode;
            // Fisher–Yates shuffle: position i swaps with a random j in [0,i], and the Node at j
            // is reached from the closer end. This relies on numRows matching the linked rows.
            // Only mandatory columns are shuffled.
            int i = aCol.numRows - 1;
            Node aNext = aCol.up;
            while (i > 0) {
                int j = WelvaVex.random.nextInt(i + 1);
                if (j != i) {
                    Node aPrev;
                    if (i - j < j) {
                        aPrev = aNext.up;
                        for (int k = i - j - 1;k > 0;--k)
                            aPrev = aPrev.up;
                    } else {
                        aPrev = aCol.down;
                        while (j > 0) {
                            --j;
                            aPrev = aPrev.down;
                        }
                    }
                    Node rowNodeToLeft = aNext.up;
                    Node rowNodeToRight = aNext.down;
                    Node newRowNodeToLeft = aPrev.up;
                    Node newRowNodeToRight = aPrev.down;
                    aNext.up = newRowNodeToLeft;
                    newRowNodeToLeft.down = aNext;
                    aPrev.down = rowNodeToRight;
                    rowNodeToRight.up = aPrev;
                    // Adjacent Nodes (j == i-1) need different relinking because each is the
                    // other's neighbour.
                    if (aNext == newRowNodeToRight) {
                        aNext.down = aPrev;
                        aPrev.up = aNext;
                    } else {
                        aNext.down = newRowNodeToRight;
                        newRowNodeToRight.up = aNext;
                        aPrev.up = rowNodeToLeft;
                        rowNodeToLeft.down = aPrev;
                    }
                    // The Node now at position i becomes the walk point, so the up step lands on
                    // position i-1.
                    aNext = aPrev;
                }
                --i;
                aNext = aNext.up;
            }

        }
        shuffleColumns();
    }

    public void shuffleColumns() {
        // Same shuffle over the mandatory column list, whose length is root.numColumns.
        int i = root.numColumns;
        Node aCol = root.left;
        for (--i; i > 0 && aCol != root; --i) {
            int j = WelvaVex.random.nextInt(i + 1);
            if (j != i) {
                Node aPrev;
                if (i - j < j) {
                    aPrev = aCol.left;
                    for (int k = i - j - 1;k > 0;--k)
                        aPrev = aPrev.left;
                } else {
                    aPrev = root.right;
                    while (j > 0) {
                        --j;
                        aPrev = aPrev.right;
                    }
                }
                Node oldcolNodeToLeft = aCol.left;
                Node colNodeToRight = aCol.right;
                Node newColNodeToLeft = aPrev.left;
                Node newColNodeToRight = aPrev.right;
                aCol.left = newColNodeToLeft;
                newColNodeToLeft.right = aCol;
                aPrev.right = colNodeToRight;
                colNodeToRight.left = aPrev;
                if (aCol == newColNodeToRight) {
                    aCol.right = aPrev;
                    aPrev.left = aCol;
                } else {
                    aCol.right = newColNodeToRight;
                    newColNodeToRight.left = aCol;
                    aPrev.left = oldcolNodeToLeft;
                    oldcolNodeToLeft.right = aPrev;
                }
                aCol = aPrev;
            }
            aCol = aCol.left;
        }

    }

    public void run() {
        // Also clears a conflict flagged while building, e.g. by a Column made mandatory while it
        // had no rows.
        gotConflict = false;
        gotTimeout = false;
        interruped = false;
        stopped = false;
        numGuesses = 0;
        numProgressSolutions = 0;
        numSolutions = 0;
        curCol = null;
        aNode = null;
        curRow = null;
        curProp = null;
        if (AC3propagators == null) {
            AC3propagators = new MyBigBitSet(numPropagators);
        }

        if (instanceProp == null ) {
            instanceProp = new MyBigBitSet(numPropagators);
        }

        // This entry catches the undo entries of the initial propagation. undoChanges() below
        // reverts them, returning the matrix to its state before run().
        StackEntry stack0 = solutionStack = pushStackEntry(null);
        fireSolverStarted();
        // Run all the propagators once before searching.
        // This can immediately generate a conflict.
        AC3propagators.setRange(numPropagators);
        // A propagator leaves the queue only after a successful revise(), which may queue others
        // again.
        while (! gotConflict && (iProp = AC3propagators.lowest()) >= 0) {
            Propagator propagator = propagators[iProp];
            if (! propagator.revise(this)) {
                gotConflict = true;
                AC3propagators.clear();
                break;
            }
            AC3propagators.remove(iProp);
        }
        // The search stack starts empty, so the numGuesses sum covers search entries only.
        solutionStack = null;
        if (! gotConflict) {
            TimerTask myTimerTask = null;
            if (maxRunTime > 0) {
                myTimerTask = new TimerTask() {
                    public void run() {
                        // stopped is checked by the search loop between rows.
                        gotTimeout = interruped = stopped = true;
                    }
                };
                WelvaVex.myGlobalTimer.schedule(myTimerTask,maxRunTime);
            }
            search();
            if (myTimerTask != null) {
                myTimerTask.cancel();
            }
        }
        stack0.undoChanges();
        popStackEntry(stack0);
        solutionStack = null;
        curCol = null;
        aNode = null;
        curRow = null;
        curProp = null;
        fireSolverFinished();
    }

    /** States of Nodes and Columns */
    public static final byte enabledState = 0;
    public static final byte chosenState = 1;
    public static final byte disabledState = 2;

    protected void search() {
        // No mandatory column is left, so every mandatory column is covered by a chosen row.
        if (root.right == root) {
            if (isValidSolution()) {
                numSolutions++;
                if (numSolutions == 1) {
                    numGuesses = 0;
                    StackEntry entry = solutionStack;
                    while (entry != null) {
                        numGuesses += entry.numGuesses;
                        entry = entry.next;
                    }
                }
                fireFoundSolution();
                // A maxSolutions of 0 or 1 stops after the first solution.
                if (numSolutions >= maxSolutions) {
                    stopped = true;
                }
            }
            return;
        }
        if (! chooseColumn()) {
            return;
        }
        curRow = null;
        // Choose the column with which to branch
        curCol.cover(chosenState,null);
        solutionStack = pushStackEntry(solutionStack);
        // Alternatives left at this branch; for example, a column with 3 rows counts 2 guesses. On
        // the first solution these are summed over the stack.
        solutionStack.numGuesses = curCol.numRows - 1;
        solutionStack.numSingles = numSingles;
        // For each possible choice
        for (curRow = curCol.down; curRow != curCol && ! stopped; curRow = curRow.down) {
            numNodesTraversed++;
            // Add curRow to the solution
            solutionStack.row = curRow;
            curRow.state=chosenState;
            // The AC-3 queue starts with the branching column's propagators. Covering the row's
            // other columns queues those of every column touched.
            if ((curProp = curCol.propagators) != null) {
                AC3propagators.setSet(curProp);
                instanceProp.setSet(curProp);
            } else {
                AC3propagators.clear();
                instanceProp.clear();
            }
            aNode = curRow.right;
            while (aNode != curRow) {
                aNode.col.cover(chosenState,aNode);
                aNode.state=chosenState;
                if ((curProp = aNode.col.propagators) != null) {
                    instanceProp.qUnionSet(curProp);
                }
                aNode = aNode.right;
            }
            // Re-run any AC-3 propagator against any changed column
            gotConflict = false;
            // Count columns are updated before the propagators hear of the chosen row.
            aNode = didInstanciate(curRow);
            iProp = instanceProp.lowest();
            while (iProp >= 0) {
                propagators[iProp].didInstanciate(this,aNode);
                iProp = instanceProp.next(iProp + 1);
            }
            while (! gotConflict && (iProp = AC3propagators.lowest()) >= 0) {
                Propagator propagator = propagators[iProp];
                if (! propagator.revise(this)) {
                    gotConflict = true;
                    break;
                }
                AC3propagators.remove(iProp);
            }
            if (! gotConflict && ! stopped) {
                // The solution is not full yet, recurse
                search();
            }
            // Unchoose the row
            curRow = solutionStack.row;
            curCol = curRow.col;
            // Undo entries recorded after the covers (propagation, count columns) are reverted
            // first, newest first. The links then match what the covers left before those covers
            // are reversed below.
            solutionStack.undoChanges();
            // cover() left the rows of the branching column disabled; uncovering curCol after the
            // loop re-enables them.
            curRow.state = disabledState;
            if ((curProp = curCol.propagators) != null) {
                instanceProp.setSet(curProp);
            } else {
                instanceProp.clear();
            }
            // Columns are uncovered walking left, the reverse of the rightward cover order above.
            // Dancing links restore exactly only in reverse order.
            aNode = curRow.left;
            while (aNode != curRow) {
                aNode.col.uncover(aNode);
                if ((curProp = aNode.col.propagators) != null) {
                    instanceProp.qUnionSet(curProp);
                }
                aNode = aNode.left;
            }
            aNode = didUninstanciate(curRow);
            // Inform the propagators that the row was taken back
            iProp = instanceProp.lowest();
            while (iProp >= 0) {
                propagators[iProp].didUninstanciate(this,aNode);
                iProp = instanceProp.next(iProp + 1);
            }
        }
        // The entry's undo list is already empty because it was undone after each row.
        solutionStack = popStackEntry(solutionStack);
        curCol.uncover(null);
    }

    protected boolean isValidSolution() {
        for (iProp = 0; iProp<numPropagators; iProp++) {
            Propagator aProp = propagators[iProp];
            if (! aProp.isValidSolution(this)) {
                return false;
            }
        }
        return true;
    }

    // Common helper methods
    /**
     * Selects the mandatory column with the fewest rows and counts the
     * columns that have a single row. Returns false if a column has no rows.
     **/
    protected boolean chooseColumn() {
        curCol = null;
        numSingles = 0;
        aNode = root.right;
        while (aNode != root) {
            Column aCol = (Column)aNode;
            // A strict comparison keeps the first of equally small columns. Any empty mandatory
            // column ends this branch.
            if (curCol == null || aCol.numRows < curCol.numRows) {
                curCol = aCol;
                if (aCol.numRows == 0) {
                    return false;
                }
            }
            if (aCol.numRows == 1) {
                Node downNode = aCol.down;
                // A single remaining Node that is itself a RowHead is not counted.
                if (downNode != downNode.rowHead) {
                    numSingles++;
                }
            }
            aNode = aNode.right;
        }
        return true;
    }

    /** Informs the CountColumns of the given row that it was chosen */
    protected Node didInstanciate(Node curRow) {
        if (hasCountColumns) {
            Node aNode = curRow;
            do  {
                Column aCol = aNode.col;
                if (aCol instanceof CountColumn) {
                    ((CountColumn)aCol).didInstanciate((CountNode)aNode);
                }
                aNode = aNode.right;
            } while (aNode != curRow);
        }
        return curRow;
    }

    /** Informs the CountColumns of the given row that it was taken back */
    protected Node didUninstanciate(Node curRow) {
        if (hasCountColumns) {
            Node aNode = curRow;
            do  {
                Column aCol = aNode.col;
                if (aCol instanceof CountColumn ) {
                    ((CountColumn)aCol).didUninstanciate((CountNode)aNode);
                }
                aNode = aNode.right;
            } while (aNode != curRow);
        }
        return curRow;
    }

    /** Progress reporting */
    protected String progressMessage;
    protected final ParamString progressStr = new ParamString();

    protected int numProgressSolutions;

    public synchronized String getProgressMessage() {
        // A generator other than this solver reports in its place.
        if (generator!=null && generator!=this) return generator.getProgressMessage();
        // An explicit message is returned once. After that, a solution count is reported only when
        // it changed since the last call; null means nothing new.
        if (progressMessage!=null) {
            String rC = progressMessage;
            progressMessage = null;
            return rC;
        }
        if (numProgressSolutions == numSolutions) return null;
        numProgressSolutions = numSolutions;
        if (numSolutions==1) {
            return welvavex.WelvaVex.getResString("FoundOneSolution");
        }
        progressStr.initWithLocalString("FoundNumSolutions");
        progressStr.replaceFirst("_COUNT_",Integer.toString(numSolutions));
        return progressStr.toString();
    }

    public synchronized void setProgressMessage(String newProgressMessage) {
        progressMessage = newProgressMessage;
    }

    public synchronized String getProgressString() {
        progressStr.initWithLocalString("NumNodesTraversed");
        progressStr.replaceFirst("_COUNT_",Long.toString(numNodesTraversed));
        return progressStr.toString();
    }

    static Class<?> classForName(String aName) {
        try {
            return Class.forName(aName);
        } catch (ClassNotFoundException ex) {
            // Wrapped as an Error so static field initializers can call this without handling a
            // checked exception.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }

}
