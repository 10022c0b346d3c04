/*
 * Runs a worker thread, either a DLX solver or another thread that reports through a
 * ProgressProvider, and shows a non-modal dialog with its progress and a stop button. doStart must
 * be called on the event dispatch thread. It records the thread and progress source under mLock,
 * and startThreadAndTimer then starts the thread. If the thread is still alive after the optional
 * wait, a MyTimerTask is scheduled on the shared timer; each firing hops to the event thread to
 * update the text and show the dialog once enough ticks pass. Monitoring ends in shouldEnd, which
 * is reached when the thread dies, when stop is pressed, or when the thread finishes during the
 * brief wait.
 */
package welvavex;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class ProgressDialog extends JDialog implements DLX.SolverListener
{
    /**
     * Guards mThread, mSolver, mMessager and mTimerTask, which are read on the Timer thread and
     * written on the event thread.
     */
    private final Object mLock = new Object();
    /**
     * Non-null from doStart until monitoring ends; checkStartState refuses a new start while it is
     * set.
     */
    private Thread mThread;
    private DLX mSolver;
    /**
     * Read on every event-thread tick for new text; after doStart(DLX) it is the same object as
     * mSolver.
     */
    private ProgressProvider mMessager;
    
    /**
     * Non-null only while the periodic task is scheduled; shouldEnd cancels and clears it.
     */
    private MyTimerTask mTimerTask;
    
    /**
     * A single listener shared by every dialog; it recovers the dialog from the event's window.
     */
    private static final MyWindowListener sMyWindowListener
            = new MyWindowListener();

    private JButton stopButton;
    private JTextArea messageText;
    private JLabel message2Label;

    /**
     * Progress dialog, if monitoring a DLX solver, or monitoring
     *   a thread while executing a DLX solver.
     */
    public ProgressDialog(DocFrame parent)
    {
        super(parent, /*modal*/false);
        // The close box does nothing, so the dialog is hidden only by shouldEnd.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        initComponents();
        pack();
        setLocationRelativeTo(getOwner());
        addWindowListener(sMyWindowListener);
    }
    
    /**
     * Start a thread whose progress will be polled via a ProgressProvider,
     * but whose "solver" is not an instance of DLX.
     */
    public void doStart(Thread t, ProgressProvider pp, boolean waitBriefly)
    {
        synchronized (mLock) {
            checkStartState();
            mSolver = null;
            mMessager = pp;
            // Fields are set under the lock before the thread starts, so the first timer tick sees
            // a consistent state.
            mThread = t;
        }
        startThreadAndTimer(waitBriefly);
    }
    
    /**
     * Start a DLX solver that is performing recursive work.
     * Monitor its progress and abort if canceled.
     */
    public void doStart(DLX solver)
    {
        synchronized (mLock) {
            checkStartState();
            mSolver = solver;
            mMessager = solver;
            // The solver runs in a new thread named after its class, which requires DLX to be
            // Runnable.
            mThread = new Thread(solver, solver.getClass().getName());
        }
        startThreadAndTimer(true);
    }
    
    public boolean isAlive()
    {
        // Copying to a local avoids a null between the check and the call if another thread clears
        // the field.
        Thread t = mThread;
        return (t != null && t.isAlive());
    }

    public void join() throws InterruptedException
    {
        Thread t = mThread;
        if (t != null && t.isAlive()) {
            t.join();
        }
    }
    
    /**
     * Check pre-conditions for doStart(), throwing if they're not met.
     */
    private void checkStartState()
    {
        if (! EventQueue.isDispatchThread()) {
            throw new IllegalStateException(
                    "ProgressDialog.doStart called from "
                    + Thread.currentThread().getName());
        }
        // Both must be null, meaning the previous run ended through shouldEnd or the quick-finish
        // path.
        if (! (mTimerTask == null && mThread == null)) {
            throw new IllegalStateException(
                    "ProgressDialog.doStart called while already"
                    + " monitoring another Thread");
        }
    }
    
    /**
     * Start the Thread and a TimerTask that will monitor the progress.
     * If the thread finishes while we wait for it, don't start the
     * TimerTask and don't show the ProgressDialog.
     */
    private void startThreadAndTimer(boolean waitBriefly)
    {
        Thread thread = mThread;
        DocFrame df = (DocFrame) getOwner();
        // The owner is told before the thread runs; progressThreadDied pairs with this on both the
        // quick-finish path and in shouldEnd.
        df.progressWillStartThread();
        
        thread.start();
    
        if (waitBriefly) {
            /*
             * Wait a short time for the thread to do its work,
             * so the dialog doesn't have to appear.
             */
            try {
                // Waits up to 2600 ms; an interrupt only prints its trace and falls through to the
                // isAlive check.
                thread.join(2600 /*ms*/);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        
        // A thread that finished during the wait gets no timer, and the dialog is never shown.
        if (! thread.isAlive()) {
            // Thread already finished.
            mThread = null;
            mMessager = null;
            mSolver = null;
            df.progressThreadDied();
            return;
        }
        
        /*
         * Start a Timer to monitor the thread's progress and show
         * the ProgressDialog if it seems necessary.
         * 
         * Show dialog after 0 or 4 timer ticks (0 or about 2600 ms).
         */
        int showCount = waitBriefly ? 0 : 4;
        // After the 2600 ms wait the dialog may appear on the first event-thread pass; otherwise
        // it waits for the fourth pass.
        mTimerTask = new MyTimerTask(showCount);
        // The first firing is immediate and later ones come every 650 ms, all on the
        // application-wide timer.
        WelvaVex.myGlobalTimer.schedule(mTimerTask, 0, 650 /*ms*/);
    }
    
    /**
     * Called (repeatedly) from a Timer while a Thread is being monitored.
     */
    private class MyTimerTask extends TimerTask
    {
        /**
         * Number of event-thread passes before the dialog may be made visible.
         */
        private final int mShowCount;
        /**
         * Only passes on the event thread increment this; Timer-thread passes just repost.
         */
        private int mTickCount;
        
        public MyTimerTask(int showCount)
        {
            mShowCount = showCount;
        }
        
        /**
         * Called (repeatedly) from a Timer thread, or the EventQueue
         * if EventQueue.invokeLater() was used.
         */
        public void run()
        {
            // On the Timer thread the task checks liveness under the lock and either ends
            // monitoring or reposts this same object to the event thread, so all Swing work
            // happens there.
            if (! EventQueue.isDispatchThread()) {
                synchronized (mLock) {
                    Thread t = mThread;
                    if (t == null || !t.isAlive()) {
                        shouldEnd();
                        return;
                    }
                }
                EventQueue.invokeLater(this);
                return;
            }

            boolean changed = false;
            
            // The provider is read under the lock so stop or shouldEnd cannot clear it mid-update;
            // a null message leaves that line's text unchanged.
            synchronized (mLock) {
                ProgressProvider provider = mMessager;

                if (provider != null) {
                    String msg = provider.getProgressMessage();
                    if (msg != null) {
                        changed = true;
                        messageText.setText(msg);
                    }
                    msg = provider.getProgressString();
                    if (msg != null) {
                        changed = true;
                        message2Label.setText(msg);
                    }
                }
            }
            
            mTickCount++;
            // Once the count is reached this is retried on every pass until the dialog is showing.
            if (mTickCount >= mShowCount
                    && (!isVisible() || !isShowing()))
            {
                // Don't show the ProgressDialog if a modal dialog
                // is active.
                Window fwin = KeyboardFocusManager
                        .getCurrentKeyboardFocusManager()
                        .getActiveWindow();
                // While the active window is a modal dialog, showing is skipped and tried again on
                // the next tick.
                if (!(fwin instanceof Dialog) || !((Dialog) fwin).isModal()) {
                    Thread t = mThread;
                    // Liveness is checked again, so a thread that just ended does not flash the
                    // dialog.
                    if (t != null && t.isAlive()) {
                        setVisible(true);
                        validate();
                        changed = true;
                    }
                }
            }
            // The repaint is synchronous, so the new text appears before this event-thread pass
            // returns.
            if (changed && isVisible()) {
                JComponent comp = (JComponent) getContentPane();
                comp.paintImmediately(comp.getBounds());
            }
            
            // True on passes 7, 15, 23 and so on, so every eighth pass asks the owner to show and
            // scroll its log.
            if ((mTickCount & 7) == 7) {
                DocFrame df = (DocFrame) getOwner();
                df.doShowAndScrollLog();
            }
        }
    }
    
    /**
     * Cleanly end the Timer if it's running, clear fields, and hide this
     * window.  Also notify the DocFrame that it's okay to start another thread.
     */
    private void shouldEnd()
    {
        final boolean wasMonitoring;
        synchronized (mLock) {
            // A second call finds every field null, so the owner is told about the thread's end at
            // most once per run.
            wasMonitoring = (mTimerTask != null || mThread != null);
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            mThread = null;
            mMessager = null;
            mSolver = null;
        }
        
        // Notifying the owner and hiding the dialog go through the event thread, because shouldEnd
        // may run on the Timer thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (wasMonitoring) {
                    ((DocFrame) getOwner()).progressThreadDied();
                }
                setVisible(false);
            }
        });
    }
    
    /* DLX.SolverListener interface.
     */

    public void solverStarted(DLX solver)
    {
        // Redirects the stop button and the progress text to the solver that reports it has
        // started.
        synchronized (mLock) {
            mSolver = solver;
            mMessager = solver;
        }
    }

    public void solverFinished(DLX solver)
    {
        // no-op
    }
    
    /**
     * Initialize the Swing UI elements.
     */
    private void initComponents() {
        
        ResourceBundle res = WelvaVex.getResBundle();
        JComponent contentPane = (JComponent) getContentPane();
        contentPane.setLayout(new GridBagLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        // Both text fields start with the same text so pack sizes the layout around it; the label
        // is blanked at the end.
        messageText = new JTextArea(res.getString("Starting"));
        messageText.setEditable(false);
        messageText.setFocusable(false);
        messageText.setOpaque(false);
        messageText.setLineWrap(true);
        messageText.setWrapStyleWord(true);
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(0,0,5,0);
            contentPane.add(messageText, gridBagConstraints);
        }
        message2Label = new JLabel(res.getString("Starting"));
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.anchor = GridBagConstraints.LINE_START;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            contentPane.add(message2Label, gridBagConstraints);
        }
        // The text area uses the label's font so both lines look alike.
        messageText.setFont(message2Label.getFont());
        
        stopButton = new JButton(res.getString("stopButtonTitle"));
        stopButton.setDefaultCapable(false);
        stopButton.setFocusable(false);
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopButtonActionPerformed(e);
            }
        });
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            contentPane.add(stopButton, gridBagConstraints);
        }
        
        // The natural size from pack becomes the minimum, and the preferred size adds 40 wide and
        // 20 tall but is never narrower than half the owner. Example: natural 300x100 with an
        // 800-wide owner gives 400x120.
        pack();
        {
            // Determine the preferred size of this dialog.
            Rectangle ourRect = getBounds();
            Rectangle parentRect = getOwner().getBounds();
            contentPane.setMinimumSize(ourRect.getSize());

            final int MARGIN = 40;
            Dimension prefSize = ourRect.getSize();
            prefSize.width += MARGIN;
            prefSize.height += MARGIN/2;
            int pfwid = parentRect.width/2;
            if (prefSize.width < pfwid) {
                prefSize.width = pfwid;
            }
            contentPane.setPreferredSize(prefSize);
        }
        
        message2Label.setText(" ");
    }

    /**
     * Stop the monitored solver and thread, then close this dialog.
     */
    private void stopButtonActionPerformed(ActionEvent evt) {
        // Sets the solver's stop flags and interrupts the thread under the lock, then ends
        // monitoring without waiting for the thread to exit.
        synchronized (mLock) {
            if (mSolver != null) {
                mSolver.interruped = true;
                mSolver.stopped = true;
            }
            if (mThread != null) {
                mThread.interrupt();
            }
        }
        shouldEnd();
    }

    
    private static class MyWindowListener extends WindowAdapter
    {
        public void windowClosed(WindowEvent ev)
        {
            // If the dialog is disposed while monitoring, this cancels the timer task and
            // interrupts the thread but leaves the fields set.
            ProgressDialog pd = (ProgressDialog) ev.getWindow();
            MyTimerTask tt = pd.mTimerTask;
            if (tt != null) {
                System.err.println(
                        "ProgressDialog windowClosed while mTimerTask is running");
                tt.cancel();
            }
            Thread t = pd.mThread;
            if (t != null && t.isAlive()) {
                System.err.println(
                        "ProgressDialog windowClosed while controlling Thread "
                            + t.getName());
                t.interrupt();
            }
        }
    }
}
