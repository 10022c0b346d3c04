/*
 * Keeps typed settings in an in-memory map of PrefsEntry objects backed by the user Preferences
 * node of the WelvaVex package, and announces changes through one shared PropertyChangeSupport. An
 * entry reads its stored string when it is created, falls back to its default while it has no
 * value, and converts between objects and strings or serialized bytes according to its value
 * class. Changes stay in memory until flush(), which the shutdown hook also runs; it writes each
 * entry back and deletes keys whose value equals the default. When the node cannot be reached,
 * prefs is null, nothing is loaded and flush() does nothing.
 */
package welvavex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

public class Prefs {
    /** Map holding the key-value properties.
     * Keys are Strings, values are PrefsEntries.
     */
    static final HashMap entries = new HashMap(512);

    /**
     * Users preferences as retrieved by: Preferences.userNodeForPackage(welvavex.WelvaVex.class).
     * Will be null if we can't access the Preferences (e.g.: untrusted applet).
     */
    static final Preferences prefs;

    /** Preferences property change support.
     *	This one will inform us about all property changes.
     */
    public static final PropertyChangeSupport sPropertyChangeSupport = new PropertyChangeSupport(
	    Prefs.prefsClass == null ? (Prefs.prefsClass = loadClass("welvavex.Prefs")) : Prefs.prefsClass
	);

    /**
     * Class caches filled by the "cache == null ? (cache = loadClass(...)) : cache" pattern; they
     * have no initializers, so a value stored by an earlier static initializer, such as prefsClass
     * for sPropertyChangeSupport, is not reset when these declarations are reached.
     */
    static Class prefsClass;
    static Class welvavexClass; 
    static Class keyStrokeListClass;
    static Class arraysClass;
    static Class stringClass;
    static Class booleanClass;
    static Class numberClass;
    static Class colorClass;
    static Class basicStrokeClass;
    static Class colorArrayClass;
    static Class urlClass;
    static Class serializableClass;

    static {
	Preferences p;
	try {
	    // A SecurityException from this lookup leaves prefs null, and the shutdown hook is then
	    // not registered.
	    p = Preferences.userNodeForPackage(
		welvavexClass == null ? (welvavexClass = loadClass("welvavex.WelvaVex")) : welvavexClass
	    );
	    // Flush the preferences when the JVM exits:
	    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
	} catch (SecurityException se) {
	    // Preferences are not accessible:
	    p =  null;
	}
	prefs = p;
    }


    private static class ShutdownHook extends Thread {
	ShutdownHook() {
	    super("Prefs Shutdown Hook");
	}

	/**
	 * Writes all entries back when the JVM exits, so settings put during the session reach the
	 * store without an explicit flush() call.
	 */
	public void run() {
	    flush();
	}
    }


    private Prefs() {
	// do not instantiate me
    }

    /**
     * One setting: its key, the exact class every value must have, the live value (null while none
     * is set or stored) and the default used in its place.
     */
    public static class PrefsEntry {
	final String key;
	final Class cls;      // type of value and default value
	Object value;         // can be null if value not yet gotten from prefs or not yet set
	Object def;           // default value; can be null

	PrefsEntry(String key, Class cls, Object value, Object def) {
	    if (key == null || cls == null)
		throw new IllegalArgumentException();
	    this.key = key;
	    this.cls = cls;

	    // A KeyStrokeList entry given no default takes it from the WelvaVex resources; null there
	    // means the action has no default accelerator.
	    if (def == null && cls == (keyStrokeListClass == null ? (keyStrokeListClass = loadClass("welvavex.Prefs$KeyStrokeList")) : keyStrokeListClass)) {
		// special case: obtain default value from resources:
		def = getDefaultKeyStrokeList();
	    }
	    this.def = def;

	    // get value from prefs (might be null => neither live nor default set)
	    if (value == null)
		value = getFromPrefs();
	    // A value passed in wins; otherwise the stored string is read now, so the first access
	    // already sees the persisted setting.
	    this.value = value;
	}

	public Object getValue() {
	    return value != null ? value : def;
	}

	public boolean isDefault() {
	    return isDefault(value);
	}

