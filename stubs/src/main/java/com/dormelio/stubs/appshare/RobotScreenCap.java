package com.dormelio.stubs.appshare;

import com.dormelio.compatibility.imageLoading.JNIScreenCap;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;

/**
 * STAND-IN for the native screen capture library of JNIScreenCap (implemented only for classic
 * Mac OS), which the region browser's snapshot of the screen uses: the screens' bounds from the
 * graphics environment and their pixels through java.awt.Robot.
 */
public class RobotScreenCap extends JNIScreenCap
{
    private Robot robot = null;

    public RobotScreenCap()
    {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                robot = new Robot();
            }
        } catch (Exception ex) {
            robot = null;
        }
    }

    protected boolean isCaptureAvailable()
    {
        return robot != null;
    }

    protected void getDesktopArea(Rectangle rect)
    {
        Rectangle[] screens = getDeviceRects();

        rect.setBounds(screens.length > 0 ? screens[0] : new Rectangle());
        for (int i = 1; i < screens.length; i++) {
            rect.add(screens[i]);
        }
    }

    protected Rectangle[] getDeviceRects()
    {
        if (GraphicsEnvironment.isHeadless()) {
            return new Rectangle[0];
        }
        GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        Rectangle[] rects = new Rectangle[devs.length];

        for (int i = 0; i < devs.length; i++) {
            rects[i] = devs[i].getDefaultConfiguration().getBounds();
        }
        return rects;
    }

    protected int getPixelData(int x, int y, int w, int h, int[] pixels)
    {
        if (robot == null || w <= 0 || h <= 0) {
            return 1;
        }
        robot.createScreenCapture(new Rectangle(x, y, w, h)).getRGB(0, 0, w, h, pixels, 0, w);
        return 0;
    }
}
