/*
 * A Swing panel that shows the quizzes of a QuizLib in a one-column table kept sorted by title,
 * with a toolbar whose buttons pass each request to a QuizManager. The panel registers as a
 * listener on the library, and libraryChanged turns add, delete and modify events into row
 * changes. Those events and table selection changes both re-run enableUI, which turns the buttons
 * on and off. save writes chosen quizzes as an XML file with a "quizzes" root and "quiz" children,
 * and load parses such a file and hands each validated quiz to the manager. setManager must be
 * called before any button action, double-click, save error or load, because each of these calls
 * through mgr.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizInvalidException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.groupware.quiz.QuizLibEvent;
import com.dormelio.groupware.quiz.QuizLibListener;
import com.dormelio.gui.CTable;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class QuizLibrary extends JPanel
    implements ListSelectionListener, QuizLibListener
{
    /**
     * Supplies every label, tooltip, message and icon of this panel, looked up by "QuizLibrary.*"
     * keys.
     */
    private static I18n i18n = new I18n(QuizLibrary.class);

    /**
     * The table has this one column, so every row lookup reads column 0, and the viewport logic
     * treats it as the last and only visible column.
     */
    public static final Object[] COLUMN_NAMES =
        new Object[]
            {
                i18n.getString("QuizLibrary.listTitle")
            };

    /**
     * Set by load to the parent directory of the file just read.
     */
    private File last = null;
    private QuizLib lib = null;
    private DefaultTableModel model = null;
    private QuizManager mgr = null;
    /**
     * The quiz most recently picked by edit, view, delete or a double-click; each of those actions
     * overwrites it.
     */
    private Quiz updating = null;

    ImageIcon newIcon = i18n.getIcon("QuizLibrary.newIcon");
    ImageIcon openIcon = i18n.getIcon("QuizLibrary.openIcon");
    ImageIcon saveIcon = i18n.getIcon("QuizLibrary.saveIcon");
    ImageIcon delIcon = i18n.getIcon("QuizLibrary.delIcon");
    ImageIcon editIcon = i18n.getIcon("QuizLibrary.editIcon");
    ImageIcon viewIcon = i18n.getIcon("QuizLibrary.viewIcon");

    BorderLayout libraryLayout = new BorderLayout();
    JToolBar toolBar = new JToolBar();
    JButton editBtn = new JButton();
    JButton delBtn = new JButton();
    JButton viewBtn = new JButton();
    JButton newBtn = new JButton();
    JButton openBtn = new JButton();
    JButton saveBtn = new JButton();
    JScrollPane libraryScroller = new JScrollPane();
    JTable library = new CTable();

    public QuizLibrary()
    {
        // Starts from a new QuizLib built with id -1L.
        this(new QuizLib(-1L));
    }

    /**
     * The table starts empty: quizzes already in the given library are not copied in here, and
     * rows appear only through later libraryChanged events. Exceptions from building the UI are
     * reported through Debug and not thrown to the caller.
     */
    public QuizLibrary(QuizLib library)
    {
        this.lib = library;

        lib.addQuizLibListener(this);
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            Debug.exception(this, "QuizLibrary", e, true);
        }
    }

    /**
     * Keeps rows in ascending String.compareTo order of the quiz titles, which is case-sensitive.
     * The scan inserts before the first row whose title sorts after the new one. For example, with
     * rows "Algebra" and "Physics", adding "Geometry" lands at index 1. An equal title gives 0,
     * not a negative number, so it goes after existing equal titles. With no row sorting later,
     * including an empty table, the quiz is appended.
     */
    private void libAdd(Quiz q)
    {
        String title = q.toString();

        for(int i = 0; i < model.getRowCount(); i++)
        {
            String other = ((Quiz) model.getValueAt(i, 0)).toString();

            if(title.compareTo(other) < 0)
            {
                model.insertRow(i, new Object[]{q});

                return;
            }
        }
        model.addRow(new Object[]{q});
    }

    /**
     * Matches rows by quiz ID, not by object identity, and removes only the first match. An ID
     * with no row leaves the table unchanged.
     */
    private void libDel(Quiz q)
    {
        for(int i = 0; i < model.getRowCount(); i++)
        {
            Quiz other = (Quiz) model.getValueAt(i, 0);

            if(q.getID() == other.getID())
            {
                model.removeRow(i);

                return;
            }
        }
    }

    /**
     * Removes the old row and re-inserts the quiz through libAdd, so its position follows the
     * possibly changed title. A quiz with no matching row is simply added, so a modify event also
     * works for quizzes the table has not shown yet.
     */
    private void libMod(Quiz q)
    {
        for(int i = 0; i < model.getRowCount(); i++)
        {
            Quiz other = (Quiz) model.getValueAt(i, 0);

            if(q.getID() == other.getID())
            {
                libDel(other);
                libAdd(q);

                return;
            }
        }
        libAdd(q);
    }

    public void setManager(QuizManager manager)
    {
        this.mgr = manager;
    }

    /**
     * Builds the toolbar and table. Edit, delete, view and save start disabled until enableUI runs
     * on a selection or library change.
     */
    private void jbInit() throws Exception
    {
        // main panel

        setLayout(libraryLayout);
        libraryLayout.setVgap(6);

        // button controls

        editBtn.setEnabled(false);
        editBtn.setIcon(editIcon);
        editBtn.setToolTipText(i18n.getString("QuizLibrary.editTip"));
        editBtn.setMargin(new Insets(0, 0, 0, 0));
        editBtn.setText("");
        editBtn.addActionListener(new
                                     QuizLibrary_editBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(editBtn);

        delBtn.setEnabled(false);
        delBtn.setIcon(delIcon);
        delBtn.setToolTipText(i18n.getString("QuizLibrary.delTip"));
        delBtn.setMargin(new Insets(0, 0, 0, 0));
        delBtn.setText("");
        delBtn.addActionListener(new
                                     QuizLibrary_delBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(delBtn);

        viewBtn.setEnabled(false);
        viewBtn.setIcon(viewIcon);
        viewBtn.setToolTipText(i18n.getString("QuizLibrary.viewTip"));
        viewBtn.setMargin(new Insets(0, 0, 0, 0));
        viewBtn.setText("");
        viewBtn.addActionListener(new
                                     QuizLibrary_viewBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(viewBtn);

        toolBar.setFloatable(false);

        newBtn.setIcon(newIcon);
        newBtn.setToolTipText(i18n.getString("QuizLibrary.newTip"));
        newBtn.setMargin(new Insets(0, 0, 0, 0));
        newBtn.setText("");
        newBtn.addActionListener(new
                                     QuizLibrary_newBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(newBtn);

        saveBtn.setIcon(saveIcon);
        saveBtn.setEnabled(false);
        saveBtn.setToolTipText(i18n.getString("QuizLibrary.saveTip"));
        saveBtn.setMargin(new Insets(0, 0, 0, 0));
        saveBtn.addActionListener(new
                                     QuizLibrary_saveBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(saveBtn);

        openBtn.setIcon(openIcon);
        openBtn.setToolTipText(i18n.getString("QuizLibrary.openTip"));
        openBtn.setMargin(new Insets(0, 0, 0, 0));
        openBtn.setText("");
        openBtn.addActionListener(new
                                     QuizLibrary_openBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(openBtn);

        // Cells are read-only. Each row holds the Quiz object itself, which the handlers read back
        // by casting column 0.
        model = new DefaultTableModel(COLUMN_NAMES, 0)
        {
            public boolean isCellEditable(int row, int col)
            {
                return false;
            }
        };

        library.setModel(model);

        library.getColumnModel().getColumn(0).setResizable(false);
        library.getSelectionModel().addListSelectionListener(this);
        library.getTableHeader().setReorderingAllowed(false);

        library.setIntercellSpacing(new Dimension(0, 1));
        library.setGridColor(Color.white);
        // Multiple selection is allowed, but enableUI turns on edit, view and delete only when
        // exactly one row is selected.
        library.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        library.addMouseListener(new MouseAdapter()
        {
            // a double-click on a quiz row shows its statistics
            public void mouseClicked(MouseEvent me)
            {
                // Only a double-click (click count above one) on a real row in the last column
                // opens statistics. With one column, that means any row.
                if(me.getClickCount() > 1)
                {
                    Point p = me.getPoint();
                    int row = library.rowAtPoint(p);

                    if(row >= 0)
                    {
                        int col = library.columnAtPoint(p);
                        int cnt = library.getColumnCount();

                        if(col == cnt - 1)
                        {
                            // The row index from rowAtPoint is used directly as the model index.
                            updating = (Quiz) model.getValueAt(row, 0);
                            Quiz.viewStats(updating, lib, mgr.getAppFrame());
                        }
                    }
                }
            }
        });

        add(toolBar, BorderLayout.NORTH);
        toolBar.add(newBtn, null);
        toolBar.add(openBtn, null);
        toolBar.add(saveBtn, null);
        toolBar.add(delBtn, null);
        toolBar.add(editBtn, null);
        toolBar.add(viewBtn, null);

        libraryScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        libraryScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Each time the viewport is resized, the last column gets the viewport's full width as its
        // preferred width and every earlier column is squeezed to zero width. This lets the single
        // visible column fill the area while horizontal scrolling is switched off. Example: for a
        // 240 px viewport, column 0 is set to 240 and the loop does not run, because column
        // becomes -1.
        JViewport vp =
            new JViewport()
            {
                public void setBounds(int x, int y, int w, int h)
                {
                    super.setBounds(x, y, w, h);

                    int column;
                    int width;

                    column = library.getColumnCount() - 1;

                    width = getWidth();

                    library.getColumnModel().getColumn(column).
                                setPreferredWidth(width);

                    for(column--; column >= 0; column--)
                    {
                        library.getColumnModel().getColumn(column).
                                    setMaxWidth(0);
                        library.getColumnModel().getColumn(column).
                                    setMinWidth(0);
                    }
                }
            };

        vp.setView(library);
        libraryScroller.setViewport(vp);

        // Under the Aqua look and feel, the scroller's background is cleared and its existing
        // border is wrapped in a 2-pixel empty margin.
        if(UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            libraryScroller.setBackground(null);
            libraryScroller.
                        setBorder(BorderFactory.
                            createCompoundBorder(BorderFactory.
                                    createEmptyBorder(2, 2, 2, 2),
                            libraryScroller.getBorder()));
        }

        add(libraryScroller, BorderLayout.CENTER);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        enableUI();
    }

    /**
     * Save depends on whether the library holds any quiz, not on the selection. Example: with two
     * rows selected, both selected and multiple are true, so edit, view and delete are disabled.
     */
    public void enableUI()
    {
        int[] sel = library.getSelectedRows();
        boolean selected = sel.length > 0;
        boolean multiple = sel.length > 1;

        saveBtn.setEnabled(lib.size() > 0);

        editBtn.setEnabled(selected && !multiple);
        viewBtn.setEnabled(selected && !multiple);
        delBtn.setEnabled(selected && !multiple);
    }

    /**
     * Action code 1 adds, 2 deletes and 3 modifies a row. Any other code changes no rows but still
     * repaints and refreshes the buttons.
     */
    public void libraryChanged(QuizLibEvent e)
    {
        switch(e.getAction())
        {
            case 1:
                libAdd(e.getQuiz());
                break;

            case 2:
                libDel(e.getQuiz());
                break;

            case 3:
                libMod(e.getQuiz());
                break;
        }

        library.repaint();
        enableUI();
    }

    /**
     * Acts on the first selected row only. An empty selection just refreshes the buttons, and a
     * null cell is skipped.
     */
    void editBtn_actionPerformed(ActionEvent e)
    {
        int[] sel = library.getSelectedRows();

        if(sel.length == 0)
        {
            enableUI();

            return;
        }
        updating = (Quiz) model.getValueAt(sel[0], 0);

        if(updating != null)
        {
            mgr.edit(updating);
        }
    }

    /**
     * Creating a quiz is left entirely to the manager.
     */
    void newBtn_actionPerformed(ActionEvent e)
    {
        mgr.create();
    }

    /**
     * Same selection rules as edit, but the first selected quiz goes to mgr.view.
     */
    void viewBtn_actionPerformed(ActionEvent e)
    {
        int[] sel = library.getSelectedRows();

        if(sel.length == 0)
        {
            enableUI();

            return;
        }
        updating = (Quiz) model.getValueAt(sel[0], 0);

        if(updating != null)
        {
            mgr.view(updating);
        }
    }

    /**
     * Hands the first selected quiz to mgr.delete. This method does not touch the table model
     * itself; rows change only through libraryChanged.
     */
    void delBtn_actionPerformed(ActionEvent e)
    {
        int[] sel = library.getSelectedRows();

        if(sel.length == 0)
        {
            enableUI();

            return;
        }
        updating = (Quiz) model.getValueAt(sel[0], 0);

        if(updating != null)
        {
            mgr.delete(updating);
        }
    }

    /**
     * sel must hold Quiz objects. Each one fills its own "quiz" element through writeXML, in list
     * order. An empty list writes a "quizzes" root with no children. The output uses newlines and
     * a two-space indent.
     */
    public void save(ArrayList sel, File file)
    {
        XMLOutputter out = new XMLOutputter();
        Element root = new Element("quizzes");
        Document doc = new Document(root);

        // add each quiz to a new 'quiz' element in the tree

        for(Iterator i = sel.iterator(); i.hasNext();)
        {
            Quiz q = (Quiz) i.next();
            Element e = new Element("quiz");

            q.writeXML(e);
            root.addContent(e);
        }

        // save document to file

        try
        {
            // The writer is closed in the finally block even if output fails. Any IOException is
            // shown in an error dialog and not rethrown, so the caller gets no signal of failure.
            FileWriter writer = new FileWriter(file);

            try
            {
                out.setNewlines(true);
                out.setIndent(2);
                out.output(doc, writer);
            }
            finally
            {
                writer.close();
            }
        }
        catch(IOException ex)
        {
            ModalDialog.showMessageDialog(mgr.getAppFrame(),
                                          i18n.getString("QuizLibrary.writeFailed",
                                                         ex.getMessage(), file),
                                          i18n.getString("QuizLibrary.writeFailTitle"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns false after showing an error dialog if the file cannot be read or parsed, or if any
     * quiz fails to import. Returns true otherwise.
     */
    public boolean load(File file)
    {
        // remember the directory of the loaded file

        last = new File(file.getParent());

        // load file into XML document model

        SAXBuilder builder = new SAXBuilder();
        Document doc;

        // external entities and DTDs are not loaded from outside the file
        builder.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });

        // The reader is closed in the finally block. Any exception from opening or parsing shows
        // the read-failed dialog and returns false before any quiz is imported.
        try
        {
            FileReader reader = new FileReader(file);

            try
            {
                doc = builder.build(reader);
            }
            finally
            {
                reader.close();
            }
        }
        catch(Exception ex)
        {
            ModalDialog.showMessageDialog(this, i18n.getString("QuizLibrary.readFailed", ex.getMessage(), file),
                                          i18n.getString("QuizLibrary.readFailTitle"),
                                          JOptionPane.ERROR_MESSAGE);

            return false;
        }

        // import each quiz contained by the document

        try
        {
            Element root = doc.getRootElement();

            // A document whose root is not named "quizzes" is refused with a QuizInvalidException
            // carrying the root's name.
            if(!root.getName().equals("quizzes"))
            {
                throw new QuizInvalidException("unknownContainer", root.getName());
            }

            // Only direct "quiz" children are read, and other elements are ignored. Each quiz is
            // read with the file path, then validated before the manager sees it. If a later quiz
            // fails, the quizzes already passed to mgr.update stay, and the method returns false.
            for(Iterator i = root.getChildren("quiz").iterator(); i.hasNext();)
            {
                Element e = (Element) i.next();
                Quiz q = new Quiz();

                q.readXML(file.toString(), e);
                q.validate();
                mgr.update(q);

                // Statistics are computed, after the manager update, only for quizzes that have a
                // given date.
                if(q.getDateGiven() != null)
                {
                    q.computeStats();
                }
            }
        }
        catch(QuizException ex)
        {
            ModalDialog.showMessageDialog(this, ex.toString(),
                                          i18n.getString("QuizLibrary.importError"),
                                          JOptionPane.ERROR_MESSAGE);

            return false;
        }

        return true;
    }

    /**
     * The manager handles opening a file.
     */
    void openBtn_actionPerformed(ActionEvent e)
    {
        mgr.load();
    }

    /**
     * The manager handles saving.
     */
    void saveBtn_actionPerformed(ActionEvent e)
    {
        mgr.save();
    }
}


/**
 * Forwards new-button clicks to QuizLibrary.newBtn_actionPerformed.
 */
class QuizLibrary_newBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizLibrary adaptee;

    QuizLibrary_newBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.newBtn_actionPerformed(e);
    }
}


/**
 * Forwards open-button clicks to QuizLibrary.openBtn_actionPerformed.
 */
class QuizLibrary_openBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizLibrary adaptee;

    QuizLibrary_openBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.openBtn_actionPerformed(e);
    }
}


/**
 * Forwards save-button clicks to QuizLibrary.saveBtn_actionPerformed.
 */
class QuizLibrary_saveBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizLibrary adaptee;

    QuizLibrary_saveBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.saveBtn_actionPerformed(e);
    }
}


/**
 * Forwards delete-button clicks to QuizLibrary.delBtn_actionPerformed.
 */
class QuizLibrary_delBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizLibrary adaptee;

    QuizLibrary_delBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.delBtn_actionPerformed(e);
    }
}


/**
 * Forwards edit-button clicks to QuizLibrary.editBtn_actionPerformed.
 */
class QuizLibrary_editBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizLibrary adaptee;

    QuizLibrary_editBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.editBtn_actionPerformed(e);
    }
}


/**
 * Forwards view-button clicks to QuizLibrary.viewBtn_actionPerformed.
 */
class QuizLibrary_viewBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizLibrary adaptee;

    QuizLibrary_viewBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.viewBtn_actionPerformed(e);
    }
}
