/*
 * Bootstraps the Sudoku application and holds its process-wide state. A static initializer detects
 * the operating system, derives the menu-shortcut masks, loads the resource bundle and applies the
 * saved look and feel before any window exists. main then builds the single WelvaVex instance on
 * the event thread; it shows the about box as a splash, creates the shared action and input maps,
 * and opens the first document window. Commands are CmdAction objects registered by command string
 * in those maps, and menu items stay in sync with them through weakly held binders. Window
 * activation stamps each root pane with an increasing z-order number, which orders windows when
 * quitting, in the window menu and for bring-to-front.
 */
package welvavex;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Timer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Sudoku Java application.
 */
public class WelvaVex implements ClipboardOwner {
  // Application name
  public static final String AppName = "WelvaVex";

  // Application version
  public static final String Version = "1.5b2";

  public static final String ServerBaseURL = "http://apps.example/sudoku/";

  // Menu action commands (strings for ActionMap and InputMap maps)
  public static final String CMD_NEW_WINDOW            = "NewWindow";
  /**
   * Each command string is the key of its action in sAppActionMap and the value bound to its
   * keystrokes in sAppInputMap; it is also the prefix of its resource keys, such as "<cmd>Name",
   * "<cmd>ToolTipText", "<cmd>MnemonicKey" and "<cmd>HelpPage".
   */
  public static final String CMD_CLOSE_WINDOW          = "CloseWindow";
  public static final String CMD_EXIT                  = "Exit";
  public static final String CMD_PREFERENCES           = "Preferences";
  public static final String CMD_ABOUT                 = "About";
  public static final String CMD_HELP                  = "Help";
  public static final String CMD_VISIT_WEB_SITE        = "VisitWebSite";
  public static final String CMD_MINIMIZE_WINDOW       = "MinimizeWindow";
  public static final String CMD_ZOOM_WINDOW           = "ZoomWindow";
  public static final String CMD_BRING_ALL_TO_FRONT    = "BringAllWindowsToFront";

  public static final String ACTION_HELP_PAGE = "HelpPage";
  /**
   * Client-property and action-value keys. The selected value is kept on actions and mirrored onto
   * menu items, the modified flag on a window's root pane, and the z-order counter on a root pane
   * at each activation.
   */
  public static final String SELECTED_PROPERTY = "selected";
  public static final String MODIFIED_PROPERTY = "windowModified";
  public static final String Z_ORDER_PROPERTY  = "windowZOrder";
  
  /**
   * Application-wide maps that every AppAction registers into: the action map goes from command
   * string to action, and the input map from keystroke to command string. Both are created in
   * createActions, so no AppAction may be built before that.
   */
  static ActionMap sAppActionMap;
  static InputMap  sAppInputMap;

  /**
   * Set by the constructor to the one instance; visitAWebActionClass relies on it to reach the
   * instance method openURLWithBrowser.
   */
  static WelvaVex appDelegate;

  static Random random;
  /**
   * Created as a daemon timer, so pending tasks do not keep the JVM running after the last window
   * closes.
   */
  static Timer myGlobalTimer;

  static Comparator sWindowZOrderComparator;
  static WindowMenuListener sWindowMenuListener;

  static ResourceBundle resbundle;

  // preference keys
  public static final String PREF_WIDTH = "Width";
  public static final String PREF_HEIGHT = "Height";
  public static final String PREF_LEFT = "Left";
  public static final String PREF_TOP = "Top";
  public static final String PREF_LOOK_AND_FEEL = "lookAndFeel";

  public static final String APP_DIR;

  /**
   * Shortcut modifier of the platform, in both the old mask form and the newer down-mask form, and
   * the key code of that modifier key; all are filled in the static initializer.
   */
  public static final int MENU_MASK       ;
  public static final int MENU_DOWN_MASK  ;
  public static final int VK_MENU         ;

  /**
   * Union of all old-style modifier bits, and below it the same set in down-mask form.
   */
  public static final int MODIFIERS_MASK        = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | 
                                                  InputEvent.META_MASK  | InputEvent.ALT_MASK |
                                                  InputEvent.ALT_GRAPH_MASK;                                             
  public static final int MODIFIERS_DOWN_MASK   = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK |
                                                  InputEvent.META_DOWN_MASK  | InputEvent.ALT_DOWN_MASK |
                                                  InputEvent.ALT_GRAPH_DOWN_MASK;
  /**
   * Distance between the old mask bits and the down-mask bits for shift, ctrl, meta and alt; for
   * example CTRL_MASK 2 shifted left by 6 gives CTRL_DOWN_MASK 128.
   */
  public static final int MODIFIERS_DOWN_SHIFT  = 6;
  public static final int ALL_BUTTONS_DOWN_MASK =
    InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;

  public static final boolean HAS_NUM_LOCK;

  public static final boolean WIN_OS;                                             
  public static final boolean MAC_OS_X;                                             
  public static final boolean HAS_MAC_MENU;                                             

