package com.dormelio.groupware.quiz.module;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.groupware.quiz.QuizPart;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * This class provides an interface for the text display line in a question
 * panel whether it is editable, static text, or result statistics. This
 * class displays the text and a progress bar and a text description for
 * statistics.
 */
abstract class QuizLine implements ActionListener, ItemListener,
   DocumentListener, QuizListener
{
   // most common color for large background areas
   protected static final Color LTGREY = new Color(0xe5, 0xe5, 0xe5);
   // most common color for text background areas
   protected static final Color LTBLUE = new Color(0xdd, 0xe7, 0xf6);
   // most common color for selected text background
   protected static final Color LTYELLOW = new Color(0xff, 0xf3, 0xb7);
   // most common color for correct line indication
   protected static final Color GREEN = new Color(0x28, 0xa9, 0x40);
   // most common color for incorrect line indication
   protected static final Color RED = new Color(0xff, 0x28, 0x00);

   /**
    * Markup fragments that getHTML joins in a fixed order: HTML_PREFIX, then the optional two-cell
    * table, then EMPTY when both sides are blank, then HTML_SUFFIX.
    */
   private static final String[] HTML_PREFIX =
   {
      "<html>\n",
      "  <head></head>\n",
      "  <body>\n"
   };

   /**
    * Opens a two-column table with a header row labelled from QuestionPanel. It leaves the left
    * cell open, so TABLE_SEPARATOR must follow to close it and open the right cell.
    */
   private static final String[] TABLE_PREFIX =
   {
      "    <table width=100% cols=2>\n",
      "      <tr>\n",
      "        <td bgcolor=#999999 width=50%>\n",
      "          <font color=#ffffff><b>\n",
      QuestionPanel.yourAnswer + "</b></font></td>\n",
      "        <td bgcolor=#999999 width=50%>\n",
      "          <font color=#ffffff><b>\n",
      QuestionPanel.correctAnswer + "</b></font></td>\n",
      "      </tr>\n",
      "      <tr>\n",
      "        <td bgcolor=#fff3b7 width=50%>\n"
   };

   private static final String[] TABLE_SEPARATOR =
   {
      "        </td>\n",
      "        <td bgcolor=#c2e2b0 width=50%>\n"
   };

   private static final String[] TABLE_SUFFIX =
   {
      "        </td>\n",
      "      </tr>\n",
      "    </table>\n"
   };

   /**
    * Added only when both sides are null or empty, so the viewer never renders an empty body.
    */
   private static final String[] EMPTY =
   {
      "    <table width=100% cols=1>\n",
      "      <tr>\n",
      "        <td bgcolor=#ffffff color=#ffffff>empty</td>\n",
      "      </tr>\n",
      "    </table>\n"
   };

   private static final String[] HTML_SUFFIX =
   {
      "  </body>\n",
      "</html>\n"
   };

   /** Alignment field.
       */
   private static final int NE = GridBagConstraints.NORTHEAST;

   /** Alignment field.
       */
   private static final int NW = GridBagConstraints.NORTHWEST;

   /** Fill field.
       */
   private static final int BOTH = GridBagConstraints.BOTH;

   /** Fill field.
       */
   private static final int NONE = GridBagConstraints.NONE;

   /** Fill field.
       */
   private static final int WIDTH = GridBagConstraints.HORIZONTAL;

   // The question panel holding this line
   private QuestionPanel panel = null;

   // The panel's current layout row
   private int row = -1;

   // The panel's current leading
   private int leading = 0;

   // The line's current operating mode
   protected int mode = 0;

   // The line's icon
   protected JLabel icon = null;

   // The selection checkbox
   protected JCheckBox box = null;

   // The score progress bar.
   protected JProgressBar bar = null;

   // The score description label.
   protected JLabel counts = null;

   // The quiz score component.
   protected JPanel editor = null;

   // The line's current question part
   private QuizPart part = null;

   // The prefix html markup if any
   private String pre = null;

   // The postfix html markup if any
   private String post = null;

   // The text area background color to use when viewing
   private Color textViewColor = LTGREY;

   // The text area background color to use when editing
   private Color textEditColor = LTBLUE;

   // The text area used by this line
   private JEditorPane textEdit = null;

   // The viewer used by this line
   private JEditorPane textView = null;

   // the string[] contents of the table currently in the viewer
   private String[] prev = { "", "" };

   // indicates that the components have already been created and added.
   private boolean created = false;

   // the previously displayed progress bar current
   private int lastCount = -1;

   // the previously displayed progress bar max
   private int lastTotal = -1;

   /**
    * Creates a line for the supplied question panel row with the supplied
    * part.
    *
    * @param    panel            The QuestionPanel.
    * @param    row              The row number.
    * @param    part             The QuizPart for this row.
    */
   public QuizLine( QuestionPanel panel, int row, QuizPart part )
   {
      // Components are created lazily by subclasses. Nothing is added to the panel here;
      // addComponents places them later.
      this.panel = panel;
      this.row = row;
      this.part = part;
   }

   /**
    * This method will be used to specify the mode in which the row is running.
    *
    * @param    mode             The mode in which the line is running.
    */
   abstract public void setMode( int mode );

   /**
    * This method will view the line's relevant data.
    */
   abstract public void readData();

   /**
    * This method will write the question data from the line's component
    * into the line's question part.
    */
   abstract public void writeData();

   /**
    * Dispose of this QuizLine.
    */
   public void dispose()
   {
      // Only the editor registers this line as a document listener, so the viewer needs no
      // cleanup.
      if (textEdit != null)
         textEdit.getDocument().removeDocumentListener( this );
   }

   /**
    * Returns the question part associated with this panel line.
    *
    * @return   The QuizPart.
    */
   public QuizPart getPart()
   {
      return (part);
   }

   /**
    * Sets the question part associated with this panel line.
    *
    * @param    newPart     The new QuizPart.
    */
   public void setPart( QuizPart newPart )
   {
      this.part = newPart;
   }

   /**
    * Sets the prefix and postfix html markup strings which will be added to
    * the text when it is displayed as html.
    *
    * @param    pre         The prefix markup string.
    * @param    post        The postfix markup string.
    */
   protected void setHtmlFormatting( String pre, String post )
   {
      this.pre = pre;
      this.post = post;
   }

   /**
    * Adds the line components to the panel using the specified leading.
    *
    * @param    leading     The GridBagConstraints gap leading.
    */
   protected void addComponents( int leading )
   {
      this.leading = leading;
      addComponents();
   }

   /**
    * Adds the line components to the panel using the last specified leading.
    */
   private void addComponents()
   {
      // Column layout: icon in 0. With a checkbox, the box takes 1 and the text takes 2. Without
      // one, the text spans 1-2. The bar takes 3, the counts take 4, and editor spans 3-4, the
      // same cells as bar and counts.
      addComponent( icon, 0, 1, 0.0, NE, NONE, leading );

      if (box != null)
      {
         addComponent( box, 1, 1, 0.0, NE, NONE, leading );
         // textEdit and textView share one cell; setTextEditable hides one whenever it shows the
         // other.
         addComponent( textEdit, 2, 1, 1.0, NW, BOTH, leading );
         addComponent( textView, 2, 1, 1.0, NW, BOTH, leading );
      }
      else
      {
         addComponent( textEdit, 1, 2, 1.0, NW, BOTH, leading );
         addComponent( textView, 1, 2, 1.0, NW, BOTH, leading );
      }

      addComponent( bar, 3, 1, 0.0, NW, WIDTH, leading );
      addComponent( counts, 4, 1, 0.0, NW, WIDTH, leading );
      addComponent( editor, 3, 2, 0.0, NW, NONE, leading );

      // From here on, addTextComponent places newly created text components itself instead of
      // waiting for this method.
      this.created = true;
   }

   /**
    * Adds the specified line component to the panel using the specified
    * grid constraints.
    *
    * @param    c           The component to be added.
    * @param    col         The component's layout column number.
    * @param    nCol        The component's layout column span.
    * @param    wt          The component's layout weight.
    * @param    anchor      The component's position alignment anchor.
    * @param    fill        The component's layout fill.
    * @param    above       The gap to be left above the component.
    */
   private void addComponent( Component c, int col, int nCol, double wt,
      int anchor, int fill, int above )
   {
      // Any of the line components may not have been created yet, so null entries are skipped
      // rather than added.
      if (c == null)
         return;

      // The row is fixed into the constraints when the component is added. Leading only widens the
      // top gap, for example a leading of 6 gives a top inset of 8.
      panel.add( c, new GridBagConstraints( col, row, nCol, 1, wt, 1.0, anchor,
         fill, new Insets( 2 + above, 2, 2, 2  ), 0, 0 ) );
   }

   /**
    * Removes all line components from the panel.
    */
   protected void removeComponents()
   {
      if (icon != null)
         panel.remove( icon );
      if (box != null)
         panel.remove( box );
      if (textEdit != null)
         panel.remove( textEdit );
      if (textView != null)
         panel.remove( textView );
      if (bar != null)
         panel.remove( bar );
      if (counts != null)
         panel.remove( counts );
      if (editor != null)
         panel.remove( editor );
   }

   /**
    * Sets the lines current row number to that specified.
    *
    * @param    newRow       The new row number.
    */
   public void setRow( int newRow )
   {
      // GridBag constraints are captured at add time, so changing the row requires removing every
      // component and adding it again.
      removeComponents();
      row = newRow;
      addComponents();
   }

   /**
    * Adds the proper text component as specified.
    *
    * @param    editable     Indicates that the text area is editable.
    */
   protected void addTextComponent( boolean editable )
   {
      Component c = null;

      // Each pane is built at most once; later calls for the same kind return early.
      if (editable)
      {
         if (textEdit != null)
            return;

         textEdit = new JEditorPane( "text/plain", "" );
         textEdit.setEditable( true );
         textEdit.setMargin( new Insets( 2, 4, 2, 4) );
         textEdit.setBackground( textEditColor );
         // Registered only on the editor. updateText detaches it around programmatic text changes.
         textEdit.getDocument().addDocumentListener( this );

         c = textEdit;
      }
      else
      {
         if (textView != null)
            return;

         textView = new JEditorPane( "text/html", "" );
         textView.setMargin( new Insets( 2, 4, 2, 4) );
         textView.setEditable( false );
         textView.setBackground( textViewColor );

         c = textView;
      }

      // Before addComponents has run, the new pane is only stored and is placed later. After it
      // has run, the pane must be added here. The column choice must match addComponents.
      if (created)
      {
         if (box == null)
            addComponent( c, 1, 2, 1.0, NW, BOTH, leading );
         else
            addComponent( c, 2, 1, 1.0, NW, BOTH, leading );
      }
   }

   /**
    * Sets the keyboard focus and text selection into this line's text
    * component.
    */
   public void setFocus()
   {
      // Deferred onto the Swing event queue so focus and selection are applied after the current
      // event finishes.
      if ((textEdit != null) && textEdit.isVisible())
         Debug.swingInvokeLater( new Runnable()
         {
            public void run()
            {
               textEdit.grabFocus();
               textEdit.selectAll();
            }
         });
   }

   /**
    * Sets the background colors of the text components to those specified.
    *
    * @param    view        The viewer color.
    * @param    edit        The editor color.
    */
   protected void setTextColors( Color view, Color edit )
   {
      textEditColor = edit;
      textViewColor = view;

      if (textEdit != null)
         textEdit.setBackground( edit );

      if (textView != null)
         textView.setBackground( view );
   }

   /**
    * Sets whether the text is user editable or viewable only based upon the
    * supplied argument. When making editable visible, this method will hide
    * the viewable copy.
    *
    * @param    editable     The component text editable flag.
    * @param    visible      The component text visibility flag.
    */
   protected void setTextEditable( boolean editable, boolean visible )
   {
      // Guarantees the requested pane exists, so the unguarded setVisible below cannot see null.
      addTextComponent( editable );

      if (editable)
      {
         if (textView != null)
            textView.setVisible( false );
         textEdit.setVisible( visible );
      }
      else
      {
         if (textEdit != null)
            textEdit.setVisible( false );
         textView.setVisible( visible );
      }
   }

   /**
    * Updates the text components by displaying the supplied text with the
    * optional right-hand text.
    *
    * @param    left        The component text, if any.
    * @param    right       The right-hand text, if any.
    */
   protected void updateText( String left, String right )
   {
      boolean update = false;

      // '|=' does not short-circuit, so both calls always run and prev records the right-hand text
      // even when the left already differs.
      update |= isDifferent( 0, left );
      update |= isDifferent( 1, right );

      // Skips rebuilding the viewer HTML when neither side changed since the last call or edit.
      if (!update)
         return;

      try
      {
         if (textEdit != null)
         {
            // Detached so setting the text programmatically does not reach textModified and
            // textChanged as if the user had typed.
            textEdit.getDocument().removeDocumentListener( this );
            textEdit.setText( left );
            textEdit.getDocument().addDocumentListener( this );
         }
         if (textView != null)
            textView.setText( getHTML( left, right ) );
      }
      catch (Throwable t)
      {
         Debug.exception( this, "updateTest", t, true );
      }
   }

   /**
    * Gets the user editable text component's text.
    *
    * @return   The user editable text component's text.
    */
   protected String getText()
   {
      // Returns the cached copy, not the component. textModified and updateText keep it current,
      // and it is never null.
      return (prev[ 0 ]);
   }

   /**
    * Converts the two specified strings into the viewer text.
    *
    * @param    left        The editor string to convert.
    * @param    right       The table string to convert.
    */
   private String getHTML( String left, String right )
   {
      StringBuffer buf = new StringBuffer();
      // The two-column table is used only when both sides are non-null; an empty string still
      // counts as present.
      boolean table = (left != null) && (right != null);
      boolean empty = ((left == null) || left.equals( "" )) &&
                      ((right == null) || right.equals( "" ));

      append( buf, HTML_PREFIX );

      if (table)
         append( buf, TABLE_PREFIX );

      // pre and post wrap each side separately, so they appear around both the left and right
      // text.
      if (pre != null)
         buf.append( pre );
      if (left != null)
         QuizPart.textToHtml( buf, left, "" );
      if (post != null)
         buf.append( post );

      if (table)
         append( buf, TABLE_SEPARATOR );

      if (pre != null)
         buf.append( pre );
      if (right != null)
         QuizPart.textToHtml( buf, right, "" );
      if (post != null)
         buf.append( post );

      if (table)
         append( buf, TABLE_SUFFIX );

      if (empty)
         append( buf, EMPTY );

      append( buf, HTML_SUFFIX );

      return (buf.toString());
   }

   /**
    * Appends the supplied string[] to the supplied buffer.
    *
    * @param    buf         The StringBuffer buffer.
    * @param    lines       The String[] to append.
    */
   private void append( StringBuffer buf, String[] lines )
   {
      for (int i = 0; i < lines.length; i++)
         buf.append( lines[ i ] );
   }

   /**
    * Create the progress bar and the statistics label..
    */
   protected void createStatsComponents()
   {
      // Uses the basic UI rather than the installed look and feel, so the colours and border set
      // below apply.
      bar = new JProgressBar( JProgressBar.HORIZONTAL );
      bar.setUI( new BasicProgressBarUI() );
      bar.setBorder( BorderFactory.createLineBorder( Color.gray, 1 ) );
      bar.setForeground( Color.darkGray );
      bar.setBackground( Color.lightGray );
      // Preferred, minimum and maximum are pinned to 100x15 so the layout never stretches or
      // shrinks the bar.
      bar.setPreferredSize( new Dimension( 100, 15 ) );
      bar.setMinimumSize( new Dimension( 100, 15 ) );
      bar.setMaximumSize( new Dimension( 100, 15 ) );

      counts = new JLabel( "" );

      updateStats( -1, -1 );
   }

   /**
    * Updates the progress bar and the statistics label with the supplied
    * counts.
    *
    * @param    count       The number of correct respondents.
    * @param    total       The total number of respondents.
    */
   protected void updateStats( int count, int total )
   {
      // A repeated count/total pair leaves the components untouched. The remembered pair starts as
      // (-1, -1).
      if ((count == lastCount) && (total == lastTotal))
         return;

      lastCount = count;
      lastTotal = total;

      if (total > 0)
      {
         bar.setMaximum( total );
         bar.setValue( count );

         // Integer division truncates, for example 2 of 3 gives 66. The format then receives {66,
         // 2, 3}.
         int percent = (count * 100) / total;
         Integer[] args = new Integer[ 3 ];
         args[ 0 ] = new Integer( percent );
         args[ 1 ] = new Integer( count );
         args[ 2 ] = new Integer( total );

         counts.setText( MessageFormat.format( QuestionPanel.statsFmt, args ));
      }
      else
      {
         // With no respondents (total zero or negative), the bar shows empty and the label is
         // blank, and no division is attempted.
         bar.setMaximum( 1 );
         bar.setValue( 0 );

         counts.setText( "" );
      }
   }

   /**
    * Indicates whether the supplied value is different from the previous
    * value at the given index, and records the value if so.
    *
    * @param    idx         The index of the previous value.
    * @param    value       The value to be tested.
    * @return   Whether the value is different.
    */
   private boolean isDifferent( int idx, String value )
   {
      // Index 0 stores "" for null, so prev[0] is never null. Index 1 may hold null, which getHTML
      // treats as "no right-hand table".
      if ((value == null) && (prev[ idx ] != null))
      {
         prev[ idx ] = (idx > 0) ? null : "";
         return(true);
      }
      else if ((value != null) && (prev[ idx ] == null))
      {
         prev[ idx ] = value;
         return(true);
      }
      else if (value == null)
         return(false);
      else if (prev[ idx ].equals( value ))
         return(false);

      prev[ idx ] = value;

      return(true);
   }

   /**
    * Indicates whether the user editable text component's text is different
    * from the previous text either set with updateText() or with the last
    * edit.
    *
    * @param    value       The value to be tested.
    * @return   Whether the text has changed.
    */
   protected boolean isDifferent( String value )
   {
      // Null is compared as the empty string, matching how prev[0] is stored.
      if (value == null)
         value = "";

      return (!prev[ 0 ].equals( value ));
   }

   /**
    * Hides all line components.
    */
   protected void hideAll()
   {
      if (icon != null)
         icon.setVisible( false );
      if (box != null)
         box.setVisible( false );
      if (textEdit != null)
         textEdit.setVisible( false );
      if (textView != null)
         textView.setVisible( false );
      if (bar != null)
         bar.setVisible( false );
      if (counts != null)
         counts.setVisible( false );
      if (editor != null)
         editor.setVisible( false );
   }

   //
   // QuizListener interface ----------------------------------------
   //

   /**
    * Attempts to display quiz changes in the GUI as appropriate.
    *
    * @param e the event to process
    */
   public void onQuizChange( QuizEvent e )
   {
      // These default handlers throw, so any subclass that registers itself for quiz events must
      // override them.
      throw new java.lang.UnsupportedOperationException(
         "onQuizChange not overridden" );
   }

   //
   // ActionListener interface ---------------------------------------
   //

   /**
    * Handle actions
    */
   public void actionPerformed( ActionEvent e )
   {
      throw new java.lang.UnsupportedOperationException(
         "actionPerformed not overridden" );
   }

   //
   // ItemLister interface ---------------------------------------
   //

   /**
    * Handles item state changes; subclasses must override.
    */
   public void itemStateChanged( ItemEvent e )
   {
      throw new java.lang.UnsupportedOperationException(
         "itemStateChanged not overridden" );
   }

   //
   // DocumentLister interface ---------------------------------------
   //

   /**
    * Called after the editable text changes; subclasses must override.
    */
   public void textChanged( DocumentEvent e )
   {
      throw new java.lang.UnsupportedOperationException(
         "textChanged not overridden" );
   }

   /**
    * Handle text changes.
    */
   private void textModified( DocumentEvent e )
   {
      // Copies the live text into prev[0] so getText and isDifferent follow the user's edits.
      prev[ 0 ] = textEdit.getText();

      if (prev[ 0 ] == null)
         prev[ 0 ] = "";

      // Re-rendered with no right-hand text, so the viewer drops any answer table while editing.
      if (textView != null)
         textView.setText( getHTML( prev[ 0 ], null ) );

      // Called last, so subclasses already see the updated text and viewer.
      textChanged( e );
   }

   /**
    * Handle text changes.
    */
   public void insertUpdate( DocumentEvent e )
   {
      // Insert, remove and attribute changes are all handled the same way.
      textModified( e );
   }

   /**
    * Handle text changes.
    */
   public void removeUpdate( DocumentEvent e )
   {
      textModified( e );
   }

   /**
    * Handle text changes.
    */
   public void changedUpdate( DocumentEvent e )
   {
      textModified( e );
   }

   /**
    * Hook for subclasses; does nothing by default.
    */
   public void updated()
   {
   }
}
