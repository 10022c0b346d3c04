/*
 * Edits one appearance value at a time (a Font, a Color with an alpha channel, or a BasicStroke)
 * inside a dialog that shows a single chooser pane. setSelectedObject picks a pane by the value's
 * type. The matching setSelected method builds that pane on first use, loads the value into its
 * widgets and shows the dialog. Each later widget edit builds a new immutable Font or BasicStroke
 * from the previous one and sends one shared ChangeEvent to registered listeners. The same
 * listeners are also attached to the color chooser's selection model, and getSelectedObject reads
 * back from whichever pane is current.
 */
package welvavex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * All choosers stack as children of one vertical box, and only the current one is visible, so
 * switching panes never rebuilds widgets that were already created.
 */
public class AppearanceEditor extends OKCancelDialog {
    /**
     * Keeps every pane that has ever been shown; panes that are not current stay as hidden
     * children rather than being removed.
     */
    JComponent mySubPaneContainer;
    /**
     * The visible pane, or null; getSelectedObject compares it by identity against the lazily
     * built choosers to decide which value to return.
     */
    JComponent curChooser;

    /**
     * Placeholders: noSelComponent is shown for a null selection, and multiSelComponent for a
     * Collection or an array.
     */
    JLabel noSelComponent;
    JLabel multiSelComponent;

    /**
     * Stays null until getColorChooser first runs; addChangeListener and removeChangeListener test
     * it before touching its selection model.
     */
    MyColorChooser myColorChooser;

    JPanel myFontChooser;
    /**
     * The working font; every font widget handler derives a new Font from it, so setSelectedFont
     * must assign it before any of those handlers can run.
     */
    Font curFont;
    JTextField fontFamilyField;
    JTextField fontStyleField;
    /**
     * Kept as fields so setSelectedFont can detach fontSizeChangeListener while it loads a font
     * and then attach it again.
     */
    SpinnerNumberModel fontSizeSpinnerModel;
    JSpinner fontSizeSpinner;
    ChangeListener fontSizeChangeListener;
    JList fontFamilyList;
    JList fontStyleList;
    JList fontSizeList;
    JScrollPane fontFamilyScroll;
    JScrollPane fontStyleScroll;
    JScrollPane fontSizeScroll;
    JTextField fontPreviewComponent;

    JPanel myStrokeChooser;
    /**
     * The working stroke; each stroke handler copies its other attributes into a new BasicStroke,
     * and the preview paints with it.
     */
    BasicStroke curStroke;
    SpinnerNumberModel strokeWidthSpinnerModel;
    JSpinner strokeWidthSpinner;
    ChangeListener strokeWidthChangeListener;
    JComboBox strokeDashCombo;
    ButtonGroup strokeEndCapButtonGroup;
    ButtonGroup strokeLineJoinButtonGroup;
    JPanel strokeEndCapPanel;
    JPanel strokeLineJoinPanel;
    JPanel strokePreviewComponent;
    /**
     * A unit-square outline plus a diagonal, rescaled to the panel on each paint through the
     * reused strokePreviewTransform.
     */
    GeneralPath strokePreviewPath;
    AffineTransform strokePreviewTransform;

    /**
     * List of listeners to fire change events to.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Change event instance created on first need.
     */
    private ChangeEvent changeEvent;

    /**
     * Passes false, so a dialog made this way never gets OK/Cancel buttons.
     */
    public AppearanceEditor() {
        super();
        initComponents(false);
    }

    /**
     * The modal flag doubles as the button flag: a modal dialog gets OK/Cancel, a non-modal one
     * gets only the chooser area.
     */
    public AppearanceEditor(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents(modal);
    }

    public AppearanceEditor(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents(modal);
    }

    /**
     * Lays out the content pane top to bottom: the pane container, then (only when
     * hasOkCancelButtons) a separator and a right-aligned Cancel/OK row. The choosers themselves
     * are built later, on demand.
     */
    private void initComponents(boolean hasOkCancelButtons) {
        ResourceBundle msgs = WelvaVex.getResBundle();

        JComponent content = (JComponent)this.getContentPane();
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        Border empty = BorderFactory.createEmptyBorder(10,10,10,10);
        content.setBorder(empty);

        mySubPaneContainer = Box.createVerticalBox();
        // A minimum of 1x1 and an unbounded maximum let BoxLayout shrink the container or stretch
        // it to take all the space the button row leaves.
        mySubPaneContainer.setMinimumSize(new Dimension(1, 1));
        mySubPaneContainer.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        noSelComponent = new JLabel("No property", SwingConstants.CENTER);
        multiSelComponent = new JLabel("Composite property", SwingConstants.CENTER);
        // Starting on the placeholder makes getSelectedObject return null until a value is set.
        mySubPaneContainer.add(curChooser = noSelComponent);
        content.add(mySubPaneContainer);
        if (hasOkCancelButtons)
        {
            // Add the OKCancelPanel.
            JSeparator separator = new JSeparator();
            content.add(separator);
            JComponent cancelOkPane = Box.createHorizontalBox();
            empty = BorderFactory.createEmptyBorder(5,10,10,10);
            cancelOkPane.setBorder(empty);

            okButton = new JButton(msgs.getString("okButtonTitle"));
            cancelButton = new JButton(msgs.getString("cancelButtonTitle"));
            // The leading glue takes the spare width, which pushes Cancel and then OK to the right
            // edge.
            cancelOkPane.add(Box.createGlue());
            cancelOkPane.add(Box.createHorizontalStrut(5));
            cancelOkPane.add(cancelButton);
            cancelOkPane.add(Box.createHorizontalStrut(5));
            cancelOkPane.add(okButton);
            initOKCancelActions();
            // Any width but only its minimum height, so BoxLayout stretches the button row across
            // the dialog without letting it grow taller.
            Dimension d = cancelOkPane.getMinimumSize();
            d.width = Integer.MAX_VALUE;
            cancelOkPane.setMaximumSize(d);
            content.add(cancelOkPane);
        }

        // The explicit size replaces the packed size, so the dialog always opens at 480x410 and is
        // then placed relative to its owner.
        pack();
        setSize(480, 410);
        this.setLocationRelativeTo(this.getOwner());
    }

