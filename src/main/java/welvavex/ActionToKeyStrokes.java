package welvavex;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;

/**
 * Maps each action command to its key strokes, gathered from the menu items whose action is a
 * WelvaVex.CmdAction, and keeps a merged KeyStroke-to-command map for lookups. Edits change only
 * these structures; saveAllKeyStrokes writes them back to the menu, the actions and Prefs.
 */
public class ActionToKeyStrokes {
  /**
   * List of all the keyStrokes used for one command.
   * By convention the first is the default one.
   * Map from String action command to KeyStrokeList.
   */
  final HashMap cmdToKeyStrokes;

  /**
   * Reference to the menu used for menu item lookup.
   */
  final MenuElement menuRootElem;

  /**
   * List of commands indexed by their accelerator key (KeyStroke).
   * This map is initially built from all the known inputMaps (by the
   * constructor).
   * The goal is to give us a fast way to find the menu item for an
   * action command, but from its accelerator KeyStroke.
   */
  final InputMap inputMap;

  /**
   * Temporary set of input maps. Used when building the inputMap.
   * This is a set since we will typically add the same inputMap
   * several times (once per CmdAction).
   */
  final HashSet allInputMaps;

  /**
   * Temporary set of action maps. Used when building the inputMap.
   */
  final HashSet allActionMaps;



  /**
   * @param menuRootElem Root of all the menu's.
   */
  public ActionToKeyStrokes(MenuElement menuRootElem) {
    cmdToKeyStrokes = new HashMap(128);

    inputMap = new InputMap();
    allInputMaps = new HashSet();
    allActionMaps = new HashSet();

    this.menuRootElem = menuRootElem;
    // Runs last, because the recursion fills the maps and sets created above.
    initWithMenu(menuRootElem);
  }


  /**
   * Fill in the cmdToKeyStrokes map, and build the inputMap
   * from the input maps of the menu items' CmdActions.
   * The menu accelerator of an item is moved to the front of
   * the keyStrokes list of its command.
   */
  private void initWithMenu(MenuElement menuE) {
    // JMenu extends JMenuItem, so it is excluded here; only leaf items carry a command.
    if (menuE instanceof JMenuItem && !(menuE instanceof JMenu)) {
      JMenuItem menuItem = (JMenuItem) menuE;
      Action action = menuItem.getAction();
      if (action != null && action instanceof WelvaVex.CmdAction) {
	WelvaVex.CmdAction cmdAction = (WelvaVex.CmdAction) action;
	if (cmdAction.actionMap != null && cmdAction.inputMap != null) {
	  // Actions go first so every command of the map has a list; the input keys are then appended
	  // to those lists.
	  addActions(cmdAction.actionMap);
	  addInputs(cmdAction.inputMap);
	  KeyStroke key = menuItem.getAccelerator();
	  if (key != null) {
	    Object cmd = menuItem.getActionCommand();
	    if (cmd != null) {
	      Prefs.KeyStrokeList keyStrokes = (Prefs.KeyStrokeList) cmdToKeyStrokes.get(cmd);
	      if (keyStrokes != null) {
		// Only a key already in the list is moved to the front, and index 0 needs no swap. An
		// accelerator not bound in any input map is not added here.
		int index = keyStrokes.indexOf(key);
		if (index > 0) {
		  Collections.swap(keyStrokes, 0, index);
		}
	      } else {
		keyStrokes = new Prefs.KeyStrokeList(1);
		cmdToKeyStrokes.put(cmd, keyStrokes);
		keyStrokes.add(key);
	      }
	    }
	  }
	}
      }
    }

    // Recurses into every element, including JMenus, popups and the root.
    MenuElement subElements[] = menuE.getSubElements();
    if (subElements != null) {
      for (int i=0; i<subElements.length; i++) {
	initWithMenu(subElements[i]);
      }
    }
  }



