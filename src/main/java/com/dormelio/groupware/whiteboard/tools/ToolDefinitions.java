package com.dormelio.groupware.whiteboard.tools;

import java.awt.BasicStroke;
import java.awt.Font;

/**
 * Constants needed by both the model and the view sides, used to share
 * default values between them.
 */
public class ToolDefinitions
	{
	/**
	 * The four direction constants use the distinct values 1 to 4, so code can compare them
	 * directly.
	 */
	public final static int LEFT_TO_RIGHT_TOP_TO_BOTTOM = 1;
	public final static int LEFT_TO_RIGHT_BOTTOM_TO_TOP = 2;
	public final static int RIGHT_TO_LEFT_TOP_TO_BOTTOM = 3;
	public final static int RIGHT_TO_LEFT_BOTTOM_TO_TOP = 4;
	/**
	 * The stroke defaults line up with the BasicStroke constructor arguments: width, cap, join and
	 * miter limit.
	 */
	public final static float STROKE_WIDTH_DEFAULT = 2;
	public final static int STROKE_CAP_DEFAULT = BasicStroke.CAP_ROUND;
	public final static int STROKE_JOIN_DEFAULT = BasicStroke.JOIN_ROUND;
	public final static float STROKE_MITER_DEFAULT = 10;
	public final static int FONT_SIZE_DEFAULT = 14;
	public final static int FONT_STYLE_DEFAULT = Font.PLAIN;
	/**
	 * Dialog is a Java logical font name, so it resolves on every platform.
	 */
	public final static String FONT_NAME_DEFAULT = "Dialog"; //default to JAVA Virtual Machine Font
	}
