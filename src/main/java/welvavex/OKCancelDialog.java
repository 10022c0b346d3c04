/*
 * Abstract Swing dialog base that sends Enter or Accept to an OK action and Escape or Cancel to a
 * cancel action, wherever focus lies in the window. Subclasses assign okButton and cancelButton
 * and then call initOKCancelActions, which attaches action objects to the buttons and binds the
 * keys in the root pane's input and action maps. While the window has focus, the dialog also
 * registers itself as a key event dispatcher with the keyboard focus manager, so it sees key
 * presses before the focused component does. The OK path first commits or verifies the focused
 * field's input and only then calls the subclass's okButtonActionPerformed; cancel defaults to the
 * window's close operation.
 */
package welvavex;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * base class for OK-Cancel dialog boxes; supports both enter and escape in
 * any control within the window.
 */
public abstract class OKCancelDialog
  extends JDialog
  implements WindowFocusListener, KeyEventDispatcher
// ================================================================
{
  /**
   * Either button may be null; initOKCancelActions wires only the ones already set, so assign them
   * before calling it.
   */
  JButton okButton;
  JButton cancelButton;

  public OKCancelDialog() {
  }

  public OKCancelDialog(Frame parent, boolean modal) {
    super(parent, modal);
  }
  //-----------------------------------------------------------
  public OKCancelDialog(Dialog parent, boolean modal) {
    super(parent, modal);
  }
  //-----------------------------------------------------------
  public void doDefaultCloseAction() {
    Utils.doWindowCloseAction(this, getDefaultCloseOperation());
  }
  //-----------------------------------------------------------
  public abstract void okButtonActionPerformed(ActionEvent e);
  //-----------------------------------------------------------
  public void cancelButtonActionPerformed(ActionEvent e) {
    // Default cancel behaviour, shared by the Cancel button and the Escape and Cancel keys;
    // subclasses may override it.
    doDefaultCloseAction();
  }
  //-----------------------------------------------------------
  public void initOKCancelActions() {
    JRootPane rootPane = getRootPane();
    if (okButton != null) {
      // Stored in okAction so that dispatchKeyEvent can fire it; the command string "OK" links the
      // input-map keystrokes to this action-map entry.
      okButton.addActionListener(okAction = new okActionClass());
      String ackey = (String) okAction.getValue(Action.ACTION_COMMAND_KEY);
      rootPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ackey);
      rootPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ACCEPT, 0), ackey);
      rootPane.getActionMap().put(ackey, okAction);
      // Making OK the root pane's default button is also how dispatchKeyEvent finds the button to
      // pass along when Enter is pressed.
      okButton.setDefaultCapable(true);
      getRootPane().setDefaultButton(okButton);
    }
    if (cancelButton != null) {
      cancelButton.addActionListener(cancelAction = new cancelActionClass());
      String ackey = (String) cancelAction.getValue(Action.ACTION_COMMAND_KEY);
      rootPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ackey);
      rootPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_CANCEL, 0), ackey);
      rootPane.getActionMap().put(ackey, cancelAction);
    }

    // The focus listener adds and removes the key dispatcher, so without this call only the
    // input-map bindings respond to keys.
    addWindowFocusListener(this);
  }
  //-----------------------------------------------------------
  /**
   * "hack" to ensure that any focus-input is committed or canceled before
   * applying the changes, or bringing up (more) dialog boxes (such as
   * for directory and file selection).
   */
  public boolean verifyFocusInput() {
    // Returns false after showing an error (or beeping) when the focused component's pending input
    // is rejected. It returns true otherwise, including when no component has focus, because null
    // matches neither instanceof test.
    Component c = getFocusOwner();
    if (c instanceof JFormattedTextField) {
      try {
        ((JFormattedTextField)c).commitEdit();
      }
      catch (ParseException exc) {
        // After the message, the text from the parse error offset to the end is selected, so the
        // user sees where parsing failed.
        JOptionPane.showMessageDialog(c, exc.getLocalizedMessage(), null, JOptionPane.ERROR_MESSAGE);
        ((JFormattedTextField)c).select(exc.getErrorOffset(), ((JFormattedTextField)c).getText().length());
        return false;
      }
    }
    else if (c instanceof JComponent) {
      InputVerifier iv = ((JComponent)c).getInputVerifier();
      if (iv != null) {
        if (iv.verify((JComponent)c)) {
        }
        else {
          String msg = null;
          // Only a MyInputVerifier carries a message; any other verifier, or a null message, falls
          // back to a beep.
          if (iv instanceof MyInputVerifier) {
            msg = ((MyInputVerifier)iv).errorMessage;
          }
          if (msg != null) {
            JOptionPane.showMessageDialog(c, msg, null, JOptionPane.ERROR_MESSAGE);
          }
          else {
            Toolkit.getDefaultToolkit().beep();
          }
          if (c instanceof JTextComponent) {
            ((JTextComponent)c).selectAll();
          }
          return false;
        }
      }
    }
    return true;
  }
  //-----------------------------------------------------------
  abstract class MyAbstractAction extends AbstractAction {
    public MyAbstractAction(String actionCommand) {
      putValue(Action.ACTION_COMMAND_KEY, actionCommand);
    }
    /**
     * fires an ActionEvent to this object's actionPerformed.
     */
    void fireActionPerformedFromKeyEvent(KeyEvent ke, JButton button) {
      // A disabled or hidden button makes the key press do nothing, matching what a mouse click on
      // it could do.
      if (button!=null && button.isEnabled() && button.isVisible()) {
        // The event's source is the button rather than the focused field; the OK action then
        // requests focus for that source.
        ActionEvent ae = new ActionEvent(button,
                                         ActionEvent.ACTION_PERFORMED,
                                         (String)getValue(ACTION_COMMAND_KEY),
                                         ke.getWhen(),
                                         ke.getModifiers());
        this.actionPerformed(ae);
      }
    }
  }
  class okActionClass extends MyAbstractAction {
    public okActionClass() {
      super("OK");
    }
    public void actionPerformed(ActionEvent e) {
      // Focus moves to the event source only after the input is verified, taking it away from the
      // edited field before the subclass applies the changes.
      if (verifyFocusInput()) {
        ((Component)e.getSource()).requestFocusInWindow();
        okButtonActionPerformed(e);
      }
    }
  }
  class cancelActionClass extends MyAbstractAction {
    public cancelActionClass() {
      super("CANCEL");
    }
    public void actionPerformed(ActionEvent e) {
      cancelButtonActionPerformed(e);
    }
  }
  // ----------------------------------------------------------------
  public static abstract class MyInputVerifier
    extends InputVerifier
    // ---------------------------------
  {
    /**
     * Text shown when verification fails; if it is left null, a failed check only beeps.
     */
    String errorMessage;
  }
  // ----------------------------------------------------------------
  MyAbstractAction okAction;
  /**
   * Both stay null until initOKCancelActions creates them; until then dispatchKeyEvent fires
   * nothing but still consumes Enter and Escape.
   */
  MyAbstractAction cancelAction;
  //-----------------------------------------------------------
  public void windowGainedFocus(WindowEvent e) {
    // e.getID() should be WindowEvent.WINDOW_GAINED_FOCUS...
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
  }
  //-----------------------------------------------------------
  public void windowLostFocus(WindowEvent e) {
    // Paired with windowGainedFocus, which adds the dispatcher back, so this dialog only handles
    // keys while it holds focus.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
  }
  //-----------------------------------------------------------
  /**
   * Method from KeyEventDispatcher
   */
  public boolean dispatchKeyEvent(KeyEvent ke) {
    MyAbstractAction action;
    JButton button;
    // Only key presses are handled; returning false lets releases and typed events continue to
    // other handlers.
    if (ke.getID()!=KeyEvent.KEY_PRESSED)
      return false;
    switch (ke.getKeyCode()) {
      case KeyEvent.VK_ENTER:
      case KeyEvent.VK_ACCEPT:
        action = okAction;
        // Enter fires okAction but passes the root pane's current default button, which is
        // okButton unless the default button is changed later.
        button = getRootPane().getDefaultButton();
      break;
      case KeyEvent.VK_ESCAPE:
      case KeyEvent.VK_CANCEL:
        action = cancelAction;
        button = cancelButton;
        break;
      default:
        // A key whose code matched nothing is checked again by its character, which catches a
        // newline, a carriage return or an escape character that arrives with some other key code.
        switch (ke.getKeyChar()) {
          case KeyEvent.VK_ENTER:
          case '\r':
            action = okAction;
            button = getRootPane().getDefaultButton();
          break;
          case KeyEvent.VK_ESCAPE:
            action = cancelAction;
            button = cancelButton;
            break;
          default:
            return false;
        }
    }
    if (action!=null) {
      action.fireActionPerformedFromKeyEvent(ke, button);
    }
    // Consuming the event and returning true stops further dispatch, so a recognised key does not
    // also trigger the input-map bindings or reach the focused component.
    ke.consume();
    return true;
  }
  //-----------------------------------------------------------
} // class OKCancelDialog