    /**
     * Hides every child except paneComponent and appends paneComponent if it is new, so at most
     * one pane is visible. Passing null hides them all and leaves curChooser null. Asking for the
     * pane that is already current returns at once.
     */
    private void setSubPaneComponent(JComponent paneComponent) {
        if (curChooser == paneComponent) return;

        boolean isInContainer = false;
        Component[] c = mySubPaneContainer.getComponents();
        if (c != null) {
            for (int i = 0; i < c.length; i++) {
                Component comp = c[i];
                if (paneComponent == comp) {
                    isInContainer = true;
                    comp.setVisible(true);
                } else {
                    comp.setVisible(false);
                }
            }
        }
        if (!isInContainer && paneComponent != null) {
            mySubPaneContainer.add(paneComponent);
            paneComponent.setVisible(true);
        }

        curChooser = paneComponent;
    }

    /**
     * Builds the color chooser the first time only. Listeners registered before it existed are
     * copied onto its selection model, because addChangeListener forwards to that model only once
     * the chooser exists.
     */
    JComponent getColorChooser() {
        if (myColorChooser == null) {
            myColorChooser = new MyColorChooser();

            // Make sure the listeners are in myColorChooser too!
            ColorSelectionModel chooserSelectionModel =
                    myColorChooser.getSelectionModel();

            Object[] listeners = listenerList.getListenerList();
            // getListenerList stores pairs (listener class, listener), so the loop steps by 2 and
            // reads the listener at i+1.
            for (int i = 0; i < listeners.length-1; i+=2) {
                if (listeners[i]==(
                        changeListenerClass==null?
                        (changeListenerClass=loadClass("javax.swing.event.ChangeListener"))
                        :changeListenerClass)) {
                    chooserSelectionModel.addChangeListener((ChangeListener)listeners[i+1]);
                }
            }
        }
        return myColorChooser;
    }

