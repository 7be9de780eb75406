package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.GridBagConstraints;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Width and height fields of a screen size. A blank field keeps the size given to getSize (for
 * several screens of different sizes); a value must be a whole number from MIN to MAX.
 */
public class ScreenSizePanel
    extends JPanel
{
    static I18n i18n = new I18n(new Object() { });
    public static final int MIN_SIZE = 16;
    public static final int MAX_SIZE = 4096;
    private static Dimension savedSize = null;

    private JTextField widthField = new JTextField(5);
    private JTextField heightField = new JTextField(5);
    private ScreenSizePanelListener listener;
    private Component owner;

    public ScreenSizePanel(com.dormelio.groupware.whiteboard.WhiteboardContext context, ScreenSizePanelListener listener)
    {
        super(new GridBagLayout());
        this.listener = listener;
        this.owner = listener instanceof Component ? (Component)listener : this;
        setBorder(javax.swing.BorderFactory.createTitledBorder(i18n.getString("ScreenSizePanel.border")));
        add(new JLabel(i18n.getString("ScreenSizePanel.width")), new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
        add(widthField, new GridBagConstraints(1, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
        add(new JLabel(i18n.getString("ScreenSizePanel.height")), new GridBagConstraints(0, 1, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
        add(heightField, new GridBagConstraints(1, 1, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
        widthField.setName("width");
        heightField.setName("height");
        DocumentListener changes = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); }
            public void changedUpdate(DocumentEvent e) { changed(); }
        };
        widthField.getDocument().addDocumentListener(changes);
        heightField.getDocument().addDocumentListener(changes);
    }

    private void changed()
    {
        if (listener != null)
            listener.onScreenSizePanelChange();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        widthField.setEnabled(enabled);
        heightField.setEnabled(enabled);
    }

    public void setDefaultSize(Dimension size)
    {
        widthField.setText(String.valueOf(size.width));
        heightField.setText(String.valueOf(size.height));
    }

    /** Shows the size the screens share; a field the screens differ in is left blank. */
    public void populateScreenSize(Dimension[] sizes)
    {
        boolean sameWidth = true, sameHeight = true;
        for (int i = 1; i < sizes.length; i++)
        {
            sameWidth &= sizes[i].width == sizes[0].width;
            sameHeight &= sizes[i].height == sizes[0].height;
        }
        widthField.setText(sizes.length > 0 && sameWidth ? String.valueOf(sizes[0].width) : "");
        heightField.setText(sizes.length > 0 && sameHeight ? String.valueOf(sizes[0].height) : "");
    }

    /** -1 blank, -2 not a size in range, else the value. */
    private static int parse(JTextField field)
    {
        String text = field.getText().trim();
        if (text.equals(""))
            return -1;
        try
        {
            int value = Integer.parseInt(text);
            return value < MIN_SIZE || value > MAX_SIZE ? -2 : value;
        }
        catch (NumberFormatException e)
        {
            return -2;
        }
    }

    /** Both fields blank or a size in range (quietly). */
    public boolean isSizeValid()
    {
        return parse(widthField) != -2 && parse(heightField) != -2;
    }

    /** As isSizeValid, but a bad size is told to the user. */
    public boolean validateSizes()
    {
        if (isSizeValid())
            return true;
        ModalDialog.showMessageDialog(owner,
            i18n.getString("ScreenSizePanel.badSize", String.valueOf(MIN_SIZE), String.valueOf(MAX_SIZE)),
            i18n.getString("ScreenSizePanel.badSizeTitle"), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /** The size entered, a blank field taking the value of current. */
    public Dimension getSize(Dimension current)
    {
        int w = parse(widthField), h = parse(heightField);
        return new Dimension(w > 0 ? w : current.width, h > 0 ? h : current.height);
    }

    /** The size entered last (in this program) is offered again next time. */
    public void saveSettings()
    {
        if (isSizeValid() && parse(widthField) > 0 && parse(heightField) > 0)
            savedSize = getSize(new Dimension());
    }

    public void restoreSettings()
    {
        if (savedSize != null)
            setDefaultSize(savedSize);
    }
}
