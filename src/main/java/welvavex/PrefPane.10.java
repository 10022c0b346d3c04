package welvavex;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;
import welvavex.treetable.JTreeTable;

/**
 * Editor whose button is waiting for a key; null when nothing is being captured.
 */
public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow {
  private KeyStrokeListCellEditor capturingKeyStrokeCellEditor;

  /**
   * Table cell editor for one action's list of key shortcuts, with at most 8 toggle buttons plus
   * add and remove buttons. While a button is selected, the editor also acts as a key event
   * dispatcher and captures the next key as that shortcut. Buttons are created lazily and reused.
   * Visible buttons come before hidden ones in ksButs, and ksIcons[i] is always the icon of
   * ksButs[i].
   */
  class KeyStrokeListCellEditor
    extends JPanel implements TableCellEditor, KeyEventDispatcher {
    JToggleButton [] ksButs;
    KeyStrokeIcon [] ksIcons;
    int numKS, rowHeight;
    ButtonGroup ksButtonGroup;
    JToggleButton noSelBut;
    JToggleButton capturingBut;
    /**
     * 0 when not capturing, otherwise the event id to capture: KEY_PRESSED, or KEY_TYPED when Alt
     * was held on the click.
     */
    int captureKeyEvtId;
    JButton addBut, removeBut;
    ActionListener ksAction, addAction, removeAction;
    JTreeTable curTable;
    ActionToKeyStrokes actionToKeyStrokes;
    String curActionCmd;

    KeyStrokeListCellEditor() {
      super(null);  // layout = null
      setOpaque(true);
      setBackground(Color.white);
      // Tab and similar keys do not move focus, so they can be captured as shortcuts.
      Utils.clearAllFocusTraversalKeys(this);
      ksIcons = new KeyStrokeIcon[8];
      ksButs = new JToggleButton[ksIcons.length];
      ksButtonGroup = new ButtonGroup();
      // Hidden member of the group. Selecting it deselects every visible button, which is how
      // capture is shown as ended.
      noSelBut = new JToggleButton();
      noSelBut.setVisible(false);
      noSelBut.setSelected(true);
      ksButtonGroup.add(noSelBut);

      //////////////////////////////////////////////////////////////////////////
      ksAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          JToggleButton b = (JToggleButton) evt.getSource();
          // Clicking the button that is already capturing cancels the capture.
          if (b == capturingBut) {
            capturingBut = null;
            capturingKeyStrokeCellEditor = null;
            captureKeyEvtId = 0;
            noSelBut.setSelected(true);
            removeBut.setEnabled(false);
          } else {
            capturingBut = b;
            capturingKeyStrokeCellEditor = KeyStrokeListCellEditor.this;
            int modif = evt.getModifiers();
            // With Alt held, the typed character is captured instead of the pressed key code.
            captureKeyEvtId = (((modif & InputEvent.ALT_MASK) == 0) ?
                                KeyEvent.KEY_PRESSED : KeyEvent.KEY_TYPED);
            removeBut.setEnabled(true);
          }
        }
      };

      //////////////////////////////////////////////////////////////////////////
      addAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          int i = 0;
          // Uses the first hidden button, creating it if the slot is empty. If all 8 are visible,
          // nothing is added, and addBut is disabled in that case anyway.
          while (i < ksButs.length) {
            if (ksButs[i] == null) {
              Font f = KeyStrokeListCellEditor.this.getFont();
              ksIcons[i] = new KeyStrokeIcon();
              ksIcons[i].setFont(f);
              ksButs[i] = new JToggleButton(ksIcons[i]);
              // Without key bindings, Space or Enter cannot toggle the button, so those keys can
              // be captured.
              ksButs[i].setInputMap(JComponent.WHEN_FOCUSED, null);
              ksButs[i].setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
              ksButs[i].setFocusPainted(false);
              ksButs[i].setOpaque(true);
              ksButs[i].addActionListener(ksAction);
              ksButs[i].setFont(f);
              ksButs[i].setVisible(false);
              KeyStrokeListCellEditor.this.add(ksButs[i]);
              ksButtonGroup.add(ksButs[i]);
            }
            if (ksButs[i].isVisible()) {
              i ++;
            } else {
              capturingBut = ksButs[i];
              capturingKeyStrokeCellEditor = KeyStrokeListCellEditor.this;
              int modif = evt.getModifiers();
              captureKeyEvtId = (((modif & InputEvent.ALT_MASK) == 0) ?
                                  KeyEvent.KEY_PRESSED : KeyEvent.KEY_TYPED);
              // The new slot stays empty until a key is captured. If editing stops first,
              // getCellEditorValue drops it.
              ksIcons[i].setAccelerator(null);
              capturingBut.setToolTipText(null);
              capturingBut.setSelected(true);
              capturingBut.setVisible(true);
              numKS ++;
              addBut.setEnabled(numKS < ksButs.length);
              removeBut.setEnabled(true);
              KeyStrokeListCellEditor.this.doLayout();
              break;
            }
          }
        }
      };

      //////////////////////////////////////////////////////////////////////////
      addBut = new Utils.ImageIconButton(
                          Utils.createImageIcon("images/add16.png"));
      addBut.setToolTipText("Add a new key shortcut");
      addBut.addActionListener(addAction);
      add(addBut);

      //////////////////////////////////////////////////////////////////////////
      removeAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          removeBut.setEnabled(false);
          noSelBut.setSelected(true);
          // Only the shortcut being captured can be removed. removeBut is enabled only while one
          // is selected.
          if (capturingBut != null) {
            KeyStrokeIcon ksi = (KeyStrokeIcon) capturingBut.getIcon();
            KeyStroke keyStroke = ksi.getAccelerator();
            if (keyStroke != null) {
              // Remove the key shortcut from the associated action
              actionToKeyStrokes.replaceKeyStrokeForActionCommand(
                                                          curActionCmd,
                                                          keyStroke, null);
            }
            ksi.setAccelerator(null);
            capturingBut.setToolTipText(null);
            capturingBut.setVisible(false);

            // Shift the captured key shortcut at the end of the list
            int j = 0;
            for (int i = 0; i < ksButs.length; i ++) {
              if (ksButs[i] == null) { break; }
              if (i != j) {
                ksButs[j] = ksButs[i];
                ksIcons[j] = ksIcons[i];
                j ++;
              } else if (ksButs[i] != capturingBut) { j ++; }
            }
            ksButs[j] = capturingBut;
            ksIcons[j] = ksi;
            numKS --;
            
            addBut.setEnabled(true);
            capturingBut = null;
            capturingKeyStrokeCellEditor = null;
            captureKeyEvtId = 0;
            KeyStrokeListCellEditor.this.doLayout();
            setModified();
          }
        }
      };

      //////////////////////////////////////////////////////////////////////////
      removeBut = new Utils.ImageIconButton(
                            Utils.createImageIcon("images/delete16.png"));
      removeBut.setToolTipText("Remove the selected key shortcut");
      removeBut.setEnabled(false);
      removeBut.addActionListener(removeAction);
      add(removeBut);
    }

    /**
     * Selects the button showing keyStroke and starts capture for it with that stroke's event
     * type. keyStroke must not be null. If no button matches, nothing changes.
     */
    void editKeyStroke(KeyStroke keyStroke) {
      for (int i = 0; i < ksButs.length; i ++) {
        if (ksButs[i] == null) { break; }
        KeyStroke ks = ksIcons[i].getAccelerator();
        if (keyStroke.equals(ks)) {
          capturingBut = ksButs[i];
          capturingBut.setSelected(true);
          capturingKeyStrokeCellEditor = this;
          captureKeyEvtId = keyStroke.getKeyEventType();
          removeBut.setEnabled(true);
          break;
        }
      }
    }

    /**
     * Returning true stops further dispatch of the event. While capturing, every key event is
     * consumed, including releases and events of the other id, so none reaches the table or menus.
     */
    public boolean dispatchKeyEvent(KeyEvent evt) {
      if (capturingBut == null) {
        capturingKeyStrokeCellEditor = null;
        captureKeyEvtId = 0;
        return false;
      }
      evt.consume();
      int id = evt.getID();
      if (id != captureKeyEvtId) {
        return true;
      }
      evt = Utils.remapNumPadKeyEvent(evt);
      KeyStroke keyStroke;
      if (id == KeyEvent.KEY_TYPED) {
        char c = evt.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED) {
          return true;
        }
        if ((evt.getModifiersEx() & WelvaVex.MENU_DOWN_MASK) != 0) {
          // For this platform, nothing is permitted in conjunction with
          // the menu mask
          return true;
        }
        keyStroke = KeyStroke.getKeyStroke(c);
      } else {
        switch (evt.getKeyCode()) {
          // Lone modifier and lock keys are ignored, so capture keeps waiting for the full
          // combination.
          case KeyEvent.VK_UNDEFINED:
          case KeyEvent.VK_SHIFT:
          case KeyEvent.VK_CONTROL:
          case KeyEvent.VK_ALT:
          case KeyEvent.VK_CAPS_LOCK:
          case KeyEvent.VK_NUM_LOCK:
          case KeyEvent.VK_SCROLL_LOCK:
          case KeyEvent.VK_META:
          case KeyEvent.VK_KANA_LOCK:
          case KeyEvent.VK_ALT_GRAPH:
            return true;
          default:
             keyStroke = KeyStroke.getKeyStrokeForEvent(evt);
        }
      }
      if (keyStroke == null) {
        return true;
      }

      Action curAction = actionToKeyStrokes.getActionForCommand(curActionCmd);
      if ((id == KeyEvent.KEY_PRESSED) && (curAction instanceof DocFrame.ValuePrototypeAction)) {
        // Value prototype actions are bound to the number sign key with
        // the pressed modifiers
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, evt.getModifiersEx());
        if (keyStroke == null) {
          return true;
        }
      }

      // Check whether the key stroke is already in use by another action
      Object actionCommand
        = actionToKeyStrokes.getActionCommandForKeyStroke(keyStroke);
      // A stroke already bound to this same action is applied like a new one. Duplicates within
      // the list are removed in getCellEditorValue.
      if (actionCommand != null) {
        if (curActionCmd.equals(actionCommand)) {
          // Nothing to be done
          actionCommand = null;
        } else {
          ArrayList fullPath = new ArrayList();
          Font keyFont = getFont();
          String curPathStr = actionToKeyStrokes.getMenuPathNameForCommand(
                                                          curActionCmd, fullPath, keyFont);
          String altPathStr = actionToKeyStrokes.getMenuPathNameForCommand(
                                                          actionCommand, fullPath, keyFont);
          // On a conflict, only a warning is shown. The capture still ends below.
          JOptionPane.showMessageDialog(
                PrefPane.this,
                "<html>"
                + "The key <b>"
                + keyToolTipText(keyStroke) + "</b>" 
                + " is already bound to <b>"
                + altPathStr
                + "</b><br>"
                + "Please, remove this key binding if" +
                                        " you want to bind it to <b>"
                + curPathStr + "</b>"
                + "</html>",
                null,
                JOptionPane.WARNING_MESSAGE);
        }
      }
      if (actionCommand == null) {
        // Really change the key shortcut
        KeyStrokeIcon ksi = (KeyStrokeIcon) capturingBut.getIcon();
        KeyStroke oldKeyStroke = ksi.getAccelerator();
        // The button only changes when the binding was actually replaced.
        if (actionToKeyStrokes.replaceKeyStrokeForActionCommand(curActionCmd,
                                                oldKeyStroke, keyStroke)) {
          ksi.setAccelerator(keyStroke);
          capturingBut.setToolTipText(keyToolTipText(keyStroke));
          doLayout();
          setModified();
        }
      }
      // Every path that reaches here ends the capture, whether or not the binding changed.
      noSelBut.setSelected(true);
      removeBut.setEnabled(false);
      capturingBut = null;
      capturingKeyStrokeCellEditor = null;
      captureKeyEvtId = 0;
      return true;
    }

    /**
     * Returns the visible, non-null shortcuts in button order, without duplicates. At most 8 are
     * kept, so a longer list passed in comes back truncated.
     */
    public Object getCellEditorValue() {
      Prefs.KeyStrokeList ksl
        = new Prefs.KeyStrokeList(1);
      for (int i = 0; i < ksButs.length; i ++) {
        if (ksButs[i] == null) { break; }
        if (ksButs[i].isVisible()) {
          KeyStroke ks = ksIcons[i].getAccelerator();
          if ((ks != null) && (! ksl.contains(ks))) {
            ksl.add(ks);
          }
        }
      }
      return ksl;
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
      return true;
    }

    /**
     * Capture state is cleared so dispatchKeyEvent stops consuming keys.
     */
    public boolean stopCellEditing() {
      noSelBut.setSelected(true);
      capturingBut = null;
      capturingKeyStrokeCellEditor = null;
      captureKeyEvtId = 0;
      fireEditingStopped();
      return true;
    }

    public void cancelCellEditing() {
      noSelBut.setSelected(true);
      capturingBut = null;
      capturingKeyStrokeCellEditor = null;
      captureKeyEvtId = 0;
      fireEditingCanceled();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 int row, int column) {
      // A null value gives no editor component.
      if (value == null) {
        return null;
      }
      setBackground(table.getSelectionBackground());

      curTable = (JTreeTable) table;
      MenuKeysTreeModel mktm = (MenuKeysTreeModel) curTable.getTreeTableModel();
      actionToKeyStrokes = mktm.actionToKeyStrokes;
      TreePath treePath = curTable.getTree().getPathForRow(row);
      Object obj = treePath.getLastPathComponent();
      curActionCmd = ((JMenuItem) mktm.getMenuElem(obj)).getActionCommand();

      Prefs.KeyStrokeList ksl = (Prefs.KeyStrokeList) value;
      // At most as many shortcuts as there are buttons (8) are shown and edited.
      numKS = Math.min(ksl.size(), ksButs.length);
      noSelBut.setSelected(true);
      addBut.setEnabled(numKS < ksButs.length);
      removeBut.setEnabled(false);
      rowHeight = table.getRowHeight();

      Font tableFont = table.getFont();
      Font accelFont = UIManager.getFont("MenuItem.acceleratorFont");
      // The accelerator font is reduced to the table font size so it fits in a row. It is never
      // enlarged.
      if (accelFont.getSize() > tableFont.getSize()) {
        accelFont = accelFont.deriveFont(tableFont.getSize2D());
      }
      setFont(accelFont);

      int i;
      for (i = 0; i < numKS; i ++) {
        if (ksButs[i] == null) {
          ksIcons[i] = new KeyStrokeIcon();
          ksButs[i] = new JToggleButton(ksIcons[i]);
          ksButs[i].setInputMap(JComponent.WHEN_FOCUSED, null);
          ksButs[i].setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
          ksButs[i].addActionListener(ksAction);
          ksButs[i].setFocusPainted(false);
          ksButs[i].setOpaque(true);
          add(ksButs[i]);
          ksButtonGroup.add(ksButs[i]);
        }
        KeyStroke ks = (KeyStroke) ksl.get(i);
        ksIcons[i].setAccelerator(ks);
        ksIcons[i].setFont(accelFont);
        ksButs[i].setToolTipText(keyToolTipText(ks));
        ksButs[i].setFont(accelFont);
        ksButs[i].setVisible(true);
      }
      // Buttons from an earlier edit beyond this list are reset and hidden.
      while ((i < ksButs.length) && (ksButs[i] != null)) {
        ksIcons[i].setAccelerator(null);
        ksIcons[i].setFont(accelFont);
        ksButs[i].setToolTipText(null);
        ksButs[i].setFont(accelFont);
        ksButs[i].setVisible(false);
        i ++;
      }
      return this;
    }

    EventListenerList listenerList = new EventListenerList();
    ChangeEvent chgEvt;

    public void addCellEditorListener(CellEditorListener l) {
      listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
      listenerList.remove(CellEditorListener.class, l);
    }

    /**
     * The listener array holds (class, listener) pairs, hence the step of 2. One ChangeEvent is
     * created lazily and shared by all notifications.
     */
    protected void fireEditingStopped() {
      // Guaranteed to return a non-null array
      Object[] listeners = listenerList.getListenerList();
      // Process the listeners last to first, notifying those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == CellEditorListener.class) {
          if (chgEvt == null) {
            chgEvt = new ChangeEvent(this);
          }
          ((CellEditorListener) listeners[i + 1]).editingStopped(chgEvt);
        }
      }
    }

    protected void fireEditingCanceled() {
      // Guaranteed to return a non-null array
      Object[] listeners = listenerList.getListenerList();
      // Process the listeners last to first, notifying those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == CellEditorListener.class) {
          if (chgEvt == null) {
            chgEvt = new ChangeEvent(this);
          }
          ((CellEditorListener) listeners[i + 1]).editingCanceled(chgEvt);
        }
      }
    }

    /**
     * Visible buttons are laid out left to right, each at least h wide with 8 pixels of padding,
     * overlapping by 1 pixel so borders are shared. Add and remove are h×h squares at the right
     * edge. Example: w=300 and h=20 put add at x=260 and remove at x=280.
     */
    public void doLayout() {
      int w = getWidth(), h = getHeight();
      int  x = 0, dx = w - 2 * h;
      for (int i = 0; i < ksButs.length; i ++) {
        if (ksButs[i] == null) { break; }
        if (! ksButs[i].isVisible()) { continue; }
        int bw = Math.max(ksIcons[i].getIconWidth() + 8, h);
        ksButs[i].setBounds(x, 0, bw, h);
        x += bw - 1;
      }
      addBut.setBounds(dx, 0, h, h);
      removeBut.setBounds(w - h, 0, h, h);
    }
  }

  /**
   * Read-only view of a shortcut list: up to 8 labels with a vertical separator between
   * neighbours. A null value shows nothing.
   */
  class KeyStrokeListCellRenderer extends JPanel implements TableCellRenderer {
    JLabel [] labels;
    JSeparator [] separators;

    KeyStrokeListCellRenderer() {
      super(null);  // layout = null
      setOpaque(true);
      labels = new JLabel[8];
      separators = new JSeparator[labels.length - 1];
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {
      Color bgC, fgC;
      if (isSelected) {
        bgC = table.getSelectionBackground();
        fgC = table.getSelectionForeground();
      } else {
        bgC = table.getBackground();
        fgC = table.getForeground();
      }
      setBackground(bgC);
      setForeground(fgC);
      Prefs.KeyStrokeList ksl = (Prefs.KeyStrokeList) value;

      int numKS;
      if (ksl == null) {
        numKS = 0;
        setToolTipText(null);
      } else {
        Font tableFont = table.getFont();
        Font accelFont = UIManager.getFont("MenuItem.acceleratorFont");
        if (accelFont.getSize() > tableFont.getSize()) {
          accelFont = accelFont.deriveFont(tableFont.getSize2D());
        }

        boolean editable = table.isCellEditable(row, column);
        // Non-editable cells show disabled labels and an explanatory tooltip.
        setToolTipText(editable ? null : "For information only");

        numKS = Math.min(ksl.size(), labels.length);
        for (int i = 0; i < numKS; i ++) {
          if (labels[i] == null) {
            labels[i] = new JLabel(null, null, JLabel.CENTER);
            labels[i].setOpaque(false);
            add(labels[i]);
          }
          labels[i].setBackground(bgC);
          labels[i].setForeground(fgC);
          labels[i].setFont(accelFont);
          String ksStr
            = Utils.keyToDiplayString((KeyStroke) ksl.get(i), accelFont);
          labels[i].setText(ksStr);
          labels[i].setVisible(true);
          labels[i].setEnabled(editable);
          if (i > 0) {
            if (separators[i - 1] == null) {
              separators[i - 1] = new JSeparator(JSeparator.VERTICAL);
              add(separators[i - 1]);
            }
            separators[i - 1].setVisible(true);
            separators[i - 1].setEnabled(editable);
          }
        }
      }
      // labels[i] and separators[i-1] are always created together, so the separator exists here
      // whenever i > 0.
      for (int i = numKS; (i < labels.length) && (labels[i] != null); i ++) {
        labels[i].setVisible(false);
        if (i > 0) {
          separators[i - 1].setVisible(false);
        }
      }
      return this;
    }

    public void doLayout() {
      int h = getHeight();
      int  x = 0;
      // Stops at the first hidden label. This relies on the visible labels being first, which
      // getTableCellRendererComponent ensures.
      for (int i = 0; i < labels.length; i ++) {
        if ((labels[i] == null) || ! labels[i].isVisible()) {
          break;
        }
        if (i > 0) {
          // Since x was advanced by lw - 1, the separator lands on the shared last pixel column of
          // the previous label.
          separators[i - 1].setBounds(x, 0, 1, h);
        }
        int lw = Math.max(labels[i].getMinimumSize().width + 8, h);
        labels[i].setBounds(x, 0, lw, h);
        x += lw - 1;
      }
    }
  }

  /**
   * A JLabel that paints itself as an icon, so a toggle button can show a key stroke as text. The
   * icon size is cached when the accelerator changes.
   */
  class KeyStrokeIcon extends JLabel implements Icon {
    KeyStroke mKeyStroke;
    Dimension mIcnSz;

    KeyStrokeIcon() {
      super(null, null, JLabel.CENTER);
      setOpaque(false);
      mIcnSz = new Dimension(0, 0);
    }

    /**
     * Retrieves the key stroke shown by this icon.
     *
     * @return the <code>KeyStroke</code> object shown by this icon
     */
    KeyStroke getAccelerator() {
      return this.mKeyStroke;
    }

    void setAccelerator(KeyStroke keyStroke) {
      // Identical references are skipped. Any other change recomputes the text and the cached size
      // from the current font.
      if (keyStroke == mKeyStroke) {
        return;
      }
      this.mKeyStroke = keyStroke;
      if (keyStroke == null) {
        setText(null);
      } else {
        setText(Utils.keyToDiplayString(keyStroke, getFont()));
      }
      mIcnSz = getMinimumSize();
    }

    public int getIconWidth() { return mIcnSz.width; }
    public int getIconHeight() { return mIcnSz.height; }

    /**
     * Paints nothing while no key stroke is set. Otherwise the label is placed at the origin,
     * drawn at (x, y) in the host's foreground color, and the graphics translation is restored
     * afterwards.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
      if (mKeyStroke == null) {
        return;
      }
      setBounds(0, 0, mIcnSz.width, mIcnSz.height);
      setForeground(c.getForeground());
      g.translate(x, y);
      super.paint(g);
      g.translate(-x, -y);
    }
  }

}