	public boolean isDefault(Object obj) {
	    // A null value counts as default, so an entry without a live value is default and flush()
	    // removes its stored key.
	    if (obj == null || obj == def || obj.equals(def))
		// null, identity or equals check
		return true;

	    if (def == null &&
		cls == (keyStrokeListClass == null ? (keyStrokeListClass = loadClass("welvavex.Prefs$KeyStrokeList")) : keyStrokeListClass)
		&&
		((KeyStrokeList)obj).isEmpty()
	    ) {
		// special case: empty KeyStrokeList represents no accelerators for a key action...
		return true;
	    } else if (def != null && cls.isArray()) {
		// Object arrays such as Color[] are compared element by element; a primitive array such as
		// float[] finds the matching Arrays.equals(float[], float[]) overload by reflection, and
		// any reflective failure counts as not default.
		if (!cls.getComponentType().isPrimitive()) {
		    return Arrays.equals((Object[]) obj, (Object[]) def);
		} else {
		    try {
			return ((Boolean) (arraysClass == null ? (arraysClass = loadClass("java.util.Arrays")) : arraysClass).getDeclaredMethod("equals", new Class[] {cls, cls}).invoke(null, new Object[] {obj, def})).booleanValue();
		    } catch (Exception e) {
			return false;
		    }
		}
	    }
	    
	    return false;
	}

	private Object getFromPrefs() {
	    if (prefs == null)
		return null;

	    // Every supported class starts from the raw string, so a missing key returns null before
	    // any conversion; byte-array types then re-read the same key with getByteArray.
	    String s = prefs.get(key, null);
	    if (s == null)
		return null;

	    try {
		// Serializable is tested last because String, the number types, KeyStrokeList (an
		// ArrayList), Color, Color[] and URL are all Serializable too and would otherwise be read
		// as generic serialized objects.
		if (cls == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)) {
		    return s;
		} else if (cls == (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)) {
		    return Boolean.valueOf(s);
		} else if (
		    (numberClass == null ? (numberClass = loadClass("java.lang.Number")) : numberClass).isAssignableFrom(cls)
		) {
		    // Integer, Long etc.: construct an object of the specified number type from a String:
		    return cls.getDeclaredConstructor(
			new Class[] {(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)}
		    ).newInstance(new Object[] {s});
		} else if (cls == (keyStrokeListClass == null ? (keyStrokeListClass = loadClass("welvavex.Prefs$KeyStrokeList")) : keyStrokeListClass)) {
		    return getKeyStrokeListFromPrefs(s);
		} else if (
		    (colorClass == null ? (colorClass = loadClass("java.awt.Color")) : colorClass).isAssignableFrom(cls)
		) {
		    // Colors are stored as the signed ARGB int with alpha kept: opaque red 0xFFFF0000 is
		    // stored as "-65536" and read back unchanged.
		    return new Color(Integer.parseInt(s), true);
		} else if (
		    (basicStrokeClass == null ? (basicStrokeClass = loadClass("java.awt.BasicStroke")) : basicStrokeClass).isAssignableFrom(cls)
		) {
		    return getBasicStrokeFromPrefs();
		} else if (cls == (colorArrayClass == null ? (colorArrayClass = loadClass("[Ljava.awt.Color;")) : colorArrayClass)) {
		    return getColorsFromPrefs(s);
		} else if (cls == (urlClass == null ? (urlClass = loadClass("java.net.URL")) : urlClass)) {
		    return new URL(s);
		} else if (
		    (serializableClass == null ? (serializableClass = loadClass("java.io.Serializable")) : serializableClass).isAssignableFrom(cls)
		) {
		    return getSerializableFromPrefs();
		}
	    } catch (Exception ex) {
		/* Problem while getting/parsing key value:
		 * the stored value is corrupted: just remove value from Preferences and return null to continue.
		 */
		prefs.remove(key);
		return null;
	    }
	    // Reached only when no branch matched; this exception is thrown outside the try, so it is
	    // not swallowed like a parse error.
	    throw new IllegalArgumentException("Unsupported class "+cls.getName()+" for key '"+key+"'");
	}

