package com.dormelio.groupware.video.module;

import java.awt.Component;
import java.util.Properties;

/**
 * This interface is needed to support a plugin video module which contains both
 * enumeration and capture capabilities.
 * 
 */

public interface VideoSupport
{
    /**
     * Close the capture device.
     */
    public abstract void close();

    /**
     * Opens a capture device for input.
     * 
     * @param name Device port name to open
     */
    public abstract void connect(String name);

    /**
     * Disconnects a capture device.
     */
    public abstract void disconnect();

    /**
     * Returns an array of device names supported by the plugin.
     * 
     * @return Array of device names supported by the plugin
     */
    public abstract String[] enumerate();

    /**
     * Returns whether the plugin has a valid properties dialog
     * 
     * @return Whether the plugin has a valid properties dialog
     */
    public abstract boolean havePropsDialog();

    /**
     * Open the capture device for output.
     * 
     * @param width Frame width
     * @param height Frame height
     * @param maxFrameRate Maximum frame rate
     */
    public abstract void open(int width, int height, int maxFrameRate);

    /**
     * Read device properties from the given section of the properties.
     * 
     * @param props Property collection
     * @param section Section within the properties
     */
    public abstract void restorePersistentProperties(Properties props, String section);

    /**
     * Reads a frame from the capture device
     * 
     * @param data Array receiving the frame data
     */
    public abstract void read(int[] data);

    /**
     * Write device properties to the given section of the properties.
     * 
     * @param props Property collection
     * @param section Section within the properties
     */
    public abstract void savePersistentProperties(Properties props, String section);

    /**
     * Sets the video bean
     * 
     * @param vb Video bean
     */
    public abstract void setBean(VideoBean vb);

    /**
     * Whether the plugin should enable debugging messages.
     * 
     * @param debug Whether the plugin should enable debugging messages.
     */
    public abstract void setDebug(boolean debug);

    /**
     * Shows the properties dialog for the plugin.
     * 
     * @param parent Parent component of the dialog
     */
    public abstract void showPropsDialog(Component parent);
}
