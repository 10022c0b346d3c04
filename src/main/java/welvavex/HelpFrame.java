package welvavex;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

/**
 * The help window: one shared frame showing the bundled pages welvavex/help/<page>.html.
 */
public class HelpFrame extends JFrame {
    static final long serialVersionUID = 1L;

    /** Created on first use and reused, so every help request lands in the same window. */
    static HelpFrame sFrame;

    final JEditorPane mPane;

    private HelpFrame() {
        super(WelvaVex.getResString("HelpName"));
        mPane = new JEditorPane();
        mPane.setEditable(false);
        mPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && !show(e.getURL()))
                    Toolkit.getDefaultToolkit().beep();
            }
        });
        getContentPane().add(new JScrollPane(mPane));
        setSize(600, 500);
        setLocationByPlatform(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Dialogs' Help buttons open it while their modal dialog is up: it must stay usable.
        setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    }

    /** Loads url into the pane; JEditorPane scrolls to the url's anchor once the page is loaded. */
    boolean show(URL url) {
        if (url == null) return false;
        // With the shown HTML page's default load priority, setPage would swap pages later in a
        // loader thread; this way the new page is in place on return and only its text streams in.
        Document doc = mPane.getDocument();
        if (doc instanceof AbstractDocument) ((AbstractDocument) doc).setAsynchronousLoadPriority(-1);
        try {
            mPane.setPage(url);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Shows a help page, named as "page.html" or "page.html#anchor" relative to the help folder;
     * null shows the index.
     *
     * @return false when the page is not bundled or the window can't be opened.
     */
    public static boolean showPage(String page) {
        if (page == null) page = "index.html";
        // Class.getResource doesn't take an anchor, so the file is looked up alone and the anchor
        // put back on the resulting URL.
        int hash = page.indexOf('#');
        String file = hash < 0 ? page : page.substring(0, hash);
        URL url = HelpFrame.class.getResource("help/" + file);
        if (url == null) return false;
        try {
            if (hash >= 0) url = new URL(url, page.substring(hash));
            if (sFrame == null) sFrame = new HelpFrame();
        } catch (Exception e) {
            // a malformed anchor, or no display to open the window on
            return false;
        }
        if (!sFrame.show(url)) return false;
        sFrame.setVisible(true);
        sFrame.toFront();
        return true;
    }
}