    /**
     * Builds the font pane the first time only. The top row holds labels, the next row holds
     * read-only fields and a size spinner, then three single-selection lists, then a preview
     * field. Column weights of 0.6, 0.2 and 0.2 give the family column most of the extra width,
     * and the list row (weighty 1.0) takes the extra height.
     */
    JComponent getFontChooser() {
        if (myFontChooser == null) {
            myFontChooser = new JPanel(new GridBagLayout());

            GridBagConstraints gbc;
            Insets upperLabelInsets = new Insets(0,5,0,5);
            Insets fieldInsets = new Insets(5,0,5,0);

            // Labels on top
            JLabel fontLabel = new JLabel("Font: ");
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.6;
            myFontChooser.add(fontLabel, gbc);
            JLabel styleLabel = new JLabel("Style: ");
            gbc = new GridBagConstraints();
            gbc.gridx = 1; gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.2;
            gbc.insets = upperLabelInsets;
            myFontChooser.add(styleLabel, gbc);
            JLabel sizeLabel = new JLabel("Size: ");
            gbc = new GridBagConstraints();
            gbc.gridx = 2; gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.weightx = 0.2;
            myFontChooser.add(sizeLabel, gbc);

            // Text fields
            fontFamilyField = new JTextField();
            // The family and style fields only echo the list selections; setEditable(false) and
            // setEnabled(false) prevent typing into them.
            fontFamilyField.setEditable(false);
            fontFamilyField.setEnabled(false);
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = fieldInsets;
            myFontChooser.add(fontFamilyField, gbc);
            fontStyleField = new JTextField();
            fontStyleField.setEditable(false);
            fontStyleField.setEnabled(false);
            gbc = new GridBagConstraints();
            gbc.gridx = 1; gbc.gridy = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5,5,5,5);
            myFontChooser.add(fontStyleField, gbc);
            // Sizes run from 6 to 144 in steps of 1, starting at 12.
            fontSizeSpinnerModel = new SpinnerNumberModel(12, 6, 144, 1);
            fontSizeSpinner = new JSpinner(fontSizeSpinnerModel);
            // commitEdit first moves any typed text into the model; if the text does not parse,
            // the exception is ignored and the model's last valid number is used.
            fontSizeChangeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    try {
                        fontSizeSpinner.commitEdit();
                    } catch (ParseException e) {
                    }
                    sizeChanged((Number)fontSizeSpinnerModel.getNumber());
                }
            };
            fontSizeSpinnerModel.addChangeListener(fontSizeChangeListener);
            Utils.addSpinnerMouseWheelListener(fontSizeSpinner);
            Utils.addSelectAllFocusListener(fontSizeSpinner);
            gbc = new GridBagConstraints();
            gbc.gridx = 2; gbc.gridy = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = fieldInsets;
            myFontChooser.add(fontSizeSpinner, gbc);

            // List boxes
            // Font
            String[] availableFonts = GraphicsEnvironment.
                    getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.getDefault());
            fontFamilyList = new JList(availableFonts);
            fontFamilyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            fontFamilyScroll = new JScrollPane(fontFamilyList);
            fontFamilyScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            fontFamilyList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent listSelectionEvent) {
                    String newFamily = (String)fontFamilyList.getSelectedValue();
                    if (newFamily != null)
                    {
                        fontFamilyField.setText(newFamily);

                        // Alter the font and inform listeners.
                        curFont = new Font(
                                newFamily,
                                curFont.getStyle(),
                                curFont.getSize());
                        fireFontChanged();
                    }
                }
            });
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 2;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            myFontChooser.add(fontFamilyScroll, gbc);
            // Style
            fontStyleList = new JList(new String[] {
                    "Plain", "Bold", "Italic", "Bold Italic"});
            fontStyleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            fontStyleScroll = new JScrollPane(fontStyleList);
            fontStyleScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            fontStyleList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent listSelectionEvent) {
                    int newIndex = fontStyleList.getSelectedIndex();
                    if (newIndex >= 0)
                    {
                        String newStyleName = (String)fontStyleList.getSelectedValue();
                        fontStyleField.setText(newStyleName);

                        // Alter the font and inform listeners.
                        curFont = curFont.deriveFont(newIndex);
                        fireFontChanged();
                    }
                }
            });
            gbc = new GridBagConstraints();
            gbc.gridx = 1; gbc.gridy = 2;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = upperLabelInsets;
            myFontChooser.add(fontStyleScroll, gbc);
            // Size
            fontSizeList = new JList(new Integer[] {
                    new Integer(9), new Integer(10), new Integer(11), new Integer(12),
                    new Integer(13), new Integer(14), new Integer(16), new Integer(18),
                    new Integer(24), new Integer(36), new Integer(48)});
            fontSizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            fontSizeScroll = new JScrollPane(fontSizeList);
            fontSizeScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            fontSizeList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent listSelectionEvent) {
                    Number newSize = (Number)fontSizeList.getSelectedValue();
                    if (newSize != null)
                    {
                        // If the spinner's value changes, its own listener also calls sizeChanged,
                        // so one click here can send listeners two change events.
                        fontSizeSpinnerModel.setValue(newSize);
                        // Alter the font and inform listeners.
                        sizeChanged(newSize);
                    }
                }
            });
            gbc = new GridBagConstraints();
            gbc.gridx = 2; gbc.gridy = 2;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            myFontChooser.add(fontSizeScroll, gbc);

            // Preview text.
            JLabel previewLabel = new JLabel("Preview:");
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 3;
            gbc.gridwidth = 3;
            gbc.ipady = 10;
            gbc.anchor = GridBagConstraints.LINE_START;
            myFontChooser.add(previewLabel, gbc);
            // fireFontChanged gives this field the current font, so it shows the choice.
            fontPreviewComponent = new JTextField(
                    "Sample text 123456789");
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 4;
            gbc.gridwidth = 3;
            gbc.ipady = 10;
            gbc.fill = GridBagConstraints.BOTH;
            myFontChooser.add(fontPreviewComponent, gbc);
        }
        return myFontChooser;
    }

    /**
     * Builds the stroke pane the first time only: label/control rows for width, end cap, line join
     * and dash pattern, then a preview that spans both columns.
     */
    JComponent getStrokeChooser() {
        if (myStrokeChooser == null) {
            myStrokeChooser = new JPanel(new GridBagLayout());

            GridBagConstraints gbc;
            Insets insets = new Insets(0,0,5,0);

            // Stroke width
            JLabel widthLabel = new JLabel("Line Width: ");
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.LINE_END;
            gbc.insets = insets;
            myStrokeChooser.add(widthLabel, gbc);
            // Float bounds, so the width changes in steps of 1.0 from 1.0 to 20.0 and getNumber
            // yields a Float for the BasicStroke constructor.
            strokeWidthSpinnerModel = new SpinnerNumberModel(
                    new Float(1.0f), new Float(1.0f), new Float(20.0f), new Float(1.0f));
            strokeWidthSpinner = new JSpinner(strokeWidthSpinnerModel);
            // Same commit-then-read pattern as the font size spinner: text that does not parse
            // falls back to the model's current width.
            strokeWidthChangeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    try {
                        strokeWidthSpinner.commitEdit();
                    } catch (ParseException e) {
                    }
                    strokeWidthChanged((Number)strokeWidthSpinnerModel.getNumber());
                }
            };
            strokeWidthSpinnerModel.addChangeListener(strokeWidthChangeListener);
            Utils.addSpinnerMouseWheelListener(strokeWidthSpinner);
            Utils.addSelectAllFocusListener(strokeWidthSpinner);
            gbc = new GridBagConstraints();
            gbc.gridx = 1; gbc.gridy = 0;
            gbc.weightx = 0.7;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.insets = insets;
            myStrokeChooser.add(strokeWidthSpinner, gbc);

            // End Cap type
            JLabel endCapLabel = new JLabel("End Cap: ");
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.LINE_END;
            gbc.insets = insets;
            myStrokeChooser.add(endCapLabel, gbc);
            // GridLayout(1,0) puts the buttons in one row with as many columns as needed; the -1
            // gaps overlap neighbouring button borders by a pixel.
            strokeEndCapPanel = new JPanel(new GridLayout(1,0,-1,-1));
            strokeEndCapButtonGroup = new ButtonGroup();
            ActionListener endCapListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JToggleButton button = (JToggleButton)e.getSource();
                    // Each button carries its BasicStroke constant as the "endCap" client
                    // property, so one listener serves all three buttons.
                    int endCap = ((Integer)button.getClientProperty("endCap")).intValue();
                    strokeEndCapChanged(endCap);
                }
            };
            ImageIcon buttIcon = Utils.createImageIcon("images/capButt.png");
            JToggleButton butt = new JToggleButton(buttIcon);
            butt.setPressedIcon(Utils.createDarkenedImageIcon(buttIcon));
            butt.putClientProperty("endCap", new Integer(BasicStroke.CAP_BUTT));
            butt.setToolTipText("Butt Cap");
            butt.addActionListener(endCapListener);
            // The order BUTT, ROUND, SQUARE matches the constants 0, 1 and 2; setSelectedStroke
            // relies on this when it picks a button by index.
            strokeEndCapPanel.add(butt);
            strokeEndCapButtonGroup.add(butt);
            ImageIcon roundIcon = Utils.createImageIcon("images/capRound.png");
            JToggleButton round = new JToggleButton(roundIcon);
            round.setPressedIcon(Utils.createDarkenedImageIcon(roundIcon));
            round.putClientProperty("endCap", new Integer(BasicStroke.CAP_ROUND));
            round.setToolTipText("Round Cap");
            round.addActionListener(endCapListener);
            strokeEndCapPanel.add(round);
            strokeEndCapButtonGroup.add(round);
            ImageIcon squareIcon = Utils.createImageIcon("images/capSquare.png");
            JToggleButton square = new JToggleButton(squareIcon);
            square.setPressedIcon(Utils.createDarkenedImageIcon(squareIcon));
            square.putClientProperty("endCap", new Integer(BasicStroke.CAP_SQUARE));
            square.setToolTipText("Projecting Cap");
            square.addActionListener(endCapListener);
            strokeEndCapPanel.add(square);
            strokeEndCapButtonGroup.add(square);
            gbc = new GridBagConstraints();
            gbc.gridx = 1; gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.fill = GridBagConstraints.VERTICAL;
            gbc.insets = insets;
            myStrokeChooser.add(strokeEndCapPanel, gbc);

            // Line Join type
            JLabel lineJoinLabel = new JLabel("Line Join: ");
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 2;
            gbc.anchor = GridBagConstraints.LINE_END;
            gbc.insets = insets;
            myStrokeChooser.add(lineJoinLabel, gbc);
            strokeLineJoinPanel = new JPanel(new GridLayout(1,0,-1,-1));
            strokeLineJoinButtonGroup = new ButtonGroup();
            ActionListener lineJoinListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JToggleButton button = (JToggleButton)e.getSource();
                    int lineJoin = ((Integer)button.getClientProperty("lineJoin")).intValue();
                    strokeLineJoinChanged(lineJoin);
                }
            };
            ImageIcon miterIcon = Utils.createImageIcon("images/joinMiter.png");
            JToggleButton miter = new JToggleButton(miterIcon);
            miter.setPressedIcon(Utils.createDarkenedImageIcon(miterIcon));
            miter.putClientProperty("lineJoin", new Integer(BasicStroke.JOIN_MITER));
            miter.setToolTipText("Miter Join");
            miter.addActionListener(lineJoinListener);
            // The order MITER, ROUND, BEVEL likewise matches JOIN constants 0, 1 and 2, which
            // setSelectedStroke uses as child indexes.
            strokeLineJoinPanel.add(miter);
            strokeLineJoinButtonGroup.add(miter);
            ImageIcon lineRoundIcon = Utils.createImageIcon("images/joinRound.png");
            JToggleButton lineRound = new JToggleButton(lineRoundIcon);
            lineRound.setPressedIcon(Utils.createDarkenedImageIcon(lineRoundIcon));
            lineRound.putClientProperty("lineJoin", new Integer(BasicStroke.JOIN_ROUND));
            lineRound.setToolTipText("Round Join");
            lineRound.addActionListener(lineJoinListener);
            strokeLineJoinPanel.add(lineRound);
            strokeLineJoinButtonGroup.add(lineRound);
            ImageIcon lineBevelIcon = Utils.createImageIcon("images/joinBevel.png");
            JToggleButton lineBevel = new JToggleButton(lineBevelIcon);
            lineBevel.setPressedIcon(Utils.createDarkenedImageIcon(lineBevelIcon));
            lineBevel.putClientProperty("lineJoin", new Integer(BasicStroke.JOIN_BEVEL));
            lineBevel.setToolTipText("Bevel Join");
            lineBevel.addActionListener(lineJoinListener);
            strokeLineJoinPanel.add(lineBevel);
            strokeLineJoinButtonGroup.add(lineBevel);
            gbc = new GridBagConstraints();
            gbc.gridx = 1; gbc.gridy = 2;
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.fill = GridBagConstraints.VERTICAL;
            gbc.insets = insets;
            myStrokeChooser.add(strokeLineJoinPanel, gbc);

            // Dash Array
            JLabel strokeDashLabel = new JLabel("Dash Pattern: ");
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 3;
            gbc.anchor = GridBagConstraints.LINE_END;
            gbc.insets = insets;
            myStrokeChooser.add(strokeDashLabel, gbc);
            // Presets use the same ';'-separated text the verifier parses; the empty entry means a
            // solid line (null dash array).
            strokeDashCombo = new JComboBox(new String[] {
                    "", "2", "4", "6", "8", "10", "4;2", "6;3", "1;3", "6;2;1;2" });
            strokeDashCombo.setEditable(true);
            strokeDashCombo.setToolTipText(
                    "Empty for plain line. Else list of alternating dashes & spaces separated by ';'");
            JTextField strokeDashEditor = (JTextField)strokeDashCombo.getEditor().getEditorComponent();
            Utils.addSelectAllFocusListener(strokeDashEditor);
            // Parses the editor text into a dash array and applies it only when every part is
            // valid. Empty text gives null. More than 8 parts, a part outside 0.1 to 100, or text
            // that cannot be parsed is rejected, and the text is selected. For example "4;2;"
            // splits to {4,2} because split drops trailing empty strings, but "4;;2" fails on its
            // empty middle part.
            strokeDashEditor.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent input) {
                    JTextField editor = (JTextField)input;
                    boolean validInput = true; // So far.
                    float[] strokeDash = null;
                    try {
                        String text = editor.getText().trim();
                        if (text.length() == 0) {
                            strokeDash = null;
                        } else {
                            String[] a = text.split(";");
                            if (a.length > 8) {
                                validInput = false;
                            } else {
                                strokeDash = new float[a.length];
                                // A locale number format, so the decimal separator follows the
                                // default locale; parse reads a leading number, so "4x" is read as
                                // 4.
                                NumberFormat nf = NumberFormat.getNumberInstance();
                                // The loop stops at the first out-of-range value, leaving
                                // validInput false.
                                for (int i=0; i<a.length && validInput; i++) {
                                    strokeDash[i] = nf.parse(a[i].trim()).floatValue();
                                    validInput = strokeDash[i] >= 0.1f && strokeDash[i] <= 100.0f;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        validInput = false;
                    }

                    if (validInput) {
                        strokeDashChanged(strokeDash);
                    } else {
                        editor.selectAll();
                    }
                    return validInput;
                }
            });
            // Runs the verifier when a preset is picked or Enter is pressed, so the choice takes
            // effect without the editor having to lose focus.
            strokeDashCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JTextField strokeDashEditor =
                            (JTextField)strokeDashCombo.getEditor().getEditorComponent();
                    InputVerifier verifier = strokeDashEditor.getInputVerifier();
                    verifier.verify(strokeDashEditor);
                }
            });
            gbc = new GridBagConstraints();
            gbc.gridx = 1; gbc.gridy = 3;
            gbc.weightx = 0.7;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = insets;
            myStrokeChooser.add(strokeDashCombo, gbc);

            // Preview stroke.
            strokePreviewPath = new GeneralPath();
            strokePreviewPath.append(
                    new Rectangle2D.Float(0.0f, 0.0f, 1.0f, 1.0f), false);
            strokePreviewPath.moveTo(0.1f, 0.1f);
            strokePreviewPath.lineTo(0.9f, 0.9f);
            strokePreviewTransform = new AffineTransform();
            strokePreviewComponent = new JPanel() {
                        protected void paintComponent(Graphics g) {
                            super.paintComponent(g);
                            Graphics2D g2d = (Graphics2D)g;
                            Stroke saveStroke = g2d.getStroke();
                            g2d.setStroke(curStroke);
                            Rectangle r = SwingUtilities.calculateInnerArea(this, null);
                            // Half the line width, rounded up, plus 5 pixels keeps the thick
                            // stroke inside the panel. Width 4 gives a margin of 7, so a 100x60
                            // inner area shrinks to 86x46.
                            int margin = (int)Math.ceil(curStroke.getLineWidth()*0.5)+5;
                            r.grow(-margin, -margin);
                            // Translation is set first and scale is appended, so a path point is
                            // scaled to the rectangle's size first and then moved to its corner.
                            strokePreviewTransform.setToTranslation(r.x, r.y);
                            strokePreviewTransform.scale(r.width, r.height);
                            g2d.draw(strokePreviewPath.createTransformedShape(strokePreviewTransform));
                            // Restores the stroke so later painting on the same Graphics is not
                            // affected.
                            g2d.setStroke(saveStroke);
                        }
                    };
            strokePreviewComponent.setBorder(new TitledBorder("Preview"));
            strokePreviewComponent.setMinimumSize(new Dimension(72, 36));
            gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 4;
            gbc.gridwidth = 2;
            gbc.weightx = 0.7;
            gbc.weighty = 0.5;
            gbc.fill = GridBagConstraints.BOTH;
            myStrokeChooser.add(strokePreviewComponent, gbc);
        }
        return myStrokeChooser;
    }

    /**
     * OK only hides the dialog; the edited value stays in curFont, curStroke or the color model
     * for the get methods to read.
     */
    public void okButtonActionPerformed(ActionEvent actionEvent) {
        setVisible(false);
    }

    /**
     * Adds a listener to receive change events when the selected property changes.
     * @param l the change listener
     */
    public void addChangeListener(ChangeListener l) {
        // The class key is looked up once and cached in changeListenerClass; fireChangeEvent and
        // getColorChooser match entries against the same cached object.
        listenerList.add((changeListenerClass==null?
                (changeListenerClass=loadClass("javax.swing.event.ChangeListener"))
                :changeListenerClass), l);
        // If myColorChooser already created, make sure it knows too.
        if (myColorChooser != null) {
            myColorChooser.getSelectionModel().addChangeListener(l);
        }
    }

    /**
     * Removes a change listener.
     * @param l the change listener
     */
    public void removeChangeListener(ChangeListener l) {
        // Mirrors addChangeListener, so a listener is dropped both from this dialog's list and
        // from an existing color model.
        listenerList.remove(
                (changeListenerClass==null?
                (changeListenerClass=loadClass("javax.swing.event.ChangeListener"))
                :changeListenerClass), l);
        // If myColorChooser already created, make sure it knows too.
        if (myColorChooser != null) {
            myColorChooser.getSelectionModel().removeChangeListener(l);
        }
    }

    /**
     * floatValue selects deriveFont(float), which sets the point size and keeps family and style.
     */
    private void sizeChanged(Number newSize) {
        curFont = curFont.deriveFont(newSize.floatValue());
        fireFontChanged();
    }

    /**
     * validate re-lays out the pane so the preview field's height follows the new font size before
     * listeners are told.
     */
    private void fireFontChanged() {
        fontPreviewComponent.setFont(curFont);
        myFontChooser.validate();
        fireChangeEvent();
    }

    /**
     * BasicStroke is immutable, so each stroke change copies the other five attributes into a new
     * instance.
     */
    private void strokeWidthChanged(Number newStrokeWidth) {
        curStroke = new BasicStroke(newStrokeWidth.floatValue(),
                curStroke.getEndCap(),
                curStroke.getLineJoin(),
                curStroke.getMiterLimit(),
                curStroke.getDashArray(),
                curStroke.getDashPhase());
        fireStrokeChanged();
    }

    private void strokeEndCapChanged(int endCap) {
        curStroke = new BasicStroke(
                curStroke.getLineWidth(),
                endCap,
                curStroke.getLineJoin(),
                curStroke.getMiterLimit(),
                curStroke.getDashArray(),
                curStroke.getDashPhase());
        fireStrokeChanged();
    }

    private void strokeLineJoinChanged(int lineJoin) {
        curStroke = new BasicStroke(
                curStroke.getLineWidth(),
                curStroke.getEndCap(),
                lineJoin,
                curStroke.getMiterLimit(),
                curStroke.getDashArray(),
                curStroke.getDashPhase());
        fireStrokeChanged();
    }

    /**
     * A null dashArray produces a solid stroke; the verifier passes null for empty text.
     */
    private void strokeDashChanged(float[] dashArray) {
        curStroke = new BasicStroke(
                curStroke.getLineWidth(),
                curStroke.getEndCap(),
                curStroke.getLineJoin(),
                curStroke.getMiterLimit(),
                dashArray,
                curStroke.getDashPhase());
        fireStrokeChanged();
    }

    private void fireStrokeChanged() {
        strokePreviewComponent.repaint();
        fireChangeEvent();
    }

    /**
     * Every font or stroke change notifies through here; color changes reach listeners through the
     * color selection model instead.
     */
    private void fireChangeEvent() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // Entries sit in pairs of (class, listener); only ChangeListener entries are called,
            // and all calls share the same lazily created event whose source is this dialog.
            if (listeners[i]==(
                    changeListenerClass==null?
                    (changeListenerClass=loadClass("javax.swing.event.ChangeListener"))
                    :changeListenerClass)) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }
        }
    }

    /**
     * Shows the font pane and loads newFont into every widget, then shows the dialog. The list
     * selections below fire their own handlers, which rebuild curFont from itself and send change
     * events. The spinner listener is detached for the load, so writing the spinner cannot call
     * sizeChanged as well.
     */
    public void setSelectedFont(Font newFont) {
        setSubPaneComponent(getFontChooser());

        fontSizeSpinnerModel.removeChangeListener(fontSizeChangeListener);

        curFont = newFont;

        String family = curFont.getFamily();
        fontFamilyField.setText(family);
        // A family missing from the list clears its selection, and the handler ignores the null
        // value.
        fontFamilyList.setSelectedValue(family, true);

        int style = curFont.getStyle();
        // Masking with 0x03 keeps only the bold and italic bits, so BOLD|ITALIC (3) selects "Bold
        // Italic".
        fontStyleList.setSelectedIndex(style&0x03);
        String styleName = (String)fontStyleList.getSelectedValue();
        fontStyleField.setText(styleName);

        Integer fontSize = new Integer(curFont.getSize());
        fontSizeList.setSelectedValue(fontSize, true);
        // The spinner is written while its listener is detached, so this does not derive a new
        // font.
        fontSizeSpinner.setValue(fontSize);

        // Listener reattached only after the load, so from now on user edits reach sizeChanged
        // again.
        fontSizeSpinnerModel.addChangeListener(fontSizeChangeListener);

        fontPreviewComponent.setFont(curFont);
        myFontChooser.validate();

        setVisible(true);
        fontFamilyList.requestFocusInWindow();
    }

    public Font getSelectedFont() {
        return curFont;
    }

    /**
     * Shows the stroke pane and loads newStroke into the width spinner, the cap and join toggles
     * and the dash editor, then shows the dialog. The width listener is detached during the load
     * so writing the spinner does not rebuild curStroke.
     */
    public void setSelectedStroke(BasicStroke newStroke) {
        setSubPaneComponent(getStrokeChooser());

        strokeWidthSpinnerModel.removeChangeListener(strokeWidthChangeListener);

        curStroke = newStroke;

        Float strokeWidth = new Float(curStroke.getLineWidth());
        strokeWidthSpinner.setValue(strokeWidth);

        int endCap = curStroke.getEndCap();
        // The cap constant doubles as the child index (BUTT 0, ROUND 1, SQUARE 2), matching the
        // order the buttons were added.
        JToggleButton endCapButton = (JToggleButton)strokeEndCapPanel.getComponents()[endCap];
        // Selecting through the ButtonGroup does not fire the buttons' action listeners, so
        // curStroke is left unchanged.
        strokeEndCapButtonGroup.setSelected(endCapButton.getModel(), true);

        int lineJoin = curStroke.getLineJoin();
        JToggleButton lineJoinButton = (JToggleButton)strokeLineJoinPanel.getComponents()[lineJoin];
        strokeLineJoinButtonGroup.setSelected(lineJoinButton.getModel(), true);

        // Dash values are written with at most one fraction digit, in the same ';' format the
        // verifier parses; {4.0f, 2.0f} becomes "4;2".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        float[] dashArray = curStroke.getDashArray();
        if (dashArray != null) {
            StringBuffer text = new StringBuffer();
            for (int i=0; i<dashArray.length; i++) {
                if (i>0) {
                    text.append(';');
                }
                text.append(nf.format(dashArray[i]));
            }
            // setItem only fills the editor text; the verifier is not run, so curStroke keeps the
            // dash array it was given.
            strokeDashCombo.getEditor().setItem(text.toString());
        } else {
            strokeDashCombo.getEditor().setItem("");
        }

        strokeWidthSpinnerModel.addChangeListener(strokeWidthChangeListener);

        strokePreviewComponent.repaint();
        myStrokeChooser.validate();
        setVisible(true);
        strokeWidthSpinner.getEditor().requestFocusInWindow();
    }

    public BasicStroke getSelectedStroke() {
        return curStroke;
    }

    /**
     * Shows the color pane. curAlpha is set before the model color because the alpha panel's
     * updateChooser uses curAlpha to correct the model color and set its own widgets.
     */
    public void setSelectedColor(Color newColor) {
        setSubPaneComponent(getColorChooser());

        // Hand the alpha to the alpha panel before setting the color.
        myColorChooser.alphaColorChooserPanel.curAlpha = newColor.getAlpha();
        // Setting the model color also reaches listeners registered on the model, including those
        // copied over from this dialog.
        myColorChooser.getSelectionModel().setSelectedColor(newColor);

        setVisible(true);
        myColorChooser.requestFocusInWindow();
    }

    /**
     * Returns the model color with the alpha panel's curAlpha merged in. For opaque red
     * (0xFFFF0000) and curAlpha 128, the RGB bits are kept and the top byte becomes 0x80, giving
     * 0x80FF0000. An alpha of 255 gives a color without alpha.
     */
    public Color getSelectedColor() {
        Color color = myColorChooser.getSelectionModel().getSelectedColor();
        // Apply the alpha held by the alpha panel to the returned color.
        if (color.getAlpha() != myColorChooser.alphaColorChooserPanel.curAlpha)
        {
            int rgba = (color.getRGB() & 0x00FFFFFF) | (myColorChooser.alphaColorChooserPanel.curAlpha <<24);
            color = new Color(rgba, myColorChooser.alphaColorChooserPanel.curAlpha != 255);
        }
        return color;
    }

    /**
     * Dispatches by runtime type; only the Font, Color and BasicStroke branches show the dialog.
     * null and collections or arrays just switch to a placeholder, and any other type throws
     * IllegalArgumentException.
     */
    public void setSelectedObject(Object o) {
        if (o == null) setSubPaneComponent(noSelComponent);
        else if (o instanceof Font)
            setSelectedFont((Font) o);
        else if (o instanceof Color)
            setSelectedColor((Color) o);
        else if (o instanceof BasicStroke)
            setSelectedStroke((BasicStroke) o);
        else if (o instanceof Collection || o instanceof Object[])
            setSubPaneComponent(multiSelComponent);
        else throw new IllegalArgumentException();
    }

    /**
     * Placeholders and an unknown pane give null. The font and stroke panes return their stored
     * value, and the color pane returns the model color with curAlpha merged in.
     */
    public Object getSelectedObject() {
        if (curChooser == null) return null;
        else if (curChooser == myFontChooser) return getSelectedFont();
        else if (curChooser == myColorChooser) return getSelectedColor();
        else if (curChooser == myStrokeChooser) return getSelectedStroke();
        else return null;
    }
    /**
     * Standard color chooser with an added Alpha tab; the dialog keeps a reference to that panel
     * to read and set curAlpha.
     */
    static class MyColorChooser extends JColorChooser {
        AlphaColorChooserPanel alphaColorChooserPanel;

        MyColorChooser() {
            super();

            alphaColorChooserPanel = new AlphaColorChooserPanel();
            addChooserPanel(alphaColorChooserPanel);
        }

    }

    /**
     * Adds an alpha control made of a check box, a slider and a spinner, all tied to curAlpha. The
     * check box turns alpha editing on; clearing it forces alpha back to 255 (opaque). The slider
     * and spinner keep each other in step and write the alpha into the model color.
     */
    static class AlphaColorChooserPanel extends AbstractColorChooserPanel {
        /**
         * Holds the alpha from 0 (transparent) to 255 (opaque); it starts at 255 and is the only
         * source of alpha for getSelectedColor.
         */
        int curAlpha;
        JCheckBox checkBox;
        ActionListener checkBoxListener;
        JSlider slider;
        ChangeListener sliderListener;
        SpinnerNumberModel spinnerModel;
        JSpinner spinner;
        ChangeListener spinnerListener;

        /**
         * Re-entry guards: each handler sets its flag while it changes the model or the other
         * widgets, so the updates it causes do not loop back through the same handler or through
         * updateChooser.
         */
        boolean updateChange, sliderChange, spinnerChange, checkBoxChange;

        AlphaColorChooserPanel() {
            super();

            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            curAlpha = 255;
            checkBox = new JCheckBox("Alpha");
            slider = new JSlider(JSlider.HORIZONTAL, 0, 255, curAlpha);
            slider.setEnabled(false);
            slider.setPaintTicks(true);
            slider.setSnapToTicks(false);
            // Labels every 85 give 0, 85, 170 and 255; minor ticks every 17 split the range into
            // 15 steps.
            slider.setLabelTable(slider.createStandardLabels(85));
            slider.setPaintLabels(true);
            slider.setMajorTickSpacing(85);
            slider.setMinorTickSpacing(17);
            slider.setToolTipText("0 for transparent, 255 for opaque");
            spinnerModel = new SpinnerNumberModel(curAlpha, 0, 255, 1);
            spinner = new JSpinner(spinnerModel);
            spinner.setEnabled(false);
            Dimension d = spinner.getMinimumSize();
            // Caps the spinner at 1.5 times its minimum width (a minimum of 40 allows 60), so the
            // slider gets the row's extra width.
            d.width += d.width/2;
            spinner.setMaximumSize(d);
            add(checkBox);
            add(slider);
            add(spinner);

        }

        /**
         * Listeners are attached here and removed in uninstallChooserPanel, so they exist only
         * while the panel belongs to a chooser.
         */
        protected void buildChooser() {
            // Add listeners.
            installListeners();
        }

        public void uninstallChooserPanel(JColorChooser enclosingChooser) {
            uninstallListeners();
            super.uninstallChooserPanel(enclosingChooser);
        }

        /**
         * Brings the model color and the widgets in line with curAlpha. It returns at once while
         * any of the panel's own handlers is running. If the model color's alpha differs, the
         * model is reset to the same RGB with curAlpha, so a color set from another tab keeps the
         * chosen transparency.
         */
        public void updateChooser() {
            if (updateChange || checkBoxChange || sliderChange || spinnerChange) return;

            Color color = getColorFromModel();
            updateChange = true;

            // Force the model color to carry the current alpha.
            if (color.getAlpha() != curAlpha)
            {
                // Keeps the low 24 RGB bits and puts curAlpha in the top byte; a color built with
                // hasalpha false is opaque.
                int rgba = (color.getRGB() & 0x00FFFFFF) | (curAlpha <<24);
                getColorSelectionModel().setSelectedColor(new Color(rgba, curAlpha != 255));
            }

            if (checkBox != null)
            {
                // Checked means "not fully opaque"; the slider and spinner are enabled only in
                // that case.
                checkBox.setSelected(curAlpha != 255);
            }

            if (slider != null)
            {
                slider.setValue(curAlpha);
                slider.setEnabled(curAlpha != 255);
            }

            if (spinnerModel != null)
            {
                spinnerModel.setValue(new Integer(curAlpha));
                spinner.setEnabled(curAlpha != 255);
            }

            updateChange = false;
        }

        private void installListeners() {
            // Clearing the box restores full opacity in the model and in both controls. Checking
            // it only enables the controls and leaves the alpha unchanged until they move.
            checkBoxListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (updateChange || checkBoxChange) return;

                    boolean isSelected = checkBox.isSelected();
                    checkBoxChange = true;
                    if (!isSelected)
                    {
                        Color color = getColorFromModel();
                        int rgba = (color.getRGB() & 0x00FFFFFF) | 0xFF000000;
                        curAlpha = 255;
                        getColorSelectionModel().setSelectedColor(new Color(rgba, false));
                        slider.setValue(curAlpha);
                        spinnerModel.setValue(new Integer(curAlpha));
                    }
                    slider.setEnabled(isSelected);
                    spinner.setEnabled(isSelected);
                    checkBoxChange = false;
                }
            };
            checkBox.addActionListener(checkBoxListener);
            // Copies the slider value into curAlpha and the model color, then mirrors it into the
            // spinner unless the spinner started this change.
            sliderListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (updateChange || sliderChange) return;

                    curAlpha = slider.getValue();
                    Color color = getColorFromModel();
                    int rgba = (color.getRGB() & 0x00FFFFFF) | (curAlpha <<24);
                    sliderChange = true;
                    getColorSelectionModel().setSelectedColor(new Color(rgba, true));
                    if (!spinnerChange)
                    {
                        spinnerModel.setValue(new Integer(curAlpha));
                    }
                    sliderChange = false;
                }
            };
            slider.addChangeListener(sliderListener);
            // Same as the slider handler in the other direction; an alpha of 255 yields a color
            // without alpha.
            spinnerListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (updateChange || spinnerChange) return;

                    curAlpha = spinnerModel.getNumber().intValue();
                    Color color = getColorFromModel();
                    int rgba = (color.getRGB() & 0x00FFFFFF) | (curAlpha <<24);
                    spinnerChange = true;
                    getColorSelectionModel().setSelectedColor(new Color(rgba, curAlpha != 255));
                    if (!sliderChange)
                    {
                        slider.setValue(curAlpha);
                    }
                    spinnerChange = false;
                }
            };
            spinnerModel.addChangeListener(spinnerListener);
        }
        /**
         * Drops the three listeners and clears the fields, undoing installListeners.
         */
        private void uninstallListeners() {
            checkBox.removeActionListener(checkBoxListener);
            slider.removeChangeListener(sliderListener);
            spinnerModel.removeChangeListener(spinnerListener);
            checkBoxListener = null;
            sliderListener = null;
            spinnerListener = null;
        }

        /**
         * Title of the tab the chooser shows for this panel.
         */
        public String getDisplayName() {
            return "Alpha";
        }

        /**
         * Alt+A selects the tab, and index 0 underlines the first letter of "Alpha".
         */
        public int getMnemonic() {
            return KeyEvent.VK_A;
        }

        public int getDisplayedMnemonicIndex() {
            return 0;
        }

        /**
         * No tab icons, so only the title is shown.
         */
        public Icon getSmallDisplayIcon() {
            return null;
        }

        public Icon getLargeDisplayIcon() {
            return null;
        }
    }

    /**
     * Cached ChangeListener class used as the listenerList key; it is filled by the first lookup.
     */
    private static Class changeListenerClass;
    /**
     * Loads a class by name; ClassNotFoundException is rethrown as NoClassDefFoundError with the
     * original exception as its cause, so callers need no checked exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