	protected void putToPrefs() {
	    // Default values, including a value cleared by remove() or clear(), are deleted from the
	    // store rather than written, so only overrides persist.
	    if (isDefault()) {
		prefs.remove(key);
		return;
	    }

	    try {
		// Same ordering rule as in getFromPrefs: the generic Serializable branch comes after every
		// type that has its own text or byte encoding.
		if (value instanceof String) {
		    prefs.put(key, (String) value);
		} else if (value instanceof Boolean || value instanceof Number) {
		    prefs.put(key, value.toString());
		} else if (value instanceof KeyStrokeList) {
		    putKeyStrokeListToPrefs((KeyStrokeList) value);
		} else if (value instanceof Color) {
		    int rgb = ((Color) value).getRGB();
		    prefs.put(key, Integer.toString(rgb));
		} else if (value instanceof BasicStroke) {
		    putBasicStrokeToPrefs((BasicStroke) value);
		} else if (value instanceof Color[]) {
		    putColorsToPrefs((Color[]) value);
		} else if (value instanceof URL) {
		    prefs.put(key, value.toString());
		} else if (value instanceof Serializable) {
		    putSerializableToPrefs((Serializable) value);
		} else {
		    System.err.println("PrefsEntry.putToPrefs: unsupported object "+value+" for key '"+key+"'");
		}
	    } catch (Exception ex) {
		// Any encoding failure removes the key, so the default is in force the next time the entry
		// is read.
		prefs.remove(key);
	    }
	}

	private Color[] getColorsFromPrefs(String s) {
	    // Format is ARGB ints separated by ';', e.g. "-65536;-16776961" gives opaque red then
	    // opaque blue; one bad number throws and getFromPrefs then removes the key.
	    String[] a = s.split(";");
	    Color[] colors = new Color[a.length];
	    for (int i=0; i < a.length; i++) {
		int rgb = Integer.parseInt(a[i]);
		// true => hasAlpha:
		colors[i] = new Color(rgb, true);
	    }
	    return colors;
	}

	private void putColorsToPrefs(Color[] colors) {
	    StringBuffer s = new StringBuffer();
	    for (int i=0; i < colors.length; i++) {
		if (i != 0)
		    s.append(';');
		s.append(colors[i].getRGB());
	    }
	    prefs.put(key, s.toString()); 
	}

	private BasicStroke getBasicStrokeFromPrefs() throws IOException, ClassNotFoundException {
	    // BasicStroke is not Serializable, so its fields are read from the bytes in the order
	    // writeBasicStroke wrote them; an empty array yields null.
	    byte[] bytes = prefs.getByteArray(key, null);
	    if (bytes == null || bytes.length == 0)
		return null;
	    ByteArrayInputStream bis = null;
	    ObjectInputStream ois = null;
	    try {
		bis = new ByteArrayInputStream(bytes);
		ois = new ObjectInputStream(bis);
		return readBasicStroke(ois);
	    } finally {
		if (ois != null)
		    try { ois.close(); } catch (Exception ex) {}
		if (bis != null)
		    try { bis.close(); } catch (Exception ex) {}
	    }
	}

	private void putBasicStrokeToPrefs(BasicStroke stroke) throws IOException {
	    ByteArrayOutputStream bos = null;
	    ObjectOutputStream oos = null;
	    try {
		bos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(bos);
		writeBasicStroke(oos, stroke);
		// ObjectOutputStream buffers its data, so without this flush toByteArray could miss the
		// last fields.
		oos.flush();
		prefs.putByteArray(key, bos.toByteArray());
	    } finally {
		if (oos != null)
		    try { oos.close(); } catch (Exception ex) {}
		if (bos != null)
		    try { bos.close(); } catch (Exception ex) {}
	    }
	}

	private Object getSerializableFromPrefs() throws IOException, ClassNotFoundException {
	    byte[] bytes = prefs.getByteArray(key, null);
	    if (bytes == null || bytes.length == 0)
		return null;
	    ByteArrayInputStream bis = null;
	    ObjectInputStream ois = null;
	    try {
		bis = new ByteArrayInputStream(bytes);
		ois = new ObjectInputStream(bis);
		return ois.readObject();
	    } finally {
		if (ois != null)
		    try { ois.close(); } catch (Exception ex) {}
		if (bis != null)
		    try { bis.close(); } catch (Exception ex) {}
	    }
	}

	private void putSerializableToPrefs(Serializable obj) throws IOException {
	    ByteArrayOutputStream bos = null;
	    ObjectOutputStream oos = null;
	    try {
		bos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		prefs.putByteArray(key, bos.toByteArray());
	    } finally {
		if (oos != null)
		    try { oos.close(); } catch (Exception ex) {}
		if (bos != null)
		    try { bos.close(); } catch (Exception ex) {}
	    }
	}

