package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CDialog;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanel;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanelListener;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Presents a dialog allowing the user to specify a default screen size.
 *
 *
 */
public class SizeDialog
    extends CDialog
    implements ScreenSizePanelListener {

  /**
   * Internationalization support.
   */
  private I18n i18n = new I18n(this);

  /**
   * The screen width set by the user.
   */
  private int screenWidth;
  /**
   * The screen height set by the user.
   */
  private int screenHeight;

  /**
   * The ScreenSizePanel allowing the user to set the size.
   */
  private ScreenSizePanel sizePanel;

  /**
   * The Ok button.
   */
  private JButton okButton = new JButton();
  /**
   * The Cancel button.
   */
  private JButton cancelButton = new JButton();

  /**
   * A flag set when the user cancels the dialog.
   */
  private boolean cancelled = true;

  //
  // Construction
  //

  public SizeDialog(WhiteboardContext context, String title, boolean modal,
                    int defaultWidth, int defaultHeight) {
    // The application frame is the dialog's owner, and its position and size are read again below
    // to centre the dialog.
    super(context.getBean().getAppFrame(), title, modal);

    // The defaults are stored first so that the getters return them if the user cancels or closes
    // the window without pressing OK.
    screenWidth = defaultWidth;
    screenHeight = defaultHeight;

    okButton.setText(i18n.getString("FileUtils.okButton"));
    cancelButton.setText(i18n.getString("FileUtils.cancelButton"));
    sizePanel = new ScreenSizePanel(context, this);
    sizePanel.setDefaultSize(new Dimension(screenWidth, screenHeight));
    Container contentPanel = getContentPane();
    contentPanel.setLayout(new BorderLayout());
    contentPanel.add(sizePanel, BorderLayout.CENTER);
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.add(okButton,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.EAST,
                                          GridBagConstraints.NONE,
                                          new Insets(5, 5, 5, 5),
                                          0, 0));
    buttonPanel.add(cancelButton,
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.EAST,
                                          GridBagConstraints.NONE,
                                          new Insets(5, 5, 5, 5),
                                          0, 0));

    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    // ok button will update resolution
    okButton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          // While the panel reports an invalid size, OK does nothing: the dialog stays open and
          // the cancelled flag is left unchanged.
          if (sizePanel.isSizeValid()) {
            // The current values are passed in. A null result keeps the previous width and height,
            // but the press still counts as OK.
            Dimension size =
              sizePanel.getSize(new Dimension(screenWidth, screenHeight));

            if (size != null) {
              screenHeight = size.height;
              screenWidth = size.width;
            }
            // cancelled starts out true, so any way of closing the dialog other than this branch
            // reports it as cancelled.
            cancelled = false;
            hide();
          }

        }

      });

    // cancel just closes the window.
    cancelButton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // Only the flag changes here. Values stored by an earlier OK are kept.
          cancelled = true;
          hide();
        }

      });


    // The dialog must be packed before centring, because the offsets below use getSize().
    this.pack();
    Frame appFrame = context.getBean().getAppFrame();
    // Example: a frame at (100, 50) sized 800x600 and a dialog sized 300x200 place the dialog at
    // (350, 250). A dialog larger than the frame gets a negative offset and reaches past the
    // frame's top-left corner.
    Point screenLocation = appFrame.getLocation();
    Dimension screenSize = appFrame.getSize();

    // center the dialog over the application frame
    setLocation(screenLocation.x +
                (screenSize.width - getSize().width)/2,
                screenLocation.y +
                (screenSize.height - getSize().height)/2);

  }

  /**
   * Get the width that the user chose.
   *
   * @return  the width that the user chose.
   */
  public int getScreenWidth() {
    return screenWidth;
  }

  /**
   * Get the height that the user chose.
   *
   * @return  the height that the user chose.
   */
  public int getScreenHeight() {
    return screenHeight;
  }

  /**
   * Called when the ScreenSizePanel changes.
   */
  public void onScreenSizePanelChange() {
  }

  /**
   * Determine whether the user cancelled the dialog.
   *
   * @return  a flag that is true when the user cancelled the dialog.
   */
  public boolean isCancelled() {
    return cancelled;
  }

}