  static {
    // Any failure while reading os.name leaves both flags false, so the code falls back to the
    // generic paths.
    boolean win = false;
    boolean mac = false;
    try {
      String name = System.getProperty("os.name").toLowerCase(Locale.US);
      // The trailing space means only names such as "windows 10" match.
      win = name.startsWith("windows ");
      mac = name.startsWith("mac os x");
      // Set before any Swing frame is created, so that macOS puts menus in the screen menu bar.
      if (mac)
        System.setProperty("apple.laf.useScreenMenuBar", "true");
    } catch (Exception ex) {}
    WIN_OS = win;
    MAC_OS_X = mac;
    
    
    String appDir = null;
    try {
      appDir = System.getProperty("user.dir");
      if (MAC_OS_X) {
        // When started from inside a macOS .app bundle, the working directory is trimmed to the
        // folder that contains the bundle. For example,
        // "/Apps/WelvaVex.app/Contents/Resources/Java" becomes "/Apps".
        int i = appDir.indexOf(".app/Contents/Resources/Java");
        // If the bundle marker is absent, indexOf yields -1 and the directory is kept as is;
        // otherwise lastIndexOf finds the slash before the bundle name.
        if (i > 0)
          i = appDir.lastIndexOf('/', i);
        if (i > 0)
          appDir = appDir.substring(0, i);
      }
    } catch (Exception e) {}
    APP_DIR = appDir;
    
    
    Toolkit toolkit = Toolkit.getDefaultToolkit();


    MENU_MASK = toolkit.getMenuShortcutKeyMask();
    // Turns the old shortcut mask into its down-mask form by the shift of 6. ALT_GRAPH is the
    // exception because its down bit does not sit at that shifted position, so it is mapped
    // directly.
    MENU_DOWN_MASK = MENU_MASK != InputEvent.ALT_GRAPH_MASK ? MENU_MASK << 6 : 
                                                              InputEvent.ALT_GRAPH_DOWN_MASK;

    // Any shortcut mask other than ctrl or meta is treated as alt.
    VK_MENU = MENU_MASK == InputEvent.CTRL_MASK  ? KeyEvent.VK_CONTROL :
              MENU_MASK == InputEvent.META_MASK  ? KeyEvent.VK_META :
                                                   KeyEvent.VK_ALT; 

    boolean hasNumLock;
    try {
      // Only the exception matters here: a toolkit that cannot report the num-lock state throws,
      // which marks the keyboard as having no num lock.
      toolkit.getLockingKeyState(KeyEvent.VK_NUM_LOCK);
      hasNumLock = true;
    } catch (Exception ex) {
      hasNumLock = false;
    }
    HAS_NUM_LOCK = hasNumLock;

    boolean hasMacMenu = false;
    if (MAC_OS_X) {
      try {
        // MacInit is called only when the Apple extension class is present. Any failure leaves
        // HAS_MAC_MENU false: on Java 9 and later the class is there but its listener API is gone,
        // which fails as a LinkageError, and the program's own menus serve.
        Class.forName("com.apple.eawt.Application");
        hasMacMenu = MacInit.DoMacInit();
      } catch (Throwable ex) {}
    }
    HAS_MAC_MENU = hasMacMenu;

    // set the resource bundle
    resbundle = ResourceBundle.getBundle("welvavex.WelvaVex");

    // apply the saved look and feel, defaulting to the system one
    try {
      // Runs after the resource bundle is loaded, and still before any window is built. If the
      // saved class cannot be loaded, the exception is swallowed and the default look and feel
      // stays.
      UIManager.setLookAndFeel(Prefs.get(PREF_LOOK_AND_FEEL, UIManager.getSystemLookAndFeelClassName()));
    } catch (Exception e) {}


  }

