/*
 * Builds the whiteboard's screen view panel. A scroll pane holds a left-aligned, gap-free panel
 * that contains the Canvas. A title pane sits above it: a title bar with previous and next buttons
 * around the screen title, and a status bar with delete, new screen, load background and erase
 * buttons, a percent scale field and a follow-instructor check box. The title pane ends up as the
 * scroll pane's column header. Construction runs jbInit and reports any exception through Debug
 * instead of throwing, and enableScale shows or hides the three scale components together.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ScreenDisplay
    extends JPanel
{
    /**
     * Shared by every instance; each label, tool tip and icon below is looked up through it by
     * key.
     */
    private static I18n i18n = new I18n(new Object(){});

    Canvas canvas = new Canvas();
    JPanel centerStatusPanel = new JPanel();
    FlowLayout centerStatusPanelLayout = new FlowLayout();
    JScrollPane canvasScroller = new JScrollPane();
    WBButton delScreenButton = new WBButton();
    JPanel eastStatusPanel = new JPanel();
    WBButton eraseButton = new WBButton();
    JCheckBox followInstructor = new JCheckBox();
    WBButton loadBackgroundButton = new WBButton();
    WBButton newScreenButton = new WBButton();
    WBButton nextButton = new WBButton();
    JLabel percentLabel = new JLabel();
    WBButton prevButton = new WBButton();
    JTextField scaleFactor = new JTextField();
    JLabel scaleLabel = new JLabel();
    BorderLayout screenDisplayLayout = new BorderLayout();
    JLabel screenTitle = new JLabel();
    JPanel statusPanel = new JPanel();
    BorderLayout statusPanelLayout = new BorderLayout();
    JPanel titlePane = new JPanel();
    BorderLayout titlePaneLayout = new BorderLayout();
    JPanel titleBar = new JPanel();
    BorderLayout titleBarLayout = new BorderLayout();
    JPanel westStatusPanel = new JPanel();
    FlowLayout westStatusPanelLayout = new FlowLayout();
    /**
     * Read once and shared as the tool tip of the scale label, field and percent sign.
     */
    private String scalingToolTip = i18n.getString("ScreenDisplay.scalingToolTip");
    /**
     * Records the last value given to enableScale; jbInit applies it, so the scale controls start
     * out visible.
     */
    private boolean scaleEnabled = true;
    JPanel canvasPanel = new JPanel();
    FlowLayout canvasPanelLayout = new FlowLayout();

    public ScreenDisplay()
    {
        super();
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            // If jbInit throws part way, the panel keeps whatever it had built up to that point.
            Debug.exception(this, "constructor", e, true);
        }
    }

    public ScreenDisplay(Component c)
    {
        this();
        // In this variant the title bar shows only the title; the history buttons are hidden, not
        // removed.
        prevButton.setVisible(false);
        nextButton.setVisible(false);
        canvasScroller.setBorder(new EmptyBorder(0,0,0,0));
    }

    //Component initialization
    private void jbInit() throws Exception
    {
        this.setLayout(screenDisplayLayout);
        // DEFAULT_SIZE is also given to the canvas below, so the panel and the canvas start out at
        // the same size.
        setMinimumSize(WhiteboardContext.DEFAULT_SIZE);
        setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

        // title bar at top of window:  screen title between buttons (back, next)

        titleBar.setLayout(titleBarLayout);
        screenTitle.setBackground(SystemColor.control);
        screenTitle.setFont(new Font("SansSerif", Font.BOLD, 14));
        screenTitle.setHorizontalAlignment(SwingConstants.CENTER);
        screenTitle.setText(i18n.getString("ScreenDisplay.screenTitle"));

        // buttons for back/forward through screen history...
        prevButton.setIcon(i18n.getIcon("ScreenDisplay.prevButton"));
        prevButton.setToolTipText(i18n.getString("ScreenDisplay.prevButtonToolTip"));

        westStatusPanelLayout.setAlignment(FlowLayout.LEFT);
        canvasScroller.setMinimumSize(new Dimension(554, 402));
        canvasPanel.setLayout(canvasPanelLayout);
        // The canvas sits in a left-aligned FlowLayout with no gaps. It therefore stays at its
        // preferred size in the top-left corner of the viewport, and the scroll range follows that
        // size.
        canvasPanelLayout.setAlignment(FlowLayout.LEFT);
        canvasPanelLayout.setHgap(0);
        canvasPanelLayout.setVgap(0);
        nextButton.setIcon(i18n.getIcon("ScreenDisplay.nextButton"));
        nextButton.setToolTipText(i18n.getString("ScreenDisplay.nextButtonToolTip"));

        // status bar: screen buttons, scaling with percent label and
        // follow-instructor check box.
        statusPanel.setLayout(statusPanelLayout);
        westStatusPanel.setLayout(westStatusPanelLayout);
        westStatusPanelLayout.setVgap(0);
        delScreenButton.setIcon(i18n.getIcon("ScreenDisplay.delScreenButton"));
        delScreenButton.setToolTipText(i18n.getString("ScreenDisplay.delScreenButtonToolTip"));
        titlePane.setLayout(titlePaneLayout);
        titlePane.setBorder(BorderFactory.createEtchedBorder());
        westStatusPanel.setPreferredSize(new Dimension(180, 31));
        centerStatusPanel.setLayout(centerStatusPanelLayout);
        centerStatusPanelLayout.setVgap(0);
        newScreenButton.setIcon(i18n.getIcon("ScreenDisplay.newScreenButton"));
        newScreenButton.setToolTipText(i18n.getString("ScreenDisplay.newScreenButtonToolTip"));
        loadBackgroundButton.setIcon(i18n.getIcon("ScreenDisplay.loadBackgroundButton"));
        loadBackgroundButton.setToolTipText(i18n.getString("ScreenDisplay.loadBackgroundButtonToolTip"));
        eraseButton.setIcon(i18n.getIcon("ScreenDisplay.eraseButton"));
        eraseButton.setToolTipText(i18n.getString("ScreenDisplay.eraseButtonToolTIp"));
        eastStatusPanel.setPreferredSize( new Dimension( 180, 31 ) );
        // With a null layout the status components are placed only by setBounds. Their right edges
        // end at 30, 60, 75 and 180 (75 + 105), which matches the 180-pixel preferred width.
        eastStatusPanel.setLayout(null);
        scaleLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        scaleLabel.setAlignmentY(TOP_ALIGNMENT);
        scaleLabel.setOpaque(true);
        scaleLabel.setToolTipText(scalingToolTip);
        scaleLabel.setIconTextGap(0);
        scaleLabel.setText(i18n.getString("ScreenDisplay.scaleLabel"));
        scaleLabel.setBounds(new Rectangle(0, 0, 30, 31));
        scaleFactor.setFont(new Font("SansSerif", Font.PLAIN, 10));
        // Under the null layout this preferred size has no effect; the bounds below decide the
        // size. The field starts at y = 6 with height 19, which centres it in the 31-pixel strip
        // ((31 - 19) / 2 = 6).
        scaleFactor.setPreferredSize(new Dimension(30, 15));
        // The scale is a plain percentage string and starts at 100.
        scaleFactor.setText("100");
        scaleFactor.setBounds(new Rectangle(30, 6, 30, 19));
        scaleFactor.setToolTipText(scalingToolTip);
        scaleFactor.setHorizontalAlignment(SwingConstants.RIGHT);
        percentLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        percentLabel.setText("%");
        percentLabel.setBounds(new Rectangle(63, 0, 12, 31));
        percentLabel.setToolTipText(scalingToolTip);
        followInstructor.setToolTipText(i18n.getString("ScreenDisplay.followInstructorToolTip"));
        followInstructor.setMargin(new Insets(0, 0, 0, 0));
    // As with the scale field, the parent's null layout ignores these size hints; the field ends
    // up 105 x 31 from setBounds.
    followInstructor.setPreferredSize(new Dimension(97, 15));
    followInstructor.setMaximumSize(new Dimension(97, 15));
    followInstructor.setBorder(BorderFactory.createEtchedBorder());
    followInstructor.setMinimumSize(new Dimension(97, 15));
        followInstructor.setText(i18n.getString("ScreenDisplay.followInstructor"));
    followInstructor.setFont(new Font("Dialog", Font.PLAIN, 10));
    followInstructor.setBounds(new Rectangle(75, 0, 105, 31));
    // The canvas scroller fills the centre; the NORTH slot is only used until titlePane is moved
    // into the column header below.
    this.add(canvasScroller, BorderLayout.CENTER);
    this.add(titlePane, BorderLayout.NORTH);
        titlePane.add(titleBar, BorderLayout.NORTH);
    titleBar.add(prevButton, BorderLayout.WEST);
    titleBar.add(nextButton, BorderLayout.EAST);
        titleBar.add(screenTitle, BorderLayout.CENTER);
        titlePane.add(statusPanel, BorderLayout.SOUTH);
        statusPanel.add(westStatusPanel, BorderLayout.WEST);
        westStatusPanel.add(delScreenButton, null);
        statusPanel.add(centerStatusPanel, BorderLayout.CENTER);
        centerStatusPanel.add(newScreenButton, null);
        centerStatusPanel.add(loadBackgroundButton, null);
        centerStatusPanel.add(eraseButton, null);
        statusPanel.add(eastStatusPanel, BorderLayout.EAST);
    eastStatusPanel.add(scaleLabel, null);
    eastStatusPanel.add(scaleFactor, null);
    eastStatusPanel.add(percentLabel, null);
    eastStatusPanel.add(followInstructor, null);
    canvasScroller.getViewport().add(canvasPanel, null);
        canvasPanel.add(canvas, null);
        // Adding these two buttons again to the same panel moves them to the end. The final order
        // is erase, new screen, load background.
        centerStatusPanel.add(newScreenButton, null);
        centerStatusPanel.add(loadBackgroundButton, null);
        canvas.setLayout(null);
        canvas.setBackground(Color.white);
        canvas.setMinimumSize(WhiteboardContext.DEFAULT_SIZE);
        canvas.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);
        canvasScroller.setAutoscrolls(true);
        // A Swing component has one parent, so this moves titlePane out of this panel's NORTH slot
        // and into the column header viewport. There it stays above the canvas when scrolling
        // vertically.
        canvasScroller.setColumnHeaderView(titlePane);
        // The header extent is fixed at the title pane's preferred size as measured here, during
        // construction.
        canvasScroller.getColumnHeader().setExtentSize(titlePane.getPreferredSize());
        // Brings the scale components in line with the stored flag.
        enableScale(scaleEnabled);
    }

    /**
     * Hides or shows only the scale label, field and percent sign. The follow-instructor box and
     * the buttons are not affected.
     */
    public void enableScale(boolean enableScale)
    {
        scaleFactor.setVisible(enableScale);
        scaleLabel.setVisible(enableScale);
        percentLabel.setVisible(enableScale);
        scaleEnabled = enableScale;
    }

    /**
     * Delegates to the base class. Because jbInit called setPreferredSize, this returns
     * DEFAULT_SIZE unless the size is changed later.
     */
    public Dimension getPreferredSize()
    {
        return super.getPreferredSize();
    }
}
