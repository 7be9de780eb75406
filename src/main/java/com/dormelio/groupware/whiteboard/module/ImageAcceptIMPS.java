/*
 * Accepts an image from outside the whiteboard and places it as a new or replacement screen,
 * background or image tool, following the insertion, size and orientation modes carried in an
 * ImageAcceptData. Both public setImage entry points lead into setImageLocal, which checks the
 * target ids, scales the image down to the chosen bounds, builds or swaps whiteboard nodes,
 * positions the image and writes the resulting ids and size back into the same ImageAcceptData.
 * Failures reach callers as an exception stored on the returned data rather than as a thrown one.
 * Accessibility changes from the context and screen navigation on the canvas both notify the
 * registered ImageAcceptAccessibleListeners.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.whiteboard.AccessibleChangeListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.ScreenGotoListener;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import java.awt.image.BufferedImage;
import com.dormelio.util.I18n;
import java.util.HashSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.SwingUtilities;

public class ImageAcceptIMPS implements AccessibleChangeListener,
   ImageAcceptAPI, ScreenGotoListener {
   private static final I18n i18n = new I18n(new Object() {
   });
   private WhiteboardContext context;
   /**
    * Set once the screen-goto listener is attached to the canvas, so isAccessible registers it a
    * single time.
    */
   private boolean addedListener = false;
   /**
    * Raw set of ImageAcceptAccessibleListener, guarded by synchronizing on the set itself; a
    * listener added twice is held once.
    */
   private HashSet publishListeners;

   public ImageAcceptIMPS(WhiteboardContext context) {
      publishListeners = new HashSet();
      this.context = context;
      // From here on, context accessibility changes arrive in onAccessibleChange and are relayed
      // to the publish listeners.
      context.addAccessibleChangeListener(this);
   }

   public String getProvider() {
      return i18n.getString("ImageAcceptIMPS.name");
   }

   public byte getTier() {
      return 32;
   }

   public boolean isAccessible() {
      // Register for screen changes once the controller exists
      if (!addedListener && context.getController() != null) {
         ControllerPane pane = context.getController();
         pane.getCanvas().addScreenGotoListener(this);
         addedListener = true;
      }

      // Any failure, such as no controller or no current screen yet, yields false instead of
      // propagating; otherwise both the context and the current screen's canCreate must be true.
      try {
         boolean isAccessible = context.isAccessible();
         isAccessible = isAccessible
            & (context.getController().getScreen().canCreate());
         return isAccessible;
      }
      catch (Exception e) {
         return false;
      }
   }

   public ImageAcceptData setImage(Component component, String name,
      ImageAcceptData acceptData) {
      ImageAcceptData data = null;

      try {
         // The snapshot uses the component's current size; a zero width or height makes the
         // BufferedImage constructor throw, which ends up as the exception on the returned data.
         int width = component.getSize().width;
         int height = component.getSize().height;
         BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
         Graphics g = image.createGraphics();
         // The component renders into the off-screen graphics, which are released before the image
         // is handed on.
         component.paint(g);
         g.dispose();
         data = setImage(image, name, acceptData);
         image.flush();
      }
      catch (Throwable t) {
         // The Image overload catches its own failures, so data is non-null here only if that
         // overload already returned; its result is then kept and marked with the error.
         if (data == null) {
            data = new ImageAcceptData();
         }

         data.setException(t);
      }

      return data;
   }

   public ImageAcceptData setImage(Image image, String name,
      ImageAcceptData acceptData) {
      try {
         // Codecs on the data exporter stay blocked for the whole insertion; the finally block
         // unblocks them on success and on any Throwable alike.
         context.getDataExporter().blockCodecs();
         return setImageLocal(image, name, acceptData);
      }
      catch (Throwable t) {
         // A null request gets a fresh data object so the error can still be returned to the
         // caller.
         if (acceptData == null) {
            acceptData = new ImageAcceptData();
         }

         acceptData.setException(t);
         return acceptData;
      }
      finally {
         context.getDataExporter().unblockCodecs();
      }
   }

   /**
    * Does the insertion and throws on any invalid request; the public overload turns the exception
    * into returned data. acceptData is changed in place: sizes, size mode and insertion mode may
    * be rewritten and the final ids are stored into it.
    */
   private ImageAcceptData setImageLocal(Image image, String name,
      ImageAcceptData acceptData) throws Exception {
      ScreenModel screen = null;
      BackgroundTool background = null;
      ImageToolModel imageTool = null;

      if (!isAccessible()) {
         throw new Exception(i18n.getString("ImageAcceptIMPS.notAccessible"));
      }
      // A null request means a new screen after the current one, centered, with the image's own
      // size as the lower bound.
      if (acceptData == null) {
         acceptData = new ImageAcceptData(ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN, ImageAcceptData.ORIENTATION_CENTER, ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT);
      }
      else {
         // Each given id must resolve through the object manager; an id with no object behind it
         // fails the whole call instead of being ignored.
         if (acceptData.getScreenId() != null) {
            screen = (ScreenModel) context.getObjectManager()
               .getObjectFromMap(acceptData.getScreenId());

            if (screen == null) {
               throw new Exception(
                  i18n.getString("ImageAcceptIMPS.invalidScreen"));
            }
         }
         if (acceptData.getBackgroundId() != null) {
            background = (BackgroundTool) context.getObjectManager()
               .getObjectFromMap(acceptData.getBackgroundId());

            if (background == null) {
               throw new Exception(
                  i18n.getString("ImageAcceptIMPS.invalidBackground"));
            }
         }
         if (acceptData.getImageId() != null) {
            imageTool = (ImageToolModel) context.getObjectManager()
               .getObjectFromMap(acceptData.getImageId());

            if (imageTool == null) {
               throw new Exception(
                  i18n.getString("ImageAcceptIMPS.invalidImage"));
            }
         }

      }
      // Non-positive requested sizes default to the image's own pixel size.
      if (acceptData.getWidth() <= 0) {
         acceptData.setWidth(image.getWidth(null));
      }
      if (acceptData.getHeight() <= 0) {
         acceptData.setHeight(image.getHeight(null));
      }
      // Anything under 50 pixels is raised to 50 and the size mode is forced to SIZE_TO_DEFAULT,
      // overriding the caller's mode; a 30x200 request becomes 50x200 with the bounds taken from
      // the screen size.
      if (acceptData.getWidth() < 50) {
         acceptData.setWidth(50);
         acceptData.setSizeMode(ImageAcceptData.SIZE_TO_DEFAULT);
      }
      if (acceptData.getHeight() < 50) {
         acceptData.setHeight(50);
         acceptData.setSizeMode(ImageAcceptData.SIZE_TO_DEFAULT);
      }

      Dimension screenSize = new Dimension(context.getController().getScreen()
         .getScreenSize());
      // A screen dimension under 50 pixels is replaced by 651 for width or 551 for height.
      if (screenSize.width < 50) {
         screenSize.width = 651;
      }
      if (screenSize.height < 50) {
         screenSize.height = 551;
      }
      double maxWidth = 4200.0D;
      double maxHeight = 4200.0D;
      double minWidth = 50.0D;
      double minHeight = 50.0D;
      // Derive the size bounds from the requested size mode
      switch (acceptData.getSizeMode()) {
         case ImageAcceptData.SIZE_TO_DEFAULT:
            maxWidth = screenSize.width;
            maxHeight = screenSize.height;
            minWidth = maxWidth;
            minHeight = maxHeight;
            break;
         case ImageAcceptData.SIZE_TO_SPECIFIED:
            maxWidth = Math.max(acceptData.getWidth(), 50);
            maxHeight = Math.max(acceptData.getHeight(), 50);
            minWidth = maxWidth;
            minHeight = maxHeight;
            break;
         // Only the lower bounds follow the request here; the upper bounds stay at 4200.
         case ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT:
            minWidth = Math.max(acceptData.getWidth(), 50);
            minHeight = Math.max(acceptData.getHeight(), 50);
            break;
         // The upper bounds follow the request, raised to at least 50 and capped at 4200.
         case ImageAcceptData.SIZE_AS_HIGH_AS_SPECIFIED:
            maxWidth = Math.min(4200, Math.max(acceptData.getWidth(), 50));
            maxHeight = Math.min(4200, Math.max(acceptData.getHeight(), 50));
            break;
         default:
            throw new Exception(
               i18n.getString("ImageAcceptIMPS.invalidSizeMode"));
      }

      // The image size, updated below if the image is scaled.
      int imageWidth = image.getWidth(null);
      double width = imageWidth;
      int imageHeight = image.getHeight(null);
      double height = imageHeight;
      // Images are only scaled down, never up, and the smaller ratio keeps the aspect ratio: an
      // 8400x2100 image with both bounds at 4200 gives xScale 0.5 and yScale 2.0, so it becomes
      // 4200x1050.
      if ((width > maxWidth) || (height > maxHeight)) {
         double xScale = maxWidth / width;
         double yScale = maxHeight / height;
         double scale = Math.min(xScale, yScale);
         image = image.getScaledInstance((int) (width * scale),
            (int) (height * scale), Image.SCALE_SMOOTH);
         // These keep the scaled size for the orientation offsets below.
         imageWidth = (int) (width * scale);
         imageHeight = (int) (height * scale);
      }

      // Fall back to a new screen when the replacement target is missing
      switch (acceptData.getInsertionMode()) {
         case ImageAcceptData.INSERT_REPLACE_SPECIFIED_SCREEN:
            // The rewritten mode stays in acceptData, so the caller sees which insertion actually
            // happened.
            if (screen == null) {
               acceptData.setInsertionMode(ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN);
            }
            break;
         case ImageAcceptData.INSERT_REPLACE_SPECIFIED_BACKGROUND:
         case ImageAcceptData.INSERT_ADD_TO_SPECIFIED_BACKGROUND:
            if (background == null) {
               acceptData.setInsertionMode(ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN);
            }
            break;
         case ImageAcceptData.INSERT_REPLACE_IMAGE:
            if (imageTool == null) {
               acceptData.setInsertionMode(ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN);
            }
      }

      // Each branch leaves screen, background and imageTool set, since the positioning and result
      // code below dereferences all three.
      switch (acceptData.getInsertionMode()) {
         // The four new-screen modes build the screen the same way through createScreen; the image
         // tool is the last tool on the screen's first background.
         case ImageAcceptData.INSERT_BEFORE_CURRENT_SCREEN:
            screen = createScreen(image, name, 1, acceptData);
            background = ActionUtilities.getFirstBackground(screen);
            imageTool = (ImageToolModel) background.getToolAt(background
               .getToolCount() - 1);
            break;
         case ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN:
            screen = createScreen(image, name, 1, acceptData);
            background = ActionUtilities.getFirstBackground(screen);
            imageTool = (ImageToolModel) background.getToolAt(background
               .getToolCount() - 1);
            break;
         case ImageAcceptData.INSERT_AT_END_OF_SCREENS:
            screen = createScreen(image, name, 1, acceptData);
            background = ActionUtilities.getFirstBackground(screen);
            imageTool = (ImageToolModel) background.getToolAt(background
               .getToolCount() - 1);
            break;
         case ImageAcceptData.INSERT_AS_SUBTOPIC:
            screen = createScreen(image, name, 1, acceptData);
            background = ActionUtilities.getFirstBackground(screen);
            imageTool = (ImageToolModel) background.getToolAt(background
               .getToolCount() - 1);
            break;
         case ImageAcceptData.INSERT_REPLACE_SPECIFIED_SCREEN:
            // replaceNode puts the new screen at the index the old one held under the same parent.
            ScreenModel newScreen = createScreen(image, name);
            replaceNode(screen, newScreen);
            screen = newScreen;
            background = ActionUtilities.getFirstBackground(screen);
            imageTool = (ImageToolModel) background.getToolAt(background
               .getToolCount() - 1);
            break;
         case ImageAcceptData.INSERT_REPLACE_SPECIFIED_BACKGROUND:
            // The new background takes over the old one's slot, and the screen is read back from
            // its parent.
            BackgroundTool newBackground = FileUtils.createBackground(context,
               new Image[] {image}, new String[] {name});
            replaceNode(background, newBackground);
            background = newBackground;
            screen = background.getScreenParent();
            imageTool = (ImageToolModel) background.getToolAt(background
               .getToolCount() - 1);
            break;
         case ImageAcceptData.INSERT_ADD_TO_SPECIFIED_BACKGROUND:
            // The new image tool is appended to the existing background without removing anything
            // from it.
            imageTool = FileUtils.createImageTool(context, image, name);
            background.add(imageTool);
            screen = background.getScreenParent();
            break;
         case ImageAcceptData.INSERT_REPLACE_IMAGE:
            // The replacement tool takes the old tool's index under the same parent.
            ImageToolModel newImageTool = FileUtils.createImageTool(context,
               image, name);
            replaceNode(imageTool, newImageTool);
            imageTool = newImageTool;
            screen = imageTool.getScreenParent();
            background = ActionUtilities.getFirstBackground(screen);
            break;
         default:
            throw new Exception(
               i18n.getString("ImageAcceptIMPS.invalidInsertionMode"));
      }

      screenSize = new Dimension(screen.getScreenSize());
      // Positioning is skipped when the image already matches the target screen's size exactly.
      if ((image.getWidth(null) != screenSize.width)
         || (image.getHeight(null) != screenSize.height)) {
         int x = 0;
         int y = 0;

         // Offsets use the scaled size with integer division: a 200x100 image centered on a
         // 651x551 screen gives x = (651-200)/2 = 225 and y = (551-100)/2 = 225. An image wider
         // than the screen gets a negative x.
         switch (acceptData.getOrientationMode()) {
            case ImageAcceptData.ORIENTATION_CENTER:
               x = (screenSize.width - imageWidth) / 2;
               y = (screenSize.height - imageHeight) / 2;
               break;
            case ImageAcceptData.ORIENTATION_UPPER_LEFT:
               x = 0;
               y = 0;
               break;
            case ImageAcceptData.ORIENTATION_UPPER_CENTER:
               x = (screenSize.width - imageWidth) / 2;
               y = 0;
               break;
            case ImageAcceptData.ORIENTATION_UPPER_RIGHT:
               x = screenSize.width - imageWidth;
               y = 0;
               break;
            case ImageAcceptData.ORIENTATION_CENTER_RIGHT:
               x = screenSize.width - imageWidth;
               y = (screenSize.height - imageHeight) / 2;
               break;
            case ImageAcceptData.ORIENTATION_LOWER_RIGHT:
               x = screenSize.width - imageWidth;
               y = (screenSize.height - imageHeight) / 2;
               break;
            case ImageAcceptData.ORIENTATION_LOWER_CENTER:
               x = (screenSize.width - imageWidth) / 2;
               y = screenSize.height - imageHeight;
               break;
            case ImageAcceptData.ORIENTATION_LOWER_LEFT:
               x = 0;
               y = (screenSize.height - imageHeight) / 2;
               break;
            case ImageAcceptData.ORIENTATION_CENTER_LEFT:
               x = 0;
               y = (screenSize.height - imageHeight) / 2;
               break;
            default:
               throw new Exception(
                  i18n.getString("ImageAcceptIMPS.invalidOrientationMode"));
         }

         imageTool.setLocation(x, y);
      }

      // The ids and the tool's final size are written back so a later request can address the same
      // objects, for example through a replace mode.
      acceptData.setImageId(imageTool.getObjectID());
      acceptData.setBackgroundId(background.getObjectID());
      acceptData.setScreenId(screen.getObjectID());
      acceptData.setWidth(imageTool.getSize().getIntSize().width);
      acceptData.setHeight(imageTool.getSize().getIntSize().height);
      acceptData.setSuccess(true);
      deferredGoTo(screen);

      return acceptData;
   }

   /**
    * Queues navigation on the Swing event thread; the controller is checked when the task runs,
    * since it may be gone by then.
    */
   private void deferredGoTo(final ScreenModel screen) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if (context.getController() != null) {
               context.getController().gotoUIScreen(
                  screen.getObjectID(), false);
            }
         }
      });
   }

   /**
    * Keeps the new node at the old node's position; the index is read before removal because
    * afterwards the old node is no longer found. oldNode must have a parent.
    */
   private void replaceNode(WBNode oldNode, WBNode newNode) {
      WBNode parentNode = oldNode.getParent();
      int index = parentNode.getIndex(oldNode);
      parentNode.remove(oldNode);
      parentNode.insert(newNode, index);
   }

   /**
    * Builds a screen holding a background made from the image and sizes it by size mode:
    * SIZE_TO_SPECIFIED takes the background's size, the two bounded modes take the image's own
    * size, and SIZE_TO_DEFAULT keeps whatever newScreen gave. Throws when newScreen returns null.
    */
   private ScreenModel createScreen(Image image, String name, int mode,
      ImageAcceptData acceptData) throws Exception {
      int width = image.getWidth(null);
      int height = image.getHeight(null);
      BackgroundTool background = FileUtils.createBackground(context,
         new Image[] {image}, new String[] {name});
      ImageToolModel imageTool = (ImageToolModel) background
         .getToolAt(background.getToolCount() - 1);
      ScreenModel screen = ActionUtilities.newScreen(context, 1, 1, false);

      if ((background != null) && (screen != null)) {
         screen.setScreenName(name);
         Dimension dim = new Dimension(background.getIntSize().width,
            background.getIntSize().height);

         switch (acceptData.getSizeMode()) {
            case ImageAcceptData.SIZE_TO_SPECIFIED:
               screen.setScreenSize(dim);
               break;
            case ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT:
            case ImageAcceptData.SIZE_AS_HIGH_AS_SPECIFIED:
               dim.setSize(width, height);
               screen.setScreenSize(dim);
         }

         screen.add(background);
      }

      if (screen == null) {
         throw new Exception(
            i18n.getString("ImageAcceptIMPS.cannotCreateScreen"));
      }
      else {
         return screen;
      }
   }

   /**
    * Builds a detached screen for replacement; its size comes from the ScreenModel constructor and
    * is only grown to fit the background. replaceNode is what attaches it.
    */
   private ScreenModel createScreen(Image image, String name) {
      int width = image.getWidth(null);
      int height = image.getHeight(null);
      BackgroundTool background = FileUtils.createBackground(context,
         new Image[] {image}, new String[] {name});
      ImageToolModel imageTool = (ImageToolModel) background
         .getToolAt(background.getToolCount() - 1);
      ScreenModel screen = new ScreenModel(name, context);

      if ((background != null) && (screen != null)) {
         Dimension dim = new Dimension(background.getIntSize().width,
            background.getIntSize().height);

         // Only grow the screen, never shrink it
         if ((dim.width > screen.getScreenSize().width)
            || (dim.height > screen.getScreenSize().height)) {
            screen.setScreenSize(dim);
         }

         screen.add(background);
      }

      return screen;
   }

   public void addAccessibleListener(ImageAcceptAccessibleListener l) {
      synchronized (publishListeners) {
         publishListeners.add(l);
      }
   }

   public void removeAccessibleListener(ImageAcceptAccessibleListener l) {
      synchronized (publishListeners) {
         publishListeners.remove(l);
      }
   }

   /**
    * Calls listeners from a snapshot taken under the lock, so the lock is not held during
    * callbacks and listeners may add or remove listeners meanwhile. An exception from one listener
    * is ignored so the rest are still called.
    */
   private void fireAccessibleListeners() {
      Object[] listeners;

      synchronized (publishListeners) {
         listeners = publishListeners.toArray();
      }

      for (int i = 0; i < listeners.length; i++) {
         try {
            ((ImageAcceptAccessibleListener) listeners[i]).onAccessChange();
         }
         catch (Exception e) {
         }
      }
   }

   /**
    * isAccessible depends on both the context and the current screen, so a change in either is
    * reported.
    */
   public void onAccessibleChange(boolean accessible) {
      fireAccessibleListeners();
   }

   public void onScreenGoto(ScreenModel oldScreen, ScreenModel newScreen) {
      fireAccessibleListeners();
   }
}