	private KeyStrokeList getKeyStrokeListFromPrefs(String v) {
	    // One KeyStrokeList may contain more than one KeyStrokes specified via "[s1;s2;s3]",
	    // a single KeyStroke is stored simply as "s1".
	    int vlen = v.length();
	    // An empty string is kept as an empty list, not null, so an explicit "no accelerator" can
	    // override a default from the resources.
	    if (vlen == 0) {
		return new KeyStrokeList(0);
	    } else if (v.charAt(0) == '[' && v.charAt(vlen-1) == ']') {
		String[] a = v.substring(1, vlen-1).split(";");
		int alen = a.length;
		KeyStrokeList list = new KeyStrokeList(alen);
		for (int i=0; i < alen; i++) {
		    KeyStroke ks = Utils.decodeKeyStroke(a[i]);
		    // Undecodable parts are skipped, so the list may be shorter than alen.
		    if (ks != null)
			list.add(ks);
		}
		return list;
	    } else {
		KeyStrokeList list = new KeyStrokeList(1);
		KeyStroke ks = Utils.decodeKeyStroke(v);
		if (ks != null)
		    list.add(ks);
		return list;
	    }
	}

	private void putKeyStrokeListToPrefs(KeyStrokeList list) {
	    String v;
	    int len = list.size();
	    // The written forms mirror getKeyStrokeListFromPrefs: one key stroke is written bare, two
	    // or more as "[a;b]".
	    if (len == 0) {
		v = "";
	    } else if (len == 1) {
		v = Utils.keyToString( (KeyStroke) list.get(0) );
	    } else {
		StringBuffer s = new StringBuffer("[");
		for (int i=0; i < len; i++) {
		    if (i != 0)
			s.append(';');
		    s.append(Utils.keyToString( (KeyStroke) list.get(i) ));
		}
		s.append(']');
		v = s.toString();
	    }
	    prefs.put(key, v);
	}

	private KeyStrokeList getDefaultKeyStrokeList() {
	    // default hotkeys are read from the WelvaVex resources;
	    // returns null to signify that there is no default setting (= no default accelerator) 
	    try {
		// Unlike stored values, resource strings are parsed in KeyStroke.getKeyStroke text syntax
		// through decodeDefaultKeyStroke.
		String s = WelvaVex.getResString(key);
		int slen = s.length();
		// An empty or missing resource means no default; a single entry that cannot be parsed also
		// gives null rather than an empty list.
		if (slen == 0) {
		    return null;
		} else if (s.charAt(0) == '[' && s.charAt(slen-1) == ']') {
		    String[] a = s.substring(1, slen-1).split(";");
		    int alen = a.length;
		    KeyStrokeList list = new KeyStrokeList(alen);
		    for (int i=0; i < alen; i++) {
			KeyStroke ks = decodeDefaultKeyStroke(a[i]);
			if (ks != null)
			    list.add(ks);
		    }
		    return list;
		} else {
		    KeyStroke ks = decodeDefaultKeyStroke(s);
		    if (ks != null) {
			KeyStrokeList list = new KeyStrokeList(1);
			list.add(ks);
			return list;
		    } else {
			return null;
		    }
		}
	    } catch (MissingResourceException e) {
		return null;
	    }
	}

