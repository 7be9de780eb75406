/*
 * A Swing panel that plots up to two formulas on a Graph and lets the user edit the formulas, the
 * axis ranges, the grid spacing and the mouse mode. Every control reads and writes whichever
 * calculator context the field `context` points to: the local private one, or the shared one that
 * setClient creates and connects to the channel. Model changes arrive through propertyChange and
 * are applied to widgets by runnables queued with Debug.swingInvokeLater, while the
 * dontUpdateModel and recursive flags keep those widget updates from being written back into the
 * model. A client-wide "calculatorLocked" property, set by the chair through the lock menu item,
 * adds a shared entry to the context selector and keeps followers on it. updateAccessControl
 * enables or disables the controls from writability, chair status and lock state.
 */
package com.dormelio.groupware.calculator.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.calculator.CalculatorContext;
import com.dormelio.groupware.calculator.CalculatorProtocol;
import com.dormelio.groupware.calculator.CoordPair;
import com.dormelio.groupware.calculator.CoordSpace;
import com.dormelio.groupware.calculator.Function;
import com.dormelio.groupware.calculator.LocalCalculatorContext;
import com.dormelio.groupware.calculator.SharedCalculatorContext;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Listens to property changes from both contexts and from the client property set, and to channel
 * state changes for the lock item.
 */
public class CalculatorBean extends ApplicationBean implements PropertyChangeListener, ChannelListener
{
   I18n i18n = new I18n(this);

   JPanel controlPanel = new JPanel();
   BorderLayout mainLayout = new BorderLayout();
   BorderLayout controlLayout = new BorderLayout();
   FlowLayout toolBarLayout = new FlowLayout();
   JPanel toolBar = new JPanel();
   JPanel rangeBar = new JPanel();
   GridLayout rangeLayout = new GridLayout();
   JPanel xRange = new JPanel();
   GridLayout xRangeLayout = new GridLayout();
   JPanel yRange = new JPanel();
   GridLayout yRangeLayout = new GridLayout();
   Border border1;
   TitledBorder titledBorder1;
   Border border2;
   TitledBorder titledBorder2;
   JTextField xMax = new JTextField();
   JTextField xMin = new JTextField();
   JTextField yMax = new JTextField();
   JTextField yMin = new JTextField();
   JToggleButton zoomOut = new JToggleButton();
   JToggleButton zoomIn = new JToggleButton();
   JToggleButton move = new JToggleButton();
   JToggleButton showPoint = new JToggleButton();
   ButtonGroup displayModeGroup = new ButtonGroup();
   Border border3;
   JPanel formulaPanel = new JPanel();
   /**
    * Formula fields for function 0 (f1, drawn blue) and function 1 (f2, drawn red).
    * formula_actionPerformed and solve_actionPerformed tell them apart by object identity.
    */
   HistoryInputField f1 = new HistoryInputField();
   HistoryInputField f2 = new HistoryInputField();
   Graph graph = new Graph();

   boolean dragging = false;
   Point dragPoint = null;
   CoordPair dragCoords = null;
   JComboBox grid = new JComboBox();
   ImageIcon zoomInIcon = null;
   ImageIcon zoomOutIcon = null;
   ImageIcon crosshairIcon = null;
   ImageIcon moveIcon = null;
   ImageIcon menuIcon = null;
   JPanel f1panel = new JPanel();
   JPanel f2panel = new JPanel();
   JLabel f1Label = new JLabel();
   JLabel f2Label = new JLabel();
   GridBagLayout f1Layout = new GridBagLayout();
   GridBagLayout f2Layout = new GridBagLayout();
   JButton solve1 = new JButton();
   JButton solve2 = new JButton();
   GridLayout formulaLayout = new GridLayout();
   JComboBox selectContext = new JComboBox();
   Border border5;
   Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
   Cursor pointCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
   /**
    * Custom zoom cursors when the platform supports 32x32 cursors; otherwise both are the
    * crosshair cursor.
    */
   Cursor zoomInCursor;
   Cursor zoomOutCursor;
   Action action;
   JButton menuButton = new JButton();
   JPopupMenu menu = new JPopupMenu();
   JCheckBoxMenuItem lock = null;
   JMenuItem center = new CMenuItem(((I18nText) i18n).getString("CalculatorBean.centerGraphMenu"));
   JMenuItem stdLayout = new CMenuItem(((I18nText) i18n).getString("CalculatorBean.dftAreaMenu"));

   /**
    * True while formula histories are being refreshed or a formula is being applied, so that
    * formula_actionPerformed ignores any action event raised meanwhile.
    */
   boolean recursive = false;
   /**
    * Set by the queued UI runnables while they change the grid combo or the range fields, so
    * grid_itemStateChanged does not push a model-driven selection back into the model.
    */
   volatile boolean dontUpdateModel = false;
   LocalCalculatorContext lContext = new LocalCalculatorContext();
   SharedCalculatorContext sContext = null;
   /**
    * Starts on the private context. Only selectContext_itemStateChanged reassigns it, and sContext
    * stays null until setClient runs.
    */
   CalculatorContext context = lContext;

