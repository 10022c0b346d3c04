package welvavex;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Combo box item telling whether values may repeat inside a cage.
**/
public abstract class CageDuplicate extends MyComboBox.MyAbstractItem {
    /**
     * Names and tooltips are literal strings, not resource lookups.
     */
    final String mDisplayName;
    boolean mEnabled;

    /**
     * All cells must hold different values.
     */
    public static final CageDuplicate CANNOT_DUPLICATE =
        new CageDuplicate("Cannot repeat") {
            public String getToolTipStr() {
                return "All cells must hold different values";
            }
        };

    /**
     * Some cells may hold the same value.
    **/
    public static final CageDuplicate MAY_DUPLICATE =
        new CageDuplicate("May repeat") {
            public String getToolTipStr() {
                // The text follows mEnabled, so a disabled item tells why it can't be chosen.
                return mEnabled
                        ? "Some cells may possibly hold the same value"
                        : "Disabled because all cells are buddies or the operation requires different values";
            }
        };

    /**
     * Some cells must hold the same value. Not supported yet, so always
     * disabled.
    **/
    public static final CageDuplicate MUST_DUPLICATE =
        new CageDuplicate("Must repeat") {
            public String getToolTipStr() {
                return "Not yet supported";
            }

            // This is always false whatever setEnabled was given; mEnabled is still stored but
            // ignored.
            public boolean isEnabled() {
                return false;
            }
        };

    CageDuplicate(String name)  {
        mDisplayName = name;
        mEnabled = true;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Each item may be enabled/disabled so that the GUI doesn't
     * offer incoherent choices.
    **/
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The items are shared constants, so this state is seen by every combo box using them.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public abstract String getToolTipStr();

    public void setupRendererComponent(Component comp) {
        // The tooltip is set anew each time the renderer is set up, so it tracks the enabled
        // state. Components that are not JComponents get none.
        if (comp instanceof JComponent)
            ((JComponent)comp).setToolTipText(getToolTipStr());
    }
}