  /**
   * Add the given action entries to the cmdToKeyStrokes Map . Entries
   * already existing are not erased, so no need to first empty the
   * cmdToKeyStrokes map. Several actionMaps can be added as well, their
   * entries will simply be added/merged.
   */
  private void addActions(ActionMap map) {
    // Each map is merged once. A second CmdAction sharing the same map would otherwise add its
    // keys again.
    if (! allActionMaps.add(map)) {
      return;
    }

    // keys() lists only the entries defined in this map, not those of its parent.
    Object[] keys = map.keys();
    if (keys == null) {
      return;
    }
    for (int i=0; i<keys.length; i++) {
      Object command = keys[i];
      Prefs.KeyStrokeList keyList = (Prefs.KeyStrokeList) cmdToKeyStrokes.get(command);
      if (keyList == null) {
	keyList = new Prefs.KeyStrokeList(1); // keyList with one slot
	cmdToKeyStrokes.put(command, keyList);
      }
    }
  }


  /**
   * Add the given input entries to the inputMap and cmdToKeyStrokes.
   * If several inputMaps are added, their entries will simply be
   * added/merged.
   */
  private void addInputs(InputMap map) {
    if (! allInputMaps.add(map)) {
      return;
    }

    KeyStroke keyStrokes[] = map.keys();
    if (keyStrokes == null) {
      return;
    }
    for (int i=0; i<keyStrokes.length; i++) {
      KeyStroke key = keyStrokes[i];
      Object command = map.get(key);
      // A key bound in several input maps keeps the command of the last map merged, while each
      // command's list still holds that key.
      inputMap.put(key, command);

      Prefs.KeyStrokeList keyList = (Prefs.KeyStrokeList) cmdToKeyStrokes.get(command);
      if (keyList == null) {
	keyList = new Prefs.KeyStrokeList(1); // keyList with one slot
	cmdToKeyStrokes.put(command, keyList);
      }
      keyList.add(key);
    }
  }



  void trimToSize() {
    Collection c = cmdToKeyStrokes.values();
    Iterator iter = c.iterator();
    while (iter.hasNext()) {
      ((Prefs.KeyStrokeList) iter.next()).trimToSize();
    }
  }




  /**
   * The keyStrokes for the given command.
   * The first one is the main key. Returns null if there are none.
   */
  Prefs.KeyStrokeList getKeyStrokesForCommand(Object command) {
    if (command == null) {
      return null;
    }
    return (Prefs.KeyStrokeList) cmdToKeyStrokes.get(command);
  }

  /**
   * Change the keyStrokes to use for the given command.
   */
  void setKeyStrokesForCommand(Object command, Prefs.KeyStrokeList keyStrokes) {
    // The given list is stored as is, not copied.
    cmdToKeyStrokes.put(command, keyStrokes);
  }



  /**
   * Lookup the given keyStroke, returns the corresponding menu item.
   * @return Null if not found.
   */
  JMenuItem getMenuItemForKeyStroke(KeyStroke key) {
    Object command = inputMap.get(key);
    if (command == null) {
      return null;
    }

    return Utils.getMenuItemForCommand(menuRootElem, command);
  }

  /**
   * Return the menu item for this command.
   * Returns null if not found.
   */
  JMenuItem getMenuItemForCommand(Object command) {
    if (command == null) {
      return null;
    }
    return Utils.getMenuItemForCommand(menuRootElem, command);
  }

  /**
   * Compute the complete path for the given command.
   * Fill the list with menu items leading to
   * the command, where the first in the list is at the highest hierarchical level
   * (and the thus last item is the one for the command itself).
   * @return True if we have found the path and filled the
   *         list, false otherwise and the list is left emtpy
   */
  boolean getMenuPathForCommand(Object command, ArrayList list) {
    list.clear();
    if (command == null) {
      return false;
    }
    if (getMenuPathForCommand(menuRootElem, command, list)) {
      // The recursion adds the leaf first and each enclosing JMenu on the way back up. For
      // example, [Open, File] becomes [File, Open].
      Collections.reverse(list); // we fill the arraylist backwards
      return true;
    }
    return false;
  }

  private boolean getMenuPathForCommand(MenuElement element,
					Object command, ArrayList list) {
    if (element instanceof JMenuItem && !(element instanceof JMenu)) {
      JMenuItem menuItem = (JMenuItem) element;
      Object itemCommand = menuItem.getActionCommand();
      if (itemCommand != null && itemCommand.equals(command)) {
	list.add(menuItem);
	return true;
      }
    }

    MenuElement subElements[] = element.getSubElements();
    if (subElements != null) {
      for (int i=0; i<subElements.length; i++) {
	if (getMenuPathForCommand(subElements[i], command, list)) {
	  // Only JMenus are added as parents, because popup menus and the menu bar are not JMenuItems.
	  // The first match in depth-first order ends the search.
	  if (element instanceof JMenuItem) {
	    list.add(element);
	  }
	  return true;
	}
      }
    }
    return false;
  }


