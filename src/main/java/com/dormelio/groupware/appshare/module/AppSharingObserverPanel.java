/*
 * Shows a remote host's shared screen in a Swing panel and turns local keyboard, mouse and wheel
 * input into events for single registered listeners. A canvas definition event sets the host
 * region, a tile decoder and a TileImageSource-backed image. tilesEncoded then decodes 16x16 tiles
 * into that source and repaints the area they cover, while areaChanged rebuilds the image for a
 * new region and copies over the pixels the old and new regions share. Cursor definition, change
 * and move events keep a host cursor image and rectangle, and paintComponent draws these over the
 * screen image, optionally shrunk by a fit-to-size scale. Decoder, image and cursor fields are
 * swapped while synchronized on the panel itself, with Debug.lockEnter/lockLeave tracing around
 * each lock. The input listeners are attached only between enableInput(true) and
 * enableInput(false), and modifier state is tracked so synthetic modifier presses and releases
 * keep the receiver in step.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CMouseWheelEvent;
import com.dormelio.compatibility.CMouseWheelListener;
import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.compatibility.CustomCursor;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.groupware.appshare.AppShareTileDecoder;
import com.dormelio.groupware.appshare.AppShareTileDefn;
import com.dormelio.groupware.appshare.AppShareTileDesc;
import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.LightweightTimer;
import java.util.Collection;
import java.util.Iterator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EventListener;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Receives session events (canvas, cursor and tile events) through the listener interfaces, and
 * registers itself for its own AWT input; the Runnable side is the callback that sends the
 * coalesced pointer position.
 */
