package welvavex;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Miscellaneous utility methods.
 */
public final class Utils {
	/** Prevent instantiation of this class. */
	private Utils() {
	}

	// ========================================================================
	// File support

	/** "txt" filename extension as plain text file. */
	public static final String txtFileExtension = "txt";
	/** "htm" filename extension as HTML file. */
	public static final String htmFileExtension = "htm";
	/** "pdf" filename extension as PDF file. */
	public static final String pdfFileExtension = "pdf";

	/** {@code text/plain} MIME Content Type. */
	public static final String plainTextMimeType = "text/plain";
	/** {@code text/html} MIME Content Type. */
	public static final String htmlMimeType = "text/html";
	/** {@code application/pdf} MIME Content Type. */
	public static final String pdfMimeType = "application/pdf";
	/** {@code application/octet-stream} MIME Content Type. */
	public static final String octetStreamMimeType = "application/octet-stream";

	/** Gets the extension of the given file. */
	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/** Gets the extension of the given filename. */
	public static String getExtension(String fileName) {
		int lastDot = fileName.lastIndexOf('.');
		return (lastDot > 0 && lastDot < fileName.length() - 1) ? fileName
				.substring(lastDot + 1).toLowerCase(Locale.US) : "";
	}

	/**
	 * Sets the extension of the given file to the given extension. If the
	 * extension already is the given extension, the original file is returned
	 * unmodified.
	 * 
	 * @param file
	 *            file name with or without extension
	 * @param newExtension
	 *            the new extension without leading dot, e.g. {@code htm}
	 * @return file with the extension {@code newExtension}, or the original
	 *         file if the extension was not changed
	 */
	public static File setExtension(File file, String newExtension) {
		String fileName = file.getName();
		String newName = setExtension(fileName, newExtension);
		return fileName.equals(newName) ? file : new File(file.getParent(),
				newName);
	}

