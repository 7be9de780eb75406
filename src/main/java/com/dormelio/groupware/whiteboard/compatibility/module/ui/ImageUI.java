/*
 * Renders image tools and runs the dialog in which a user picks an image to place on the
 * whiteboard. draw paints the tool's image scaled into its bounds. It turns the outline color's
 * alpha into a source-over composite for translucency, restores the previous composite afterwards,
 * and can stroke a border from a cached Rectangle2D. postImageDialog shows an ImageInputDialog
 * sized from the screen model and, when the user confirms, hands the result to loadImage.
 * loadImage builds a WBImage from a file or from bytes held by the dialog, shows an error dialog
 * on a load failure or a full media cache, and remembers the last chosen file as the starting
 * location for later dialogs.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageUIInterface;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.imageLoading.ImageInputDialog;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.image.BufferedImage;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;

/**
 * ImageUI defines a draw() method and a postImageDialog() method for image
 * tools.
 */
public class ImageUI extends AbstractUI implements ImageUIInterface {
    /**
     * Supplies the localized strings for the error dialogs in loadImage.
     */
    static I18n i18n = new I18n(new Object() {
    });
    /**
     * Starting location for the next image dialog; all instances share it, and loadImage changes
     * it only after a successful file-based load.
     */
    private static File imageFile = Platform.getDefaultDir();

    public ImageUI() {
        super();
    }

    public void draw(java.awt.Graphics g, AbstractToolModel tool) {
        Rectangle2D uiData = (Rectangle2D) tool.getUIData();
        ImageToolModel imageTool = (ImageToolModel) tool;
        WBImage wbImage = imageTool.getImage();

        // The border rectangle is cached only when a border is shown, so uiData stays null for
        // borderless images and the frame update below is skipped.
        if ((uiData == null) && imageTool.visibleBorder()) {
            tool.setUIData(uiData = new Rectangle2D.Double());
        }

        // An outline color with alpha 0 hides the whole tool, image and border alike; a tool
        // without an image also draws nothing.
        if ((tool.getColor().getAlpha() == 0) || !imageTool.hasImage()) {
            return;
        }

        if (tool.isUIInvalid() && (uiData != null)) {
            Rectangle rect = tool.getBounds();

            int x = ((rect.width < 0) ? rect.x + rect.width : rect.x);
            int y = ((rect.height < 0) ? rect.y + rect.height : rect.y);
            int w = ((rect.width < 0) ? -rect.width : rect.width);
            int h = ((rect.height < 0) ? -rect.height : rect.height);

            uiData.setFrame(x, y, w, h);

            tool.setUIInvalid(false);
        }

        Graphics2D g2 = (Graphics2D) g;
        Composite oldComposite = null;

        // Alpha from 1 to 254 becomes a composite opacity, e.g. alpha 128 gives 128/255, about
        // 0.5. Alpha 255 leaves the composite unchanged and oldComposite stays null.
        if ((tool.getColor().getAlpha() < 255) && (tool.getColor().getAlpha() > 0)) {
            oldComposite = g2.getComposite();
            // rule 3 is source-over
            Composite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tool.getColor().getAlpha() / 255.0f);
            g2.setComposite(alphaComposite);
        }

        // don't attempt to draw image unless it exists.
        if ((wbImage != null) && (wbImage.getImageObject() != null)) {
            java.awt.Image image = wbImage.getImage();

            if (image != null) {
                try {
                    // The image is scaled into the raw bounds, not into the normalized frame used
                    // for the border.
                    g2.drawImage(image, tool.getBounds().x, tool.getBounds().y, tool.getBounds().width, tool.getBounds().height, null);
                } catch (Throwable ex) {
                    Debug.exception(this, "draw", ex, true);
                }
            }
        }

        // Restoring the saved composite keeps the translucency from carrying over to the border or
        // to later painting with this Graphics.
        if (oldComposite != null) {
            g2.setComposite(oldComposite);
        }