   /**
    * Builds the widgets, listens to the four model properties of the private context, fills the
    * range fields from it, and then fixes the preferred size so the graph area comes out square.
    */
   public CalculatorBean()
   {
      try
      {
         jbInit();
         lContext.addPropertyChangeListener("coordSpace",this);
         lContext.addPropertyChangeListener("function",this);
         lContext.addPropertyChangeListener("gridSpacing",this);
         lContext.addPropertyChangeListener("writable",this);
         updateRanges();

         // Lays the panel out once at its preferred size to measure the graph, then adds the
         // graph's width minus its height to the panel height. For example, a graph laid out at
         // 250x200 makes the panel 50 pixels taller.
         Dimension ps = getPreferredSize();
         setSize(ps);
         doLayout();
         Dimension gs = graph.getSize();

         // make square
         setPreferredSize(new Dimension(ps.width,ps.height + (gs.width - gs.height)));
      }
      catch(Exception e)
      {
         // Setup failures are reported through Debug rather than thrown, so the bean can still be
         // constructed with whatever parts were built.
         Debug.exception(this,"CalculatorBean",e,true);
      }
   }

   /**
    * Attaches the bean to a collaboration client by creating the shared context, handing it and a
    * CalculatorProtocol to the base class, and connecting it to the channel and the client
    * property set. Shared-context events reach propertyChange, but they only take effect while the
    * shared context is the selected one.
    */
   public void setClient(Client theClient)
   {
      sContext = new SharedCalculatorContext();
      super.setClient(theClient,new CalculatorProtocol(),this,sContext,this);
      sContext.connect(super.getChannel(),super.clients);
      super.clients.addPropertyChangeListener("chair",this);
      super.clients.addPropertyChangeListener("Label.Moderator",this);
      try
      {
         sContext.addPropertyChangeListener("coordSpace",this);
         sContext.addPropertyChangeListener("function",this);
         sContext.addPropertyChangeListener("gridSpacing",this);
         sContext.addPropertyChangeListener("writable",this);
         // Refreshes the range fields from the currently selected context, which is still the
         // private one unless the user has switched.
         updateRanges();
      }
      catch(Exception e)
      {
         Debug.exception(this,"setClient",e,true);
      }
   }