	private KeyStroke decodeDefaultKeyStroke(String str) {
	    if (str.length() == 0)
		return null;
	    KeyStroke ks = KeyStroke.getKeyStroke(str);
	    if (ks != null && WelvaVex.MENU_MASK != Event.CTRL_MASK) {
		// The menu shortcut modifier is not Ctrl: swap Ctrl and the menu shortcut modifier
		int oldMod = ks.getModifiers();
		if (MyNumSet.count(oldMod & (WelvaVex.MENU_MASK | Event.CTRL_MASK)) == 1) {
		    // exactly one of Ctrl or the menu shortcut modifier is set:
		    int newMod = (oldMod ^ (WelvaVex.MENU_MASK | Event.CTRL_MASK)) & 0x2f;
		    // The stroke is rebuilt the way it was made: by key char for typed strokes, otherwise
		    // by key code with the release flag kept.
		    if (ks.getKeyEventType() == KeyEvent.KEY_TYPED) {
			// KeyStrokes created with getKeyStroke(char keyChar) are always KEY_TYPED
			// (see KeyStroke.getKeyStroke(char)):
			ks = KeyStroke.getKeyStroke(new Character(ks.getKeyChar()), newMod);
		    } else {
			// KEY_PRESSED or KEY_RELEASED
			// (KeyStroke.getKeyStroke(int keyCode, ...))
			ks = KeyStroke.getKeyStroke(ks.getKeyCode(), newMod, ks.isOnKeyRelease());
		    }
		}
	    }
	    return ks;
	}
    }

    public static PrefsEntry getPrefsEntry(String key) {
	return (PrefsEntry) entries.get(key);
    }

    public static void put(String key, Object value) {
	// value must be non-null; its runtime class must equal the entry's class exactly, so a
	// subclass or another boxed type throws.
	Class cls = value.getClass();	

	Object old = null;

	PrefsEntry p = getPrefsEntry(key);
	if (p != null) {
	    if (cls != p.cls)
		throw new IllegalArgumentException("Prefs Class mismach for "+key);
	    // The event's old value is the live value or, if there is none, the default.
	    if ((old = p.value) == null)
		old = p.def;
	    p.value = value;
	} else {
	    // A new entry is given the value, so its constructor does not read the store.
	    p = new PrefsEntry(key, cls, value, null);
	    entries.put(key, p);
	}
	// PropertyChangeSupport does not fire when old and new are equal and non-null.
	sPropertyChangeSupport.firePropertyChange(key, old, value);
    }

    public static Object get(String key, Class cls) {
	PrefsEntry p = getPrefsEntry(key);
	if (p == null) {
	    // An unknown key gets an entry that loads its stored value; without one getValue returns
	    // null unless a KeyStrokeList default came from the resources.
	    p = new PrefsEntry(key, cls, null, null);
	    entries.put(key, p);
	} else {
	    if (cls != p.cls)
		throw new IllegalArgumentException("Prefs Class mismach for "+key);
	}

	return p.getValue();
    }

    public static Object get(String key, Object defaultValue) {
	PrefsEntry p = getPrefsEntry(key);
	if (p != null) {
	    // A null default skips the class check and, for an existing entry without a value, clears
	    // its default.
	    if (defaultValue != null && defaultValue.getClass() != p.cls)
		throw new IllegalArgumentException("Prefs Class mismach for "+key);
	    // A live or stored value wins over the caller's default.
	    if (p.value != null)
		return p.value;

	    // update the default value
	    p.def = defaultValue;
	} else if (defaultValue != null) {
	    // add missing key
	    p = new PrefsEntry(key, defaultValue.getClass(), null, defaultValue);
	    // Only a non-null default can create an entry, since its class fixes the entry type; a
	    // null default for an unknown key just returns null.
	    entries.put(key, p);
	    if (p.value != null)
		return p.value;
	}
	return defaultValue;
    }

    public static boolean containsKey(String key) {
	return entries.containsKey(key);
    }

    public static boolean isDefault(String key) {
	PrefsEntry p = getPrefsEntry(key);
	// Unknown keys are reported as not default.
	return p != null ? p.isDefault() : false;
    }

    public static boolean isDefault(String key, Object value) {
	PrefsEntry p = getPrefsEntry(key);
	return p != null ? p.isDefault(value) : false;
    }

    public static Object getDefault(String key) {
	PrefsEntry p = getPrefsEntry(key);
	return p != null ? p.def : null;
    }

    public static void remove(String key) {
	PrefsEntry p = getPrefsEntry(key);
	// Only the in-memory value is cleared; the store keeps the old value until flush(), which then
	// removes the key because the entry is default again.
	if (p != null && p.value != null) {
	    Object old = p.value;
	    p.value = null;
	    sPropertyChangeSupport.firePropertyChange(key, old, p.def);
	}
    }

    public static void clear() {
	PrefsEntry p;
	Object old;
	// Works like remove() on every entry, firing one event for each key that had a value.
	for (Iterator it=entries.values().iterator(); it.hasNext(); ) {
	    p = (PrefsEntry) it.next();
	    if (p.value != null) {
		old = p.value;
		p.value = null;
		sPropertyChangeSupport.firePropertyChange(p.key, old, p.def);
	    }
	}
    }

    /**
     * A distinct subclass lets key-stroke entries use the text encoding instead of generic
     * serialization.
     */
    public static class KeyStrokeList extends ArrayList {
	public KeyStrokeList() {
	    super();
	}

	public KeyStrokeList(int initialCapacity) {
	    super(initialCapacity);
	}

	public KeyStrokeList(Collection c) {
	    super(c);
	}
    }

    /**
     * Six fields in a fixed order that readBasicStroke must read back the same way; the dash
     * array, possibly null, is written as an object.
     */
    public static void writeBasicStroke(ObjectOutputStream out, BasicStroke stroke) throws IOException {
	out.writeFloat(stroke.getLineWidth());
	out.writeInt(stroke.getEndCap());
	out.writeInt(stroke.getLineJoin());
	out.writeFloat(stroke.getMiterLimit());
	out.writeObject(stroke.getDashArray());
	out.writeFloat(stroke.getDashPhase());
    }

    public static BasicStroke readBasicStroke(ObjectInputStream in) throws IOException, ClassNotFoundException {
	float lineWidth = in.readFloat();
	int endCap = in.readInt();
	int lineJoin = in.readInt();
	float miterLimit = in.readFloat();
	float[] dashArray = (float[]) in.readObject();
	float dashPhase = in.readFloat();

	return new BasicStroke(lineWidth, endCap, lineJoin, miterLimit, dashArray, dashPhase);
    }

    public static KeyStrokeList getDefaultKeyStrokeList(String key, KeyStrokeList list) {
	// The caller's list is cleared and refilled with a copy of the default strokes; it stays empty
	// when the key is unknown or has no default.
	list.clear();
	PrefsEntry p = getPrefsEntry(key);
	if (p != null && p.def != null)
	    list.addAll( (KeyStrokeList) p.def);
	return list;
    }

    public static String get(String key, String deflt) {
	// The cast selects get(String, Object); without it this call would resolve to this same
	// method.
	return (String) get(key, (Object) deflt);
    }

    public static void putInt(String key, int value) {
	put(key, new Integer(value));
    }

    public static int getInt(String key, int deflt) {
	// The Integer default fixes the entry class, so reading a key stored by putLong through getInt
	// throws IllegalArgumentException.
	return ((Integer) get( key, new Integer(deflt) )).intValue();
    }

    public static void putLong(String key, long value) {
	put(key, new Long(value));
    }

    public static long getLong(String key, long deflt) {
	return ((Long) get( key, new Long(deflt) )).longValue();
    }

    public static void putBoolean(String key, boolean value) {
	// Autoboxed to Boolean, matching the class that getBoolean registers.
	put(key, value);
    }

    public static boolean getBoolean(String key, boolean deflt) {
	return ((Boolean) get( key, Boolean.valueOf(deflt) )).booleanValue();
    }

    public static void putFloat(String key, float value) {
	put(key, new Float(value));
    }

    public static float getFloat(String key, float deflt) {
	return ((Float) get( key, new Float(deflt) )).floatValue();
    }

    public static void putDouble(String key, double value) {
	put(key, new Double(value));
    }

    public static double getDouble(String key, double deflt) {
	return ((Double) get( key, new Double(deflt) )).doubleValue();
    }

    public static void flush() {
	if (prefs == null)
	    return;
	try {
	    // Each entry is written separately, so a failing entry is logged and the rest are still
	    // written before the node is flushed.
	    for (Iterator it=entries.values().iterator(); it.hasNext(); ) {
		try {
		    ((PrefsEntry) it.next()).putToPrefs();
		} catch (Throwable t) {
		    System.err.println("Error in Prefs.flush() "+t);
		}
	    }
	    prefs.flush();
	} catch (Throwable t) {
	    System.err.println("Error in Prefs.flush() "+t);
	}
    }

    static Class loadClass(String clsName) {
	try {
	    // A missing class becomes NoClassDefFoundError, an unchecked error, so the class-caching
	    // expressions in initializers and conditions need no try block.
	    return Class.forName(clsName);
	} catch (ClassNotFoundException cnf) {
	    NoClassDefFoundError ncdf = new NoClassDefFoundError();
	    ncdf.initCause(cnf);
	    throw ncdf;
	}
    }
}
