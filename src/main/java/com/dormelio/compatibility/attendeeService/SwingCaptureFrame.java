/*
 * A JFrame subclass that adds no fields or methods of its own.
 */
package com.dormelio.compatibility.attendeeService;

import javax.swing.JFrame;

public class SwingCaptureFrame
        extends JFrame
{
}