  /**
   * @param list If non-null, this list is used to fill with the path elements.
   *             Filled with menu items only.
   * @param smallThinSpeedChar Font used to check whether the '\u25b8'
   *             separator can be displayed.
   * @return Non-null if found.
   */
  String getMenuPathNameForCommand(Object command,
				   ArrayList list,
				   Font smallThinSpeedChar) {
    if (list == null) {
      list = new ArrayList();
    }
    if (getMenuPathForCommand(command, list)) {
      String sep;
      // Falls back to " > " when there is no font or the font lacks the triangle glyph.
      if (smallThinSpeedChar != null && smallThinSpeedChar.canDisplay('\u25b8')) {
	sep = " \u25b8 ";
      } else {
	sep = " > ";
      }
      // For example, [File, Open] gives "File > Open", or uses the triangle separator.
      StringBuffer s = new StringBuffer();
      int sz = list.size();
      for (int i=0; i<sz; i++) {
	if (i != 0) s.append(sep);
	JMenuItem menuItem = (JMenuItem) list.get(i);
	s.append(menuItem.getText());
      }
      return s.toString();

    } else {
      // Return at least the name
      Action action = getActionForCommand(command);
      if (action != null) {
	return (String) action.getValue(Action.NAME);
      } else {
	return null;
      }
    }
  }




  /**
   * Lookup the given action command in the actions maps,
   * and return the corresponding action.
   */
  Action getActionForCommand(Object command) {
    if (command == null) {
      return null;
    }
    Action action = null;
    // Stops at the first map holding the command. HashSet order is unspecified, so if several maps
    // hold the command, which action wins is not fixed.
    for (Iterator iter = allActionMaps.iterator();
	 iter.hasNext() && action == null; ) {
      ActionMap actionMap = (ActionMap) iter.next();
      action = actionMap.get(command);
    }
    return action;
  }



  /**
   * Lookup the given keyStroke, return the corresponding action.
   * @return Null if not found.
   */
  Action getActionForKeyStroke(KeyStroke key) {
    Object command = inputMap.get(key);
    return getActionForCommand(command);
  }


  /**
   * Lookup the given keyStroke.
   * @return The corresponding command, or null if not found.
   */
  Object getActionCommandForKeyStroke(KeyStroke key) {
    return inputMap.get(key);
  }


  /**
   * Replace a key stroke for an action command.
   * Doesn't set the default key if there is one, neither
   * appends the key to the list of keys for the command:
   * simply replace.
   *
   * @param oldKey Can be null to simply set a new key
   *        for the given command and leave the current
   *        ones as they are.
   * @param newKey Can be null to simply remove the binding
   *        for the old key and leave all the other
   *        keys as they are.
   * @return True if all went fine.
   */
  boolean replaceKeyStrokeForActionCommand(String commandStr, KeyStroke oldKey, KeyStroke newKey) {
    // Both keys are null or the same instance, so there is nothing to change; this is reported as
    // false.
    if (oldKey == newKey) {
      return false;
    }

    Object command = commandStr;
    if (oldKey != null) {
      // The merged map is changed before the list checks below, so it is already updated even
      // where false is returned. The per-action input maps are only rewritten by
      // saveAllKeyStrokes.
      inputMap.remove(oldKey);
    }
    if (newKey != null) {
      inputMap.put(newKey, command);
    }
    Prefs.KeyStrokeList list = (Prefs.KeyStrokeList) cmdToKeyStrokes.get(command);
    if (list == null) {
      if (newKey != null) {
	Prefs.KeyStrokeList newList = new Prefs.KeyStrokeList(1);
	cmdToKeyStrokes.put(command, newList);
	newList.add(newKey);
      } else {
	return false; // no list and no newKey
      }
    } else {
      if (oldKey != null) {
	int oldIndex = list.indexOf(oldKey);
	if (oldIndex < 0) {
	  if (newKey != null) {
	    list.add(newKey);
	  } else {
	    return false; // neither oldKey nor newKey
	  }
	} else {
	  if (newKey != null) {
	    // Removing a duplicate of newKey can move oldKey down, so its index is looked up again.
	    // For example, replacing O by N in [A, N, O] gives [A, O], then [A, N].
	    if (list.contains(newKey)) {
	      // remove the key
	      list.remove(newKey);
	      oldIndex = list.indexOf(oldKey);
	    }
	    list.set(oldIndex, newKey); // exchange old with new
	  } else {
	    // If oldKey was first, the next key becomes the default accelerator on save.
	    list.remove(oldIndex);
	  }
	}
      } else {
	// Add the new key if necessary
	if (newKey != null) {
	  if (! list.contains(newKey)) {
	    list.add(newKey);
	  } else {
	    return false; // newKey, but it already exists
	  }
	} else {
	  return false; // neither oldKey nor newKey
	}
      }
    }
    return true;
  }




