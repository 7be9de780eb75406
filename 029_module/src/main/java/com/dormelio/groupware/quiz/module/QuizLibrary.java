/*
 * Provides a Swing panel that shows the quizzes of a QuizLib in a sorted, read-only, single-column
 * table, with a toolbar above it. The panel registers itself as a listener on that library. Each
 * library event is mirrored into the table model by inserting, removing or replacing a row, and
 * the button states are then recomputed. The toolbar buttons reach this class through separate
 * adapter classes and then call the QuizManager given to setManager, so that manager must be set
 * before any button is pressed or load or save runs. Load and save use JDOM to convert between
 * quizzes and an XML document whose root is a quizzes element with one quiz child per quiz.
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
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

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
import java.util.ArrayList;
import java.util.Iterator;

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

/**
 * QuizLibrary class defines the appearance and layout of the quiz library.  The
 * quiz library consists of a toolbar and a single column table of quizzes.<p>
 *
 * Quizzes may be imported from an XML data file through the use of the {@link #load} method.
 * Exported quizzes are saved in an XML data file through the use of the {@link #save} method.<p>
 *
 * The parent QuizManager must be registered here through {@link #setManager}.<p>
 *
 * @see QuizLibrary#setManager
 * @see QuizLibrary#load
 *
 */
public class QuizLibrary
    extends JPanel
    implements ListSelectionListener, QuizLibListener{

    /**
     * Static, and declared before COLUMN_NAMES, so it is already built when that array's
     * initializer calls getString; it also supplies the tooltips, icons and dialog texts.
     */
    private static I18n i18n = new I18n(QuizLibrary.class);

    /**
     * The model is built from this array, so the table has exactly one column, and each cell in it
     * holds a Quiz object shown through its toString.
     */
    public static final Object[] COLUMN_NAMES = {
        i18n.getString("QuizLibrary.listTitle")
    };

    /**
     * The library whose events this panel mirrors; enableUI reads its size to decide whether save
     * is enabled.
     */
    private QuizLib lib = null;
    /**
     * Created in jbInit, so the row helpers depend on jbInit having run first.
     */
    private DefaultTableModel model = null;
    private QuizManager mgr = null;
    /**
     * Set from the first selected row just before edit, view or delete hands the quiz to the
     * manager.
     */
    private Quiz updating = null;
    BorderLayout libraryLayout = new BorderLayout();
    JToolBar toolBar = new JToolBar();
    JButton editBtn = new JButton();
    JButton delBtn = new JButton();
    JButton viewBtn = new JButton();
    JButton newBtn = new JButton();
    JButton openBtn = new JButton();
    JButton saveBtn = new JButton();
    JScrollPane libraryScroller = new JScrollPane();
    /**
     * Its rows hold Quiz objects rather than strings, so the handlers cast getValueAt results to
     * Quiz.
     */
    JTable library = new CTable();

    ImageIcon newIcon = i18n.getIcon("QuizLibrary.newIcon");
    ImageIcon openIcon = i18n.getIcon("QuizLibrary.openIcon");
    ImageIcon saveIcon = i18n.getIcon("QuizLibrary.saveIcon");
    ImageIcon delIcon = i18n.getIcon("QuizLibrary.delIcon");
    ImageIcon editIcon = i18n.getIcon("QuizLibrary.editIcon");
    ImageIcon viewIcon = i18n.getIcon("QuizLibrary.viewIcon");

    /**
     * Parent directory of the file most recently passed to load.
     */
    private File last = null;

    /**
     * QuizLibrary constructor which creates a new {@link QuizLib}.
     *
     * @see QuizLib
     */
    public QuizLibrary() {
      // Delegates to the other constructor, so a library created here gets the same listener
      // wiring and UI setup.
      this(new QuizLib(-1L));
    }


    /**
     * QuizLibrary constructor given a {@link QuizLib}.  This constructor is called
     * when using an outside instance of a {@link QuizLib}.
     *
     * @param library The library used by the quiz module or other invoker.
     */
    public QuizLibrary(QuizLib library) {
      super();

      lib = library;
      // Registration comes before jbInit, so the panel stays registered even if UI setup throws;
      // such a failure is only passed to Debug, and the constructor still completes.
      lib.addQuizLibListener(this);
      try {
        jbInit();
      }
      catch(Exception e) {
        Debug.exception(this, "QuizLibrary", e, true);
      }
    }

    /**
     * Keeps rows sorted ascending by toString: the quiz is inserted before the first row whose
     * title compares greater, otherwise it is appended. Example: with rows Algebra and Geometry,
     * adding Calculus compares greater than Algebra at i=0 and less than Geometry at i=1, so it
     * goes into row 1. An equal title lands after the existing equal ones, and because compareTo
     * is case-sensitive, uppercase initials sort before lowercase.
     */
    private void libAdd(Quiz q) {
      String   title = q.toString();
      String   other;

      for (int i = 0; i < model.getRowCount(); i++) {
        other = ((Quiz)model.getValueAt(i, 0)).toString();
        if (title.compareTo(other) < 0) {
          model.insertRow(i, new Object[]{q});
          return;
        }
      }
      model.addRow(new Object[]{q});
    }


    /**
     * Matches by quiz ID rather than by instance, so a different Quiz object with the same ID
     * still removes the row; only the first match is removed, and nothing happens if no row
     * matches.
     */
    private void libDel(Quiz q) {
      Quiz         other;

      for (int i = 0; i < model.getRowCount(); i++) {
        other = (Quiz)model.getValueAt(i, 0);
        if (q.getID() == other.getID()) {
          model.removeRow(i);
          return;
        }
      }
    }


    /**
     * A replace is a delete followed by an add, so a quiz whose title changed moves to its new
     * sorted position.
     */
    private void libMod(Quiz q) {
      Quiz         other;

      for (int i = 0; i < model.getRowCount(); i++) {
        other = (Quiz)model.getValueAt(i, 0);
        if (q.getID() == other.getID()) {
          libDel(other);
          libAdd(q);
          return;
        }
      }
      // not found, add anyway
      libAdd(q);
    }


    /**
     * General setter for the QuizLibrary which identifies the QuizManager
     * attached to the system.
     *
     * @param manager The attached QuizManager
     */
    public void setManager(QuizManager manager) {
      mgr = manager;
    }


    private void jbInit()
        throws Exception {
      // Edit, delete, view and save start disabled below; enableUI turns them on later from the
      // selection and the library size.
      this.setLayout(libraryLayout);
      libraryLayout.setVgap(6);
      editBtn.setEnabled(false);
      editBtn.setIcon(editIcon);
      editBtn.setToolTipText(i18n.getString("QuizLibrary.editTip"));
      editBtn.setMargin(new Insets(0,0,0,0));
      editBtn.setText("");
      editBtn.addActionListener(new com.dormelio.groupware.quiz.module.QuizLibrary_editBtn_actionAdapter(this));
      RollOverBehavior.install(editBtn);
      delBtn.setEnabled(false);
      delBtn.setIcon(delIcon);
      delBtn.setToolTipText(i18n.getString("QuizLibrary.delTip"));
      delBtn.setMargin(new Insets(0,0,0,0));
      delBtn.setText("");
      delBtn.addActionListener(new com.dormelio.groupware.quiz.module.QuizLibrary_delBtn_actionAdapter(this));
      RollOverBehavior.install(delBtn);
      viewBtn.setEnabled(false);
      viewBtn.setIcon(viewIcon);
      viewBtn.setToolTipText(i18n.getString("QuizLibrary.viewTip"));
      viewBtn.setMargin(new Insets(0,0,0,0));
      viewBtn.setText("");
      viewBtn.addActionListener(new com.dormelio.groupware.quiz.module.QuizLibrary_viewBtn_actionAdapter(this));
      RollOverBehavior.install(viewBtn);
      toolBar.setFloatable(false);
      newBtn.setIcon(newIcon);
      newBtn.setToolTipText(i18n.getString("QuizLibrary.newTip"));
      newBtn.setMargin(new Insets(0,0,0,0));
      newBtn.setText("");
      newBtn.addActionListener(new com.dormelio.groupware.quiz.module.QuizLibrary_newBtn_actionAdapter(this));
      RollOverBehavior.install(newBtn);
      saveBtn.setIcon(saveIcon);
      saveBtn.setEnabled(false);
      saveBtn.setToolTipText(i18n.getString("QuizLibrary.saveTip"));
      saveBtn.setMargin(new Insets(0,0,0,0));
      saveBtn.addActionListener(new com.dormelio.groupware.quiz.module.QuizLibrary_saveBtn_actionAdapter(this));
      RollOverBehavior.install(saveBtn);
      openBtn.setIcon(openIcon);
      openBtn.setToolTipText(i18n.getString("QuizLibrary.openTip"));
      openBtn.setMargin(new Insets(0,0,0,0));
      openBtn.setText("");
      openBtn.addActionListener(new com.dormelio.groupware.quiz.module.QuizLibrary_openBtn_actionAdapter(this));
      RollOverBehavior.install(openBtn);

      // Every cell is read-only, so clicks never start editing the Quiz objects held in the cells.
      model = new DefaultTableModel(COLUMN_NAMES, 0) {
        public boolean isCellEditable(int row, int col) {
          return false;
        }
      };
      library.setModel(model);
      library.getColumnModel().getColumn(0).setResizable(false);
      library.getSelectionModel().addListSelectionListener(this);
      library.getTableHeader().setReorderingAllowed(false);
      library.setIntercellSpacing(new Dimension(0, 1));
      library.setGridColor(Color.white);
      // Several rows may be selected, but enableUI enables edit, view and delete only when exactly
      // one is selected.
      library.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      library.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          // Gives the table focus on any press, including a press in the blank area below the last
          // row.
          library.requestFocus();
        }

        public void mouseClicked(MouseEvent e) {
          Point pt = e.getPoint();
          // rowAtPoint returns -1 for a point outside every row, such as the empty space the
          // custom viewport adds below short lists.
          int r = library.rowAtPoint(pt);

          // nothing hit
          if (r == -1) {
            library.clearSelection();
            return;
          }
        }
      });

      this.add(toolBar, BorderLayout.NORTH);
      toolBar.add(newBtn, null);
      toolBar.add(openBtn, null);
      toolBar.add(saveBtn, null);
      toolBar.add(delBtn, null);
      toolBar.add(editBtn, null);
      toolBar.add(viewBtn, null);
      libraryScroller.setVerticalScrollBarPolicy(
          JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      libraryScroller.setHorizontalScrollBarPolicy(
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      // keep the view at least as tall as the viewport
      JViewport vp = new JViewport() {
        public void setViewSize(Dimension newSize) {
          Dimension s = getSize();

          // Example: for a viewport 300 pixels tall and five rows of 16 pixels, the requested
          // height of 80 is raised to 300, so the table fills the viewport and clicks in the empty
          // part still reach its mouse listener.
          if (newSize != null && newSize.height < s.height)
          {
            newSize = new Dimension(newSize.width, s.height);
          }
          super.setViewSize(newSize);
        }
      };

      vp.setView(library);
      libraryScroller.setViewport(vp);
      // Only under the look and feel whose ID is Aqua: the scroller's background is cleared and a
      // 2-pixel empty margin is wrapped around its existing border.
      if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
        libraryScroller.setBackground(null);
        libraryScroller.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(2, 2, 2, 2),
            libraryScroller.getBorder()));
      }
      this.add(libraryScroller, BorderLayout.CENTER);
    }


    /**
     * Updates the enabled state of the toolbar buttons when the selection changes.<p>
     *
     * This method is implemented from ListSelectionListener.
     *
     * @param e The received list selection event
     * @see javax.swing.event.ListSelectionListener#valueChanged
     */
    public void valueChanged(ListSelectionEvent e) {
      enableUI();
    }


    /**
     * Enables the toolbar buttons according to the current selection and library contents.
     */
    public void enableUI() {
      // Save depends on the library's content, not on the selection. Example: with two rows
      // selected in a library of five quizzes, save is enabled while edit, view and delete are
      // disabled.
      int[] sel = library.getSelectedRows();
      boolean selected = (sel.length > 0);
      boolean multiple = (sel.length > 1);

      saveBtn.setEnabled(lib.size() > 0);
      editBtn.setEnabled(selected && !multiple);
      viewBtn.setEnabled(selected && !multiple);
      delBtn.setEnabled(selected && !multiple);
    }


    /**
     * Invoked when a listener's state changes.
     *
     * @param e a <code>QuizLibEvent</code> object
     */
    public void libraryChanged(QuizLibEvent e) {
      // Action 1 adds a row, 2 removes one and 3 replaces one; any other value changes no rows but
      // still repaints and refreshes the buttons.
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


    void editBtn_actionPerformed(ActionEvent e) {
      // With no selection the method only refreshes the button states; otherwise it uses the quiz
      // in the lowest selected row, since getSelectedRows returns indices in ascending order.
      int[] sel = library.getSelectedRows();

      if (sel.length == 0) {
        enableUI();
        return;
      }
      updating = (Quiz)model.getValueAt(sel[0],0);
      if (updating != null) {
        mgr.edit(updating);
      }
    }


    void newBtn_actionPerformed(ActionEvent e) {
      // The table is not touched here; rows change only through libraryChanged.
      mgr.create();
    }



    void viewBtn_actionPerformed(ActionEvent e) {
      // Same selection handling as edit, but the chosen quiz is handed to the manager's view.
      int[] sel = library.getSelectedRows();

      if (sel.length == 0) {
        enableUI();
        return;
      }
      updating = (Quiz)model.getValueAt(sel[0],0);
      if (updating != null) {
        mgr.view(updating);
      }
    }


    void delBtn_actionPerformed(ActionEvent e) {
      // Does not remove the row itself; the row goes away only when the library reports a removal
      // to libraryChanged.
      int[] sel = library.getSelectedRows();

      if (sel.length == 0) {
        enableUI();
        return;
      }
      updating = (Quiz)model.getValueAt(sel[0],0);
      if (updating != null) {
        mgr.delete(updating);
      }
    }


    /**
     * Method which saves the given quizzes as an XML file.
     *
     * @param sel Quizzes to save.
     * @param file File to which quizzes are saved.
     */
    public void save(ArrayList sel, File file) {
      // Builds a quizzes root with one quiz element per list entry, each filled by Quiz.writeXML,
      // then writes it with newlines and two-space indents. Every entry must be a Quiz or the cast
      // throws, and an empty list writes only the root element.
      XMLOutputter out = new XMLOutputter();
      Element root = new Element("quizzes");
      Document doc = new Document(root);

      for(Iterator i = sel.iterator(); i.hasNext();)
      {
        Quiz q = (Quiz)i.next();
        Element e = new Element("quiz");

        q.writeXML(e);
        root.addContent(e);
      }

      try
      {
        FileWriter writer = new FileWriter(file);

        try
        {
          out.setNewlines(true);
          out.setIndent(2);
          out.output(doc, writer);
        }
        finally
        {
          // Closing in finally releases the file even when output fails; an IOException from close
          // is also caught below.
          writer.close();
        }
      }
      catch(IOException ex)
      {
        // Write failures show an error dialog over the manager's application frame; the method
        // returns nothing, so callers cannot detect a failure.
        ModalDialog.showMessageDialog(mgr.getAppFrame(),
            i18n.getString("QuizLibrary.writeFailed",
                ex.getMessage(), file),
            i18n.getString("QuizLibrary.writeFailTitle"),
            JOptionPane.ERROR_MESSAGE);
      }
    }


    /**
     * Method which loads quizzes from an XML file.
     *
     * @param file File from which quizzes are loaded.
     * @return true for success, false otherwise
     */
    public boolean load(File file) {
      // Set before parsing, so the directory is remembered even when reading fails.
      last = new File(file.getParent());

      SAXBuilder in = new SAXBuilder();
      Document doc;

      // never resolve external entities or DTDs from imported files
      in.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });

      // Any exception from opening or parsing the file, not only an IOException, is shown in a
      // dialog and yields false.
      try
      {
        FileReader reader = new FileReader(file);
        try
        {
          doc = in.build(reader);
        }
        finally
        {
          reader.close();
        }
      }
      catch(Exception ex)
      {
        ModalDialog.showMessageDialog(this,
            i18n.getString("QuizLibrary.readFailed",
                ex.getMessage(), file),
            i18n.getString("QuizLibrary.readFailTitle"),
            JOptionPane.ERROR_MESSAGE);
        return(false);
      }

      try
      {
        Element root = doc.getRootElement();

        // Only a root named quizzes is accepted; any other root raises QuizInvalidException
        // carrying the root's name, which the catch below reports.
        if(root.getName().equals("quizzes"))
        {
          Element e;
          Quiz q;

          // Quizzes are read, validated and handed to the manager in document order. If one throws
          // a QuizException, the quizzes before it have already gone to mgr.update, the rest are
          // skipped, and false is returned.
          for(Iterator i = root.getChildren("quiz").iterator(); i.hasNext();)
          {
            e = (Element)i.next();
            q = new Quiz();
            q.readXML(file.toString(), e);
            q.validate();
            mgr.update(q);
            // Statistics are computed only for quizzes that have a date given, and only after the
            // manager update.
            if(q.getDateGiven() != null)
            {
              q.computeStats();
            }
          }
        }
        else
        {
          throw new QuizInvalidException("unknownContainer",
              root.getName());
        }
        return(true);
      }
      catch(QuizException ex)
      {
        ModalDialog.showMessageDialog(this,
            ex.toString(),
            i18n.getString("QuizLibrary.importError"),
            JOptionPane.ERROR_MESSAGE);
        return(false);
      }
    }


  void openBtn_actionPerformed(ActionEvent e) {
      // Delegates to the manager without passing a file.
      mgr.load();
  }


  void saveBtn_actionPerformed(ActionEvent e) {
      // Delegates to the manager without passing the current selection or a file.
      mgr.save();
  }

}
