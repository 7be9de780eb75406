/*
 * Builds a non-modal dialog that shows a multi-line report in a read-only styled text pane, with
 * one button that hides it. The constructor splits the report on newlines, picks a colour style
 * for each line from its trimmed start, appends each line plus a newline at the caret, then
 * registers the dialog itself as the button's listener.
 */
package com.dormelio.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
* A dialog for displaying long text.  It shows the text in a scrolling pane
* and has a single button that hides the dialog.  It understands very basic
* XML syntax: lines starting with "&lt;?" and "&lt;" are colored.
*/

@SuppressWarnings("serial")
class
 PreviewExTRA
extends JDialog
implements ActionListener
{

public
    PreviewExTRA
(Frame parent,
 String title,
 final String label,
 final String report)
{
    // The false argument makes the dialog non-modal.
    super(parent,title,false);
    Debug.swingInvokeAndWait(new Runnable () {
        public void
        run()
        {
            JPanel         btnPanel = new JPanel();
            JButton        ok = new JButton(label);
            JTextPane      display = new JTextPane();
            JScrollPane    scroller = new JScrollPane(display);
            StyledDocument doc = display.getStyledDocument();
            Style          basic = doc.addStyle("Basic",null);
            // The XML and Meta styles take Basic as parent, so they keep its font and change only
            // the colour.
            Style          xml = doc.addStyle("XML", basic);
            Style          meta = doc.addStyle("Meta", basic);
               basic.addAttribute(StyleConstants.FontFamily, "Monospaced");
               basic.addAttribute(StyleConstants.FontSize, new Integer(12));
               basic.addAttribute(StyleConstants.Foreground, Color.black);
               xml.addAttribute(StyleConstants.Foreground, Color.red);
               meta.addAttribute(StyleConstants.Foreground, Color.blue);
            StringTokenizer parser = 
                 new StringTokenizer(report,"\n",true);
            String prev = "\n";
               while (parser.hasMoreTokens())
               {
                 String chunk = parser.nextToken();
                 // A newline right after text ends that line; one after another newline is a blank line.
                 boolean skip = chunk.equals("\n") && !prev.equals("\n");
                 prev = chunk;
                 if (skip)
                     continue;
                 // For "a\n\nb" the tokens are a, \n, \n, b. The first newline is skipped and the
                 // second becomes an empty line, so the pane shows a, a blank line, then b.
                 if (chunk.equals("\n"))
                     chunk = "";
                 String test = chunk.trim();
                 Style  which = null;
                   // With no selection, setCharacterAttributes sets the style for the text that
                   // replaceSelection inserts next. The "<?" test must come first because every
                   // such line also starts with "<".
                   if (test.startsWith("<?"))
                         display.setCharacterAttributes(meta,true);
                   else if (test.startsWith("<"))
                         display.setCharacterAttributes(xml, true);
                   else
                         display.setCharacterAttributes(basic, true);
                 display.replaceSelection(chunk);
                 display.replaceSelection("\n");
                 }
              // Moves the caret back so the view opens at the first line.
              display.setCaretPosition(0);
              display.setEditable(false);
           ok.addActionListener(PreviewExTRA.this);
           btnPanel.add(ok);
         getContentPane().add(scroller, BorderLayout.CENTER);
         getContentPane().add(btnPanel, BorderLayout.SOUTH);
    } });
}

public void
actionPerformed(ActionEvent e)
{
  // This only hides the dialog and does not dispose it, so it can be shown again.
  setVisible(false);
}
}