  /**
   * Clear all the input maps, then set all the keys in the menu,
   * the CmdAction input maps and the Prefs from keyStrokesForCommand.
   * The accelerator key for any action command becomes the first
   * one set in keyStrokesForCommand.
   */
  void saveAllKeyStrokes() {
    // Every merged input map is emptied and then refilled from the lists, so a key dropped from a
    // list loses its binding. The merged inputMap is left as is.
    Iterator iter = allInputMaps.iterator();
    while (iter.hasNext()) {
      InputMap inMap = (InputMap) iter.next();
      inMap.clear();
    }
    saveIntoMenu(menuRootElem);
  }



  /**
   * With a CmdAction, this should take care of its both maps,
   * as well as all the menu item.
   */
  private void saveIntoMenu(MenuElement menuE) {
    // Set menu item + key
    if (menuE instanceof JMenuItem && !(menuE instanceof JMenu)) {
      JMenuItem menuItem = (JMenuItem) menuE;
      Action action = menuItem.getAction();
      if (action != null && action instanceof WelvaVex.CmdAction) {
	WelvaVex.CmdAction cmdAction = (WelvaVex.CmdAction) action;
	if (cmdAction.actionMap != null && cmdAction.inputMap != null) {
	  Object command = menuItem.getActionCommand();
	  if (command != null) {
	    Prefs.KeyStrokeList keyStrokes = (Prefs.KeyStrokeList) cmdToKeyStrokes.get(command);
	    if (keyStrokes != null) {
	      // Stored under the same name that resetToDefaults uses for the defaults.
	      Prefs.put(command+"AcceleratorKey", keyStrokes);
	      // An empty list removes the accelerator.
	      KeyStroke defaultKey = keyStrokes.isEmpty() ? null : (KeyStroke) keyStrokes.get(0);
	      action.putValue(Action.ACCELERATOR_KEY, defaultKey);
	      menuItem.setAccelerator(defaultKey);

	      // InputMap
	      int num = keyStrokes.size();
	      // All keys, the default included, are bound, so each one triggers the command.
	      for (int i=0; i<num; i++) {
		KeyStroke key = (KeyStroke) keyStrokes.get(i);
		cmdAction.inputMap.put(key, command);
	      }
	    }
	  }
	}
      }
    }

    MenuElement subElements[] = menuE.getSubElements();
    if (subElements != null) {
      for (int i=0; i<subElements.length; i++) {
	saveIntoMenu(subElements[i]);
      }
    }
  }



  /**
   * Reset to the defaults set up in Prefs
   */
  void resetToDefaults() {
    inputMap.clear();

    // Reset back to the defaults.
    Collection c = cmdToKeyStrokes.keySet();
    Iterator iter = c.iterator();
    while (iter.hasNext()) {
      // Keys are cast to String; a non-String command here throws ClassCastException.
      String command = (String) iter.next();
      Prefs.KeyStrokeList keyList = (Prefs.KeyStrokeList) cmdToKeyStrokes.get(command);
      // The existing list is passed and then read back to rebuild the merged map. Menu items and
      // per-action input maps change only on saveAllKeyStrokes.
      Prefs.getDefaultKeyStrokeList(command+"AcceleratorKey", keyList);
      for (int i=0, sz=keyList.size(); i<sz; i++) {
	KeyStroke key = (KeyStroke) keyList.get(i);
	inputMap.put(key, command);
      }
    }
  }

}