	/**
	 * Sets the extension of the filename to the given extension.
	 * 
	 * @param fileName
	 *            file name with or without extension
	 * @param newExtension
	 *            the new extension without leading dot, e.g. {@code htm}
	 * @return the file name with the updated extension
	 */
	public static String setExtension(String fileName, String newExtension) {
		String strippedName = fileName;
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot > 0 && lastDot < fileName.length() - 1) {
			if (fileName.substring(lastDot + 1).toLowerCase(Locale.US)
					.equals(newExtension)) {
				return fileName;
			}
			strippedName = fileName.substring(0, lastDot);
		}
		return new StringBuffer(strippedName).append('.').append(newExtension)
				.toString();
	}

	/** Gets the last component of the given path. */
	public static String getLastPathComponent(String path) {
		int i = path.lastIndexOf(File.separatorChar);
		return (i >= 0 && i < path.length() - 1) ? path.substring(i + 1) : path;
	}

	/** Gets the base name (without extension) of the given file. */
	public static String getBaseName(File file) {
		return getBaseName(file.getName());
	}

	/** Gets the base name (without extension) of the given file name. */
	public static String getBaseName(String fileName) {
		int i = fileName.lastIndexOf('.');
		return i > 0 ? fileName.substring(0, i) : fileName;
	}

	/** Converts the characters {@code & " < >} to HTML entities. */
	public static String htmlSpecialChars(String s) {
		char[] arr = { '&', '"', '<', '>' };
		for (int i = 0; i < arr.length; i++) {
			if (s.indexOf(arr[i]) >= 0) {
				s = s.replaceAll(String.valueOf(arr[i]), '&' + "#"
						+ (int) arr[i] + ';');
			}
		}
		return s;
	}

	// ========================================================================
	// System

	/**
	 * Wraps a call to {@code System.getProperty(key)} in a try-catch block,
	 * returning null in the case of a SecurityException.
	 * 
	 * @param key
	 *            property name
	 * @return value of property named key, or null in the case of a
	 *         SecurityException
	 */
	public static String getSystemProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (SecurityException se) {
		}
		return null;
	}

	// ========================================================================
	// Collections

	/**
	 * Whether the two collections intersects.
	 */
	public static boolean collectionsIntersects(Collection c1, Collection c2) {
		if (c2.size() < c1.size()) {
			Collection tmp = c1;
			c1 = c2;
			c2 = tmp;
		}
		for (Iterator it = c1.iterator(); it.hasNext();) {
			if (c2.contains(it.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number of elements that are both in {@code c1} and
	 * {@code c2}.
	 */
	@SuppressWarnings("unchecked")
	public static int countIntersections(Collection c1, Collection c2) {
		if (c2.size() < c1.size()) {
			Collection tmp = c1;
			c1 = c2;
			c2 = tmp;
		}
		int intersections = 0;
		for (Iterator it = c1.iterator(); it.hasNext();) {
			if (c2.contains(it.next())) {
				++intersections;
			}
		}
		return intersections;
	}

	/**
	 * Whether at least {@code n} elements both in {@code c1} and {@code c2}.
	 * 
	 * @param c1
	 *            collection
	 * @param c2
	 *            collection
	 * @param n
	 *            number of elements to find
	 * @return whether at least {@code n} elements is both in {@code c1} and
	 *         {@code c2}
	 */
	public static boolean collectionsIntersectsAtLeast(Collection c1,
			Collection c2, int n) {
		int s1 = c1.size();
		int s2 = c2.size();
		if (s2 < s1) {
			if (s2 < n) {
				return false;
			}
			Collection tmp = c1;
			c1 = c2;
			c2 = tmp;
		} else {
			if (s1 < n) {
				return false;
			}
		}
		int intersections = 0;
		for (Iterator it = c1.iterator(); it.hasNext();) {
			if (c2.contains(it.next()) && ++intersections >= n) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds all elements in {@code reverseList2} backwards to {@code list1}.
	 */
	@SuppressWarnings("unchecked")
	public static void addAllReversed(List list1, List reverseList2) {
		int i = reverseList2.size();
		while (--i >= 0) {
			list1.add(reverseList2.get(i));
		}
	}

	/** Shuffles the given array in place. */
	public static void shuffle(int[] arr, Random random) {
		for (int i = arr.length; i > 1;) {
			int j = random.nextInt(i--);
			if (i != j) {
				int tmp = arr[i];
				arr[i] = arr[j];
				arr[j] = tmp;
			}
		}
	}

	// ========================================================================
	// Colors

	/** Multiplies the two colors. */
	public static Color multiplyColors(Color c1, Color c2) {
		float[] cf1 = c1.getRGBComponents(null);
		float[] cf2 = c2.getRGBComponents(null);
		// Clamping not needed, values are already in [0, 1].
		return new Color(cf1[0] * cf2[0], cf1[1] * cf2[1], cf1[2] * cf2[2],
				cf1[3] * cf2[3]);
	}

	/**
	 * Multiplies two ARGB colors. 0 gives 0; opaque white (-1) leaves the
	 * other color unchanged.
	 */
	public static int multiplyColors(int rgb1, int rgb2) {
		if (rgb1 == 0 || rgb2 == 0) {
			return 0;
		}
		if (rgb1 == 0xffffffff) {
			return rgb2;
		}
		if (rgb2 == 0xffffffff) {
			return rgb1;
		}
		return (((rgb1 >> 24) & 0xff) * ((rgb2 >> 24) & 0xff) / 0xff) << 24
				| (((rgb1 >> 16) & 0xff) * ((rgb2 >> 16) & 0xff) / 0xff) << 16
				| (((rgb1 >> 8) & 0xff) * ((rgb2 >> 8) & 0xff) / 0xff) << 8
				| (rgb1 & 0xff) * (rgb2 & 0xff) / 0xff;
	}

	/**
	 * Tints the base color with the tint color. Opaque white (-1) means no
	 * tint.
	 */
	public static int tintedColor(int baseColor, int tintColor) {
		if (tintColor == 0xffffffff) {
			return baseColor;
		}
		if (baseColor == 0xffffffff) {
			return tintColor;
		}
		int r = 0xff - ((baseColor >> 16) & 0xff);
		int g = 0xff - ((baseColor >> 8) & 0xff);
		int b = 0xff - (baseColor & 0xff);
		r += 0xff - ((tintColor >> 16) & 0xff);
		g += 0xff - ((tintColor >> 8) & 0xff);
		b += 0xff - (tintColor & 0xff);
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		return (baseColor & 0xff000000) | ((0xff - r) << 16)
				| ((0xff - g) << 8) | (0xff - b);
	}

	/**
	 * Sets the specified menu item to display an icon of the specified color.
	 * 
	 * @param menuItem
	 *            whose icon will be set
	 * @param color
	 *            the color of the icon
	 */
	public static void setMenuItemColorIcon(JMenuItem menuItem, Color color) {
		menuItem.setIcon(new ColorIcon(color, 24, 16));
	}

	// ========================================================================
	// Images

	/** Image path to icon cache. */
	private static Reference imagePathToIcons;

	/** Help icon. */
	static ImageIcon helpIcon, helpPressedIcon;

	/**
	 * Gets the cached ImageIcon for the given image path, or null if the
	 * resource is not found.
	 */
	public static synchronized ImageIcon createImageIcon(String fileName) {
		HashMap pathToIcons = imagePathToIcons != null ? (HashMap) imagePathToIcons
				.get() : null;
		if (pathToIcons == null) {
			imagePathToIcons = new SoftReference(pathToIcons = new HashMap());
		}
		ImageIcon icon = (ImageIcon) pathToIcons.get(fileName);
		if (icon == null) {
			URL url = (welvavexClass != null ? welvavexClass : (welvavexClass = classForName("welvavex.WelvaVex")))
					.getResource(fileName);
			if (url != null) {
				icon = new ImageIcon(url);
			} else {
				System.err.println("Couldn't find resource: " + fileName);
			}
			pathToIcons.put(fileName, icon);
		}
		return icon;
	}

	/** Creates an icon dimmed for "disabled" icons. */
	public static ImageIcon createDimmedImageIcon(ImageIcon icon) {
		return createFilteredImageIcon(icon, new DimmedImageFilter());
	}

	/** Creates an icon darkened for "pressed" buttons. */
	public static ImageIcon createDarkenedImageIcon(ImageIcon icon) {
		return createFilteredImageIcon(icon, new DarkenedImageFilter());
	}

	/** Creates an icon using the given image filter. */
	public static ImageIcon createFilteredImageIcon(ImageIcon sourceIcon,
			ImageFilter filter) {
		Image image = sourceIcon.getImage();
		FilteredImageSource sfis = new FilteredImageSource(image.getSource(),
				filter);
		image = new Canvas().createImage(sfis);
		return new ImageIcon(image);
	}

	// ========================================================================
	// Button

	/**
	 * A buttong with no border or content area filled, for displaying an icon.
	 */
	public static class ImageIconButton extends JButton {
		/** Constructor. */
		public ImageIconButton() {
			setBorder(BorderFactory.createEmptyBorder());
			setBorderPainted(false);
			setContentAreaFilled(false);
			setOpaque(false);

			setFocusable(false);
		}

		/** Constructor. */
		public ImageIconButton(ImageIcon icon) {
			this();
			setIcon(icon);
			setPressedIcon(createDarkenedImageIcon(icon));
			setDisabledIcon(createDimmedImageIcon(icon));
		}

		/** Constructor. */
		public ImageIconButton(ImageIcon icon, ImageIcon pressedIcon,
				ImageIcon disabledIcon) {
			this();
			setIcon(icon);
			setPressedIcon(pressedIcon);
			setDisabledIcon(disabledIcon);
		}

		/** Keeps the buttons simple. */
		public void updateUI() {
			super.updateUI();
			setBorder(BorderFactory.createEmptyBorder());
		}
	}

	// ========================================================================
	// Menus

	/**
	 * Whether the MenuSelectionManager currently has a selected menu path
	 * (also {@code true} for pulldown menus).
	 */
	public static boolean hasVisiblePopupMenu() {
		MenuElement[] menuElements = MenuSelectionManager.defaultManager()
				.getSelectedPath();
		return menuElements != null && menuElements.length != 0;
	}

	/**
	 * Finds the first descendant menu item with the given action command.
	 * 
	 * @param menuElement
	 *            menu to search
	 * @param command
	 *            action command to search for
	 * @return JMenuItem for command, or null
	 */
	public static JMenuItem getMenuItemForCommand(MenuElement menuElement,
			Object command) {
		JMenuItem menuItem = null;

		// first check this menu element
		if (menuElement instanceof JMenuItem
				&& !(menuElement instanceof JMenu)) {
			JMenuItem currentMenuItem = (JMenuItem) menuElement;
			String actionCommand = currentMenuItem.getActionCommand();
			if (actionCommand != null && actionCommand.equals(command)) {
				return currentMenuItem;
			}
		}

		// next check all children
		MenuElement[] children = menuElement.getSubElements();
		if (children != null) {
			for (int i = 0; i < children.length && menuItem == null; i++) {
				menuItem = getMenuItemForCommand(children[i], command);
			}
		}
		return menuItem;
	}

	// ========================================================================
	// Look & Feel

	/**
	 * Whether the current {@link javax.swing.LookAndFeel} is the standard Look
	 * & Feel for the platform.
	 * <p>
	 * Same as comparing
	 * <p>
	 * {@code UIManager.getLookAndFeel().getClass().getName()}
	 * <p>
	 * with
	 * <p>
	 * {@code UIManager.getSystemLookAndFeelClassName()}
	 */
	public static boolean isSystemLookAndFeel() {
		return UIManager.getLookAndFeel().getClass().getName()
				.equals(UIManager.getSystemLookAndFeelClassName());
	}

	// ========================================================================
	// Keys

	/** Java field name to Integer key value mapping using reflection. */
	private static Reference namesAndValues;

	/** Initializes {@link #namesAndValues}. */
	private static synchronized HashMap[] initNameAndValues() {
		if (namesAndValues != null) {
			HashMap[] arr = (HashMap[]) namesAndValues.get();
			if (arr != null) {
				return arr;
			}
		}
		Field[] f = (keyEventClass != null ? keyEventClass : (keyEventClass = classForName("java.awt.event.KeyEvent"))).getDeclaredFields();
		HashMap nameToValue = new HashMap((f.length * 4) / 3 + 5, 0.75f);
		HashMap valueToName = new HashMap((f.length * 4) / 3 + 5, 0.75f);
		for (int i = 0; i < f.length; i++) {
			int mod = f[i].getModifiers();
			if ((mod & Modifier.STATIC) != 0) {
				// static
				String name = f[i].getName();
				if (name.startsWith("VK_")) {
					Integer intObj;
					String key = name.substring(3);
					try {
						intObj = new Integer(f[i].getInt(null));
					} catch (IllegalArgumentException ie) {
						continue;
					} catch (IllegalAccessException ie) {
						continue;
					}
					nameToValue.put(key, intObj);
					valueToName.put(intObj, key);
				}
			}
		}
		if (nameToValue.get("CONTEXT_MENU") == null) {
			Integer intObj;

			nameToValue.put(
					"CONTEXT_MENU",
					intObj = new Integer(524));
			valueToName.put(intObj, "CONTEXT_MENU");

			nameToValue.put("WINDOWS", intObj = new Integer(525));
			valueToName.put(intObj, "WINDOWS");
		}
		HashMap[] arr = new HashMap[] { nameToValue, valueToName };
		namesAndValues = new SoftReference(arr);
		return arr;
	}

	/**
	 * Converts the given KeyStroke to a String that can be used in keymap files
	 * or KeyStroke.getKeyStroke(keyStrokeSpec).
	 * <p>
	 * Pressed and released KeyStrokes are converted to the virtual key name,
	 * e.g.: <code>meta ctrl alt shift DOWN</code>.
	 * <p>
	 * Key typed strokes are converted to the actual char, K for key typed K.
	 * <code>; [ ]</code> are coded with an escape ({@code \u0000}), e.g.:
	 * <code>typed \u005b</code>.
	 * <p>
	 * Use {@link #decodeKeyStroke(String)} to decode to KeyStroke.
	 * 
	 * @param key
	 *            KeyStroke to encode
	 * @return key string
	 */
	public static String keyToString(KeyStroke key) {
		StringBuffer buf = new StringBuffer();
		int mod = key.getModifiers();
		if ((mod & (KeyEvent.CTRL_MASK | KeyEvent.CTRL_DOWN_MASK
				| KeyEvent.ALT_GRAPH_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK)) != 0) {
			buf.append("ctrl ");
		}
		if ((mod & (KeyEvent.ALT_MASK | KeyEvent.ALT_DOWN_MASK
				| KeyEvent.ALT_GRAPH_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK)) != 0) {
			buf.append("alt ");
		}
		if ((mod & (KeyEvent.SHIFT_MASK | KeyEvent.SHIFT_DOWN_MASK)) != 0) {
			buf.append("shift ");
		}
		if ((mod & (KeyEvent.META_MASK | KeyEvent.META_DOWN_MASK)) != 0) {
			buf.append("meta ");
		}

		String s;
		switch (key.getKeyEventType()) {
		case KeyEvent.KEY_TYPED:
			buf.append("typed ");
			char ch = key.getKeyChar();
			if ((ch == ';') || (ch == '[') || (ch == ']')) {
				// escape these specials as Unicode
				s = Integer.toHexString(ch & 0xffff);
				buf.append("\\u0000".substring(0, 6 - s.length()));
				buf.append(s);
			} else {
				buf.append(ch);
			}
			break;
		case KeyEvent.KEY_RELEASED:
			buf.append("released ");
			/* fall through */
		case KeyEvent.KEY_PRESSED:
			s = (String) initNameAndValues()[1].get(new Integer(key
					.getKeyCode()));
			if (s == null) {
				return ""; // invalid key code
			}
			buf.append(s);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return buf.toString();
	}

	/**
	 * Creates a KeyStroke from the given String key. The string should consist
	 * of modifiers followed by virtual key name or a character, e.g.:
	 * {@code meta shift Y} or {@code typed \u005B}.
	 * <p>
	 * See {@code keyToString(KeyStroke)}.
	 * 
	 * @param keyStrokeSpec
	 *            key to decode
	 * @return KeyStroke
	 */
	public static KeyStroke decodeKeyStroke(String keyStrokeSpec) {
		if (keyStrokeSpec.length() == 0) {
			return null;
		}
		KeyStroke ks = KeyStroke.getKeyStroke(keyStrokeSpec);
		if (ks == null) {
			try {
				// OK, try to decode unicode escapes
				int si = 0;
				int i;
				while ((i = keyStrokeSpec.indexOf("\\u", si)) >= 0) {
					char ch = (char) (Integer.parseInt(keyStrokeSpec.substring(
							i + 2, i + 6), 16) & 0xffff);
					keyStrokeSpec = keyStrokeSpec.substring(0, i) + ch
							+ keyStrokeSpec.substring(i + 6);
					si = i + 1;
				}
				ks = KeyStroke.getKeyStroke(keyStrokeSpec);
			} catch (Exception e) {
				// ignore
			}
		}
		return ks;
	}

	/**
	 * Converts the given Java key code to the name that can be used by
	 * {@code keyToString(KeyStroke)}.
	 * <p>
	 * Example: {@code KeyEvent.VK_HOME} to {@code HOME}.
	 * 
	 * @param key
	 *            key code
	 * @return virtual key name, e.g. <code>HOME, DOWN, INSERT, BACK_SPACE</code>
	 */
	public static String keyToString(int key) {
		String s = (String) initNameAndValues()[1].get(new Integer(key));
		return (s != null) ? s : "";
	}

	/**
	 * Converts the given name used by {@code keyToString(KeyStroke)} to Java
	 * key code. Example: {@code HOME} to {@code KeyEvent.VK_HOME}.
	 * 
	 * @param key
	 *            virtual key name
	 * @return key code
	 */
	public static Integer stringToKey(String key) {
		return (Integer) initNameAndValues()[0].get(key);
	}

	/** Key code to display string mapping. */
	private static Reference keyToDiplayStrings;

	/**
	 * Initializes {@link #keyToDiplayStrings}.
	 */
	private static synchronized HashMap initKeyToDiplayStrings() {
		if (keyToDiplayStrings != null) {
			HashMap m = (HashMap) keyToDiplayStrings.get();
			if (m != null) {
				return m;
			}
		}
		ResourceBundle r = ResourceBundle.getBundle("welvavex.KeyGlyphs");
		HashMap[] namesAndValues = initNameAndValues();
		HashMap m = new HashMap();
		Enumeration it = r.getKeys();
		while (it.hasMoreElements()) {
			String vkeyName = (String) it.nextElement();
			Integer vkey = (Integer) namesAndValues[0].get(vkeyName);
			if (vkey != null) {
				m.put(vkey, r.getString(vkeyName));
			} else {
				// Key name in the bundle is not defined in KeyEvent
				System.err.println(
						"initKeyToDiplayStrings: " +
						"VK_" + vkeyName + " not defined in KeyEvent.class");
			}
		}

		// Add extra keys that have icons
		if (WelvaVex.WIN_OS) {
			m.put(new Integer(KeyEvent.VK_CONTEXT_MENU), "\uF0FF");
			m.put(new Integer(KeyEvent.VK_WINDOWS), "\u2261\u2196");
			m.put(new Integer(KeyEvent.VK_BACK_SPACE), "\uF0D5");
			m.put(new Integer(KeyEvent.VK_DELETE), "\uF0D6");
			m.put(new Integer(KeyEvent.VK_CLEAR), "\uF078");
		}
		if (WelvaVex.MAC_OS_X) {
			m.put(new Integer(KeyEvent.VK_ENTER), "\u21a9");
			m.put(new Integer(KeyEvent.VK_TAB), "\u21e5");
			m.put(new Integer(KeyEvent.VK_ESCAPE), "\u238b");
			m.put(new Integer(KeyEvent.VK_HELP),
				  "?\u20DD" + "  "); // Help
			m.put(new Integer(KeyEvent.VK_WINDOWS), "\uF803");
		}
		keyToDiplayStrings = new SoftReference(m);
		return m;
	}

	/** Unicode modifier character for Control. */
	public static final char CTRL_CHAR = '\u2303';
	/** Unicode modifier character for Alt. */
	public static final char MAC_OPT_CHAR = '\u2325';
	/** Unicode modifier character for Shift. */
	public static final char SHIFT_CHAR = '\u21E7';
	/** Unicode modifier character for Command on the Mac. */
	public static final char MAC_CMD_CHAR = '\u2318';

	/**
	 * Converts the given KeyStroke to a display string that can be shown to the
	 * user. Uses Unicode symbol when possible.
	 * 
	 * @param key
	 *            key to display
	 * @param font
	 *            to use to check for displayability, or null
	 * @return string to display
	 */
	public static String keyToDiplayString(KeyStroke key, Font font) {
		StringBuffer sb = new StringBuffer();
		int mod = key.getModifiers();
		if (mod != 0) {
			if (WelvaVex.MAC_OS_X && font != null && font.canDisplay(CTRL_CHAR)
					&& font.canDisplay(MAC_OPT_CHAR)
					&& font.canDisplay(SHIFT_CHAR)
					&& font.canDisplay(MAC_CMD_CHAR)) {
				if ((mod & (KeyEvent.CTRL_MASK | KeyEvent.CTRL_DOWN_MASK
						| KeyEvent.ALT_GRAPH_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK)) != 0) {
					sb.append(CTRL_CHAR);
				}
				if ((mod & (KeyEvent.ALT_MASK | KeyEvent.ALT_DOWN_MASK
						| KeyEvent.ALT_GRAPH_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK)) != 0) {
					sb.append(MAC_OPT_CHAR);
				}
				if ((mod & (KeyEvent.SHIFT_MASK | KeyEvent.SHIFT_DOWN_MASK)) != 0) {
					sb.append(SHIFT_CHAR);
				}
				if ((mod & (KeyEvent.META_MASK | KeyEvent.META_DOWN_MASK)) != 0) {
					sb.append(MAC_CMD_CHAR);
				}
			} else {
				String delim = UIManager
						.getString("TableMenuItem.acceleratorDelimiter");
				if (delim == null) {
					delim = "-";
				}
				sb.append(KeyEvent.getKeyModifiersText(mod)).append(delim);
			}
		}
		switch (key.getKeyEventType()) {
		case KeyEvent.KEY_TYPED: {
			sb.append(key.getKeyChar());
		}
			break;
		case KeyEvent.KEY_PRESSED:
		case KeyEvent.KEY_RELEASED: {
			int keyCode = key.getKeyCode();
			String s = null;
			if (font != null) {
				s = (String) initKeyToDiplayStrings().get(
						new Integer(keyCode));
				if (s != null && font.canDisplayUpTo(s) >= 0) {
					s = null;
				}
			}
			if (s == null) {
				s = KeyEvent.getKeyText(keyCode);
			}
			sb.append(s);
		}
			break;
		default:
			return "";
		}
		return sb.toString();
	}

	/**
	 * On Win: Remaps a numeric pad key press/typed/released to the
	 * corresponding digit (or decimal point) key press/typed/released. If Num
	 * Lock is on, the shift modifier is added.
	 */
	public static KeyEvent remapNumPadKeyEvent(KeyEvent e) {
		if (!WelvaVex.WIN_OS) {
			return e;
		}
		if (e.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD) {
			return e;
		}
		int newKeyChar = KeyEvent.CHAR_UNDEFINED;
		switch (e.getID()) {
		case KeyEvent.KEY_TYPED: {
			switch (e.getKeyChar()) {
			case KeyEvent.VK_DELETE:	newKeyChar = KeyEvent.VK_PERIOD; break;
			default: 					return e;
			}
			break;
		}
		case KeyEvent.KEY_PRESSED:
		case KeyEvent.KEY_RELEASED: {
			int newKeyCode = KeyEvent.VK_UNDEFINED;
			switch (e.getKeyCode()) {
			case KeyEvent.VK_DELETE:	
							newKeyCode =	KeyEvent.VK_DECIMAL;  
							newKeyChar = 	KeyEvent.VK_PERIOD;	  
							break;
			case KeyEvent.VK_END:		
							newKeyCode = 	KeyEvent.VK_NUMPAD1;  
							newKeyChar = 	KeyEvent.VK_1;
							break;
			case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN:
							newKeyCode = 	KeyEvent.VK_NUMPAD2;  
							newKeyChar = 	KeyEvent.VK_2;
							break;
			case KeyEvent.VK_PAGE_DOWN:	
							newKeyCode = 	KeyEvent.VK_NUMPAD3;  
							newKeyChar = 	KeyEvent.VK_3;
							break;
			case KeyEvent.VK_LEFT: case KeyEvent.VK_KP_LEFT:
							newKeyCode = 	KeyEvent.VK_NUMPAD4;  
							newKeyChar = 	KeyEvent.VK_4;
							break;
			case KeyEvent.VK_CLEAR:		
							newKeyCode = 	KeyEvent.VK_NUMPAD5;  
							newKeyChar = 	KeyEvent.VK_5;
							break;
			case KeyEvent.VK_RIGHT: case KeyEvent.VK_KP_RIGHT:
							newKeyCode = 	KeyEvent.VK_NUMPAD6;  
							newKeyChar = 	KeyEvent.VK_6;
							break;
			case KeyEvent.VK_HOME:		
							newKeyCode = 	KeyEvent.VK_NUMPAD7;  
							newKeyChar = 	KeyEvent.VK_7;
							break;
			case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP: 
							newKeyCode = 	KeyEvent.VK_NUMPAD8;  
							newKeyChar = 	KeyEvent.VK_8;
							break;
			case KeyEvent.VK_PAGE_UP:	
							newKeyCode = 	KeyEvent.VK_NUMPAD9;  
							newKeyChar = 	KeyEvent.VK_9;
							break;
			case KeyEvent.VK_INSERT:	
							newKeyCode = 	KeyEvent.VK_NUMPAD0;  
							newKeyChar = 	KeyEvent.VK_0;
							break;
			default: 		return e;
			}
			e.setKeyCode(newKeyCode);
			break;
		}
		default: 			return e;
		}
		e.setKeyChar((char) newKeyChar);
		/*
		 * Translate Num Lock state to the shift modifier.
		 */
		try {
			if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_NUM_LOCK)) {
				e.setModifiers(e.getModifiersEx() | KeyEvent.SHIFT_MASK | KeyEvent.SHIFT_DOWN_MASK);
			}
		} catch (Exception ex) {
			// Ignore, locking key state may be unsupported.
		}
		return e;
	}

	/**
	 * Gets the current event modifiers. For InputEvent and ActionEvent,
	 * getModifiersEx()/getModifiers() are used. For other subclasses of AWTEvent,
	 * getModifiers() is called reflectively in case such a method exist.
	 */
	public static int getCurrentModifiers() {
		AWTEvent e = EventQueue.getCurrentEvent();
		if (e == null) {
			return 0;
		}
		if (e instanceof InputEvent) {
			return ((InputEvent) e).getModifiersEx();
		}
		if (e instanceof ActionEvent) {
			return ((ActionEvent) e).getModifiers();
		}
		try {
			Object o = e.getClass().getDeclaredMethod("getModifiers", null)
					.invoke(e, null);
			if (o == null) {
				return 0;
			}
			return ((Integer) o).intValue();
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Whether the current event is a KeyEvent and the permanent focus owner is
	 * a JTextComponent.
	 */
	public static boolean isTextComponentKeyEvent() {
		if (!(EventQueue.getCurrentEvent() instanceof KeyEvent)) {
			return false;
		}
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.getPermanentFocusOwner();
		return (c instanceof JTextComponent);
	}

	/**
	 * Clears all focus traversal keys assigned to the specified Container. This
	 * ensures that these keys are not consumed and all KeyEvents are delivered.
	 */
	public static void clearAllFocusTraversalKeys(Container container) {
		container.setFocusTraversalKeysEnabled(false);
		for (int i = KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS; i <= KeyboardFocusManager.DOWN_CYCLE_TRAVERSAL_KEYS; i++) {
			container.setFocusTraversalKeys(i, Collections.EMPTY_SET);
		}
	}

	/** FocusListener object which selects all text when a component gains focus. */
	private static FocusListener sSelectAllFocusListener;

	/**
	 * Adds a FocusListener on a JTextComponent for selecting all text when it
	 * receives focus.
	 * 
	 * @param component
	 *            the JTextComponent which will have all text selected when it
	 *            receives focus
	 */
	public static void addSelectAllFocusListener(JTextComponent component) {
		if (sSelectAllFocusListener == null) {
			sSelectAllFocusListener = new FocusAdapter() {
				public void focusGained(final FocusEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							((JTextComponent) event.getSource()).selectAll();
						}
					});
				}
			};
		}

		component.addFocusListener(sSelectAllFocusListener);
	}

	/**
	 * Adds a FocusListener on a JSpinner for selecting all text when it
	 * receives focus.
	 * 
	 * @param spinner
	 *            the JSpinner to listen to
	 */
	public static void addSelectAllFocusListener(JSpinner spinner) {
		// Extract the embedded text editor for our listener
		JComponent editorComponent = spinner.getEditor();
		if (editorComponent instanceof JSpinner.DefaultEditor) {
			addSelectAllFocusListener(((JSpinner.DefaultEditor) editorComponent)
					.getTextField());
		}
	}

	/**
	 * MouseWheelListener object which adjusts the value of a JSpinner when the
	 * mouse wheel moves.
	 */
	private static MouseWheelListener sSpinnerMouseWheelListener;

	/**
	 * Adds support for modifying a JSpinner value using the mouse wheel. This
	 * means that by hovering over a spinner and rotating the mouse wheel, the
	 * spinner goes up or down one step at a time.
	 * 
	 * @param spinner
	 *            the JSpinner to receive the mouse wheel events
	 */
	public static void addSpinnerMouseWheelListener(JSpinner spinner) {
		if (sSpinnerMouseWheelListener == null) {
			sSpinnerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent event) {
					JSpinner spinner = (JSpinner) event.getComponent();

					if (!spinner.isEnabled()) {
						return;
					}

					Object newValue;

					// Rotating away from the user (negative rotation) selects
					// the next value, towards the user the previous value.
					if (event.getWheelRotation() < 0) {
						newValue = spinner.getNextValue();
					} else {
						newValue = spinner.getPreviousValue();
					}

					if (newValue != null) {
						spinner.setValue(newValue);
					}
				}
			};
		}

		// Adds the mouse wheel listener to the given JSpinner
		spinner.addMouseWheelListener(sSpinnerMouseWheelListener);
	}

	// ========================================================================
	// Windows

	/**
	 * Returns the {@code GraphicsConfiguration} object of the active window.
	 */
	public static GraphicsConfiguration getCurrentGraphicsConfiguration() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.getActiveWindow();
		if (w != null) {
			return w.getGraphicsConfiguration();
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration();
	}

	/**
	 * Computes the bounds of the usable part of the desktop. That is the part
	 * not occupied by taskbar (includes virtually "insets" catched by
	 * <code>Toolkit.getScreenInsets</code>).
	 * <p>
	 * The following system properties (separated by spaces or commas) are
	 * check and if they exists the provided information is used for computing
	 * result and other methods are skipped:
	 * <ul>
	 * <li><code>"netbeans.screen.insets"</code> contains "top left bottom
	 * right" usable insets in pixels</li>
	 * <li><code>"netbeans.taskbar.height"</code> contains one number - height
	 * of the taskbar - it is subtracted from height of the screen</li>
	 * </ul>
	 * 
	 * @see Toolkit#getScreenInsets
	 * 
	 * @param gc
	 *            The GraphicsConfiguration for which the bounds should be
	 *            calculated. If it is <code>null</code> then default
	 *            configuration of default device is used.
	 * @return usable bounds of the desktop
	 */
	public static Rectangle getUsableScreenBounds(GraphicsConfiguration gc) {
		if (gc == null) {
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice().getDefaultConfiguration();
		}
		Rectangle scrB = new Rectangle(gc.getBounds());

		String v = getSystemProperty("netbeans.screen.insets");
		if (v != null) {
			StringTokenizer st = new StringTokenizer(v, ", ");
			if (st.countTokens() == 4) {
				try {
					scrB.y = Integer.parseInt(st.nextToken());
					scrB.x = Integer.parseInt(st.nextToken());
					scrB.height -= scrB.y + Integer.parseInt(st.nextToken());
					scrB.width -= scrB.x + Integer.parseInt(st.nextToken());
				} catch (NumberFormatException e) {
					// let's ignore it
				}
			}
			return scrB;
		}
		v = getSystemProperty("netbeans.taskbar.height");
		if (v != null) {
			try {
				scrB.height -= Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				// let's ignore it
			}
			return scrB;
		}
		try {
			Insets scrIn = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			scrB.y += scrIn.top;
			scrB.x += scrIn.left;
			scrB.height -= scrIn.top + scrIn.bottom;
			scrB.width -= scrIn.left + scrIn.right;
		} catch (Exception ex) {
			// ignore
		}

		return scrB;
	}

	/**
	 * Computes the bounds of the usable part of the desktop. That is the part
	 * not occupied by taskbar (includes virtually "insets" catched by
	 * <code>Toolkit.getScreenInsets</code>).
	 * <p>
	 * The following system properties (separated by spaces or commas) are
	 * check and if they exists the provided information is used for computing
	 * result and other methods are skipped:
	 * <ul>
	 * <li><code>"netbeans.screen.insets"</code> contains "top left bottom
	 * right" usable insets in pixels</li>
	 * <li><code>"netbeans.taskbar.height"</code> contains one number - height
	 * of the taskbar - it is subtracted from height of the screen</li>
	 * </ul>
	 * 
	 * @see Toolkit#getScreenInsets
	 * 
	 * @return usable bounds of the desktop
	 */
	public static Rectangle getUsableScreenBounds() {
		return getUsableScreenBounds(getCurrentGraphicsConfiguration());
	}

	/**
	 * Centers the given window on the usable part of its screen.
	 */
	public static void centerOnScreen(Window win) {
		Rectangle scrB = getUsableScreenBounds(win
				.getGraphicsConfiguration());

		int x = scrB.x + (scrB.width - win.getWidth()) / 2;
		int y = scrB.y + (scrB.height - win.getHeight()) / 2;
		win.setLocation(x, y);
	}

	/**
	 * Simulates closing a window. First sends all WindowListeners a
	 * WINDOW_CLOSING event, then executes <code>exitCode</code>:
	 * <ul>
	 * <li><code>JFrame.DO_NOTHING_ON_CLOSE</code> does nothing</li>
	 * <li><code>JFrame.HIDE_ON_CLOSE</code> causes the window to be hidden</li>
	 * <li><code>JFrame.DISPOSE_ON_CLOSE</code> causes the window to be
	 * hidden and disposed of</li>
	 * <li><code>JFrame.EXIT_ON_CLOSE</code> exits the program using
	 * <code>System.exit(0)</code> (that allows normal termination of the
	 * program).
	 * </ul>
	 * 
	 * @param window
	 *            to close
	 * @param exitCode
	 *            operations to execute
	 */
	public static void doWindowCloseAction(Window window, int exitCode) {
		WindowListener listeners[] = window.getWindowListeners();
		if (listeners != null && listeners.length != 0) {
			// send closing events
			WindowEvent closingEvent = new WindowEvent(window,
					WindowEvent.WINDOW_CLOSING);
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].windowClosing(closingEvent);
			}
		}
		// close
		switch (exitCode) {
		case JFrame.DISPOSE_ON_CLOSE:
			if (window.isDisplayable()) {
				window.dispose();
			}
			break;
		case JFrame.EXIT_ON_CLOSE:
			// perform a normal close -> don't use HALT.
			System.exit(0);
			break;
		case JFrame.HIDE_ON_CLOSE:
			if (window.isDisplayable()) {
				window.setVisible(false);
			}
			break;
		case JFrame.DO_NOTHING_ON_CLOSE:
		default:
			break;
		}
	}

	/** Sends a COMPONENT_RESIZED event to all component listeners. */
	public static void fireComponentResized(Component comp) {
		ComponentListener listeners[] = comp.getComponentListeners();
		if (listeners != null && listeners.length != 0) {
			ComponentEvent resizeEvent = new ComponentEvent(comp,
					ComponentEvent.COMPONENT_RESIZED);
			for (int i = listeners.length; --i >= 0;) {
				listeners[i].componentResized(resizeEvent);
			}
		}
	}

	// ========================================================================
	// Integer object cache

	private static final Integer[] sInts = new Integer[] { new Integer(-3),
			new Integer(-2), new Integer(-1), new Integer(0), new Integer(1),
			new Integer(2), new Integer(3) };

	/**
	 * Gets a cached Integer object, reusing small integer values (-3 to 3)
	 * preventing Integer object creations.
	 */
	public static Integer getInteger(int i) {
		return i >= -3 && i <= 3 ? sInts[i + 3] : new Integer(i);
	}

	// ========================================================================
	// String stuff

	/**
	 * Joins an array of string to one string by inserting separator between
	 * each string item.
	 * 
	 * @param words
	 *            words to join
	 * @param separator
	 *            to insert between words
	 * @return the joined string
	 */
	public static String joinStrings(String[] words, String separator) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < words.length; i++) {
			if (separator != null && i != 0) {
				sb.append(separator);
			}
			sb.append(words[i]);
		}
		return sb.toString();
	}

	// ========================================================================
	// ImageFilter

	/** A gray image filter for generating a dimmed disabled icon. */
	public static class DimmedImageFilter extends RGBImageFilter {
		/** Constructor. */
		public DimmedImageFilter() {
			canFilterIndexColorModel = true;
		}

		/**
		 * Converts input color to grayscale (so the image look disabled).
		 * 
		 * @return greyscale input color
		 */
		public int filterRGB(int x, int y, int rgb) {
			if (rgb == 0) {
				return 0;
			}
			if ((rgb & 0xffffff) == 0xffffff) {
				return rgb;
			}
			int red = (rgb >>> 16) & 0xff;
			int grn = (rgb >>> 8) & 0xff;
			int blu = rgb & 0xff;
			// convert to greyscale
			int lum = ((red * 77) + (grn * 151) + (blu * 28)) >>> 8;
			// average with gray to lighten (not too light).
			lum = lum + 510;
			return (rgb & 0xff000000) | ((red + lum) >>> 2 << 16)
					| ((grn + lum) >>> 2 << 8) | ((blu + lum) >>> 2);
		}
	}

	/**
	 * An image filter for generating a darkened pressed icon.
	 */
	public static class DarkenedImageFilter extends RGBImageFilter {
		/** Constructor. */
		public DarkenedImageFilter() {
			canFilterIndexColorModel = true;
		}

		/**
		 * Returns darkened input color.
		 * 
		 * @return darkened input color
		 */
		public int filterRGB(int x, int y, int rgb) {
			if ((rgb & 0xffffff) == 0) {
				return rgb;
			}
			return (rgb & 0xff000000)
					| (((3 * ((rgb >>> 16) & 0xff)) >>> 2) << 16)
					| (((3 * ((rgb >>> 8) & 0xff)) >>> 2) << 8)
					| ((3 * (rgb & 0xff)) >>> 2);
		}
	}

	// ========================================================================
	// Inner class ColorIcon

	/**
	 * Represents a color icon.
	 */
	static class ColorIcon implements Icon {
		private final Color color;
		private final int width, height;

		/**
		 * Constructs a color icon.
		 * 
		 * @param color
		 *            the of the color for this icon
		 * @param width
		 *            the width of the icon in pixels
		 * @param height
		 *            the height of the icon in pixels
		 */
		public ColorIcon(Color color, int width, int height) {
			this.color = color;
			this.width = width;
			this.height = height;
		}

		/**
		 * Gets the width of this icon in pixels.
		 * 
		 * @return an int specifying the fixed width of the icon.
		 */
		public int getIconWidth() {
			return width;
		}

		/**
		 * Gets the height of this icon in pixels.
		 * 
		 * @return an int specifying the fixed height of the icon.
		 */
		public int getIconHeight() {
			return height;
		}

		/**
		 * Draw the icon at the specified location.
		 * 
		 * @param c
		 *            The component the icon is painted on
		 * @param g
		 *            Graphics object to draw on
		 * @param x
		 *            x
		 * @param y
		 *            y
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color save = g.getColor();
			g.setColor(color);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
			g.setColor(save);
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	// ========================================================================

	/** Help button with Pressed border effect, and linking to own help page. */
	public static class HelpButton extends ImageIconButton {
		String myURL;

		/** Create a basic help button associated with the given page of help. */
		public HelpButton(String helpURL) {
			super();
			myURL = helpURL;

			// Initialize icons and set up the button
			if (helpIcon == null) {
				URL url = (welvavexClass != null ? welvavexClass : (welvavexClass = classForName("welvavex.WelvaVex")))
						.getResource("images/help2.png");
				helpIcon = new ImageIcon(url);
				helpPressedIcon = createDarkenedImageIcon(helpIcon);
			}
			setIcon(helpIcon);
			setPressedIcon(helpPressedIcon);
			setToolTipText(WelvaVex.getResString("ShowHelpName"));
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					HelpFrame.showPage(myURL);
				}
			});
		}

		/** Set the URL containing the help information for the dialog. */
		public void setURL(String helpURL) {
			myURL = helpURL;
		}
	}

	// ========================================================================

	static Class welvavexClass;
	static Class keyEventClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(ex);
		}
	}
}
