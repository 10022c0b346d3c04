package welvavex;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class AboutBox extends JDialog
{
    /**
     * Only reference to the open dialog; it is null once the dialog has been closed.
     */
    private static AboutBox sAboutBox;

    public static AboutBox showAboutBox()
    {
        // A disposed dialog is no longer displayable, so one that was closed is replaced instead
        // of shown again.
        if (sAboutBox != null && sAboutBox.isDisplayable())
        {
            sAboutBox.setVisible(true);
            sAboutBox.requestFocus();
        }
        else sAboutBox = new AboutBox();
        return sAboutBox;
    }

    private AboutBox()
    {
        // Has no owner frame and does not block input to other windows.
        super((Frame) null, false);
        initComponents();
    }

    private void initComponents()
    {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        ResourceBundle res = WelvaVex.getResBundle();

        JComponent cPanel = (JComponent) getContentPane();
        cPanel.setLayout(new BoxLayout(cPanel, BoxLayout.PAGE_AXIS));
        cPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        ImageIcon img = Utils.createImageIcon("images/WelvaVexIcon.png");
        JLabel title = new JLabel("WelvaVex", img, JLabel.CENTER);
        Font font = title.getFont();
        // The title is bold and twice the default font size.
        title.setFont(font.deriveFont(font.getStyle() | Font.BOLD, font.getSize2D() * 2));
        addAComp(title, cPanel);
        cPanel.add(Box.createVerticalStrut(10));

        addAComp(new JLabel("Version: 1.5b2", JLabel.CENTER), cPanel);
        cPanel.add(Box.createVerticalStrut(10));
        
        String[] copyLines = res.getString("copyright").split("\n");
        for (int i = 0; i < copyLines.length; i++)
            addAComp(new JLabel(copyLines[i], JLabel.CENTER), cPanel);
        addAComp(new MyURLButton("http://puzzles.example/sudoku/", "http://puzzles.example/sudoku/"), cPanel);
        cPanel.add(Box.createVerticalStrut(10));
        addAComp(new JLabel("Java version: " + System.getProperty("java.version"), JLabel.CENTER), cPanel);
        addAComp(new MyURLButton(System.getProperty("java.vendor"), System.getProperty("java.vendor.url")), cPanel);

        pack();
        // With no owner, the dialog is centered on the screen.
        setLocationRelativeTo(getOwner());

        cPanel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                dispose();
            }
        });

        addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                // Lets showAboutBox build a new dialog after this one closes.
                sAboutBox = null;
            }
        });

        setVisible(true);
    }

    class MyURLButton extends JButton
    {
        private final String myURL;
        MyURLButton(String label, String url)
        {
            // The label is wrapped in HTML so the button looks like a link.
            super("<html><a href=\"" + url + "\">" + label + "</a></html>");
            myURL = url;
            setBorder(BorderFactory.createEmptyBorder());
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusable(false);

            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Errors from opening the browser are ignored, and the dialog is disposed
                    // either way.
                    try { WelvaVex.appDelegate.openURLWithBrowser(myURL); }
                    catch (Exception ex) { }
                    finally
                    { dispose(); }
                }
            });
        }
    }

    protected void processKeyEvent(KeyEvent e)
    {
        dispose();
    }

    private void addAComp(JComponent comp, Container parent)
    {
        // Needed for the page-axis BoxLayout to center each component.
        comp.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        parent.add(comp);
    }
}