  public static void main(final String[] args) {
    // running in the AWT event thread
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        new WelvaVex();
        // Files named on the command line open as the Finder's do.
        for (int i = 0; i < args.length; i++)
          openFile(new File(args[i]), false);
      }
    });
  }

  /**
   * Registers itself as appDelegate, then initializes the shared state, and only then creates an
   * empty document window, which may use the shared actions and listeners.
   */
  protected WelvaVex() {
    appDelegate = this;

    // show the about box as a splash screen while initializing
    AboutBox aboutBox = AboutBox.showAboutBox();
    JComponent aboutContent = (JComponent)aboutBox.getContentPane();
    // The constructor runs on the event thread, so a normal repaint request would wait until
    // initialization ends; painting at once makes the splash visible during startup.
    aboutContent.paintImmediately(aboutContent.getBounds());
    
    initStaticVars();
    new DocFrame(null, false);
    
    // The splash is closed only once the first document window exists.
    aboutBox.dispose();
  }

  /**
   * Builds the shared state in dependency order. The comparator and the window-menu listener exist
   * before any action or window uses them, and createActions fills the application maps before
   * DocFrame initializes its own static state.
   */
  private static void initStaticVars() {
    random = new Random();
    myGlobalTimer = new Timer(true);
    sWindowZOrderComparator = new WindowZOrderComparator();
    // Each change of the active window stamps a new z-order on it, which the comparator later uses
    // to sort windows.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().
        addPropertyChangeListener("activeWindow", new WindowZOrderUpdater());
    sWindowMenuListener = new WindowMenuListener();
    createActions();
    DocFrame.initStaticVars();
  }
  
  /**
   * Returns null, and prints a warning, for any window that is neither a Frame nor a Dialog.
   */
  public static String getWindowTitle(Object window) {
    String title;
    if (window instanceof Frame)
      title = ((Frame)window).getTitle();
    else if (window instanceof Dialog)
      title = ((Dialog)window).getTitle();
    else {
      title = null;
      System.err.println("Warning: unexpected Window class for " + window);
    }
    return title;
  }

  /**
   * Walks every top-level frame and, recursively, the windows it owns, collecting those that are
   * shown.
   */
  public static Window[] getVisibleWindows() {
    ArrayList<Window> list = new ArrayList<Window>();
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      addVisibleWindows(list, frames[i]);
    return (Window[]) list.toArray(new Window[list.size()]);
  }

  private static void addVisibleWindows(ArrayList<Window> list, Window window) {
    // A non-displayable window is skipped together with all the windows it owns; a displayable but
    // hidden window is not listed, yet its owned windows are still searched.
    if (window == null || !window.isDisplayable()) 
      return;
    if (window.isVisible()) 
      list.add(window);
    Window[] owned = window.getOwnedWindows();
    for (int i = 0; i < owned.length; i++)
      addVisibleWindows(list, owned[i]);
  }

  /**
   * A window whose unsaved state is tracked through the MODIFIED_PROPERTY flag on its root pane.
   * saveChanges returns false when the save did not happen, which makes quit abort.
   */
  public static interface ModifiableWindow extends RootPaneContainer {
    boolean saveChanges();
  }

  public static boolean isWindowModified(ModifiableWindow win) {
    Boolean b = (Boolean) win.getRootPane().getClientProperty(MODIFIED_PROPERTY);
    // A missing property counts as unmodified.
    return b != null && b.booleanValue();
  }

  /**
   * Returns true only when the flag actually changes. For example, with no property set, a call
   * with false returns false and stores nothing, while a call with true stores the flag and
   * returns true.
   */
  public static boolean setWindowModified(ModifiableWindow win, boolean modified) {
    JRootPane root = win.getRootPane();
    Boolean oldValue = (Boolean) root.getClientProperty(MODIFIED_PROPERTY);
    if (modified != (oldValue != null && oldValue.booleanValue())) {
      root.putClientProperty(MODIFIED_PROPERTY, modified);
      return true;
    } else
      return false;
  }

  /**
   * Same traversal as getVisibleWindows, but keeps only shown ModifiableWindows whose flag is
   * true.
   */
  public static ModifiableWindow[] getModifiedWindows() {
    ArrayList<ModifiableWindow> list = new ArrayList<ModifiableWindow>();
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      addModifiedWindows(list, frames[i]);
    return (ModifiableWindow[]) list.toArray(new ModifiableWindow[list.size()]);
  }

  private static void addModifiedWindows(ArrayList<ModifiableWindow> list, Window window) {
    if (window == null || !window.isDisplayable()) 
      return;
    if (window.isVisible() && window instanceof ModifiableWindow) {
      ModifiableWindow win = (ModifiableWindow) window;
      Boolean b = (Boolean) win.getRootPane().getClientProperty(MODIFIED_PROPERTY);
      if (b != null && b.booleanValue()) 
        list.add(win);
    }
    Window[] owned = window.getOwnedWindows();
    for (int i = 0; i < owned.length; i++)
      addModifiedWindows(list, owned[i]);
  }

  /**
   * Windows never activated, or without a root pane, report 0 and so sort as the oldest.
   */
  public static int getWindowZOrder(Window win) {
    if (win instanceof RootPaneContainer) {
      Integer z = (Integer) ((RootPaneContainer)win).getRootPane().getClientProperty(Z_ORDER_PROPERTY);
      if (z != null)
        return z.intValue();
    }
    return 0;
  }

  /**
   * Places the frame from saved preferences under key, or from centered defaults. A new frame is
   * cascaded from the active window, and a saved position that lies off screen is reset and its
   * preferences erased.
   */
  public static void initFrameBounds(JFrame frame, String key, int defSizeX, int defSizeY) {
    // Packing first makes the frame displayable, so getGraphicsConfiguration reflects the screen
    // it will open on.
    if (!frame.isDisplayable())
      frame.pack();
    
    Rectangle screenBounds = Utils.getUsableScreenBounds(frame.getGraphicsConfiguration());

    // The default size is the requested size raised to half the screen and clamped to the whole
    // screen. For example, on a 1280x800 screen at 0,0 with 400x300 requested, this gives 640x400
    // at left 320, top 200.
    int defWidth = Math.max(defSizeX, screenBounds.width / 2);
    defWidth = Math.min(defWidth, screenBounds.width);
    int defHeight = Math.max(defSizeY, screenBounds.height / 2);
    defHeight = Math.min(defHeight, screenBounds.height);
    int defLeft = screenBounds.x + (screenBounds.width - defWidth) / 2;
    int defTop = screenBounds.y + (screenBounds.height - defHeight) / 2;

    int width, height, x, y;

    if (key != null) {
      width  = Prefs.getInt(key + PREF_WIDTH,  defWidth);
      height = Prefs.getInt(key + PREF_HEIGHT, defHeight);
      x      = Prefs.getInt(key + PREF_LEFT,   defLeft);
      y      = Prefs.getInt(key + PREF_TOP,    defTop);
    } else {
      width  = defWidth;
      height = defHeight;
      x      = defLeft;
      y      = defTop;
    }

    // When another window is active, the saved or default position is discarded and the frame is
    // offset 30 pixels down and right. If it would run within 40 pixels of the right edge, it is
    // moved 60 left instead; an active window at x 1000 gives 1030 and then 970 for a 640-wide
    // frame.
    Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (activeWindow != null && activeWindow.isDisplayable()) {
      x = activeWindow.getX() + 30;
      y = activeWindow.getY() + 30;
      if (x + width > screenBounds.x + screenBounds.width - 40 && x - 60 > screenBounds.x)
        x -= 60;
      if (y + 30 > screenBounds.y + screenBounds.height && y - 60 > screenBounds.y)
        y -= 60;
    } else {
      // Narrows the screen by 40 pixels on each side and tests only a 20-pixel strip at the top of
      // the frame, so a frame whose title area is not visible is reset to the defaults.
      screenBounds.grow(-40, 0);
      if (!new Rectangle(x, y, width, 20).intersects(screenBounds)) {
        width  = defWidth;
        height = defHeight;
        x = defLeft;
        y = defTop;
        if (key != null) {
          Prefs.remove(key + PREF_WIDTH);
          Prefs.remove(key + PREF_HEIGHT);
          Prefs.remove(key + PREF_LEFT);
          Prefs.remove(key + PREF_TOP);
        }
      }
    }
    frame.setBounds(x, y, width, height);
    // Validating lays out the content at the new size before the frame is shown.
    frame.validate();
  }

  public static ResourceBundle getResBundle() {
    return resbundle;
  }

  public static String getResString(String key) {
    // Throws MissingResourceException when the key is absent; getOptionalResString returns null
    // instead.
    return resbundle.getString(key);
  }

  public static String getOptionalResString(String key) {
    try {
      return resbundle.getString(key);
    } catch (MissingResourceException ex) {
      return null;
    }
  }

  /**
   * Returns false without changes when the same look-and-feel class is already installed. On
   * success it refreshes the hidden UI of DocFrame, then every window tree, and saves the class
   * name as a preference. Any exception is printed and yields false.
   */
  public static boolean setLookAndFeel(LookAndFeel laf) {
    LookAndFeel oldLaf;
    try {
      oldLaf = UIManager.getLookAndFeel();
      if (laf.getClass() == oldLaf.getClass()) 
        return false;
      UIManager.setLookAndFeel(laf);
      DocFrame.updateStaticHiddenUI();
      Frame[] frames = Frame.getFrames();
      for (int i = frames.length; --i >= 0; )
        updateAllUI(frames[i]);
      Prefs.put(PREF_LOOK_AND_FEEL, laf.getClass().getName());
      return true;
    } catch (Exception e) {
      System.err.println("Unable to set look and feel class " + laf.getClass().getName());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Each DocFrame updates its hidden UI before its visible component tree, and owned windows are
   * updated after their owner.
   */
  private static void updateAllUI(Window window) {
    if (window == null || !window.isDisplayable()) 
      return;
    if (window instanceof DocFrame)
      ((DocFrame)window).updateHiddenUI();
    SwingUtilities.updateComponentTreeUI(window);
    Window[] owned = window.getOwnedWindows();
    for (int i = owned.length; --i >= 0; )
      updateAllUI(owned[i]);
  }


  /**
   * Each constructor registers its action in the new maps as a side effect, so the created objects
   * need not be kept. A command that is registered twice prints an error.
   */
  private static void createActions() {
    sAppActionMap = new ActionMap();
    sAppInputMap  = new InputMap();
    
    new newWindowActionClass();
    new closeWindowActionClass();
    new exitActionClass();
    new preferencesActionClass();
    new aboutActionClass();
    new helpActionClass();
    new visitAWebActionClass(); 
    new minimizeWindowActionClass();
    new zoomWindowActionClass();
    new bringAllToFrontActionClass();
  }

  /**
   * Returns null for an unknown command; a registered action of any other type fails the cast.
   */
  public static CmdAction getAppAction(String cmd) {
    return (CmdAction) sAppActionMap.get(cmd);
  }
  
  /**
   * Files always open through a DocFrame; forceNewWindow is passed on to it.
   */
  public static void openFile(File file, boolean forceNewWindow) {
    new DocFrame(file, forceNewWindow);
  }


  /**
   * Asks once about all modified windows and then exits. Titles are listed most recently active
   * first, since the sort puts the newest last and the loop runs backwards.
   */
  public static void quit() {
    ModifiableWindow[] modifiedWins = getModifiedWindows();
    
    int i, modifiedWinCnt = modifiedWins.length;

    if (modifiedWinCnt != 0) {
      Arrays.sort(modifiedWins, sWindowZOrderComparator);
      StringBuffer buf = new StringBuffer();
      // Joins titles with newlines but adds none after the last one.
      for (i = modifiedWinCnt; --i >= 0; ) {
        buf.append(getWindowTitle(modifiedWins[i]));
        if (i > 0)
          buf.append('\n');
      }
      
      JTextArea textLabel = new JTextArea(buf.toString());
      
      textLabel.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createTitledBorder(
            WelvaVex.getResString("ExitAskSaveChangesMsg")), 
          BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      textLabel.setOpaque(false);
      textLabel.setEditable(false);
      textLabel.setFocusable(false);
      textLabel.setFont(UIManager.getFont("Label.font"));
      Dimension dim = textLabel.getPreferredSize();
      // A minimum width of 220 keeps a short title list from making a narrow dialog under its
      // titled border.
      if (dim.width < 220)
        dim.width = 220;
      textLabel.setMinimumSize(dim);
      textLabel.setPreferredSize(dim);

      switch (JOptionPane.showConfirmDialog(
          null, 
          textLabel,
          null,  
          JOptionPane.YES_NO_CANCEL_OPTION, 
          JOptionPane.QUESTION_MESSAGE)) 
      {
        case JOptionPane.YES_OPTION:
          // Saves the most recently active window first. The first failed save abandons the whole
          // quit, and windows already saved stay saved.
          for (i = modifiedWinCnt; --i >= 0; )
            if (!modifiedWins[i].saveChanges()) 
              return;
          break;
        case JOptionPane.NO_OPTION:
          // Clearing the flags discards the changes; the process then exits.
          for (i = modifiedWinCnt; --i >= 0; )
            setWindowModified(modifiedWins[i], false);
          break;
        // Both cancelling and closing the dialog keep the application running.
        case JOptionPane.CANCEL_OPTION:
        case JOptionPane.CLOSED_OPTION:
          return;
        default:
          break;
      }
    }
    
    // Reached when nothing was modified, or after a Yes with every save succeeding, or after a No.
    System.exit(0);
  }

  public static void about() {}
  
	/**
	 * Open a URL in a browser.
	 *
	 * @param url target url
	 * @return true iff a matching browser was found
	 */
	public boolean openURLWithBrowser(String url) {
    // method holds the command last attempted, so the error message names the step that threw.
    String methodFmt = null;
    String[] methodArgs = new String[] {url};
    String method = null;
		try {
		  // Windows hands the URL to the shell's URL handler and reports success as soon as the
		  // process starts.
		  if (WIN_OS) {
		    methodFmt = "rundll32 url.dll,FileProtocolHandler " + url;
		    method = methodFmt;
			  Runtime.getRuntime().exec(method);
        return true;
			} else if (MAC_OS_X) {// Apple 
				methodFmt = "com.apple.eio.FileManager.openURL(" + url + ")";
        method = methodFmt;
        // On macOS the file-manager class is looked up by reflection, so the code still loads
        // where that class does not exist; its static openURL is called with the URL as the only
        // argument.
        Class appleFileMgr = Class.forName("com.apple.eio.FileManager");
        Method openMethod = 
          appleFileMgr.getDeclaredMethod("openURL", new Class[]{String.class});
        openMethod.invoke(null, (Object[]) methodArgs);
        return true;
			} else { //assume Unix or Linux
				// On other systems each name in this list is probed in order with "which", and the
				// first one that exits with status 0 is launched with the URL. If none is found
				// the method returns false.
				String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
				for (int i=0; i<browsers.length; i++) {
	  				methodFmt = "which " + browsers[i];
	  				method = methodFmt;
	  				if (Runtime.getRuntime().exec(new String[] {"which", browsers[i]}).waitFor() == 0) {
		  				method = browsers[i] + ' ' + url;
		  				Runtime.getRuntime().exec(new String[] {browsers[i], url});
		  				return true;
	  				}
				}
			}
			return false;
		} catch (Exception e) {
		  System.err.println("Could not invoke browser, command=" + method);
		  System.err.println("Caught: " + e);
		  return false;
		}
	}

  /**
   * Delegates with the URL's string form.
   */
  public boolean openURLWithBrowser(URL url) {
    return openURLWithBrowser(url.toString());
  }


  /***********************************************************************************************
   *
   * ClipboardOwner
   *
   **********************************************************************************************/

  public Transferable getClipboardContents() throws Exception {
    // Passing null as the requestor is allowed by the Clipboard API.
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    return clipboard.getContents(null);
  }
  
  public void setClipboardContents(Transferable xferable) throws Exception {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // A transferable that is itself a ClipboardOwner receives the loss-of-ownership notice;
    // otherwise the notice comes to this object, whose lostOwnership ignores it.
    clipboard.setContents(xferable, 
                          xferable instanceof ClipboardOwner ? (ClipboardOwner) xferable : this);
  }
  
  public void lostOwnership(Clipboard clipboard, Transferable contents) {}
  

  

  /***********************************************************************************************
   *
   * Action classes
   *
   **********************************************************************************************/

  public static class MyMenuItem extends JMenuItem {
    /**
     * Keeps the binder reachable as long as the menu item is, since the binder holds the item only
     * weakly.
     */
    MyActionToComponentBinder binder;

    public MyMenuItem(Action action) {
      super(action);
      binder = new MyActionToComponentBinder(action, this);
    }
  }

  public static class MyCheckBoxMenuItem extends JCheckBoxMenuItem 
    implements MyConfigurableCompononent 
  {
    MyActionToComponentBinder binder;

    public MyCheckBoxMenuItem(Action action) {
      super(action);
      binder = new MyActionToComponentBinder(action, this);
    }

    /**
     * Extends the standard configuration with the selected value, so the check mark follows the
     * action's SELECTED_PROPERTY; a missing value means unchecked.
     */
    protected void configurePropertiesFromAction(Action action) {
      super.configurePropertiesFromAction(action);
      if (action != null) {
        Boolean selected = (Boolean) action.getValue(SELECTED_PROPERTY);
        setSelected(selected != null && selected.booleanValue());
      }
    }
    
    /**
     * Public entry so the binder can trigger a full reconfiguration on a null-named property
     * change.
     */
    public void doConfigurePropertiesFromAction(Action action) {
      configurePropertiesFromAction(action);
    }
  }

  public static class MyRadioButtonMenuItem extends JRadioButtonMenuItem 
    implements MyConfigurableCompononent 
  {
    MyActionToComponentBinder binder;
    public MyRadioButtonMenuItem(Action action) {
      super(action);
      binder = new MyActionToComponentBinder(action, this);
    }

    /**
     * Same selected-value mirroring as in MyCheckBoxMenuItem.
     */
    protected void configurePropertiesFromAction(Action action) {
      super.configurePropertiesFromAction(action);
      if (action != null) {
        Boolean selected = (Boolean) action.getValue(SELECTED_PROPERTY);
        setSelected(selected != null && selected.booleanValue());
      }
    }
    
    public void doConfigurePropertiesFromAction(Action action) {
      configurePropertiesFromAction(action);
    }
  }

  /**
   * Marks components that can be fully reconfigured from an action when the action reports a
   * change without a property name.
   */
  public static interface MyConfigurableCompononent {
    void doConfigurePropertiesFromAction(Action action);
  }

  /**
   * Listens on a long-lived action and forwards tooltip, accelerator and selected changes to one
   * component. The component is held only weakly, so the action's listener list does not keep a
   * discarded menu item alive.
   */
  public static class MyActionToComponentBinder implements PropertyChangeListener {
    private WeakReference compRef;

    private Action action;

    /**
     * Shared by all binders. Created on the first cleanup call, which every constructor makes, so
     * it exists before the first CompWeakRef is built.
     */
    private static ReferenceQueue queue;

    public MyActionToComponentBinder(Action action, JComponent comp) {
      cleanup();
      this.action = action;
      // Registering the reference with the queue lets cleanup find binders whose components have
      // been collected.
      compRef = new CompWeakRef(comp, queue, this);
      action.addPropertyChangeListener(this);
    }

    /**
     * Holds a strong link back to its binder, so the binder can be reached from the queued
     * reference and removed from its action.
     */
    private static class CompWeakRef extends WeakReference {
      private MyActionToComponentBinder binder;
      CompWeakRef(JComponent comp, ReferenceQueue queue, MyActionToComponentBinder binder) {
        super(comp, queue);
        this.binder = binder;
      }
    }

    /**
     * Drains collected component references and removes each binder from its action. Besides every
     * binder construction, it runs on each active-window change through WindowZOrderUpdater.
     */
    public static void cleanup() {
      CompWeakRef ref;
      MyActionToComponentBinder binder;
      Action action;
      if (queue == null) {
        queue = new ReferenceQueue();
      } else {
        while ((ref = (CompWeakRef) queue.poll()) != null) {
          binder = ref.binder;
          if ((action = binder.action) != null)
            action.removePropertyChangeListener(binder);
        }
      }
    }

    public void propertyChange(PropertyChangeEvent e) {
      // If the component has been collected but cleanup has not yet run, the binder removes itself
      // here and clears its action.
      JComponent comp = (JComponent) compRef.get();
      if (comp == null) {
        Action a = (Action) e.getSource();
        a.removePropertyChangeListener(this);
        if (a == action)
          action = null;
        return;
      }

      String propertyName = e.getPropertyName();
      // A null property name means the action changed in bulk, so the component rereads
      // everything. Components that are not configurable ignore it.
      if (propertyName == null) {
        if (comp instanceof MyConfigurableCompononent) {
          Action a = (Action) e.getSource();
          ((MyConfigurableCompononent) comp).doConfigurePropertiesFromAction(a);
        }
        return;
      }

      if (Action.SHORT_DESCRIPTION.equals(propertyName)) {
        comp.setToolTipText((String) e.getNewValue());
      } else if (Action.ACCELERATOR_KEY.equals(propertyName)) {
        // A JMenu is excluded because menus do not accept accelerators.
        if (comp instanceof JMenuItem && !(comp instanceof JMenu)) {
          ((JMenuItem) comp).setAccelerator((KeyStroke) e.getNewValue());
          comp.repaint();
        }
      } else if (SELECTED_PROPERTY.equals(propertyName) &&
                 comp instanceof AbstractButton) 
      {
        // Null is treated as not selected.
        Boolean b = (Boolean) e.getNewValue();
        ((AbstractButton) comp).setSelected(b != null && b.booleanValue());
        comp.repaint(); 
      }
    }
  }

  /**
   * Routes a menu command to the focused part of the window. It walks from the permanent focus
   * owner up the parent chain to the first JComponent whose own action map binds the same command
   * string.
   */
  public static abstract class FirstResponderAction extends CmdAction {
    public FirstResponderAction(String actionCommand, ActionMap actionMap, InputMap inputMap) {
      super(actionCommand, actionMap, inputMap);
    }
    
    public abstract void actionPerformed(ActionEvent e, JComponent targetComponent);
    
    public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
      while (owner != null) {
        if (owner instanceof JComponent) {
          JComponent comp = (JComponent) owner;
          Action action = comp.getActionMap().get(cmd);
          if (action != null) {
            // When the lookup returns this action itself, the subclass handles the command on that
            // component. Another action is run only when enabled, with the event re-sourced to the
            // component. Either way the search ends at the first match, even a disabled one.
            if (action == this) {
              actionPerformed(e, comp);
            } else if (action.isEnabled()) {
              e.setSource(comp);
              action.actionPerformed(e);
            }
            return;
          }
        }
        owner = owner.getParent();
      }
      System.err.println("Warning: could not find target component for cmd " + cmd);
    }
  }

  /**
   * Binds its subclasses to the application-wide maps, which must already exist.
   */
  public static abstract class AppAction extends CmdAction {
    public AppAction(String cmd) {
      super(cmd, sAppActionMap, sAppInputMap);
    }

    public AppAction(String nameKey, String cmd) {
      super(nameKey, cmd, sAppActionMap, sAppInputMap);
    }
  }

  /**
   * Action registered under its command string in the given action map. A duplicate command only
   * prints an error, and the newer action replaces the old one.
   */
  public static abstract class CmdAction extends AbstractAction {
    final ActionMap actionMap;
    final InputMap inputMap;
    public CmdAction(String nameKey, String cmd, ActionMap actionMap, InputMap inputMap) {
      super(nameKey);
      this.actionMap = actionMap;
      this.inputMap = inputMap;
      Action oldCmd = actionMap.get(cmd);
      if (oldCmd != null)
        System.err.println("Error: Action command \"" + cmd + "\" is already bound " + 
                           "to another Action " + oldCmd);
      // The command is stored in the action so that FirstResponderAction can read it back from the
      // event's action command.
      putValue(ACTION_COMMAND_KEY, cmd);
      actionMap.put(cmd, this);
    }

    /**
     * Reads the display name from "<cmd>Name", which must exist. Accelerators, tooltip and
     * mnemonic come afterward because registration in the map happens first, in the delegated
     * constructor. Empty optional strings are ignored, as are mnemonics that Utils.stringToKey
     * cannot parse.
     */
    public CmdAction(String cmd, ActionMap actionMap, InputMap inputMap) {
      this(WelvaVex.getResBundle().getString(cmd + "Name"), 
           cmd, actionMap, inputMap);
      initAccelerators(cmd);
      String s;
      s = WelvaVex.getOptionalResString(cmd + "ToolTipText");
      if (s != null && s.length() != 0)
        putValue(SHORT_DESCRIPTION, s);
      s = WelvaVex.getOptionalResString(cmd + "MnemonicKey");
      if (s != null && s.length() != 0) {
        Integer mnemonicKey = Utils.stringToKey(s);
        if (mnemonicKey != null)
          putValue(MNEMONIC_KEY, mnemonicKey);
      }
    }
    
    /**
     * Binds each saved keystroke to this command in the input map and makes the first one bound
     * the menu accelerator. A keystroke already held by another command is dropped, and the whole
     * saved list is then deleted from preferences.
     */
    protected void initAccelerators(String cmd) {
      Prefs.KeyStrokeList strokes = (Prefs.KeyStrokeList) 
        Prefs.get(cmd + "AcceleratorKey", Prefs.KeyStrokeList.class);
      if (strokes == null || strokes.isEmpty())
        return;

      boolean gotDupe = false;
      int strokeCount = strokes.size();
      for (int s = 0; s < strokeCount; s++) {
        KeyStroke stroke = (KeyStroke) strokes.get(s);
        Object dupeCommand = inputMap.get(stroke);
        // A keystroke already bound to this same command is not a conflict and is bound again.
        if (dupeCommand != null && !cmd.equals(dupeCommand)) {
          System.err.println("Warning: removing Accelerator \"" +
              Utils.keyToString(stroke) + "\" from Action " + cmd +
              " since it is already bound to another Action " + dupeCommand);
          gotDupe = true;
          // Removing at s and stepping back by one keeps the next keystroke from being skipped. A
          // dropped first keystroke lets the next one reach index 0 and become the accelerator.
          strokes.remove(s);
          strokeCount--;
          s--;
        } else {
          if (s == 0)
            putValue(ACCELERATOR_KEY, stroke);
          inputMap.put(stroke, cmd);
        }
      }
      if (gotDupe)
        Prefs.remove(cmd + "AcceleratorKey");
    }
    
    public boolean canEditAccelerators() {
      return true;
    }
    
    public void setToolTipText(String s) {
      putValue(SHORT_DESCRIPTION, s);
    }
    
    /**
     * Reads the selected value that the binders mirror onto menu items; a missing value is false.
     */
    public boolean isSelected() {
      Boolean selected = (Boolean) getValue(SELECTED_PROPERTY);
      return selected != null && selected.booleanValue();
    }
    
    public void setSelected(boolean selected) {
      putValue(SELECTED_PROPERTY, selected);
    }
    
    /**
     * Looks up "<cmd>HelpPage"; a missing or blank value yields null, and showHelp then does
     * nothing.
     */
    public String getHelpPage() {
      String cmd = (String) getValue(Action.ACTION_COMMAND_KEY);
      String page = WelvaVex.getOptionalResString(cmd + "HelpPage");
      if (page == null)
        return null;
      page = page.trim();
      return page.length() == 0 ? null : page;
    }
    
    public void showHelp() {
      String bookmark = getHelpPage();
      if (bookmark != null)
        HelpFrame.showPage(bookmark);
    }
  }

  static class newWindowActionClass extends AppAction {
    newWindowActionClass() {
      super(CMD_NEW_WINDOW);
    }

    public void actionPerformed(ActionEvent e) {
      new DocFrame(null, false);
    }
  }

  static class closeWindowActionClass extends AppAction {
    closeWindowActionClass() {
      super(CMD_CLOSE_WINDOW);
    }

    public void actionPerformed(ActionEvent e) {
      // The active window closes through its own default close operation, so a DocFrame gets the
      // same handling as a click on its close box.
      Window win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      if (win == null || !win.isDisplayable())
        return;
      if (win instanceof JFrame) {
        Utils.doWindowCloseAction(win, ((JFrame)win).getDefaultCloseOperation());
      } else if (win instanceof JDialog) {
        Utils.doWindowCloseAction(win, ((JDialog)win).getDefaultCloseOperation());
      } else {
        System.err.println("Warning: unexpected Window class for " + win);
        Utils.doWindowCloseAction(win, WindowConstants.DISPOSE_ON_CLOSE);
      }
    }
  }

  static class exitActionClass extends AppAction {
    exitActionClass() {
      super(CMD_EXIT);
    }

    public void actionPerformed(ActionEvent e) {
      quit();
    }
  }

  static class preferencesActionClass extends AppAction {
    preferencesActionClass() {
      super(CMD_PREFERENCES);
    }

    public void actionPerformed(ActionEvent e) {
      PrefPane.showPrefPane();
    }
  }

  static class minimizeWindowActionClass extends AppAction {
    minimizeWindowActionClass() {
      super(CMD_MINIMIZE_WINDOW);
      // Disabled when the platform cannot iconify frames.
      setEnabled(Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.ICONIFIED));
    }
    
    public void actionPerformed(ActionEvent e) {
      Window win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      if (win instanceof Frame) {
        Frame frame = (Frame)win;
        int state =  frame.getExtendedState();
        // ORing in ICONIFIED keeps the maximized bits, so the frame restores to its previous
        // state.
        frame.setExtendedState(state | Frame.ICONIFIED);
      }
    }
  }

  static class zoomWindowActionClass extends AppAction {
    zoomWindowActionClass() {
      super(CMD_ZOOM_WINDOW);
      setEnabled(Toolkit.getDefaultToolkit().isFrameStateSupported
          (Frame.MAXIMIZED_BOTH));
    }
    
    public void actionPerformed(ActionEvent e) {
      Window win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      if (win instanceof Frame) {
        Frame frame = (Frame)win;
        int state =  frame.getExtendedState();
        // Toggles between fully maximized and normal. Any other state, including partial
        // maximization, goes to fully maximized.
        state = state != Frame.MAXIMIZED_BOTH ?
            Frame.MAXIMIZED_BOTH : Frame.NORMAL;
        frame.setExtendedState(state);
      }
    }
  }

  static class aboutActionClass extends AppAction {
    aboutActionClass() {
      super(CMD_ABOUT);
    }

    public void actionPerformed(ActionEvent e) {
      AboutBox.showAboutBox();
    }
  }

  static class helpActionClass extends AppAction {
    helpActionClass() {
      super(CMD_HELP);
    }

    public void actionPerformed(ActionEvent e) {
      String url = null;
      // A failed help page disables this action for the rest of the session.
      if (!HelpFrame.showPage(url)) 
        setEnabled(false);
    }
  }

  
  
  

  /**
   * Opens a fixed URL in a browser through the application instance, and disables itself when no
   * browser can be launched.
   */
  static class visitAWebActionClass extends AppAction {
    final String url;

    public visitAWebActionClass() {
      super(CMD_VISIT_WEB_SITE);
      url = ServerBaseURL;
    }
    
    public visitAWebActionClass(String nameKey, String cmd, String url) {
      super(nameKey, cmd);
      this.url = url;
    }

    public void actionPerformed(ActionEvent e) {
      if (!appDelegate.openURLWithBrowser(url)) 
        setEnabled(false);
    }
  }

  /**
   * Creates numbered commands "VisitWeb1", "VisitWeb2" and so on for extra links. These take no
   * accelerators and do not allow them to be edited.
   */
  static class visitWebActionClass extends visitAWebActionClass {
    private static int nextVisitCmd;

    visitWebActionClass(String nameKey, String url) {
      super(nameKey, "VisitWeb" + (++nextVisitCmd), url);
    }
    
    protected void initAccelerators(String cmd) {}
    
    public boolean canEditAccelerators() {
      return false;
    }
  }

  
  
  
  
  
  
  

  static class bringAllToFrontActionClass extends AppAction {
    bringAllToFrontActionClass() {
      super(CMD_BRING_ALL_TO_FRONT);
    }

    /**
     * The sort puts non-displayable and least recently active windows first. Each window in turn
     * comes to the front, so the most recently active one ends on top. Iconified frames are
     * restored after being raised.
     */
    public void actionPerformed(ActionEvent e) {
      Window[] windows = WelvaVex.getVisibleWindows();
      Arrays.sort(windows, sWindowZOrderComparator);
      for (int i = 0; i < windows.length; i++) {
        Window window = windows[i];
        if (window == null || !window.isDisplayable())
          continue;
        window.toFront();
        if (window instanceof Frame) {
          Frame frame = (Frame) window;
          int state = frame.getExtendedState();
          if ((state & Frame.ICONIFIED) != 0)
            frame.setExtendedState(state & ~Frame.ICONIFIED);
        }
      }
    }
  }

  /**
   * Adds one entry per visible window to a menu while it is open and removes them when it closes.
   * numComps records where the window entries begin.
   */
  static class WindowMenuListener implements MenuListener {
    int numComps;

    public void menuSelected(MenuEvent e) {
      addItems((JMenu) e.getSource());
    }

    public void menuDeselected(MenuEvent e) {
      removeItems((JMenu) e.getSource());
    }

    public void menuCanceled(MenuEvent e) {
      removeItems((JMenu) e.getSource());
    }

    private void addItems(JMenu menu) {
      // Recorded before the separator is added, so removeItems also takes out the separator.
      numComps = menu.getMenuComponentCount();

      Window[] windows = WelvaVex.getVisibleWindows();
      if (windows.length == 0)
        return;
      menu.addSeparator();
      Arrays.sort(windows, WelvaVex.sWindowZOrderComparator);
      // Walks backwards through the ascending sort, so the most recently active window is listed
      // first. Untitled windows are left out.
      for (int i = windows.length; --i >= 0; ) {
        Window window = windows[i];
        if (window == null || !window.isDisplayable())
          continue;
        String title = WelvaVex.getWindowTitle(window);
        if (title == null || title.length() == 0) 
          continue;
        menu.add(new SelectWindowMenuItem(window, title));
      }
    }

    private void removeItems(JMenu menu) {
      for (int i = menu.getMenuComponentCount(); --i >= numComps; )
        menu.remove(i);
    }
  }

  /**
   * Radio item that raises, restores and focuses one window. It holds the window weakly, so an
   * open menu does not keep a closed window alive.
   */
  static class SelectWindowMenuItem extends JRadioButtonMenuItem implements ActionListener {
    private WeakReference winRef;

    SelectWindowMenuItem(Window win, String title) {
      super(title);
      setSelected(win.isActive());
      winRef = new WeakReference(win);
      addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
      Window win = (Window) winRef.get();

      // Does nothing if the window has been collected or disposed since the menu was built.
      if (win == null || !win.isDisplayable()) 
        return;

      win.toFront();
      if (win instanceof Frame) {
        Frame frame = (Frame) win;
        int state = frame.getExtendedState();
        if ((state & Frame.ICONIFIED) != 0)
          frame.setExtendedState(state & ~Frame.ICONIFIED);
      }

      win.requestFocus();
    }
  }

  /**
   * Stamps each newly active window with the next counter value, so higher numbers mean more
   * recent activation. A null new value, which occurs when no window is active, fails the
   * instanceof test and is skipped.
   */
  private static class WindowZOrderUpdater implements PropertyChangeListener {
    private static int sNextWindowZOrder;

    public void propertyChange(PropertyChangeEvent e) {
      Window win = (Window) e.getNewValue();
      if (win instanceof RootPaneContainer) {
        ((RootPaneContainer)win).getRootPane().putClientProperty(
            Z_ORDER_PROPERTY, new Integer(++sNextWindowZOrder));
      }

      // Activation changes are used as a regular point to purge binders of collected menu items.
      MyActionToComponentBinder.cleanup();
    }
  }

  /**
   * Sorts non-displayable or null windows before displayable ones, and displayable windows by
   * ascending z-order, oldest first. Two non-displayable windows compare as equal.
   */
  private static class WindowZOrderComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Window w1 = (Window) o1;
      Window w2 = (Window) o2;
      boolean disp1 = w1 != null && w1.isDisplayable();
      boolean disp2 = w2 != null && w2.isDisplayable();
      if (disp1 != disp2)
        return disp1 ? 1 : -1;
      else if (!disp1)
        return 0;
      else
        return WelvaVex.getWindowZOrder(w1) - WelvaVex.getWindowZOrder(w2);
    }
  }

  /**
   * Saves a frame's bounds and its split-pane divider ratio under framePrefKey, in the keys
   * initFrameBounds reads back.
   */
  public static class MyFrameBoundsListener extends ComponentAdapter
                                            implements PropertyChangeListener {
    final String framePrefKey;

    public MyFrameBoundsListener(String framePrefKey) {
      this.framePrefKey = framePrefKey;
    }

    public void componentResized(ComponentEvent evt) {
      Component comp = evt.getComponent();
      // Size and position are saved only in the normal state, so a maximized or iconified frame
      // does not overwrite the bounds it will restore to.
      if (comp instanceof Frame && ((Frame)comp).getExtendedState() != Frame.NORMAL)
        return;
      Prefs.putInt(framePrefKey + PREF_WIDTH, comp.getWidth());
      Prefs.putInt(framePrefKey + PREF_HEIGHT, comp.getHeight());
    }

    public void componentMoved(ComponentEvent evt) {
      Component comp = evt.getComponent();
      if (comp instanceof Frame && ((Frame)comp).getExtendedState() != Frame.NORMAL)
        return;
      Prefs.putInt(framePrefKey + PREF_LEFT, comp.getX());
      Prefs.putInt(framePrefKey + PREF_TOP, comp.getY());
    }

    public void propertyChange(PropertyChangeEvent evt) {
      Object source = evt.getSource();
      if (source instanceof JSplitPane && "dividerLocation".equals(evt.getPropertyName())) {
        JSplitPane splitPane = (JSplitPane)source;
        // Stores the divider as a fraction of the usable width and uses the same value as the
        // resize weight, so the split stays proportional on resize. For example, width 800, left
        // inset 0, divider size 10 and location 395 give 395 / 790 = 0.5.
        double resize = (double)splitPane.getDividerLocation() /
                        (splitPane.getWidth() - splitPane.getInsets().left - splitPane.getDividerSize());
        Prefs.putDouble(framePrefKey + "dividerLocation", resize);
        splitPane.setResizeWeight(resize);
      }
    }
  }
}
