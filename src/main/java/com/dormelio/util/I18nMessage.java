package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * An I18nMessage holds a message name, an optional context class and
 * replacement arguments, so that the message can be written to a
 * <code>DataOutputStream</code>, reconstructed elsewhere using
 * <code>read()</code>, and localized only when its text is requested.<p>
 *
 * When a context is given, the message name is looked up and formatted
 * through an {@link I18nText} for the context class. Without a context, the
 * message name is used directly as a {@link MessageFormat} pattern. If
 * localization fails, a fallback text describing the problem is produced
 * instead.<p>
 *
 * @see MessageFormat
 */
public class I18nMessage {
    /** I18n object for the formatting context (if set) */
    private I18nText i18n      = null;
    /** The context class for localization */
    private Class    cls       = null;
    /** Context class name */
    private String className   = null;
    /** Message key, or format pattern when there is no context */
    private String msgName     = null;
    /** Replacement parameters */
    private String[] arguments = null;
    /** Formatted string (null if not previously formatted) */
    private String formatted   = null;


    /**
     * Create an I18nMessage with replacement arguments (may be null).
     *
     * @see MessageFormat
     *
     * @param context The context (a class, a class name or any object whose
     *                class is used; may be null) for localization.
     * @param msg     The message key, or format pattern if there is no context
     * @param args    Replacement parameters for this message (may be null)
     */
    public I18nMessage(Object context, String msg, String[] args) {
        // Only the class name is kept, so the message can be written to a stream. The class itself
        // is loaded only when the text is first formatted.
        if (context == null) {
            className = null;
        } else {
            if (context instanceof Class) {
                className = ((Class) context).getName();
            } else if (context instanceof String) {
                className = (String) context;
            } else {
                className = context.getClass().getName();
            }
        }
        
        msgName   = msg;

        // Copying the array means later changes to the caller's array do not affect this message.
        // A null array becomes empty.
        if (args == null) {
            arguments = new String[0];
        } else {
            arguments = new String[args.length];
            System.arraycopy(args, 0, arguments, 0, args.length);
        }
    }

    
    /**
     * Create an I18nMessage without any replacement arguments.
     *
     * @param context The context (a class, a class name or any object whose
     *                class is used; may be null) for localization.
     * @param msg     The message key, or format pattern if there is no context
     */
    public I18nMessage(Object context, String msg) {
        this(context, msg, (String[]) null);
    } 


    /**
     * Create an I18nMessage with one replacement argument.
     *
     * @param context The context (a class, a class name or any object whose
     *                class is used; may be null) for localization.
     * @param msg     The message key, or format pattern if there is no context
     * @param arg0    Replacement parameter one
     */
    public I18nMessage(Object context, String msg, String arg0) {
        this(context, msg, new String[] { arg0 });
    } 


    /**
     * Create an I18nMessage with two replacement arguments.
     *
     * @param context The context (a class, a class name or any object whose
     *                class is used; may be null) for localization.
     * @param msg     The message key, or format pattern if there is no context
     * @param arg0    Replacement parameter one
     * @param arg1    Replacement parameter two
     */
    public I18nMessage(Object context, String msg, String arg0, String arg1) {
        this(context, msg, new String[] { arg0, arg1 });
    } 


    /**
     * Create an I18nMessage with three replacement arguments.
     *
     * @param context The context (a class, a class name or any object whose
     *                class is used; may be null) for localization.
     * @param msg     The message key, or format pattern if there is no context
     * @param arg0    Replacement parameter one
     * @param arg1    Replacement parameter two
     * @param arg2    Replacement parameter three
     */
    public I18nMessage(Object context, String msg, String arg0, String arg1, String arg2) {
        this(context, msg, new String[] { arg0, arg1, arg2 });
    } 


    /**
     * Create an I18nMessage with four replacement arguments.
     *
     * @param context The context (a class, a class name or any object whose
     *                class is used; may be null) for localization.
     * @param msg     The message key, or format pattern if there is no context
     * @param arg0    Replacement parameter one
     * @param arg1    Replacement parameter two
     * @param arg2    Replacement parameter three
     * @param arg3    Replacement parameter four
     */
    public I18nMessage(Object context, String msg, String arg0, String arg1, String arg2, 
                       String arg3) {
        this(context, msg, new String[] { arg0, arg1, arg2, arg3 });
    } 


    /**
     * Create an I18nMessage with five replacement arguments.
     *
     * @param context The context (a class, a class name or any object whose
     *                class is used; may be null) for localization.
     * @param msg     The message key, or format pattern if there is no context
     * @param arg0    Replacement parameter one
     * @param arg1    Replacement parameter two
     * @param arg2    Replacement parameter three
     * @param arg3    Replacement parameter four
     * @param arg4    Replacement parameter five
     */
    public I18nMessage(Object context, String msg, String arg0, String arg1, String arg2, 
                       String arg3, String arg4) {
        this(context, msg, new String[] { arg0, arg1, arg2, arg3, arg4 });
    } 