        if (imageTool.visibleBorder()) {
            try {
                g2.setStroke((BasicStroke) tool.getStroke().getStroke());
                g2.setColor(tool.getColor().getColor());
                g2.draw(uiData);
            } catch (Throwable ex) {
            }
        }
    }

    public WBImage postImageDialog(final String title, ScreenModel screen) {
        WBImage image = null;
        WhiteboardContext context = screen.getContext();
        final Frame myFrame = context.getBean().getAppFrame();

        // Throws if the whiteboard palettes have not finished loading; the dialog receives this
        // check together with those palettes.
        Runnable query = new Runnable() {
            public void run() {
                if (!WhiteboardModule.isPaletteLoadComplete()) {
                    throw new RuntimeException("Palette loading has not completed");
                }
            }
        };

        // The two size pairs passed are the full screen size and one third of it; for example, a
        // 1200x900 screen gives 400x300.
        ImageInputDialog chooser = new ImageInputDialog(myFrame, title, imageFile, WhiteboardModule.palettes, query, screen.getScreenSize().width, screen.getScreenSize().height, (screen.getScreenSize().width / 3), (screen.getScreenSize().height / 3));

        chooser.enableBlankButton(false);

        // A result of 0 is the confirming choice; any other result leaves image null.
        if (chooser.showModal() == 0) {
            image = loadImage(chooser.getSelectedFile(), context, chooser, null);
        }

        chooser = null;

        return image;
    }

    /**
     * This maintains static data that is needed whenever images are added to the
     * whiteboard in later posts. Should an image creation be cancelled, then this
     * method should NOT be called.
     */
    public static WBImage loadImage(File selectedFile, WhiteboardContext context, ImageInputDialog chooser, Component hostComponent) {
        String imageFileName = "unknown";
        // A file argument takes precedence; the dialog's in-memory bytes are used only when no
        // file is given.
        WBImage image = null;

        if (selectedFile != null) {
            imageFileName = selectedFile.getName();
            image = new WBImage(context, selectedFile);
        }

        // At this point image is null only when selectedFile was null, so the dialog's bytes are
        // the fallback source.
        if (image == null && chooser != null) {
            imageFileName = chooser.getImageFileName();
            image = new WBImage(context, chooser.getImageBytes(), chooser.getImageFileName());

            if (image != null) {
                image.getSize();
            }
        }

        if (image != null) {
            // An explicit hostComponent parents the error dialogs; the chooser-or-frame fallback
            // below applies only when it is null.
            Object owner = hostComponent;

            if (owner == null) {
                // choose an approriate component to parent the dialogs to;
                // we prefer the chooser to the bean's frame.
                if (chooser != null) {
                    owner = chooser;
                } else {
                    owner = context.getBean().getAppFrame();
                }
            }

            // A failed load shows the file name and the WBImage's error message, then returns
            // null.
            if (!image.imageExists()) {
                ModalDialog.showMessageDialog((Component) owner, i18n.getString("ImageUI.cannotLoad", imageFileName, image.getErrorMessage()), i18n.getString("ImageUI.cannotLoadTitle"), ModalDialog.ERROR_MESSAGE);
                image = null;
                return image;
            } else {
                if (selectedFile != null) {
                    // Only a successful file-based load moves the remembered location; byte-based
                    // loads leave it unchanged.
                    imageFile = selectedFile;
                }

                // When the media cache is full, the new image is deleted and null is returned;
                // overSize is how far the cache exceeds its image limit, e.g. size 120 with limit
                // 100 gives 20.
                if (context.getMediaCache().isCacheFull()) {
                    long overSize = context.getMediaCache().getCacheSize() - context.getMediaCache().getMaxImageCache();

                    image.delete();
                    image = null;
                    ModalDialog.showMessageDialog((Component) owner, i18n.getString("ImageUI.tooBig", new Long(overSize)), i18n.getString("ImageUI.tooBigTitle"), ModalDialog.ERROR_MESSAGE);
                }
            }
        }

        return image;
    }
}