final public class AppSharingObserverPanel
        extends JPanel
        implements CanvasDefinitionListener,
                   CursorChangeListener,
                   CursorDefinitionListener,
                   CursorMoveListener,
                   TilesEncodingListener,
                   KeyListener,
                   MouseListener,
                   MouseMotionListener,
                   CMouseWheelListener,
                   Scrollable,
                   Runnable
{
    /**
     * Reflective handles for the wheel listener type and this panel's add/remove methods; they are
     * all null on a runtime without java.awt.event.MouseWheelListener, and wheel installation is
     * then skipped.
     */
    private static Class mouseWheelListenerClass = null;
    private static Method addMouseWheelListenerMethod = null;
    private static Method removeMouseWheelListenerMethod = null;

    /**
     * Loads the wheel listener type by name so this class still loads where it is absent; any
     * failure, including a missing method, resets all three handles together, so they are either
     * all set or all null.
     */
    static
    {
        try
        {
            mouseWheelListenerClass = Class.forName(
                    "java.awt.event.MouseWheelListener");
            Class [] args = {mouseWheelListenerClass};
            addMouseWheelListenerMethod = AppSharingObserverPanel.class.getMethod(
                    "addMouseWheelListener", args);
            removeMouseWheelListenerMethod = AppSharingObserverPanel.class.getMethod(
                    "removeMouseWheelListener", args);
        }
        catch (Throwable t)
        {
            mouseWheelListenerClass = null;
            addMouseWheelListenerMethod = null;
            removeMouseWheelListenerMethod = null;
        }
    }
    /**
     * Localized resource helper, used here to load the default host cursor icon.
     */
    private I18n i18n = new I18n(this);

    /** The unique character code for the Undefined proxy. */
    public static final char UNDEFINED_CHAR = 0xffff;

    // interval to wait before sending mouse position update
    public static final int MOUSE_INTERVAL = 50;


    // assorted constants
    private static final boolean BAD_MOUSE_BTNS;

    // tile being decoded
    private AppShareTile decoderTile = null;

    // image we're displaying
    private TileImageSource src = null;  // source
    /**
     * Image realized from src by createImage; paintComponent draws it at the panel origin, and
     * areaChanged and shutdown flush the replaced one after releasing the lock.
     */
    private Image img = null;  // realized version
    /**
     * Refers to the same Rectangle object that region held when the image was built;
     * paintComponent takes the unscaled image size from its width and height.
     */
    private Rectangle imgRect = null;  // area we're using (snapshot)

    // tile decoder for updating the canvas
    private AppShareTileDecoder decoder = null;

    // the area we're dealing with
    private Rectangle region = null;

    // list of our input listeners
    private CMouseWheelEvent.ProxyFactory wheelListenerFactory =
            new CMouseWheelEvent.ProxyFactory ();

    /**
     * Each input kind has one listener slot: the add methods throw if the slot is taken, and the
     * remove methods clear it only when passed the registered instance.
     */
    private ButtonInputListener buttonLst = null;
    private KeyInputListener keyLst = null;
    private MouseMoveListener mouseLst = null;
    private ScrollWheelListener scrollLst = null;
    private InputEnabledListener inputEnabledLst = null;
    /**
     * True between enableInput(true) and enableInput(false); every AWT input handler here checks
     * it and ignores the event when it is false.
     */
    private boolean inputEnabled = false;

    // cursor support
    protected Image dftCursorImg =
            i18n.getIcon("AppSharingObserverPanel.defaultCursor").getImage();
    /**
     * Host cursor definitions indexed by the index carried in cursor events; cursorDefined rejects
     * indexes outside 0..255, and cursorChanged uses the default image for an index that is out of
     * range or not yet defined.
     */
    protected CursorDefn[] cursorDefnVec = new CursorDefn[256];
    /**
     * Current host cursor image drawn by paintComponent; null until the first cursor event, after
     * which cursorMoved installs the default image if nothing else has.
     */
    protected Image hostCursorImg = null; // current cursor image
    /**
     * Host cursor position in region-relative coordinates, because cursorMoved subtracts the
     * region origin before storing it.
     */
    protected Point hostCursorPos = new Point(0, 0); // current cursor pos
    /**
     * Bounds of the cursor image in the same region-relative coordinates, offset from
     * hostCursorPos by the hotspot; cursor updates translate both together so the offset is kept.
     */
    protected Rectangle hostCursorRect = new Rectangle(0, 0, 0, 0);
    /**
     * Local pointer shown over the panel while input is enabled; the constructor builds it, and
     * enableInput swaps it in and out.
     */
    protected Cursor controllerCursor = null;

    // information about controller keyboard state
    private LightweightTimer mouseTimer = new LightweightTimer(this);
    /**
     * Last in-region pointer position in host coordinates, sent by run(); -1 until the first move
     * inside the region.
     */
    private int lastX = -1;
    private int lastY = -1;
    /**
     * Modifier state as last reported to the key listener; checkMod sends a press or release
     * whenever a new observation differs, so these flags must be assigned from its result to stay
     * matched with the receiver.
     */
    private boolean shift = false;
    private boolean control = false;
    private boolean alt = false;
    private boolean meta = false;

    /**
     * Down state of buttons 1..3 as sent to the button listener; isModifierKeyDown reads it to
     * tell button bits apart from modifier bits.
     */
    private boolean[] button = {false, false, false};

    // do we allow repaint()s to be called on the image area?
    private boolean allowRepaints = true;

    // scaling support
    private volatile boolean scaleToFit = false;
    /**
     * Fit-to-size factor; computeScalingLocked caps it at 1.0, so scaling only ever shrinks the
     * image, and the mouse handlers read it outside the lock.
     */
    private volatile double scale = 1.0;
    /**
     * Target size from setScaleSize; while either value is zero or negative, computeScalingLocked
     * leaves scale at 1.0.
     */
    private int scaleWidth = -1;
    private int scaleHeight = -1;

    // statistics collection
    private long totalTileBytes = 0;
    /**
     * Tile statistics, counted only while the STATS debug flag is shown; canvasDefined and
     * shutdown reset them, and shutdown reports their average.
     */
    private long numTileMsgs = 0;

    // trigger keys
    private IntKeyedCollection triggerKeys = new IntKeyedCollection();

    /**
     * Builds the controller cursor at the nearest custom cursor size the platform supports, or
     * uses a crosshair where custom cursors are unavailable, and starts with the default pointer
     * because input is not yet enabled.
     */
    public AppSharingObserverPanel()
    {
        // A null layout manager: the panel has no children and paints everything itself.
        super(null);
        Point desiredCursorHotspot;
        int black = 0xff000000;
        int white = 0xffffffff;
        int desiredCursorWidth = 5;
        int desiredCursorHeight = 5;

        // A zero or negative dimension in the returned size means custom cursors cannot be made,
        // which selects the crosshair branch below.
        Dimension cursorSize = CustomCursor.getBestCursorSize(desiredCursorWidth,
                                                              desiredCursorHeight);
        if (cursorSize.width <= 0 || cursorSize.height <= 0)
        {
            // Custom cursors are not supported; use a predefined symbolic cursor
            controllerCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }
        else
        {
            // The hotspot is the centre cell of the 5x5 pattern: 5 / 2 = 2 in integer division,
            // giving (2, 2).
            desiredCursorHotspot = new Point(desiredCursorWidth / 2,
                                             desiredCursorHeight / 2);
            // Row-major ARGB pattern; entries with zero alpha are transparent.
            int[] desiredCursorPix = new int[] {
                    0x00000000, 0x00000000, black,      0x00000000, 0x00000000,
                    0x00000000, black,      white,      black,      0x00000000,
                    black,      white,      white,      white,      black,
                    0x00000000, black,      white,      black,      0x00000000,
                    0x00000000, 0x00000000, black,      0x00000000, 0x00000000};
            // Copies the pattern into the top-left of a buffer of the platform's size, filling the
            // rest with transparent pixels; if the platform size is smaller than 5x5, the pattern
            // is cropped.
            int[] cursorPix = new int[cursorSize.width * cursorSize.height];
            for (int row = 0; row < cursorSize.height; row++)
            {
                for (int col = 0; col < cursorSize.width; col++)
                {
                    cursorPix[(row * cursorSize.width) + col] =
                            (col < desiredCursorWidth && row < desiredCursorHeight ?
                             desiredCursorPix[(row * desiredCursorWidth) + col]
                             : 0x00000000);
                }
            }

            // Get an image to use for the cursor
            MemoryImageSource memImgSrc = new MemoryImageSource(
                    cursorSize.width, cursorSize.height, cursorPix, 0,
                    cursorSize.width);
            // Realizes the pixel buffer as an image and wraps it in a custom cursor with the
            // centred hotspot.
            Image cursorImg = createImage(memImgSrc);
            controllerCursor = CustomCursor.createCustomCursor(
                    cursorImg, desiredCursorHotspot, "ControllerCursor");
        }

        // No cursor until we are a controller
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Reports whether fit-to-size was requested, not whether scale currently differs from 1.0.
     */
    public boolean isScaling()
    {
        return (scaleToFit);
    }

    /**
     * Rounds to the nearest whole percent, e.g. scale 0.6667 gives 66.67 + 0.5 = 67.17, truncated
     * to 67; without scaling it always reports 100.
     */
    public int getScalePercent()
    {
        if (!scaleToFit)
        {
            return (100);
        }
        return ((int) ((scale * 100.0) + 0.5));
    }

    /**
     * Records the target size, recomputes the factor under the lock and repaints the whole panel.
     */
    public void setScaleSize(int w, int h)
    {
        scaleWidth = w;
        scaleHeight = h;
        computeScaling();
        // With the repaint-thread debug flag on and the caller off the event thread, the repaint
        // is posted to the event thread instead of being called directly.
        if (Debug.getDebugFlag("vclass.repaintThread").show() &&
            !SwingUtilities.isEventDispatchThread())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    repaint();
                }
            });
        }
        else
        {
            repaint();
        }
    }

    /**
     * Switches fit-to-size on or off, recomputes the factor (turning it off resets scale to 1.0)
     * and repaints; the debug message is only for the on-to-off transition.
     */
    public void setScaling(boolean scalingValue)
    {
        boolean wasScaling = scaleToFit;
        scaleToFit = scalingValue;
        computeScaling();

        if (Debug.getDebugFlag("vclass.repaintThread").show() &&
            !SwingUtilities.isEventDispatchThread())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    repaint();
                }
            });
        }
        else
        {
            repaint();
        }
        if (!scaleToFit && wasScaling)
        {
            if (AppShareDebug.SCALE.show())
            {
                Debug.message(this, "setScaling", "Scaling off");
            }
        }
    }

    /**
     * Takes the panel lock that all display-state changes use, and runs computeScalingLocked
     * inside it; lockEnter/lockLeave only trace the lock.
     */
    protected void computeScaling()
    {
        try
        {
            Debug.lockEnter(this, "computeScaling",
                            "AppShare display lock", this);
            synchronized (this)
            {
                computeScalingLocked();
            }
        }
        finally
        {
            Debug.lockLeave(this, "computeScaling",
                            "AppShare display lock", this);
        }
    }

    /**
     * Uses the smaller of the width and height ratios, capped at 1.0, so the whole region fits
     * without being enlarged; e.g. region 1600x1200 into 800x800 gives 0.5 and 0.667, so scale is
     * 0.5, while a 2000x2000 target leaves it at 1.0. The caller must hold the panel lock.
     */
    private void computeScalingLocked()
    {
        double scaleFactor = 1.0;
        // With no region, an empty region, no positive target size or scaling off, scale goes back
        // to 1.0 instead of keeping a stale factor.
        if (!scaleToFit || scaleWidth <= 0 || scaleHeight <= 0 ||
            region == null || region.isEmpty())
        {
            scale = scaleFactor;
            return;
        }

        double scaleX = (double) scaleWidth / (double) region.width;
        double scaleY = (double) scaleHeight / (double) region.height;
        if (scaleX < scaleFactor)
        {
            scaleFactor = scaleX;
        }
        if (scaleY < scaleFactor)
        {
            scaleFactor = scaleY;
        }
        if (scaleFactor != scale && AppShareDebug.SCALE.show())
        {
            // The debug percentage keeps two decimals: a factor of 0.5 gives (int)(5000.5) / 100.0
            // = 50.0.
            Debug.message(this, "computeScaling",
                          "Scaling " + region.width + "x" + region.height + " => " +
                          scaleWidth + "x" + scaleHeight + " @ " +
                          ((int) (scaleFactor * 10000.0 + 0.5)) / 100.0 + "%");
        }
        scale = scaleFactor;
    }

    /**
     * While false, purgeHistory and repaintArea skip their repaints; switching back to true
     * repaints the whole panel once to show whatever was suppressed.
     */
    public void setAllowRepaint(boolean b)
    {
        allowRepaints = b;
        if (b)
        {
            repaint();
        }
    }

    public void addInputEnabledListener(InputEnabledListener listener)
    {
        // Only one listener is allowed; a second registration throws instead of replacing the
        // first.
        if (inputEnabledLst != null)
        {
            throw new RuntimeException("Too many Input Enabled Listeners.");
        }

        inputEnabledLst = listener;
    }

    public void removeInputEnabledListener(InputEnabledListener listener)
    {
        if (inputEnabledLst == listener)
        {
            inputEnabledLst = null;
        }
    }

    protected void fireInputEnabled(boolean enabled)
    {
        // Reads the slot once into a local, so a removal on another thread cannot clear it between
        // the null check and the call.
        InputEnabledListener lst = inputEnabledLst;
        if (lst == null)
        {
            return;
        }

        try
        {
            lst.inputEnableChanged(enabled);
        }
        catch (Throwable t)
        {
            // A listener failure is logged and not passed on to enableInput.
            Debug.exception(this, "fireInputEnabled", t, true);
        }
    }

    public void addButtonInputListener(ButtonInputListener listener)
    {
        if (buttonLst != null)
        {
            throw new RuntimeException("Too many Button Input Listeners.");
        }

        buttonLst = listener;
    }

    public void removeButtonInputListener(ButtonInputListener listener)
    {
        if (buttonLst == listener)
        {
            buttonLst = null;
        }
    }

    /**
     * Sends one button press or release to the button listener; it takes focus first, so keyboard
     * input goes to the panel after a click.
     */
    protected void fireButtonInput(boolean buttonDown, MouseEvent e)
    {
        if (buttonLst == null)
        {
            return;
        }

        requestFocus();

        // Get which button
        int btn = 0;
        // Where BAD_MOUSE_BTNS is set, every button is reported as button 1.
        if (BAD_MOUSE_BTNS)
        {
            btn = 1;
        }
        else
        {
            btn = getWhichButton(e);
        }
        // Only buttons 1..3 are tracked; isModifierKeyDown reads this array to tell button bits
        // from modifier bits.
        if (btn >= 1 && btn <= 3)
        {
            button[btn - 1] = buttonDown;
        }

        // Sends any pending coalesced pointer position first, so the receiver sees the pointer at
        // its latest position before the press or release.
        if (mouseTimer.isScheduled())
        {
            mouseTimer.cancel();
            run();
        }

        try
        {
            buttonLst.buttonInput(new ButtonInputEvent(this, btn, buttonDown));
        }
        catch (Throwable ex)
        {
            Debug.exception(this, "fireButtonInput", ex, true);
        }
    }

    public void addKeyInputListener(KeyInputListener listener)
    {
        if (keyLst != null)
        {
            throw new RuntimeException("Too many Key Input Listeners.");
        }
        keyLst = listener;
    }

    public void removeKeyInputListener(KeyInputListener listener)
    {
        if (keyLst == listener)
        {
            keyLst = null;
        }
    }

    /**
     * Maps an AWT key event to a key code and character before the final filter. Ctrl with certain
     * punctuation becomes the matching ASCII control character, e.g. Ctrl+[ becomes 0x1B with
     * VK_OPEN_BRACKET, and Ctrl+@ becomes 0x0000 with VK_UNDEFINED, which the final filter still
     * sends because 0x0000 is not UNDEFINED_CHAR.
     */
    protected void fireKeyInput(boolean keyDown, KeyEvent e)
    {
        if (keyLst == null)
        {
            return;
        }

        // Get key codes
        int javaKeyCode = e.getKeyCode();
        char unicode = e.getKeyChar();
        // A zero character from AWT becomes UNDEFINED_CHAR, so the final filter drops the key
        // unless it also has a key code.
        if (unicode == 0x0000)
        {
            // Undefined unicode characters
            unicode = UNDEFINED_CHAR;
        }
        else if (e.isControlDown())
        {
            // Map control-modified punctuation to the matching ASCII control
            // characters
            if (unicode == '@')
            {
                // Control-@
                unicode = 0x0000;
                javaKeyCode = KeyEvent.VK_UNDEFINED;
            }
            else if (unicode == '[')
            {
                // Control-[
                unicode = 0x001B;
                javaKeyCode = KeyEvent.VK_OPEN_BRACKET;
            }
            else if (unicode == '\\')
            {
                // Control-\ (Ctrl-Backslash)
                unicode = 0x001C;
                javaKeyCode = KeyEvent.VK_BACK_SLASH;
            }
            else if (unicode == ']')
            {
                // Control-]
                unicode = 0x001D;
                javaKeyCode = KeyEvent.VK_CLOSE_BRACKET;
            }
            else if (unicode == '^')
            {
                // Control-^
                unicode = 0x001E;
                javaKeyCode = KeyEvent.VK_UNDEFINED;
            }
            else if (unicode == '_')
            {
                // Control-_
                unicode = 0x001F;
                javaKeyCode = KeyEvent.VK_UNDEFINED;
            }
        }
        else if (unicode == 0x0000)
        {
            // Undefined unicode characters
            unicode = UNDEFINED_CHAR;
        }

        // On Windows, send a press ahead of a Print Screen release
        if (Platform.getPlatform() == Platform.WINDOWS
            && !keyDown && javaKeyCode == KeyEvent.VK_PRINTSCREEN)
        {
            // On Windows, a release of Print Screen is preceded by a synthetic press with the same
            // code and character, so the receiver always gets a press/release pair for it.
            fireKeyInput(true, javaKeyCode, unicode);
        }

        // Send the key input event to interested listeners
        fireKeyInput(keyDown, javaKeyCode, unicode);
    }

    /**
     * Last filter before the key listener: events with neither a key code nor a character are
     * dropped, and keypad digits and operators lose their character, so e.g. VK_NUMPAD5 with '5'
     * is sent as VK_NUMPAD5 with UNDEFINED_CHAR.
     */
    protected void fireKeyInput(boolean keyDown, int javaKeyCode, char unicode)
    {
        if (keyLst == null)
        {
            return;
        }

        // Force key codes for event into valid ranges
        if (javaKeyCode == KeyEvent.VK_UNDEFINED)
        {
            // Undefined Java key codes
            javaKeyCode = KeyEvent.VK_UNDEFINED;
        }
        // With no key code, the character alone decides: UNDEFINED_CHAR means there is nothing to
        // send.
        if (javaKeyCode == KeyEvent.VK_UNDEFINED)
        {
            // If the key has no unicode character translation, then we ignore it
            if (unicode == UNDEFINED_CHAR)
            {
                return;
            }
        }
        else
        {
            // Keypad numeric and symbol keys are sent by key code only, without
            // a character
            switch (javaKeyCode)
            {
                // The keypad keys are sent by key code only, so the receiver sees which key was
                // pressed rather than a typed character.
                case KeyEvent.VK_NUMPAD0:
                case KeyEvent.VK_NUMPAD1:
                case KeyEvent.VK_NUMPAD2:
                case KeyEvent.VK_NUMPAD3:
                case KeyEvent.VK_NUMPAD4:
                case KeyEvent.VK_NUMPAD5:
                case KeyEvent.VK_NUMPAD6:
                case KeyEvent.VK_NUMPAD7:
                case KeyEvent.VK_NUMPAD8:
                case KeyEvent.VK_NUMPAD9:
                case KeyEvent.VK_DIVIDE:
                case KeyEvent.VK_MULTIPLY:
                case KeyEvent.VK_SUBTRACT:
                case KeyEvent.VK_ADD:
                case KeyEvent.VK_DECIMAL:
                {
                    unicode = UNDEFINED_CHAR;
                    break;
                }
            }
        }

        // Send the key input event to interested listeners
        try
        {
            // A listener failure is logged and not passed on to the AWT handler that called this.
            keyLst.keyInput(
                    new KeyInputEvent(this, unicode, javaKeyCode, keyDown));
        }
        catch (Throwable ex)
        {
            Debug.exception(this, "fireKeyInput", ex, true);
        }
    }

    public void addMouseMoveListener(MouseMoveListener listener)
    {
        if (mouseLst != null)
        {
            throw new RuntimeException("Too many Mouse Move Listeners.");
        }

        mouseLst = listener;
    }

    public void removeMouseMoveListener(MouseMoveListener listener)
    {
        if (mouseLst == listener)
        {
            mouseLst = null;
        }
    }

    /**
     * Converts a panel position to host coordinates by adding the region origin, e.g. panel (10,
     * 20) with the region at (100, 50) becomes (110, 70); region must already be set by
     * canvasDefined.
     */
    protected void fireMouseMoved(MouseEvent e)
    {
        if (mouseLst == null)
        {
            return;
        }
        int x = e.getX() + region.x;
        int y = e.getY() + region.y;
        // Points outside the host region are dropped without updating lastX/lastY.
        if (!region.contains(x, y))
        {
            return;
        }
        lastX = x;
        lastY = y;
        // Schedules the timer only when none is pending, so many moves within MOUSE_INTERVAL (50
        // ms) send one update carrying the last position.
        if (!mouseTimer.isScheduled())
        {
            mouseTimer.scheduleIn(MOUSE_INTERVAL);
        }
    }

    public void addScrollWheelListener(ScrollWheelListener listener)
    {
        if (scrollLst != null)
        {
            throw new RuntimeException("Too many Scroll Wheel Listeners.");
        }
        scrollLst = listener;
    }

    public void removeScrollWheelListener(ScrollWheelListener listener)
    {
        if (scrollLst == listener)
        {
            scrollLst = null;
        }
    }

    /**
     * Passes the signed wheel rotation through unchanged; a zero rotation sends nothing.
     */
    public void fireScrollWheel(CMouseWheelEvent ev)
    {
        if (scrollLst == null)
        {
            return;
        }
        int rot = ev.getWheelRotation();
        if (rot == 0)
        {
            return;
        }
        try
        {
            scrollLst.scrollWheelMoved(new ScrollWheelEvent(this, rot));
        }
        catch (Throwable ex)
        {
            Debug.exception(this, "fireScrollWheel", ex, true);
        }
    }

    /**
     * Purge any cached history (if any) from the display.  This is to be
     * invoked when the host has marked the screen purge bit in a screen
     * transmission.
     */
    public void purgeHistory()
    {
        // Clears the decoder's cached tiles and erases the displayed pixels under one lock, then
        // repaints outside it and only while repaints are allowed.
        Debug.lockEnter(this, "purgeHistory", "AppShare display lock", this);
        try
        {
            synchronized (this)
            {
                // Purge all cached tiles from the decoder
                if (decoder != null)
                {
                    decoder.purgeHistory();
                }

                // Clear out the display image
                if (src != null)
                {
                    src.erase();
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "purgeHistory", "AppShare display lock", this);
        }

        if (!allowRepaints)
        {
            return;
        }

        // Repaint the empty display area
        if (Debug.getDebugFlag("vclass.repaintThread").show() &&
            !SwingUtilities.isEventDispatchThread())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    repaint();
                }
            });
        }
        else
        {
            repaint();
        }

    }

    /**
     * Does nothing before a canvas is defined; getCacheSize reports 0 in that case.
     */
    public void setCacheSize(int newSize)
    {
        if (decoder != null)
        {
            decoder.setCacheSize(newSize);
        }
    }

    public int getCacheSize()
    {
        return (decoder != null ? decoder.getCacheSize() : 0);
    }

    /**
     * Timer callback, also called directly by fireButtonInput, that sends lastX/lastY in host
     * coordinates; a listener exception is logged rather than passed on to the timer.
     */
    public void run()
    {
        try
        {
            mouseLst.mouseMoved(new MouseMoveEvent(this, lastX, lastY));
        }
        catch (Exception ex)
        {
            Debug.exception(this, "sendMouseMotionInfo", ex, true);
        }
    }

    /**
     * Wraps the listener in a proxy made by the wheel proxy factory and passes the proxy to
     * addMouseWheelListener by reflection; with no reflective method or a null proxy there is no
     * wheel support and nothing is installed, and invoke failures are only logged.
     */
    private void installMouseWheelListener(CMouseWheelListener l)
    {
        if (addMouseWheelListenerMethod != null)
        {
            Object proxy = wheelListenerFactory.createListenerProxy(l);
            if (proxy == null)
            {
                return;
            }
            Object [] args = {proxy};
            try
            {
                addMouseWheelListenerMethod.invoke(this, args);
            }
            catch (Throwable t)
            {
                Debug.message(this, "installMouseWheelListener",
                              Debug.getStackTrace(t));
            }
        }
    }

    /**
     * Gets the proxy the factory holds for this listener and removes it by reflection in the same
     * way; a null proxy means nothing was installed.
     */
    private void uninstallMouseWheelListener(CMouseWheelListener l)
    {
        if (removeMouseWheelListenerMethod != null)
        {
            Object proxy = wheelListenerFactory.removeListenerProxy(l);
            if (proxy == null)
            {
                return;
            }
            Object [] args = {proxy};
            try
            {
                removeMouseWheelListenerMethod.invoke(this, args);
            }
            catch (Throwable t)
            {
                Debug.message(this, "installMouseWheelListener",
                              Debug.getStackTrace(t));
            }
        }
    }

    /**
     * Does nothing unless the state actually changes. Enabling registers the panel as its own key,
     * mouse, motion and wheel listener and shows the controller cursor; disabling reverses both.
     * Either way, modifier and button state and the trigger keys are reset, so trigger keys must
     * be defined again after each change, and then the InputEnabledListener is told.
     */
    public void enableInput(boolean enable)
    {
        if (inputEnabled != enable)
        {
            inputEnabled = enable;

            if (inputEnabled)
            {
                // Listen to input events
                addKeyListener(this);
                addMouseListener(this);
                addMouseMotionListener(this);
                installMouseWheelListener(this);

                // Use the controller cursor
                setCursor(controllerCursor);
            }
            else
            {
                // Use no cursor
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                // Stop listening to input events
                removeKeyListener(this);
                removeMouseListener(this);
                removeMouseMotionListener(this);
                uninstallMouseWheelListener(this);
            }

            // Tracked modifiers are cleared without sending releases, so the next observation that
            // differs from false produces a fresh press.
            shift = false;
            control = false;
            alt = false;
            meta = false;
            button[0] = false;
            button[1] = false;
            button[2] = false;

            triggerKeys.clear();

            fireInputEnabled(enable);
        }
    }

    /**
     * Replaces the trigger table with the given strokes that have a trigger defined, each keyed by
     * its trigger modifiers in the upper 16 bits and its key code in the lower bits, as keyPressed
     * builds the lookup key. Elements that are not SimulatedKeyStroke throw ClassCastException.
     */
    public void defineTriggerKeys(Collection keys)
    {
        // Clear any existing trigger keys
        triggerKeys.clear();

        // Add the new ones
        for (Iterator it = keys.iterator(); it.hasNext(); )
        {
            SimulatedKeyStroke stroke = (SimulatedKeyStroke) it.next();
            if (stroke.isTriggerKeyDefined())
            {
                triggerKeys.add(new TriggerKey(stroke));
            }
        }
    }

    /**
     * Runs the setup on the event thread and waits for it, so the new region, decoder and image
     * are in place before the caller continues; with a non-empty region the image is sized to it,
     * otherwise it is left null.
     */
    public void canvasDefined(final CanvasDefinitionEvent e)
    {
        Debug.swingInvokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    Debug.lockEnter(this, "canvasDefined",
                                    "AppShare display lock",
                                    this);
                    synchronized (AppSharingObserverPanel.this)
                    {
                        // The 15-bit colour supplies both the decoder's colour argument and the
                        // panel background.
                        short rgb15 = e.getColor();
                        int argb, chnl;
                        Color bg;

                        // Make area region
                        region = new Rectangle(
                                e.getX(),
                                e.getY(),
                                e.getWidth(),
                                e.getHeight());

                        // Create new decoder
                        decoder = new AppShareTileDecoder(
                                -1,
                                e.getHistoryCount(),
                                rgb15);
                        // Reusable tile buffer of 256 pixels (16x16) that tilesEncoded decodes
                        // each tile into.
                        decoderTile = new AppShareTile(0, 0, new int[256]);

                        // reset statistics
                        totalTileBytes = 0;
                        numTileMsgs = 0;

                        // Create background from 15-bit color value
                        argb = 0xff000000;
                        // Expands each 5-bit channel i (bits 5i..5i+4) to 8 bits with (c << 3) |
                        // (c >> 2), so 31 becomes 255 and 16 becomes 132, and places it in byte i
                        // under a fixed opaque alpha; 0x7FFF therefore gives 0xFFFFFFFF.
                        for (int i = 0; i < 3; ++i)
                        {
                            chnl = (rgb15 >> (i * 5)) & 0x1f;
                            chnl = (chnl << 3) | (chnl >> 2);
                            argb |= chnl << (i * 8);
                        }
                        bg = new Color(argb);
                        setBackground(bg);

                        // If it's an empty region, then make image the same way
                        if (region.isEmpty())
                        {
                            // Empty
                            src = null;
                            // With no image, paintComponent simply clears the panel.
                            img = null;
                            imgRect = null;
                        }
                        else
                        {
                            // Non-empty
                            src = new TileImageSource(region, bg);
                            img = createImage(src);
                            // imgRect shares the region object, so both describe the same area
                            // until the next change.
                            imgRect = region;//  snapshot

                            // Source is defined; begin image acquistion
                            src.frameComplete();
                        }

                        // The region size has changed, so the fit factor is recomputed while the
                        // lock is still held.
                        if (scaleToFit)
                        {
                            computeScalingLocked();
                        }
                    }
                }
                finally
                {
                    Debug.lockLeave(this, "canvasDefined",
                                    "AppShare display lock",
                                    this);
                }
            }
        });
    }

    /**
     * Returns true at once when the area is unchanged. An empty area drops the image; otherwise a
     * new source and image are built, the pixels shared with the old region are copied in, and the
     * fields are swapped under the lock. An interrupt at any checkpoint restores the old region
     * and returns true, and the result is otherwise whether the image was built and the pixel copy
     * succeeded.
     */
    public boolean areaChanged(Rectangle area)
    {
        // Shortcut check
        if (region.equals(area))
        {
            return (true);
        }

        boolean imageOK = true;
        Image oldImg = img;  // save so can be freed
        Rectangle oldRegion = region;  // for getting hostCursorPos
        region = new Rectangle(area);

        // If it's empty, then just make it empty; we don't need to worry about
        // grabbing image or anything like that.
        if (area.isEmpty())
        {
            // For an empty area the origin is forced to (0, 0) and the image fields are cleared;
            // the cursor offsets below are computed against that origin.
            try
            {
                Debug.lockEnter(this, "areaChanged",
                                "AppShare display lock",
                                this);
                synchronized (AppSharingObserverPanel.this)
                {
                    // locked as a precaution...
                    region.x = region.y = 0;
                    src = null;
                    img = null;
                    imgRect = null;

                    // correct the cursor location
                    int deltaX = oldRegion.x - region.x;
                    int deltaY = oldRegion.y - region.y;
                    // The cursor is stored relative to the region, so moving the origin shifts it
                    // the other way: e.g. origin (100, 50) to (80, 50) moves a cursor at (10, 10)
                    // to (30, 10), over the same host pixel.
                    hostCursorPos.translate(deltaX, deltaY);
                    hostCursorRect.translate(deltaX, deltaY);

                    if (scaleToFit)
                    {
                        computeScalingLocked();
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "areaChanged",
                                "AppShare display lock",
                                this);
            }

            if (oldImg != null)
            {
                // The old image is flushed outside the lock, after no field refers to it any more.
                oldImg.flush(); // release its resources now
            }
            return (true);
        }

        if (AppShareDebug.AOI.show())
        {
            Debug.message(this, "areaChanged", "New area = " + region);
        }

        /*
        /* Not empty.  Work hard to re-use as much of old tile image as possible.
        */
        
        // Make new tile image source
        TileImageSource neoSrc =
                new TileImageSource(region, getBackground());
        Image neoImg = null;
        
        // Following createImage can take time; therefore we do a check for
        // thread interrupt after it
        try
        {
            // Image creation failure returns false before any copying or swapping happens.
            neoImg = createImage(neoSrc);
        }
        catch (Throwable t)
        {
            Debug.exception(this, "areaChanged", t, true,
                            "Creating new image from new TileImageSource");
            return (false);
        }
        
        /*
        /* Image creation can be lengthy, so check whether we were
        /* interrupted here.
        */
        if (Thread.interrupted())
        {
            // Interrupted after the new image was made: the new image is abandoned, the old region
            // is restored and the old image stays displayed.
            region = oldRegion;
            return (true);
        }
        
        // Grab the intersection with the existing area
        Rectangle retain = oldRegion.intersection(area);
        int[] pixels = null;
        if (!retain.isEmpty())
        {
            // Grab center of existing region if there is an intersection
            try
            {
                // Create a temporary image
                Image tmpImg = createImage(oldRegion.width, oldRegion.height);
                if (tmpImg == null)
                {
                    Debug.message(
                            this, "areaChanged",
                            "No off-screen image for drawing: " + oldRegion.width +
                            "x" + oldRegion.height + " from " + this);
                }
                else
                {
                    // Stays false until grabPixels succeeds, so an exception or interrupt in
                    // between reports the copy as failed.
                    imageOK = false;

                    // Paint existing image to temporary image
                    Graphics gc = tmpImg.getGraphics();
                    gc.drawImage(oldImg, 0, 0, null);
                    gc.dispose();

                    /*
                    /* Image drawing can occupy the CPU for a while, so we do a
                    /* thread interrupt check here.
                    */
                    if (Thread.interrupted())
                    {
                        region = oldRegion;
                        return (true);
                    }

                    // Grab the contents of the intersection
                    Rectangle grabArea = new Rectangle(retain);
                    // Moves the overlap into the old image's own coordinates, e.g. overlap (120,
                    // 60, 50, 40) with the old region at (100, 50) is read from (20, 10).
                    grabArea.translate(-oldRegion.x, -oldRegion.y);
                    pixels = new int[retain.width * retain.height];
                    PixelGrabber grab = new PixelGrabber(
                            tmpImg, grabArea.x, grabArea.y,
                            grabArea.width, grabArea.height,
                            pixels, 0, grabArea.width);
                    // grabPixels blocks until the pixels arrive or the grab fails, and its result
                    // becomes this method's return value.
                    imageOK = grab.grabPixels();
                    tmpImg.flush();
                }
            }
            catch (Throwable ex)
            {
                Debug.exception(this, "areaChanged", ex, true,
                                "Grab failed: " + retain + " from " + oldRegion);
                imageOK = false;
            }
            if (!imageOK)
            {
                Debug.message(
                        this, "areaChanged",
                        "Grab failed: " + retain + " from " + oldRegion);
            }
        }
        
        /*
        /* Grab can take a while on slow machines, so we do a thread interrupt
        /* check here.
        */
        if (Thread.interrupted())
        {
            region = oldRegion;
            return (true);
        }
        
        // Feed the pixels to the source
        if (pixels != null && imageOK)
        {
            // Passes the overlap rectangle, in host coordinates, with its row-major pixels to the
            // new source; a failed or skipped grab leaves the new image without the old content.
            neoSrc.setPixels(retain, pixels);
        }
        
        // Now activate the new source
        try
        {
            Debug.lockEnter(this, "areaChanged", "AppShare display lock", this);
            synchronized (AppSharingObserverPanel.this)
            {
                // correct the cursor location
                hostCursorPos.translate(
                        oldRegion.x - region.x,
                        oldRegion.y - region.y);
                hostCursorRect.translate(
                        oldRegion.x - region.x,
                        oldRegion.y - region.y);

                // The new source, image and region snapshot become visible to painting and
                // decoding together under the lock.
                src = neoSrc;
                img = neoImg;
                imgRect = region; // snapshot

                if (scaleToFit)
                {
                    computeScalingLocked();
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "areaChanged", "AppShare display lock", this);
        }

        if (oldImg != null)
        {
            oldImg.flush();

        } // release its resources now

        // Return based on image acquistion success indicator
        return (imageOK);
    }

    /**
     * Returns a copy, so callers cannot change the live region.
     */
    public Rectangle getArea()
    {
        return (new Rectangle(region));
    }

    /**
     * Takes a copy of the statistics, detaches the image, cursor image and decoder under the lock,
     * then flushes and purges them outside it and repaints. With decoder null, a tilesEncoded call
     * running at the same time returns at its next per-tile check.
     */
    public void shutdown()
    {
        // grab current image, decoder and statistics
        Image oldImg = null;
        Image oldCursorImg = null;
        AppShareTileDecoder oldDecoder = null;
        StringBuffer statusMsg = null;
        Debug.lockEnter(this, "shutdown", "AppShare display lock", this);
        try
        {
            synchronized (AppSharingObserverPanel.this)
            {
                // locked as a precaution...

                // get any (final) statistics
                if (AppShareDebug.STATS.show())
                {
                    statusMsg = new StringBuffer(512);
                    if (decoder != null)
                    {
                        decoder.showHistogramData();
                        statusMsg.append(decoder.getStats());
                    }
                    if (numTileMsgs > 0)
                    {
                        if (statusMsg.length() > 0)
                        {
                            statusMsg.append("\n");
                        }
                        // Average rounded to one decimal: 1005 bytes over 4 messages gives (10050
                        // + 2) / 4 = 2513, shown as 251.3.
                        statusMsg.append("Avg tile bytes/msg: " +
                                ((totalTileBytes * 10 + numTileMsgs / 2) / numTileMsgs /
                                10.0));
                    }
                }

                // destroy display image
                oldImg = img;
                oldCursorImg = hostCursorImg;
                oldDecoder = decoder;

                // Clearing region means cursor and mouse events that read it need a new
                // canvasDefined first.
                region = null;
                src = null;
                img = null;
                imgRect = null;
                hostCursorImg = null;
                decoder = null;

                // reset statistics
                totalTileBytes = 0;
                numTileMsgs = 0;
                decoderTile = null;
            }
        }
        finally
        {
            Debug.lockLeave(this, "shutdown", "AppShare display lock", this);
        }

        if (oldImg != null)
        {
            oldImg.flush();

        } // free cached off-screen bitmap
        if (oldCursorImg != null)
        {
            oldCursorImg.flush();
        }
        if (oldDecoder != null)
        {
            oldDecoder.purgeHistory();
        }

        if (statusMsg != null && statusMsg.length() > 0)
        {
            Debug.message(this, "shutdown", statusMsg.toString());
        }

        // force immediate repaint
        if (Debug.getDebugFlag("vclass.repaintThread").show() &&
            !SwingUtilities.isEventDispatchThread())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    repaint();
                }
            });
        }
        else
        {
            repaint();
        }
    }

    public void cursorChanged(CursorChangeEvent e)
    {
        // Switches the host cursor to a stored definition, or to the default image when the index
        // is out of range or undefined, and repaints the old and new cursor areas so the old
        // cursor is erased.
        int cursorDefnIdx = e.getIndex();
        if (cursorDefnIdx >= 0 && cursorDefnIdx < cursorDefnVec.length &&
            cursorDefnVec[cursorDefnIdx] != null)
        {
            Debug.lockEnter(this, "cursorChanged",
                            "AppShare display lock", this);
            synchronized (AppSharingObserverPanel.this)
            {
                Rectangle prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);
                CursorDefn cursorDefn = cursorDefnVec[cursorDefnIdx];
                // The image's top-left is the position minus the hotspot, e.g. position (50, 40)
                // with hotspot (3, 2) and a 16x16 image gives (47, 38, 16, 16).
                hostCursorRect.setBounds(
                        hostCursorPos.x - cursorDefn.hotspotX,
                        hostCursorPos.y - cursorDefn.hotspotY,
                        cursorDefn.width,
                        cursorDefn.height);
                hostCursorImg = cursorDefn.image;
                repaintArea(prevCursorRect);
                repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
            }
            Debug.lockLeave(this, "cursorChanged", "AppShare display lock",
                            this);
        }
        else
        {
            Debug.lockEnter(this, "cursorChanged",
                            "AppShare display lock", this);
            synchronized (AppSharingObserverPanel.this)
            {
                Rectangle prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);
                // The default image has no hotspot, so its top-left sits at the cursor position.
                hostCursorRect.setBounds(
                        hostCursorPos.x,
                        hostCursorPos.y,
                        dftCursorImg.getWidth(null),
                        dftCursorImg.getHeight(null));
                hostCursorImg = dftCursorImg;
                repaintArea(prevCursorRect);
                repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
            }
            Debug.lockLeave(this, "cursorChanged", "AppShare display lock",
                            this);
        }
    }

    public void cursorDefined(CursorDefinitionEvent e)
    {
        // Stores or replaces the cursor definition at an index and makes it the current host
        // cursor at once; invalid indexes, negative sizes, missing pixels and pixel arrays too
        // short for the size are ignored.
        int cursorDefnIdx = e.getIndex();
        int cursorWidth = e.getWidth();
        int cursorHeight = e.getHeight();
        int hotspotX = e.getHotspotX();
        int hotspotY = e.getHotspotY();
        short[] pixels = e.getPixels16();

        // The size product is computed in long so large sizes cannot overflow: 70000 x 70000 is
        // 4.9 billion in long, which exceeds any array length and is rejected.
        if (cursorDefnIdx < 0 || cursorDefnIdx >= cursorDefnVec.length ||
            cursorWidth < 0 || cursorHeight < 0 || pixels == null ||
            (long) cursorWidth * (long) cursorHeight > pixels.length)
        {
            return;
        }

        int pixelCnt = cursorWidth * cursorHeight;
        int[] cursorPix = new int[cursorWidth * cursorHeight];
        int cursorPixIdx = 0;
        for (int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
        {
            short pixel15 = pixels[pixelIdx];
            // A pixel whose top bit is set (a negative short) becomes fully transparent; the rest
            // are expanded to ARGB by the decoder's colour expansion.
            cursorPix[cursorPixIdx++] =
                    (pixel15 >= 0
                     ? AppShareTileDecoder.expandColor(pixel15)
                     : 0);
        }

        // See if anything interrupted us
        if (Thread.interrupted())
        {
            // An interrupt here returns before any shared state has been touched.
            return;
        }

        // Get an image to use for the cursor
        MemoryImageSource memImgSrc = new MemoryImageSource(
                cursorWidth, cursorHeight, cursorPix, 0, cursorWidth);
        Image cursorImg = createImage(memImgSrc);

        // Store the new definition (flushing any previous image for this
        // index), make it the current host cursor and repaint the old and new
        // cursor areas
        Debug.lockEnter(this, "cursorDefined", "AppShare display lock",
                        this);
        synchronized (AppSharingObserverPanel.this)
        {
            CursorDefn cursorDefn = cursorDefnVec[cursorDefnIdx];
            if (cursorDefn == null)
            {
                cursorDefn = new CursorDefn();
                cursorDefnVec[cursorDefnIdx] = cursorDefn;
            }
            else
            {
                // The earlier image for this index is flushed before the definition is overwritten
                // in place.
                cursorDefn.image.flush();
            }
            cursorDefn.height = cursorHeight;
            cursorDefn.image = cursorImg;
            cursorDefn.hotspotX = hotspotX;
            cursorDefn.hotspotY = hotspotY;
            cursorDefn.width = cursorWidth;
            Rectangle prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);
            hostCursorRect.setBounds(
                    hostCursorPos.x - hotspotX,
                    hostCursorPos.y - hotspotY,
                    cursorWidth, cursorHeight);
            hostCursorImg = cursorImg;
            repaintArea(prevCursorRect);
            repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
        }
        Debug.lockLeave(this, "cursorDefined", "AppShare display lock",
                        this);
    }

    public void cursorMoved(CursorMoveEvent e)
    {
        // Takes a host position, drops it when outside the region and stores it relative to the
        // region; the whole cursor rectangle moves by the same delta, so its hotspot offset is
        // kept.
        int x = e.getX();
        int y = e.getY();

        if (AppShareDebug.CURSOR.show())
        {
            Debug.message(this, "cursorMoved", " => " + x + "," + y + " " + region);
        }
        if (!region.contains(x, y))
        {
            return;
        }
        x -= region.x;
        y -= region.y;

        // Determine invalid rectangles to repaint
        Rectangle prevCursorRect = null;
        Rectangle newCursorRect = null;
        try
        {
            // Updating our cursor state must be done under a lock to avoid data races
            Debug.lockEnter(this, "cursorMoved", "AppShare display lock",
                            this);
            synchronized (AppSharingObserverPanel.this)
            {
                // If there is no host cursor image yet, use the default cursor
                prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);
                // The first move before any cursor event installs the default image, placed at the
                // old position and then moved with it.
                if (hostCursorImg == null)
                {
                    hostCursorRect.setBounds(
                            hostCursorPos.x,
                            hostCursorPos.y,
                            dftCursorImg.getWidth(null),
                            dftCursorImg.getHeight(null));
                    hostCursorImg = dftCursorImg;
                }

                // Translate the region of the cursor
                int deltaX = x - hostCursorPos.x;
                int deltaY = y - hostCursorPos.y;
                hostCursorPos.translate(deltaX, deltaY);
                hostCursorRect.translate(deltaX, deltaY);
                newCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);
                // Repainting both the old and new rectangles erases the cursor at its old place
                // and draws it at the new one.
                repaintArea(prevCursorRect);
                repaintArea(newCursorRect);
            }
        }
        finally
        {
            // Don't forget to unlock again
            Debug.lockLeave(this, "cursorMoved", "AppShare display lock",
                            this);
        }
    }

    /**
     * Repaints a rectangle given in panel (scaled) coordinates.
     */
    private void repaintArea(Rectangle area)
    {
        repaintArea(area.x, area.y, area.width, area.height);
    }

    private void repaintArea(final int x, final int y, final int w,
                             final int h)
    {
        // Repaints that are turned off are dropped, not queued; setAllowRepaint(true) repaints
        // everything later.
        if (!allowRepaints)
        {
            return;
        }
        if (GUIDebug.REPAINT_THREAD.show() &&
            !SwingUtilities.isEventDispatchThread())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    repaint(x, y, w, h);
                }
            });
        }
        else
        {
            repaint(x, y, w, h);
        }
    }

    //****************************** TilesEncodingListener implementation ******************************

    public void tilesEncoded(TilesEncodingEvent e)
    {
        // Decodes tile after tile from the buffer into the image source, marks the frame complete,
        // then repaints only the bounding box of the decoded tiles. The decoder and source are
        // re-read under the lock before each tile, so a shutdown between tiles stops decoding and
        // an area change is picked up mid-buffer.
        byte[] buffer = e.getEncoding();
        int bufLen = buffer.length;
        int start = 0;
        int nBytes = 0;

        // For automatically updating problem region bounds
        int minX = (region == null ? 65535 : region.x + region.width);
        int minY = (region == null ? 65535 : region.y + region.height);
        int maxX = (region == null ? -1 : region.x) - 1;
        int maxY = (region == null ? -1 : region.y) - 1;

        // Background color..
        Color bg = getBackground();
        int bgRgb32 = bg.getRGB();

        // local copies for the loop
        AppShareTileDecoder localDecoder = null;
        TileImageSource localSrc = null;

        // Allocate temporary Tile
        AppShareTile tile = decoderTile;
        if (tile == null)
        {
            tile = new AppShareTile(0, 0, new int[256]);
        }

        // Create a tile description if in debugging mode
        AppShareTileDesc desc = null;
        if (AppShareDebug.TILE_INFO.show())
        {
            desc = new AppShareTileDesc();
        }
        if (AppShareDebug.STATS.show())
        {
            // Both counters are updated per message, outside the lock.
            totalTileBytes += bufLen;
            ++numTileMsgs;
        }

        for (start = 0; ; )
        {
            int orig = -999999;
            int tileOff = start; // for displaying

            // check for termination and grab the locked parms
            if (Thread.interrupted())
            {
                // An interrupt stops decoding without marking the frame complete or repainting.
                return;
            }

            // Grab the decoder and image source under the lock
            Debug.lockEnter(this, "tilesEncoded", "AppShare display lock",
                            this);
            try
            {
                synchronized (AppSharingObserverPanel.this)
                {
                    // No decoder means shutdown has run; the remaining bytes are discarded.
                    if (decoder == null)
                    {
                        if (AppShareDebug.TILE_INFO.show())
                        {
                            Debug.message(this, "tilesEncoded",
                                          "Asynchronous termination: discarding " +
                                          (buffer.length - start) + "/" + buffer.length +
                                          " bytes");
                        }
                        return;
                    }
                    localDecoder = decoder;
                    localSrc = src;
                }
            }
            finally
            {
                Debug.lockLeave(this, "tilesEncoded", "AppShare display lock",
                                this);
            }

            // Decode the next tile in the buffer
            nBytes = localDecoder.decodeTileDefn(buffer, start, bufLen, desc, tile);
            // decodeTileDefn returns how many bytes it consumed; zero or less ends the loop, and
            // any bytes left over are reported after the repaint.
            if (nBytes <= 0)
            {
                break;
            }
            // The tile's row and column count 16-pixel tiles in host coordinates, so row 3, column
            // 5 starts at (80, 48).
            start += nBytes;

            // Update the tile image
            int x = tile.col * 16, y = tile.row * 16, w = 16, h = 16;
            if (AppShareDebug.TILE_INFO.show())
            {
                // Debug only: looks up the decoded tile definition in the decoder's history and
                // shows the result as the cache entry.
                orig = localDecoder.getHistory().lookupDuplicate(desc.defn);
                Debug.message("Decoded @ " + tileOff + " " + nBytes +
                              " byte type " + AppShareTileDefn.typeName(desc.defn.type) +
                              " tile at " + tile.row + "," + tile.col + " global=[" + x +
                              "," + y + "] window=[" + (x - region.x) + "," +
                              (y - region.y) + "]" + " cache=" + orig);
            }

            // With an empty region there is no source; decoding still runs so the whole buffer is
            // consumed.
            if (localSrc != null)
            {
                localSrc.setTile(tile, false);
            }

            // Update repaint bounds
            if (y < minY)
            {
                minY = y;
            }
            if (x < minX)
            {
                minX = x;
            }
            // The max bounds are exclusive (x + w). The clamp below limits them to the right and
            // bottom edges of the region.
            if (y + h > maxY)
            {
                maxY = y + h;
            }
            if (x + w > maxX)
            {
                maxX = x + w;
            }
        }

        // Marks the frame complete on whichever source is current now, which may be newer than the
        // one the tiles were written to.
        Debug.lockEnter(this, "tilesEncoded", "AppShare display lock", this);
        try
        {
            synchronized (AppSharingObserverPanel.this)
            {
                if (src != null)
                {
                    src.frameComplete();
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "tilesEncoded", "AppShare display lock", this);
        }

        // Repaint the display area altered.
        minX -= region.x;
        // Converts the box to region-relative coordinates and clamps it to the region, e.g. region
        // (100, 50, 200, 100) with a tile at host x 96..111 gives minX -4 clamped to 0 and maxX
        // 12.
        minY -= region.y;
        maxX -= region.x;
        maxY -= region.y;
        if (maxX > region.width)
        {
            maxX = region.width;
        }
        if (maxY > region.height)
        {
            maxY = region.height;
        }
        if (minX < 0)
        {
            minX = 0;
        }
        if (minY < 0)
        {
            minY = 0;
        }

        if (scaleToFit)
        {
            // Minimums are floored and maximums ceiled after scaling so partly covered pixels are
            // repainted, e.g. 13..27 at scale 0.5 becomes 6..14.
            int x1 = minX;
            int y1 = minY;
            int x2 = maxX;
            int y2 = maxY;

            // Safety measure: push the scaled bounds outward
            minX = (int) Math.floor((double) minX * scale);
            minY = (int) Math.floor((double) minY * scale);
            maxX = (int) Math.ceil((double) maxX * scale);
            maxY = (int) Math.ceil((double) maxY * scale);

            if (AppShareDebug.SCALE.show())
            {
                Debug.message("Scaled repaint bounds: [" + x1 + "," + y1 + "] .. [" +
                              x2 + "," + y2 + "] by " + scale + " => [" + minX + "," +
                              minY + "] .. [" + maxX + "," + maxY + "]");
            }
        }
        repaintArea(minX, minY, maxX - minX, maxY - minY);
        // Bytes left after the decoder stopped raise an exception, after the decoded part has
        // already been repainted.
        if (start < bufLen)
        {
            // This should not happen -- if it does, it's probably a coding error
            throw new RuntimeException("Unprocessed tile encoding data left " +
                                       "over: " + (bufLen - start) + " bytes");
        }
    }

    /**
     * Each tilesEncoded call draws its tiles right away, so nothing is held back to flush.
     */
    public void flushBufferedTiles(TilesEncodingEvent e)
    {
        // No bufferred tiles!
    }

    //****************************** KeyListener implementation ******************************

    public boolean isManagingFocus()
    {
        // Returning true asks Swing to deliver focus traversal keys such as Tab to this panel
        // instead of moving focus.
        return true;
    }

    public void keyPressed(KeyEvent e)
    {
        if (AppShareDebug.KEYS.show())
        {
            Debug.message(this, "keyPressed",
                          "code=" + e.getKeyCode() + " " +
                          KeyEvent.getKeyText(e.getKeyCode()) +
                          " glyph=0x" + Integer.toHexString(e.getKeyChar() & 0xffff) +
                          (Character.isISOControl(e.getKeyChar()) ? " " :
                           " '" + e.getKeyChar() + "'") +
                          " modifiers=" + KeyEvent.getKeyModifiersText(e.getModifiers()));
        }

        // The event is consumed even while input is disabled, so local components never act on
        // keys typed into the panel.
        e.consume();
        if (inputEnabled)
        {
            // Lookup key built like TriggerKey.getKey: e.g. CTRL_MASK (2) with VK_F1 (0x70) gives
            // 0x20070.
            int key = (e.getModifiers() << 16) | e.getKeyCode();
            TriggerKey trigger = (TriggerKey) triggerKeys.get(key);
            // A trigger press sends the mapped stroke as a full press and release instead of the
            // original key; keyReleased then swallows the trigger's release.
            if (trigger != null)
            {
                // Identity match of key code and modifiers
                simulateKey(this, trigger.send.getKeyCode(),
                            trigger.send.getKeyModifiers());
            }
            else if (updateModifiers(true, e))
            {
                // updateModifiers returns false for Caps Lock, Num Lock and repeated presses of a
                // held modifier, and those are not forwarded.
                fireKeyInput(true, e);
            }
        }
    }

    public void keyReleased(KeyEvent e)
    {
        if (AppShareDebug.KEYS.show())
        {
            Debug.message(this, "keyReleased",
                          "code=" + e.getKeyCode() + " " +
                          KeyEvent.getKeyText(e.getKeyCode()) +
                          " glyph=0x" + Integer.toHexString(e.getKeyChar() & 0xffff) +
                          (Character.isISOControl(e.getKeyChar()) ? " " :
                           " '" + e.getKeyChar() + "'") +
                          " modifiers=" + KeyEvent.getKeyModifiersText(e.getModifiers()));
        }

        e.consume();
        if (inputEnabled)
        {
            // The release lookup uses the same key as the press, so a trigger's release sends
            // nothing.
            int key = (e.getModifiers() << 16) | e.getKeyCode();
            TriggerKey trigger = (TriggerKey) triggerKeys.get(key);
            if (trigger == null)
            {
                if (updateModifiers(false, e))
                {
                    // No trigger defined for this
                    fireKeyInput(false, e);
                }
            }
        }
    }

    /**
     * Sends one press and release through keyPressed and keyReleased with the given modifiers;
     * updateModifiers synthesizes any missing modifier presses, and afterwards the earlier
     * modifier state is put back. E.g. CTRL_MASK with no keys held sends Ctrl down, the key down
     * and up, then Ctrl up.
     */
    public void simulateKey(Component src, int code, int mods)
    {
        if (!inputEnabled)
        {
            return;
        }
        if (src == null)
        {
            src = this;
        }
        long t0 = System.currentTimeMillis();

        // Remember the local modifier state
        int oldMods = getModState();
        // The character is zero, so updateModifiers takes its branch that reads the modifiers from
        // the event's mask.
        keyPressed(new KeyEvent(src, KeyEvent.KEY_PRESSED, t0, mods, code,
                                (char) 0x0000));
        keyReleased(new KeyEvent(src, KeyEvent.KEY_RELEASED, t0, mods, code,
                                 (char) 0x0000));

        // If state changed, then restore it to what it was before
        if (getModState() != oldMods)
        {
            // setModState sends the modifier presses or releases that are needed to reach the
            // saved state.
            setModState(oldMods);
        }
    }

    /**
     * Updates the tracked modifiers for a key event and returns whether the event should be
     * forwarded. A modifier key is forwarded only when its state changes; for other keys the
     * letter case decides Shift, so with Caps Lock on, an 'A' typed without Shift gets a synthetic
     * Shift press first.
     */
    private boolean updateModifiers(boolean press, KeyEvent e)
    {
        int code = e.getKeyCode();
        char ch = e.getKeyChar();

        // If CapsLock or NumLock, don't use
        if (code == KeyEvent.VK_CAPS_LOCK || code == KeyEvent.VK_NUM_LOCK)
        {
            return (false);
        }

        // If it's a modifier key itself, then remember its state
        if (code == KeyEvent.VK_SHIFT)
        {
            if (press != shift)
            {
                shift = press;
                return (true);
            }
            return (false);
        }
        if (code == KeyEvent.VK_CONTROL)
        {
            if (press != control)
            {
                control = press;
                return (true);
            }
            return (false);
        }
        if (code == KeyEvent.VK_ALT)
        {
            if (press != alt)
            {
                alt = press;
                return (true);
            }
            return (false);
        }
        if (code == KeyEvent.VK_META)
        {
            if (press != meta)
            {
                meta = press;
                return (true);
            }
            return (false);
        }

        // If it's an upper case character, then assume the shift is down
        if (Character.isUpperCase(ch))
        {
            // The synthetic Shift press is sent before the letter itself is forwarded by the
            // caller.
            if (!shift)
            {
                fireKeyInput(true, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
                shift = true;
            }
            control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
            alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
            meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
        }
        else if (Character.isLowerCase(ch))
        {
            if (shift)
            {
                fireKeyInput(false, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
                shift = false;
            }
            control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
            alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
            meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
        }
        else
        {
            // Otherwise, just update the state as per the key event
            shift = checkMod(e.isShiftDown(), shift, KeyEvent.VK_SHIFT);
            control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
            alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
            meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
        }
        return (true);
    }

    /**
     * Moves each tracked modifier to the state in the mask, sending a press or release for each
     * one that differs.
     */
    private void setModState(int mods)
    {
        shift = checkMod(checkMask(mods, InputEvent.SHIFT_MASK), shift, KeyEvent.VK_SHIFT);
        control = checkMod(checkMask(mods, InputEvent.CTRL_MASK),
                           control, KeyEvent.VK_CONTROL);
        alt = checkMod(checkMask(mods, InputEvent.ALT_MASK), alt, KeyEvent.VK_ALT);
        meta = checkMod(checkMask(mods, InputEvent.META_MASK), meta, KeyEvent.VK_META);
    }

    // Create modifier mask from state of modifier flags
    private int getModState()
    {
        // Packs the tracked flags into an InputEvent mask, e.g. Shift and Ctrl held gives 1 | 2 =
        // 3.
        return (getMaskForFlag(control, InputEvent.CTRL_MASK) |
                getMaskForFlag(shift, InputEvent.SHIFT_MASK) |
                getMaskForFlag(meta, InputEvent.META_MASK) |
                getMaskForFlag(alt, InputEvent.ALT_MASK));
    }

    // Return the mask if the modifier flag is set, otherwise 0
    private int getMaskForFlag(boolean flag, int mask)
    {
        if (flag)
        {
            return (mask);
        }
        return (0);
    }

    // Check if mask indicates key is down
    private boolean checkMask(int flags, int mask)
    {
        return ((flags & mask) != 0);
    }

    /**
     * Sends a synthetic press or release when the observed state differs from the tracked one, and
     * returns the value the caller must store as the new tracked state.
     */
    private boolean checkMod(boolean mod, boolean state, int code)
    {
        if (mod != state)
        {
            fireKeyInput(mod, code, KeyEvent.CHAR_UNDEFINED);

            if (AppShareDebug.KEYS.show())
            {
                Debug.message(this, "checkMod",
                              "Synthesizing modifier key event for " + code + " " +
                              KeyEvent.getKeyText(code) + ": " +
                              (mod ? "pressed" : "released"));
            }
            return (mod);
        }

        return (state);
    }

    public void keyTyped(KeyEvent e)
    {
    }

    //****************************** MouseListener implementation ******************************

    private void scaleMouseEvent(MouseEvent e)
    {
        // adjust the mouse event location to relect the scaled position
        int x = (int) ((double) e.getX() / scale + 0.5);
        // Maps a panel position back to unscaled coordinates by dividing by scale and rounding,
        // then moves the event in place, e.g. at scale 0.5 panel (101, 40) becomes (202, 80); any
        // later listener given this event sees the moved point.
        int y = (int) ((double) e.getY() / scale + 0.5);
        e.translatePoint(x - e.getX(), y - e.getY());
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    //****************************** MouseMotionListener implementation ******************************

    public void mouseDragged(MouseEvent e)
    {

        // Drags are sent as plain moves; the button state is already known from the press.
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }
            fireMouseMoved(e);
        }
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseMoved(MouseEvent e)
    {
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }
            fireMouseMoved(e);
        }
    }

    public void mousePressed(MouseEvent e)
    {
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }

            // Bring the modifier key state in line with the mouse event before
            // sending the button
            boolean wasShifted = shift;
            boolean wasCtrled = control;
            boolean wasMetaed = meta;
            boolean wasAlted = alt;
            shift = checkMod(isShiftDownEx(e), shift, KeyEvent.VK_SHIFT);
            control = checkMod(isControlDownEx(e), control, KeyEvent.VK_CONTROL);
            alt = checkMod(isAltDownEx(e), alt, KeyEvent.VK_ALT);
            meta = checkMod(isMetaDownEx(e), meta, KeyEvent.VK_META);

            // Send mouse down event
            if (AppShareDebug.CURSOR.show())
            {
                Debug.message(this, "mousePressed",
                              "Mouse button " + getWhichButton(e) + " pressed, mod=" +
                              e.getModifiers());
            }
            fireButtonInput(true, e);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }

            if (AppShareDebug.CURSOR.show())
            {
                Debug.message(this, "mousePressed",
                              "Mouse button " + getWhichButton(e) + " released, mod=" +
                              e.getModifiers());
            }
            // Releases send the button without syncing the modifiers again.
            fireButtonInput(false, e);
        }
    }

    public void mouseWheelMoved(CMouseWheelEvent ev)
    {
        if (inputEnabled)
        {
            // Wheel events arrive through the reflective proxy installed by enableInput.
            fireScrollWheel(ev);
        }
    }

    //****************************** JComponent overrides ******************************

    public void paintComponent(Graphics gc)
    {
        // Draws the screen image at the panel origin, scaled either by a Java2D transform or by
        // drawImage's target size, clears the strips the image does not cover, and draws the host
        // cursor over it. Everything runs under the display lock, and failures are logged instead
        // of being thrown into Swing.
        if (gc == null)
        {
            return;
        }

        // Do painting under lock to avoid data races with cursorMoved()
        try
        {
            Debug.lockEnter(
                    this, "paintComponent",
                    "AppShare display lock", this);
            synchronized (this)
            {
                if (img != null && imgRect != null)
                {
                    int imgWidth = imgRect.width;
                    int imgHeight = imgRect.height;
                    int cursorX = 0, cursorY = 0;
                    if (hostCursorPos != null)
                    {
                        cursorX = hostCursorPos.x;
                        cursorY = hostCursorPos.y;
                    }

                    // for scaling, adjust the drawing arguments and the
                    // size of the image that is drawn
                    if (scaleToFit)
                    {
                        // The scaled size decides which strips are cleared and the drawImage
                        // target size; the cursor position is scaled the same way, but its offset
                        // from the hotspot is not.
                        imgWidth = (int) ((double) imgWidth * scale + 0.5);
                        imgHeight = (int) ((double) imgHeight * scale + 0.5);
                        cursorX = (int) ((double) cursorX * scale + 0.5);
                        cursorY = (int) ((double) cursorY * scale + 0.5);
                    }

                    // Clears the strip to the right of the image and then the strip below it, so
                    // stale pixels from a larger image or earlier scale vanish.
                    if (imgWidth < getWidth()) // erase bits not covered
                    {
                        gc.clearRect(imgWidth, 0, getWidth() - imgWidth, getHeight());

                    }
                    if (imgHeight < getHeight()) // erase bits not covered
                    {
                        gc.clearRect(0, imgHeight, getWidth(), getHeight() - imgHeight);

                    }

                    // Draw image

                    // first, apply Java2D scaling transform for those platforms that
                    // support it
                    Object oldTransform = null;
                    // scaleTransform returns the previous transform, or null when the transform
                    // could not be applied; a null result selects the drawImage-with-size path.
                    if (scaleToFit && CompatibleUIUtilities.supportScaleTransform())
                    {
                        oldTransform = CompatibleUIUtilities.scaleTransform(scale,
                                                                            scale,
                                                                            gc);
                    }

                    // then, if either scaling isn't active or we know it was applied
                    // using a Java2D transform, draw the image without scaling adjustments
                    // (since the Java2D transform will apply them)
                    if (scaleToFit && oldTransform == null)
                    {
                        // can't use required Java2D scaling - use plain method
                        gc.drawImage(img, 0, 0, imgWidth, imgHeight, null);
                    }
                    else
                    {
                        // if using Java2D scaling, it will apply scaling effects
                        gc.drawImage(img, 0, 0, null);
                        if (oldTransform != null)
                        {
                            // The saved transform is restored before the cursor is drawn, so the
                            // cursor is not scaled.
                            CompatibleUIUtilities.applyTransform(oldTransform, gc);
                        }
                    }

                    // Draw the cursor image as well
                    if (hostCursorRect != null && hostCursorImg != null)
                    {
                        // Keeps the hotspot offset unscaled, e.g. scale 0.5, position (100, 60),
                        // rectangle (97, 58): drawn at (50 - 3, 30 - 2) = (47, 28).
                        int dx = hostCursorRect.x - hostCursorPos.x;
                        int dy = hostCursorRect.y - hostCursorPos.y;
                        gc.drawImage(hostCursorImg, cursorX + dx, cursorY + dy, null);
                    }
                }
                else
                {
                    // Image is not available: just completely erase the area
                    gc.clearRect(0, 0, getWidth(), getHeight());
                }
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "paintComponent", t, true);
        }
        finally
        {
            Debug.lockLeave(this, "paintComponent", "AppShare display lock", this);
        }
    }

    /**
     * Return the rectangle for the cursor, moved to the scaled hotspot
     * position if scaling is active.  Only the hotspot position is scaled;
     * the cursor keeps its size and its offset from the hotspot.
     *
     * @param globalRect the unscaled cursor rectangle
     * @param hotSpot the unscaled cursor hotspot position
     * @return a scaled rectangle for the cursor.
     */
    private Rectangle scaledCursorRect(Rectangle globalRect, Point hotSpot)
    {
        Rectangle result = new Rectangle(globalRect);
        // Matches where paintComponent draws the cursor: scale 0.5, hotspot (100, 60) and
        // rectangle (97, 58, 16, 16) give (47, 28, 16, 16), so repaints cover the drawn cursor.
        if (scaleToFit)
        {
            // Scale the hotspot position, keep the cursor offset from it
            result.x = (int) ((double) hotSpot.x * scale + 0.5) +
                       (globalRect.x - hotSpot.x);
            result.y = (int) ((double) hotSpot.y * scale + 0.5) +
                       (globalRect.y - hotSpot.y);
        }
        return (result);
    }

    //****************************** Scrollable implementation ******************************

    public Dimension getPreferredScrollableViewportSize()
    {
        return (getPreferredSize());
    }

    public int getScrollableUnitIncrement(Rectangle vis, int orient, int dir)
    {
        // One scroll unit is one 16-pixel tile.
        return (16);  // 16 pixels is tile size
    }

    public int getScrollableBlockIncrement(Rectangle vis, int orient, int dir)
    {
        // Rounds the visible extent down to whole tiles, e.g. a 250-pixel-high view scrolls 240; a
        // view smaller than 16 pixels gives 0.
        return (orient == SwingConstants.VERTICAL ?
                (vis.height / 16) * 16 : (vis.width / 16) * 16);
    }

    public boolean getScrollableTracksViewportWidth()
    {
        // Not tracking the viewport lets an enclosing scroll pane show scroll bars when the panel
        // is larger than its view.
        return (false);
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return (false);
    }
    /**
     * Told of each actual change made by enableInput, after the AWT listeners are swapped and
     * state is reset.
     */
    public interface InputEnabledListener
            extends EventListener
    {
         void inputEnableChanged(boolean enabled);
    }

    /**
     * Trigger table entry, keyed by its stroke's trigger modifiers and key code; keyPressed sends
     * the stroke's simulated key code and modifiers instead of the trigger.
     */
    private static final class TriggerKey implements IntKeyedCollection.Element
    {
        SimulatedKeyStroke send;

        TriggerKey(SimulatedKeyStroke key)
        {
            send = key;
        }

        public int getKey()
        {
            // Modifiers take the upper 16 bits and the key code the lower bits, the same packing
            // keyPressed uses for its lookup.
            return ((send.getTriggerKeyModifiers() << 16) |
                    (send.getTriggerKeyCode()));
        }
    }

    static
    {
        // True only when Platform.getPlatform() returns 2 and the runtime fails the "1.4+" version
        // check.
        BAD_MOUSE_BTNS = (Platform.getPlatform() == 2 &&
                          !Platform.checkJavaVersion("1.4+"));

        // Set up Java 2 / Java 1 mouse button reflection hooks
        int btn1 = 0, btn2 = 0, btn3 = 0;
        try
        {
            // Reads the MouseEvent button constants by reflection so the class also loads where
            // they are absent; all three become 0 in that case.
            Class cls = Class.forName("java.awt.event.MouseEvent");
            Field fld = cls.getField("BUTTON1");
            btn1 = fld.getInt(null);
            fld = cls.getField("BUTTON2");
            btn2 = fld.getInt(null);
            fld = cls.getField("BUTTON3");
            btn3 = fld.getInt(null);
        }
        catch (Throwable t)
        {
            btn1 = btn2 = btn3 = 0;
        }
        BTN_1_ID = btn1;
        BTN_2_ID = btn2;
        BTN_3_ID = btn3;

        // Set up Java 2 extended modifier stuff
        hasExtendedModifiers = true;
        int shiftExtMask = 0;
        int ctrlExtMask = 0;
        int metaExtMask = 0;
        int altExtMask = 0;
        try
        {
            Class cls = Class.forName("java.awt.event.InputEvent");
            Field fld = cls.getField("SHIFT_DOWN_MASK");
            shiftExtMask = fld.getInt(null);
            fld = cls.getField("CTRL_DOWN_MASK");
            ctrlExtMask = fld.getInt(null);
            fld = cls.getField("META_DOWN_MASK");
            metaExtMask = fld.getInt(null);
            fld = cls.getField("ALT_DOWN_MASK");
            altExtMask = fld.getInt(null);
        }
        catch (Throwable t)
        {
            hasExtendedModifiers = false;
            shiftExtMask = ctrlExtMask = metaExtMask = altExtMask = 0;
        }
        SHIFT_EXT_MASK = shiftExtMask;
        CTRL_EXT_MASK = ctrlExtMask;
        META_EXT_MASK = metaExtMask;
        ALT_EXT_MASK = altExtMask;
    }

    static
    {
        // Looks up MouseEvent.getButton and InputEvent.getModifiersEx by reflection; while
        // getButton is null, getWhichButton relies on the SwingUtilities tests alone.
        getButton = null;
        getModifiersEx = null;
        try
        {
            Class[] noArgs = new Class[0];
            Class cls = Class.forName("java.awt.event.MouseEvent");
            getButton = cls.getMethod("getButton", noArgs);
            cls = Class.forName("java.awt.event.InputEvent");
            getModifiersEx = cls.getMethod("getModifiersEx", noArgs);
        }
        catch (Throwable t)
        {
            getButton = null;
        }
    }

    /**
     * One host cursor definition: image, size and the hotspot's offset from the image's top-left;
     * cursorDefined updates an existing instance in place for the same index.
     */
    protected final class CursorDefn
    {
        public int height;
        public int hotspotX;
        public int hotspotY;
        public Image image;
        public int width;
    }

    /**
     * Shared argument array for the reflective no-argument calls.
     */
    private static final Object[] EMPTY_ARG_LIST = new Object[] {};
    private static final int BTN_1_ID;
    private static final int BTN_2_ID;
    private static final int BTN_3_ID;
    private static Method getButton;
    private static final int SHIFT_EXT_MASK;
    private static final int CTRL_EXT_MASK;
    private static final int META_EXT_MASK;
    private static final int ALT_EXT_MASK;
    /**
     * Not final: isModifierKeyDown clears it after a failed reflective call, and from then on
     * every panel uses the fallback path.
     */
    private static boolean hasExtendedModifiers;
    private static Method getModifiersEx;

    /**
     * Maps an event to button 1, 2 or 3: first by comparing getButton's result with the reflected
     * constants, then with the SwingUtilities button tests; an event matching none of them, such
     * as a move with no button held, counts as button 1.
     */
    private static int getWhichButton(MouseEvent e)
    {
        if (getButton != null)
        {
            try
            {
                int which = ((Integer) getButton.invoke(e, EMPTY_ARG_LIST)).intValue();
                if (which == BTN_1_ID)
                {
                    return (1);
                }
                if (which == BTN_2_ID)
                {
                    return (2);
                }
                if (which == BTN_3_ID)
                {
                    return (3);
                }
            }
            catch (Throwable t)
            {
            }
        }

        if (SwingUtilities.isLeftMouseButton(e))
        {
            return (1);
        }
        if (SwingUtilities.isMiddleMouseButton(e))
        {
            return (2);
        }
        if (SwingUtilities.isRightMouseButton(e))
        {
            return (3);
        }
        return (1);
    }

    private boolean isShiftDownEx(MouseEvent ev)
    {
        // Each of these helpers passes the tracked flag as the fallback for the case where the
        // event's bit cannot be trusted.
        return (isModifierKeyDown(ev, InputEvent.SHIFT_MASK, SHIFT_EXT_MASK,
                                  shift));
    }

    private boolean isControlDownEx(MouseEvent ev)
    {
        return (isModifierKeyDown(ev, InputEvent.CTRL_MASK, CTRL_EXT_MASK,
                                  control));
    }

    private boolean isMetaDownEx(MouseEvent ev)
    {
        return (isModifierKeyDown(ev, InputEvent.META_MASK, META_EXT_MASK,
                                  meta));
    }

    private boolean isAltDownEx(MouseEvent ev)
    {
        return (isModifierKeyDown(ev, InputEvent.ALT_MASK, ALT_EXT_MASK,
                                  alt));
    }

    /**
     * Reports whether a modifier is down for a mouse event. With extended modifiers, every bit of
     * the extended mask must be set. Otherwise it reads the plain modifier bits, except where a
     * held or current button shares the bit, in which case the tracked state is returned.
     */
    private boolean isModifierKeyDown(
            MouseEvent ev,
            int mask,
            int extMask,
            boolean cur)
    {
        // If Java 2 extended modifiers are available, use them
        if (hasExtendedModifiers)
        {
            try
            {
                int mods =
                        ((Integer) getModifiersEx.invoke(ev, EMPTY_ARG_LIST)).intValue();
                // The extended masks keep modifier keys apart from buttons, so no button check is
                // needed on this path.
                return ((mods & extMask) == extMask);
            }
            catch (Throwable t)
            {
                // A failed call turns the extended path off and falls through to the plain bits
                // for this and every later event.
                hasExtendedModifiers = false;
            }
        }

        // Otherwise infer the modifier state from the mouse buttons and the plain
        // Java modifier bits.  Where a held button shares its bit with the
        // modifier being asked about, the tracked state is used instead.
        int curBtn = getWhichButton(ev);
        // In the plain masks BUTTON2_MASK equals ALT_MASK and BUTTON3_MASK equals META_MASK, so
        // e.g. a right-button press with Meta tracked as up returns false instead of taking the
        // button's bit for Meta.
        for (int btn = 1; btn <= 3; btn++)
        {
            // A button counts when it is tracked as held or is the button of this event.
            if (button[btn - 1] || btn == curBtn)
            {
                if (btn == 1 && (mask & InputEvent.BUTTON1_MASK) != 0)
                {
                    return (cur);
                }
                else if (btn == 2 && (mask & InputEvent.ALT_MASK) != 0)
                {
                    // The middle button shares its bit with ALT
                    return (cur);
                }
                else if (btn == 3 && (mask & InputEvent.META_MASK) != 0)
                {
                    // The right button shares its bit with META
                    return (cur);
                }
            }
        }

        // This is a simple get of the modifier state
        return ((mask & ev.getModifiers()) == mask);
    }

}