    /**
     * Initialize message from data stream. Usually this is used to reconstruct
     * a message.
     *
     * @see #write(DataOutputStream)
     *
     * @param istr the stream to read from
     *
     * @exception IOException if there was an I/O error (or malformed msg)
     */
    public I18nMessage(DataInputStream istr) throws IOException {
        className = istr.readUTF();
        // An empty name on the stream means no context, mirroring write(). A context given as the
        // empty string also comes back as null.
        if (className.length() == 0) className = null;

        msgName = istr.readUTF();

        // The count is a signed short. A negative count makes the array allocation throw
        // NegativeArraySizeException rather than IOException.
        short count = istr.readShort();
        arguments = new String[count];
        for (int i = 0; i < count; i++) {
            arguments[i] = istr.readUTF();
        }
    }
    

    /**
     * Formatted message text. If this is not already formatted, it will be
     * formatted and cached, so the formatter is called only once.
     *
     * @return  the localized, formatted string
     */
    public String toString() {
        // The result is cached, including fallback text, so a failed lookup is not retried.
        if (formatted == null) {
            doFormat();
        }

        return formatted;
    }
    

    /**
     * Decode and create an I18nMessage object from a {@link DataInputStream}
     * that was previously written by a call to
     * {@link #write(DataOutputStream)}.
     *
     * @see #I18nMessage(DataInputStream)
     * @see #write(DataOutputStream)
     *
     * @param istr the stream to read from
     *
     * @exception IOException if there was an I/O error (or malformed msg)
     */
    public static I18nMessage read(DataInputStream istr) throws IOException {
        return new I18nMessage(istr);
    } 


    /**
     * Writes the I18nMessage to the specified
     * <code>DataOutputStream</code>.
     *
     * @exception IOException if there was an I/O error
     *
     * @param ostr  the stream to write to
     */
    public void write(DataOutputStream ostr) throws IOException {
        if (className != null) {
            ostr.writeUTF(className);
        } else {
            ostr.writeUTF("");
        }
        
        // A null message name makes writeUTF throw.
        ostr.writeUTF(msgName);

        // Only the low 16 bits are written and they are read back as a signed short. More than
        // 32767 arguments do not round-trip.
        ostr.writeShort(arguments.length);
        for (int i = 0; i < arguments.length; i++) {
            // Null arguments are written as "", so they come back as empty strings, not null.
            if (arguments[i] == null) {
                ostr.writeUTF("");
            } else {
                ostr.writeUTF(arguments[i]);
            }
        }
    }


    /**
     * Formats the message, using the fallback text on failure.
     */
    private void doFormat() {
        // cls and i18n are caches that are not written to the stream. A message read from a stream
        // resolves them on its first format.
        if (cls == null && className != null) {
            try {
                // Catching Throwable also covers linkage errors raised while loading the class.
                cls = Class.forName(className);
            } catch (Throwable t) {
                fallback("Context class " + className + " not found.");
                return;
            }
        }

        if (i18n == null && cls != null) {
            i18n = new I18nText(cls);
        }

        // With a context, msgName is a property key. Without one, msgName is itself the
        // MessageFormat pattern.
        if (i18n != null) {
            try {
                formatted = i18n.getFormattedString(msgName, arguments);
            } catch (Throwable t) {
                // Any failure from getFormattedString is reported with this reason, whatever its
                // actual cause.
                fallback("Message not found in Strings.properties.");
                return;
            }
        } else {
            try {
                formatted = MessageFormat.format(msgName, arguments);
            } catch (Throwable t) {
                fallback("Error formatting message: " + t);
            }
        }
    }


    /**
     * Create some kind of default message if we cannot perform normal
     * translation, naming the message, its arguments and the reason.
     *
     * @param reason the reason fallback was used
     */
    private void fallback(String reason) {
        // Slot 0 holds the name, slot 1 the reason, and the original arguments start at slot 2.
        // With two arguments the pattern is "Unable to localize message: {0}({2},{3})\n  {1}".
        String[] args   = new String[arguments.length + 2];
        StringBuffer format  = new StringBuffer();

        args[0] = msgName;
        args[1] = reason;
        System.arraycopy(arguments, 0, args, 2, arguments.length);

        format.append("Unable to localize message: {0}(");
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) format.append(',');
            format.append('{');
            format.append(i + 2);
            format.append('}');
        }
        format.append(")\n  {1}");
        
        // The name, reason and arguments are passed as arguments, not pattern text, so braces or
        // quotes in them are printed as they are.
        formatted = MessageFormat.format(format.toString(), args);
    }
}