   private void jbInit() throws Exception
   {
      // Custom zoom cursors are built only when the best cursor size is exactly 32x32. Any other
      // size falls through to the crosshair fallback below.
      Dimension csize = Compatibility.getBestCursorSize(32,32);
      zoomInIcon = i18n.getIcon("CalculatorBean.zoomInIcon");
      zoomOutIcon = i18n.getIcon("CalculatorBean.zoomOutIcon");
      crosshairIcon = i18n.getIcon("CalculatorBean.crosshairIcon");
      moveIcon = i18n.getIcon("CalculatorBean.moveIcon");
      menuIcon = i18n.getIcon("CalculatorBean.menuIcon");

      if((csize.width == 32) && (csize.height == 32))
      {
         // get desired hotspot
         Point hotspot = new Point(((I18nText) i18n).getInt("CalculatorBean.zoomInCursor.x"),
                                   ((I18nText) i18n).getInt("CalculatorBean.zoomInCursor.y"));
         ImageIcon cursorIcon = i18n.getIcon("CalculatorBean.zoomInCursorIcon");
         zoomInCursor = Compatibility.createCustomCursor(cursorIcon.getImage(),hotspot,
                                                         ((I18nText) i18n).getString("CalculatorBean.zoomIn"));

         // get desired hotspot
         hotspot = new Point(((I18nText) i18n).getInt("CalculatorBean.zoomOutCursor.x"),((I18nText) i18n).getInt("CalculatorBean.zoomOutCursor.y"));
         cursorIcon = i18n.getIcon("CalculatorBean.zoomOutCursorIcon");
         zoomOutCursor = Compatibility.createCustomCursor(cursorIcon.getImage(),hotspot,
                                                          ((I18nText) i18n).getString("CalculatorBean.zoomOut"));

      }
      else
      {
         zoomInCursor = pointCursor;
         zoomOutCursor = pointCursor;
      }

      graph.setCursor(pointCursor);
      // Initial tooltip formatted with the point (0, 0).
      graph.setToolTipText(((I18nText) i18n).getString("Graph.toolTip",new Double(0.0),new Double(0.0)));

      // The lock item's text includes the client's moderator label and is refreshed when
      // "Label.Moderator" changes. It stays disabled until updateAccessControl enables it for the
      // chair while the channel is up.
      lock = new CCheckBoxMenuItem(((I18nText) i18n).getString("CalculatorBean.followInstructorMenu",
                                            LabelProps.get(super.clients,"Label.Moderator")));
      border1 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
      titledBorder1 = new TitledBorder(border1,((I18nText) i18n).getString("CalculatorBean.xRange"));
      border2 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
      titledBorder2 = new TitledBorder(border2,((I18nText) i18n).getString("CalculatorBean.yRange"));
      border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                                                Color.white,
                                                Color.white,
                                                new Color(178, 178, 178),
                                                new Color(124, 124, 124));
      mainLayout.setVgap(6);
      this.setLayout(mainLayout);
      controlLayout.setVgap(6);
      controlPanel.setLayout(controlLayout);
      rangeBar.setLayout(rangeLayout);
      rangeLayout.setColumns(2);
      rangeLayout.setHgap(6);
      xRangeLayout.setHgap(6);
      yRangeLayout.setHgap(6);
      xRange.setLayout(xRangeLayout);
      yRange.setLayout(yRangeLayout);
      xRange.setBorder(BorderFactory.createCompoundBorder(titledBorder1,BorderFactory.createEmptyBorder(0,4,4,4)));
      yRange.setBorder(BorderFactory.createCompoundBorder(titledBorder2,BorderFactory.createEmptyBorder(0,4,4,4)));
      xMax.setToolTipText(((I18nText) i18n).getString("CalculatorBean.maxXTip"));
      // Initial text only. updateRanges, called from the constructor, replaces it with the
      // context's actual space.
      xMax.setText(Graph.coordToString(5.0));
      // Pressing Enter in any of the four range fields rereads all four, so one handler serves
      // them all.
      xMax.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            range_actionPerformed(e);
         }
      });
      xRangeLayout.setColumns(2);
      xMin.setToolTipText(((I18nText) i18n).getString("CalculatorBean.minXTip"));
      xMin.setText(Graph.coordToString(-5.0));
      xMin.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            range_actionPerformed(e);
         }
      });
      yMax.setToolTipText(((I18nText) i18n).getString("CalculatorBean.maxYTip"));
      yMax.setText(Graph.coordToString(5.0));
      yMax.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            range_actionPerformed(e);
         }
      });
      yMin.setToolTipText(((I18nText) i18n).getString("CalculatorBean.minYTip"));
      yMin.setText(Graph.coordToString(-5.0));
      yMin.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            range_actionPerformed(e);
         }
      });
      zoomOut.setIcon(zoomOutIcon);
      normalizeMargin(zoomOut);
      zoomOut.setToolTipText(((I18nText) i18n).getString("CalculatorBean.zoomOutTip"));
      zoomOut.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            zoomOut_itemStateChanged(e);
         }
      });
      zoomIn.setIcon(zoomInIcon);
      normalizeMargin(zoomIn);
      zoomIn.setToolTipText(((I18nText) i18n).getString("CalculatorBean.zoomInTip"));
      zoomIn.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            zoomIn_itemStateChanged(e);
         }
      });
      move.setIcon(moveIcon);
      normalizeMargin(move);
      move.setToolTipText(((I18nText) i18n).getString("CalculatorBean.moveTip"));
      move.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            move_itemStateChanged(e);
         }
      });
      showPoint.setIcon(crosshairIcon);
      normalizeMargin(showPoint);
      showPoint.setToolTipText(((I18nText) i18n).getString("CalculatorBean.selectTip"));
      // Crosshair mode is the default, matching the tracing and the action code 3 set on the graph
      // further down.
      showPoint.setSelected(true);
      showPoint.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            showPoint_itemStateChanged(e);
         }
      });
      menuButton.setToolTipText(((I18nText) i18n).getString("CalculatorBean.menuTip"));
      menuButton.setIcon(menuIcon);
      normalizeMargin(menuButton);
      menuButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            Point p = menuButton.getLocation();
            // Pops the menu up directly below the button's left edge.
            menu.show(menuButton,0,menuButton.getHeight());
         }
      });
      lock.setEnabled(false);
      lock.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            lock_itemStateChanged(e);
         }
      });
      center.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            CoordSpace spc = context.getCoordSpace();
            // Keeps the current widths but centres both axes on the origin. For example, x from -2
            // to 8 has a range of 10 and becomes -5 to 5.
            spc = new CoordSpace(-(spc.getXRange() / 2.0),spc.getXRange() / 2.0,-(spc.getYRange() / 2.0),spc.getYRange() / 2.0);
            context.setCoordSpace(spc);
         }
      });
      stdLayout.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Resets both axes to -5..5.
            context.setCoordSpace(new CoordSpace(-5.0,5.0,-5.0,5.0));
         }
      });
      grid.setToolTipText(((I18nText) i18n).getString("CalculatorBean.gridTip"));
      selectContext.setToolTipText(((I18nText) i18n).getString("CalculatorBean.contextTip"));
      solve1.setToolTipText(((I18nText) i18n).getString("CalculatorBean.solveTip"));
      solve2.setToolTipText(((I18nText) i18n).getString("CalculatorBean.solveTip"));
      f2.setToolTipText(((I18nText) i18n).getString("CalculatorBean.formulaTip"));
      f1.setToolTipText(((I18nText) i18n).getString("CalculatorBean.formulaTip"));
      f2Label.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
      f1Label.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
      menu.add(center);
      menu.add(stdLayout);
      f1Label.setForeground(Color.blue);
      f1Label.setLabelFor(f1);
      f1Label.setText(((I18nText) i18n).getString("CalculatorBean.yLabel"));
      formulaPanel.setLayout(formulaLayout);
      // The graph starts on the private model. selectContext_itemStateChanged later swaps it with
      // graph.setModel.
      graph.setModel(lContext);
      graph.setBorder(BorderFactory.createLineBorder(Color.gray));
      graph.setPreferredSize(new Dimension(250,250));
      // Click and drag actions are enabled only for a writable context, using the same code 3 that
      // showPoint_itemStateChanged uses.
      if(context.isWritable())
      {
         graph.setClickAction(3);
         graph.setDragAction(3);
      }
      graph.setTracing(true);
      // Function colours match the label colours: function 0 is blue like f1Label, and function 1
      // is red like f2Label.
      lContext.setFunctionColor(0,Color.blue);
      lContext.setFunctionColor(1,Color.red);
      f1.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            formula_actionPerformed(e);
         }
      });
      f1panel.setLayout(f1Layout);
      formulaLayout.setVgap(4);
      formulaLayout.setRows(2);
      f2Label.setForeground(Color.red);
      f2Label.setText(((I18nText) i18n).getString("CalculatorBean.yLabel"));
      f2panel.setLayout(f2Layout);
      f2.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            formula_actionPerformed(e);
         }
      });
      // The solve buttons keep their default vertical margin but get 6-pixel side margins.
      Insets ins = solve1.getMargin();
      solve1.setMargin(new Insets(ins.top,6,ins.bottom,6));
      solve1.setText(((I18nText) i18n).getString("CalculatorBean.xLabel"));
      solve1.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            solve_actionPerformed(e);
         }
      });
      ins = solve2.getMargin();
      solve2.setMargin(new Insets(ins.top,6,ins.bottom,6));
      solve2.setText(((I18nText) i18n).getString("CalculatorBean.xLabel"));
      solve2.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            solve_actionPerformed(e);
         }
      });
      selectContext.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            selectContext_itemStateChanged(e);
         }
      });
      yRangeLayout.setColumns(2);
      // Graph in the centre; below it, the control panel with the toolbar on top, the two formula
      // rows in the middle and the x/y range boxes at the bottom.
      this.add(graph,BorderLayout.CENTER);
      this.add(controlPanel,BorderLayout.SOUTH);
      controlPanel.add(rangeBar,BorderLayout.SOUTH);
      rangeBar.add(xRange,null);
      xRange.add(xMin,null);
      xRange.add(xMax,null);
      rangeBar.add(yRange,null);
      yRange.add(yMin,null);
      yRange.add(yMax,null);
      toolBarLayout.setVgap(0);
      toolBarLayout.setHgap(2);
      toolBar.setLayout(toolBarLayout);
      controlPanel.add(toolBar,BorderLayout.NORTH);
      toolBar.add(zoomIn,null);
      toolBar.add(zoomOut,null);
      toolBar.add(move,null);
      toolBar.add(showPoint,null);
      toolBar.add(grid,null);
      toolBar.add(selectContext,null);
      toolBar.add(menuButton,null);
      controlPanel.add(formulaPanel,BorderLayout.CENTER);
      formulaPanel.add(f1panel,null);

      // In each formula row the label and the solve button keep their natural widths, the input
      // field takes all extra width (weightx 100), and 4-pixel left insets separate the cells.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.weightx = 0;
      f1panel.add(f1Label,gbc);

      gbc.gridx = 1;
      gbc.weightx = 100;
      gbc.insets.left = 4;
      f1panel.add(f1,gbc);

      gbc.gridx = 2;
      gbc.weightx = 0;
      gbc.insets.left = 4;
      f1panel.add(solve1,gbc);

      formulaPanel.add(f2panel,null);

      // Fresh constraints, so the second row starts again with zero insets.
      gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.weightx = 0;
      f2panel.add(f2Label,gbc);

      gbc.gridx = 1;
      gbc.weightx = 100;
      gbc.insets.left = 4;
      f2panel.add(f2,gbc);

      gbc.gridx = 2;
      gbc.weightx = 0;
      gbc.insets.left = 4;
      f2panel.add(solve2,gbc);

      // The group makes the four mouse modes mutually exclusive. Swing deselects the old button
      // before selecting the new one, so a handler clearing actions to 0 on deselect runs before
      // the new mode sets its own actions.
      displayModeGroup.add(zoomIn);
      displayModeGroup.add(zoomOut);
      displayModeGroup.add(move);
      displayModeGroup.add(showPoint);
      // Entry 0 is the "none" text and every later entry is a spacing formatted by encodeGrid.
      // setGridFromModel and grid_itemStateChanged parse these back with the default-locale
      // NumberFormat, so the format must produce numbers that parse back to the value.
      grid.addItem(((I18nText) i18n).getString("CalculatorBean.gridNone"));
      grid.addItem(encodeGrid(0.01));
      grid.addItem(encodeGrid(0.05));
      grid.addItem(encodeGrid(0.1));
      grid.addItem(encodeGrid(0.5));
      grid.addItem(encodeGrid(1.0));
      grid.addItem(encodeGrid(5.0));
      grid.addItem(encodeGrid(10.0));
      grid.addItem(encodeGrid(50.0));
      grid.addItem(encodeGrid(100.0));
      // The matching selection is queued and runs later, after the listener below is attached,
      // which is why SetGridUI raises dontUpdateModel.
      setGridFromModel();
      grid.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            grid_itemStateChanged(e);
         }
      });
      // Only the private entry exists at first. The shared entry is added when "calculatorLocked"
      // first appears.
      selectContext.addItem(((I18nText) i18n).getString("CalculatorBean.private"));
      selectContext.setSelectedItem(((I18nText) i18n).getString("CalculatorBean.private"));
   }

   /**
    * Exposes the lock item so a host window can place it in its own menu.
    */
   public JMenuItem getLockMenuItem()
   {
      return(lock);
   }

   public void channelStateChanged(final ChannelEvent event)
   {
      // The lock item follows the channel going up or down.
      updateAccessControl();
   }

   /**
    * Moderator-label changes only relabel the lock item and skip the locking below. Every other
    * event is handled under the bean's monitor, which serializes it with formula_actionPerformed.
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      String name = e.getPropertyName();
      if(name.equals("Label.Moderator"))
      {
         lock.setText(((I18nText) i18n).getString("CalculatorBean.followInstructorMenu",
                                             LabelProps.get(super.clients,"Label.Moderator")));
         return;
      }
      Debug.lockEnter(this,"propertyChange",null,this);
      synchronized(this)
      {
         // Model events count only when they come from the selected context. Events from the other
         // context fall into the else branch, where their names match nothing, so they are
         // ignored.
         if(e.getSource() == context)
         {
            if(name.equals("coordSpace"))
            {
               updateRanges();
            }
            else if(name.equals("gridSpacing"))
            {
               setGridFromModel();
            }
            else if(name.equals("writable"))
            {
               updateAccessControl();
            }
            else if(name.equals("function"))
            {
               // Raises recursive so that any action event caused by refreshing the histories is
               // dropped by formula_actionPerformed instead of being sent back to the model.
               recursive = true;
               f1.addInputHistory(context.getFunctionName(0));
               f2.addInputHistory(context.getFunctionName(1));
               recursive = false;
            }
         }
         else
         {
            if(name.equals("calculatorLocked"))
            {
               // An old value of null means the property has just appeared, so sharing starts: the
               // shared entry is added and selected.
               if(e.getOldValue() == null)
               {
                  // sharing just started; switch the view to the shared view
                  selectContext.addItem(((I18nText) i18n).getString("CalculatorBean.shared"));
                  selectContext.setSelectedItem(((I18nText) i18n).getString("CalculatorBean.shared"));
               }
               // A new value of null means sharing has ended: the view returns to private before
               // the shared entry is removed, so the removed item is never the selected one.
               if(e.getNewValue() == null)
               {
                  // sharing just stopped; switch back to private view
                  selectContext.setSelectedItem(((I18nText) i18n).getString("CalculatorBean.private"));
                  selectContext.removeItem(((I18nText) i18n).getString("CalculatorBean.shared"));
               }
               else
               {
                  // while locked, follow the shared view
                  if(super.clients.getProperty("calculatorLocked",false)) selectContext.setSelectedItem(((I18nText) i18n).getString("CalculatorBean.shared"));
               }
               updateAccessControl();
            }
            else if(name.equals("calculatorAccess"))
            {
               // Access changes matter only when the property that changed is owned by this
               // connection's own address.
               if(super.clients.getPropertyOwner(e.getSource()) == ((Connection) super.client).getAddress())
               {
                  updateAccessControl();
               }
            }
            else if(name.equals("chair"))
            {
               updateAccessControl();
            }
         } // if(e.getSource() == context)
      } // synchronized(this)
      Debug.lockLeave(this,"propertyChange",null,this);
   }

   /**
    * Selects the grid entry matching the context's spacing. A spacing of zero or less selects
    * "none". Otherwise the first entry whose parsed value is within 1% (relative) is chosen; for
    * example, 0.1004 matches "0.1" because 0.0004/0.1 = 0.004. If nothing matches, the selection
    * is left unchanged.
    */
   private void setGridFromModel()
   {
      final double spacing = context.getGridSpacing();
      // Default-locale number format, the same one grid_itemStateChanged uses to read entries.
      final NumberFormat fmt = NumberFormat.getNumberInstance();

      class SetGridUI implements Runnable
      {
         String item;

         public SetGridUI(String which)
         {
            item = which;
         }

         public void run()
         {
            // Brackets the programmatic selection so the resulting item events are ignored by
            // grid_itemStateChanged.
            dontUpdateModel = true;
            grid.setSelectedItem(item);
            dontUpdateModel = false;
         }
      }

      if(spacing <= 0.0)
      {
         // no grid
         Debug.swingInvokeLater(new SetGridUI(((I18nText) i18n).getString("CalculatorBean.gridNone")));
      }
      else
      {
         // find the first grid item within 1% of the model's value
         for(int i = 1; i < grid.getItemCount(); i++)
         {
            String item = (String) grid.getItemAt(i);
            double value;
            try
            {
               value = fmt.parse(item).doubleValue();
            }
            catch(ParseException ex)
            {
               // An entry that does not parse is compared as 0.000001, so it only matches a
               // spacing within 1% of that tiny value.
               value = 0.000001;
            }
            double delta = Math.abs(spacing - value);
            if((delta / value) < 0.01)
            {
               Debug.swingInvokeLater(new SetGridUI(item));
               break;
            }
         }
      }
   }

   /**
    * Reads the selected context's space when the queued runnable runs, not when it is queued, and
    * writes all four bounds through Graph.coordToString.
    */
   private void updateRanges()
   {
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            CoordSpace space = context.getCoordSpace();
            dontUpdateModel = true;
            xMin.setText(Graph.coordToString(space.getMinX()));
            xMax.setText(Graph.coordToString(space.getMaxX()));
            yMin.setText(Graph.coordToString(space.getMinY()));
            yMax.setText(Graph.coordToString(space.getMaxY()));
            dontUpdateModel = false;
         }
      });
   }

   /**
    * Gathers writability, chair status and lock state on the calling thread, then applies them on
    * the event thread. Before setClient, the chair and lock values stay false.
    */
   void updateAccessControl()
   {
      boolean write = context.isWritable();
      boolean isChair = false;
      boolean locked = false;
      if(super.client != null)
      {
         Chair chair = ChairProtocol.getChair(super.client);
         isChair = chair.isMe();
         locked = super.clients.getProperty("calculatorLocked",false);
      }

      class AccessUI implements Runnable
      {
         boolean write;
         boolean chair;
         boolean locked;

         public AccessUI(boolean write,boolean chair,boolean locked)
         {
            this.write = write;
            this.chair = chair;
            this.locked = locked;
         }

         public void run()
         {
            // A read-only context forces crosshair mode and clears click and drag actions. When
            // writable, actions are restored only if crosshair mode is selected; the other modes
            // keep what their handlers set.
            if(!write)
            {
               showPoint.setSelected(true);
               graph.setClickAction(0);
               graph.setDragAction(0);
            }
            else
            {
               if(showPoint.isSelected())
               {
                  graph.setClickAction(3);
                  graph.setDragAction(3);
               }
            }
            // Only the chair can toggle the lock, and only while the channel is up.
            lock.setEnabled(chair && getChannel().isUp());
            lock.setSelected(locked);
            zoomIn.setEnabled(write);
            zoomOut.setEnabled(write);
            move.setEnabled(write);
            showPoint.setEnabled(write);
            f1.setEnabled(write);
            f2.setEnabled(write);
            grid.setEnabled(write);
            xMin.setEnabled(write);
            xMax.setEnabled(write);
            yMin.setEnabled(write);
            yMax.setEnabled(write);
            center.setEnabled(write);
            stdLayout.setEnabled(write);
            // While locked, everyone but the chair loses the context selector, so followers stay
            // on the shared view.
            selectContext.setEnabled(!locked || chair);
         }
      }

      Debug.swingInvokeLater(new AccessUI(write,isChair,locked));
   }

   /**
    * Returns the field's value parsed as a Double, or dft if it does not parse. On failure it also
    * writes dft back via Double.toString; for example, "abc" with dft -5.0 shows "-5.0".
    */
   private double parseValue(JTextField field,double dft)
   {
      String txt = field.getText();
      double value = dft;
      try
      {
         value = new Double(txt).doubleValue();
      }
      catch(Exception ex)
      {
         // just reset field to current value
         field.setText(Double.toString(dft));
      }
      return(value);
   }

   /**
    * Applies the edited formula to function 0 or 1 of the selected context. On success the text
    * turns black and enters the history. If the context rejects it, an asynchronous error dialog
    * shows the exception message and the text turns red. The recursive guard drops nested events,
    * and the finally block clears it even on the early return for an unknown source.
    */
   void formula_actionPerformed(ActionEvent e)
   {
      HistoryInputField field = (HistoryInputField) e.getSource();
      if(recursive)
      {
         return;
      }
      try
      {
         recursive = true;
         Debug.lockEnter(this,"formula_actionPerformed",null,this);
         synchronized(this)
         {
            int index;
            Color color;
            if(field == f1)
            {
               index = 0;
               color = Color.blue;
            }
            else if(field == f2)
            {
               index = 1;
               color = Color.red;
            }
            else
            {
               return;
            }
            try
            {
               String str = (String) field.getSelectedItem();
               context.setFunctionName(index,str);
               field.setForeground(Color.black);
               field.repaint();
               field.addInputHistory(str);
            }
            catch(Exception ex)
            {
               ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT,this,ex.getMessage(),
                                                  ((I18nText) i18n).getString("CalculatorBean.invalidFunction"),
                                                  JOptionPane.ERROR_MESSAGE);
               field.setForeground(Color.red);
               field.repaint();
            }
         }
      }
      finally
      {
         Debug.lockLeave(this,"formula_actionPerformed",null,this);
         recursive = false;
      }
   }

   /**
    * Builds a new space from all four fields, keeping the current bound for any field that does
    * not parse. For example, an xMin of "abc" keeps the old minimum while the other three change.
    * After setting the space, the fields are rewritten from the context, so they show the
    * formatted stored values.
    */
   void range_actionPerformed(ActionEvent e)
   {
      CoordSpace space = context.getCoordSpace(); // get current space

      // get space parameters -- substitute current value if can't parse
      double minX = parseValue(xMin,space.getMinX());
      double maxX = parseValue(xMax,space.getMaxX());
      double minY = parseValue(yMin,space.getMinY());
      double maxY = parseValue(yMax,space.getMaxY());
      space = new CoordSpace(minX,maxX,minY,maxY);

      // set space on model
      context.setCoordSpace(space);
      updateRanges();
   }

   /**
    * Combo boxes also fire DESELECTED for the old entry, so only SELECTED events are used. The
    * "none" text fails to parse and becomes -1.0, which setGridFromModel maps back to "none"
    * because it is zero or less.
    */
   void grid_itemStateChanged(ItemEvent e)
   {
      if(dontUpdateModel)
      {
         return;
      }
      if(e.getStateChange() == ItemEvent.SELECTED)
      {
         String item = (String) e.getItem();
         NumberFormat fmt = NumberFormat.getNumberInstance();
         try
         {
            double grid = fmt.parse(item).doubleValue();
            context.setGridSpacing(grid);
         }
         catch(ParseException ex)
         {
            context.setGridSpacing(-1.0);
         }
      }
   }

   /**
    * Crosshair mode turns tracing on and, for a writable context, restores click and drag code 3.
    * Leaving the mode clears both actions and the tooltip.
    */
   void showPoint_itemStateChanged(ItemEvent e)
   {
      if(showPoint.isSelected())
      {
         graph.setTracing(true);
         if(context.isWritable())
         {
            graph.setClickAction(3);
            graph.setDragAction(3);
         }
         graph.setCursor(pointCursor);
      }
      else
      {
         graph.setTracing(false);
         graph.setClickAction(0);
         graph.setDragAction(0);
         graph.setToolTipText(null);
      }
   }

   /**
    * Move mode sets only the drag action (code 2). The click action keeps whatever the previous
    * mode's deselect left, normally 0.
    */
   void move_itemStateChanged(ItemEvent e)
   {
      if(move.isSelected())
      {
         graph.setDragAction(2);
         graph.setCursor(moveCursor);
      }
      else
      {
         graph.setDragAction(0);
      }
   }

   /**
    * Zoom-out mode sets only the click action (code 2). Deselecting clears just that action.
    */
   void zoomOut_itemStateChanged(ItemEvent e)
   {
      if(zoomOut.isSelected())
      {
         graph.setClickAction(2);
         graph.setCursor(zoomOutCursor);
      }
      else
      {
         graph.setClickAction(0);
      }
   }

   /**
    * Zoom-in mode sets both click and drag actions to code 1, and clears both on deselect.
    */
   void zoomIn_itemStateChanged(ItemEvent e)
   {
      if(zoomIn.isSelected())
      {
         graph.setClickAction(1);
         graph.setDragAction(1);
         graph.setCursor(zoomInCursor);
      }
      else
      {
         graph.setClickAction(0);
         graph.setDragAction(0);
      }
   }

   /**
    * Evaluates function 0 or 1 (chosen by which solve button fired) at an x the user enters.
    * Nothing happens if the context has no function at that index. The dialog receives the
    * writable flag, and a null reply means it was cancelled.
    */
   void solve_actionPerformed(ActionEvent e)
   {
      int i;
      if(e.getSource() == solve1)
      {
         i = 0;
      }
      else if(e.getSource() == solve2)
      {
         i = 1;
      }
      else
      {
         return;
      }

      String nm = context.getFunctionName(i);
      Function f = context.getFunction(i);
      if(f == null)
      {
         return;
      }
      ValueInputDialog.InputValue reply =
         ValueInputDialog.showInputDialog(this,((I18nText) i18n).getString("CalculatorBean.solveForY"),
                                          ((I18nText) i18n).getString("CalculatorBean.solveTitle",nm),
                                          context.isWritable());
      if(reply == null)
      {
         // cancelled
         return;
      }
      double x = reply.value;
      // setVariable both assigns x and returns the function's value there, which is then reported
      // as infinite, not a number, or a finite solution.
      double y = f.setVariable("x",x);

      String msg;
      if(Double.isInfinite(y))
      {
         msg = ((I18nText) i18n).getString("CalculatorBean.infinite",new Double(x));
      }
      else if(Double.isNaN(y))
      {
         msg = ((I18nText) i18n).getString("CalculatorBean.notANumber",new Double(x));
      }
      else
      {
         msg = ((I18nText) i18n).getString("CalculatorBean.solution",new Double(y),new Double(x));
         // A mark is placed at (x, y) only for a finite result, and only when the reply asks for
         // it.
         if(reply.setMark)
         {
            context.setMark(new CoordPair(x,y));
         }
      }
      ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT,this,msg,
                                         ((I18nText) i18n).getString("CalculatorBean.solveTitle",nm),JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Fires for both the deselected and the selected entry. Swing delivers the deselection first,
    * so the final pass leaves context, graph model, formula histories, grid, ranges and access
    * state on the newly selected entry.
    */
   void selectContext_itemStateChanged(ItemEvent e)
   {
      String item = (String) e.getItem();
      if(item.equals(((I18nText) i18n).getString("CalculatorBean.private")))
      {
         context = lContext;
      }
      else if(item.equals(((I18nText) i18n).getString("CalculatorBean.shared")))
      {
         context = sContext;
      }
      graph.setModel(context);
      f1.addInputHistory(context.getFunctionName(0));
      f2.addInputHistory(context.getFunctionName(1));
      setGridFromModel();
      updateRanges();
      updateAccessControl();
   }

   void lock_itemStateChanged(ItemEvent e)
   {
      // Ignored before setClient. When disconnected, any selection is reverted to unchecked; the
      // DESELECTED event this causes returns through the same check without looping.
      if(super.client == null) return;
      Chair chair = ChairProtocol.getChair(super.client);
      if(!((Connection) super.client).isConnected())
      {
         if(e.getStateChange() != ItemEvent.DESELECTED)
         {
            lock.setSelected(false);
         }
         return;
      }
      else if(!chair.isMe())
      {
         return;
      }

      // The chair publishes the lock as a client property. Its change returns through
      // propertyChange as "calculatorLocked" and drives every participant's selector and controls.
      switch(e.getStateChange())
      {
         case ItemEvent.SELECTED:
            super.clients.setProperty("calculatorLocked",true);
            break;
         case ItemEvent.DESELECTED:
            super.clients.setProperty("calculatorLocked",false);
            break;
      }
   }

   private String encodeGrid(double value)
   {
      // Text of a grid entry, which setGridFromModel and grid_itemStateChanged parse back to the
      // spacing.
      return(((I18nText) i18n).getString("CalculatorBean.gridFormat",new Double(value)));
   }

   /**
    * Gives the button a uniform margin 2 smaller than the smaller of its left and top margins,
    * never below 0. For example, left 14 and top 4 give 2 on every side.
    */
   private void normalizeMargin(AbstractButton button)
   {
      Insets ins = button.getMargin();
      int val = Math.min(ins.left,ins.top) - 2;
      val = Math.max(0,val);
      button.setMargin(new Insets(val,val,val,val));
   }

   /**
    * Runs the bean on its own with no client, so only the private context exists. Closing the
    * frame ends the process.
    */
   public static void main(String[] argv)
   {
      // Built on the event thread: the bean queues updates of its fields there, which would
      // deadlock with a layout on the main thread.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            CalculatorBean b = new CalculatorBean();
            JFrame f = new JFrame()
               {
                  protected void processWindowEvent(WindowEvent e)
                  {
                     super.processWindowEvent(e);
                     if(e.getID() == WindowEvent.WINDOW_CLOSING) System.exit(0);
                  }
               };
            f.getContentPane().add(b);
            f.pack();
            f.show();
         }
      });
   }
}
