package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;
import java.util.AbstractList;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Helper class that stores the layout specification for a client window and
 * performs organization of the components.  Components are arranged by
 * specifying a vertical layout that identifies the components whose sizes
 * are constant, and the components in between that proportionately fill the
 * remaining space.
 */
public class VClassLayout {
    /**
     * Helper class that contains the size specification.
     */
    private static class SizeSpec {
        /** A positive growth */
        private static final byte POSITIVE_GROWTH = 1;
        /** A negative growth */
        private static final byte NEGATIVE_GROWTH = -1;

        /** The weight used for calculating proportionate sizes */
        public float weight = 0.0f;
        /** The non-proportional absolute size */
        public int size = 0;
        /** The anchor that determines where excess goes */
        public byte anchor = POSITIVE_GROWTH;

        /**
         * Creates an instance of SizeSpec.
         *
         * @param   w               The weight
         */
        public SizeSpec(float w) {
            // The sign of the weight picks the anchor and the magnitude is stored. For example,
            // -0.5 gives weight 0.5 anchored at the far edge. A zero weight counts as positive
            // growth.
            weight = Math.abs(w);
            if (w < 0) {
                anchor = NEGATIVE_GROWTH;
            } else {
                anchor = POSITIVE_GROWTH;
            }
        }

        /**
         * Creates an instance of SizeSpec.
         *
         * @param   s               The absolute size
         */
        public SizeSpec(int s) {
            // Same sign rule as the weight form. For example, -120 gives a 120 pixel size anchored
            // at the right or bottom edge.
            size = Math.abs(s);
            if (s < 0) {
                anchor = NEGATIVE_GROWTH;
            } else {
                anchor = POSITIVE_GROWTH;
            }
        }

        /**
         * Returns a string representation of the object.
         *
         * @return  A string representation of the object
         */
        public String toString() {
            return getClass().getName() + '#' + hashCode() +
                   " size=" + size +
                   " wt=" + weight +
                   " anchor=" + (anchor == POSITIVE_GROWTH ? "+" : "-");
        }
    }

    /**
     * Helper class that collects horizontal alignment constraints.
     */
    private static class Column {
        /** The vertical specification */
        SizeSpec vertical = null;
        /** The horizontal specification */
        SizeSpec horizontal = null;
        /** Flag that is set if the column is allocated to any interaction panes */
        boolean interaction = false;
        /** The allocated weight of interaction panes in the column */
        float allocWeight = 0.0f;
        /** The allocated height of interaction panes in the column */
        int allocHeight = 0;
        /** The x position */
        int x = 0;
        /** The y position */
        int y = 0;
        /** The width */
        int width = 0;
        /** The height */
        int height = 0;
        /** The next y position */
        int nexty = 0;

        /**
         * Creates an instance of Column.
         *
         * @param   hWt             The horizontal weight
         * @param   vWt             The vertical weight
         */
        public Column(float hWt, float vWt) {
            // The horizontal and vertical specs are independent, so a column may be weighted one
            // way and fixed the other way.
            horizontal = new SizeSpec(hWt);
            vertical = new SizeSpec(vWt);
        }

        /**
         * Creates an instance of Column.
         *
         * @param   hWt             The horizontal weight
         * @param   vSz             The vertical absolute size
         */
        public Column(float hWt, int vSz) {
            horizontal = new SizeSpec(hWt);
            vertical = new SizeSpec(vSz);
        }

        /**
         * Creates an instance of Column.
         *
         * @param   hSz             The horizontal absolute size
         * @param   vWt             The vertical weight
         */
        public Column(int hSz, float vWt) {
            horizontal = new SizeSpec(hSz);
            vertical = new SizeSpec(vWt);
        }

        /**
         * Creates an instance of Column.
         *
         * @param   hSz             The horizontal absolute size
         * @param   vSz             The vertical absolute size
         */
        public Column(int hSz, int vSz) {
            horizontal = new SizeSpec(hSz);
            vertical = new SizeSpec(vSz);
        }

        /**
         * Returns a string representation of the object.
         *
         * @return  A string representation of the object
         */
        public String toString() {
            return getClass().getName() + '#' + hashCode() + " h=[" + horizontal + "] v=[" + vertical + "]";
        }
    }

    /**
     * Holds the constraint for a component in the layout.
     */
    private static class Constraint {
        /** The component to layout */
        Component comp = null;
        /** First column the component occupies */
        int fromCol = 0;
        /** Last column the component occupies */
        int toCol = 0;
        /** Height in pixels */
        int height = 0;
        /** The weight */
        float weight = 0.0f;
        /** Flag that is set for content panes */
        boolean content = false;
        /** The location when layed out */
        Rectangle loc = null;

        /**
         * Creates an instance of Constraint.
         *
         * @param   cmp             The component
         * @param   from            First column
         * @param   to              Last column
         * @param   ht              Height in pixels
         */
        public Constraint(Component cmp, int from, int to, int ht) {
            comp = cmp;
            fromCol = from;
            toCol = to;
            height = ht;
        }

        /**
         * Creates an instance of Constraint.
         *
         * @param   cmp             The component
         * @param   from            First column
         * @param   to              Last column
         * @param   wt              Weight
         */
        public Constraint(Component cmp, int from, int to, float wt) {
            comp = cmp;
            fromCol = from;
            toCol = to;
            weight = wt;
        }

        /**
         * Creates an instance of Constraint for content panes.
         *
         * @param   cmp             The component
         */
        public Constraint(Component cmp) {
            comp = cmp;
            content = true;
        }
    }

    /** The vertical column specifications */
    private ArrayList columns = new ArrayList();
    /** The arrangement of components */
    private ArrayList constraints = new ArrayList();
    /** The mapping of components to constraints */
    private HashMap components = new HashMap();
    /** The total horizontal weight */
    private float hWeight = 0.0f;
    /** The total horizontal non-proportional size */
    private int hSize = 0;
    /** The toolbar orientation */
    private int toolOrientation = SwingConstants.HORIZONTAL;
    /** Flag that is true when content is hidden */
    private boolean hideContentArea = false;
    /** Indicates if the window is moveable or not */
    private boolean moveable = true;
    /** The x position translation amount */
    private int xTranslate = 0;
    /** The y position translation amount */
    private int yTranslate = 0;
    /** The area for the content panes, not including desktop wrapper */
    private Rectangle contentArea = null;

    /**
     * Returns a string representation of the object.
     *
     * @return  A string representation
     */
    public String toString() {
        return getClass().getName() + '#' + hashCode() +
               " cols=" + columns +
               " hWt=" + hWeight +
               " hSize=" + hSize +
               " orient=" + (toolOrientation == SwingConstants.HORIZONTAL ? "H" : "V") +
               " hideContent=" + hideContentArea +
               " moveable=" + moveable +
               " dx=" + xTranslate +
               " dy=" + yTranslate +
               " contentArea=" + contentArea;
    }

    /**
     * Adds a column with the specified proportions.
     *
     * @param   hWt             The horizontal weight
     * @param   vWt             The vertical weight
     */
    public void addColumn(float hWt, float vWt) {
        Column c = new Column(hWt, vWt);
        // Only weighted columns add to hWeight, and fixed columns add to hSize instead.
        // sizeColumns divides the leftover width by these totals. Columns are never removed, so
        // the totals only grow.
        hWeight += c.horizontal.weight;
        columns.add(c);
    }

    /**
     * Adds a column with the specified proportions.
     *
     * @param   hSz             The horizontal absolute size
     * @param   vWt             The vertical weight
     */
    public void addColumn(int hSz, float vWt) {
        Column c = new Column(hSz, vWt);
        hSize += c.horizontal.size;
        columns.add(c);
    }

    /**
     * Adds a column with the specified proportions.
     *
     * @param   hWt             The horizontal weight 
     * @param   vSz             The vertical absolute size
     */
    public void addColumn(float hWt, int vSz) {
        Column c = new Column(hWt, vSz);
        hWeight += c.horizontal.weight;
        columns.add(c);
    }

    /**
     * Adds a column with the specified proportions.
     *
     * @param   hSz             The horizontal absolute size
     * @param   vSz             The vertical absolute size
     */
    public void addColumn(int hSz, int vSz) {
        Column c = new Column(hSz, vSz);
        hSize += c.horizontal.size;
        columns.add(c);
    }

    /**
     * Sets the orientation of the tool bar.
     *
     * @param   orient          The orientation to set
     */
    public void setToolBarOrientation(int orient) {
        toolOrientation = orient;
    }

    /**
     * Gets the orientation of the tool bar.
     *
     * @return  The tool bar orientation
     */
    public int getToolBarOrientation() {
        return toolOrientation;
    }

    /**
     * Sets the moveable property.  When <code>true</code>, the window may be
     * repositioned.
     *
     * @param   mv              The moveable value
     */
    public void setMoveable(boolean mv) {
        moveable = mv;
    }

    /**
     * Indicates if the window should be moveable.
     *
     * @return  <code>true</code> if moveable
     */
    public boolean isMoveable() {
        return moveable;
    }

    /**
     * Sets whether the content area should be hidden or not when the layout
     * is completed.
     *
     * @param   hide            <code>true</code> if the content area should be
     *                            removed from the view
     */
    public void setHideContentArea(boolean hide) {
        hideContentArea = hide;
    }

    /**
     * Determines whether the content area should be hidden of not.
     *
     * @return  <code>true</code> if the content area should be hidden in place
     */
    public boolean getHideContentArea() {
        return hideContentArea;
    }

    /**
     * Adds an interaction pane constraint that has a preferred height.  The
     * pane spans the specified columns.
     *
     * @param   c               The component to add
     * @param   firstCol        The first column to span
     * @param   lastCol         The last column to span
     *
     * @see     #addColumn
     */
    public void addInteractionPane(Component c, int firstCol, int lastCol) {
        // The preferred height becomes a fixed pixel height. Under the look and feel whose ID is
        // "Windows" it is 4 pixels shorter.
        int h = c.getPreferredSize().height;
        if (UIManager.getLookAndFeel().getID().equals("Windows")) {
            h -= 4;
        }
        addInteractionPane(c, firstCol, lastCol, h);
    }

    /**
     * Adds an interaction pane constraint with the specified weight.  The pane
     * spans the specified columns.
     *
     * @param   c               The component to add
     * @param   firstCol        The first column to span
     * @param   lastCol         The last column to span
     * @param   weight          The weight
     */
    public void addInteractionPane(Component c, int firstCol, int lastCol, float weight) {
        Constraint constraint = new Constraint(c, firstCol, lastCol, weight);

        // Columns must be added before panes that refer to them, since an index outside the column
        // list fails in get. Every spanned column accumulates the weight, and that total later
        // divides its share. If firstCol > lastCol, no column is touched.
        for (int i = firstCol; i <= lastCol; ++i) {
            Column col = (Column)columns.get(i);
            col.allocWeight += weight;
            col.interaction = true;
        }

        // Panes in a column stack top down in the order they are added here. Adding the same
        // component twice keeps both constraints, but the map holds only the latest one.
        constraints.add(constraint);
        components.put(c, constraint);
    }

    /**
     * Adds an interaction pane constraint with the specified absolute pixel
     * height.  The pane spans the specified columns.
     *
     * @param   c               The component to add
     * @param   firstCol        The first column to span
     * @param   lastCol         The last column to span
     * @param   height          The height
     */
    public void addInteractionPane(Component c, int firstCol, int lastCol, int height) {
        Constraint constraint = new Constraint(c, firstCol, lastCol, height);

        for (int i = firstCol; i <= lastCol; ++i) {
            Column col = (Column)columns.get(i);
            // The fixed heights are summed so that weighted panes share only what is left of the
            // column height.
            col.allocHeight += height;
            col.interaction = true;
        }

        constraints.add(constraint);
        components.put(c, constraint);
    }

    /**
     * Adds a content pane constraint.  All content panes fill available space
     * in the layout.
     *
     * @param   c               The component to add
     */
    public void addContentPane(Component c) {
        // Content panes use no columns. They all receive the same leftover rectangle.
        Constraint constraint = new Constraint(c);

        constraints.add(constraint);
        components.put(c, constraint);
    }

    /**
     * Replaces a component already managed by a new one.
     *
     * @param   from            The component to replace
     * @param   to              The new component
     */
    public void replaceComponent(Component from, Component to) {
        // The constraint keeps its place in the list, so the layout order is unchanged. A
        // component that is not managed is ignored.
        Constraint constraint = (Constraint)components.remove(from);
        if (constraint != null) {
            constraint.comp = to;
            components.put(to, constraint);
        }
    }

    /**
     * Performs the layout.  The layout must have been previously defined before
     * this method is called.
     *
     * @param   origin          The origin location
     * @param   rect            The rectangle to lay out the components in
     * @param   offset          The offset to keep dialogs out of the way
     *
     * @return  The returned rectangle of interaction panes
     */
    public Rectangle execute(Point origin, Rectangle rect, Point offset) {
        Rectangle r = rect;

        if (VClassFlags.LAYOUT.show()) {
            Debug.message(this, "execute", "Perform layout - origin = " + origin +
                          ", region=" + rect);
        }

        // The translation is reset on every run, so getTranslation reports zero unless the content
        // area is hidden.
        xTranslate = 0;
        yTranslate = 0;
        // The order matters. Panes read the column x, width and nexty, and content placement
        // subtracts the loc rectangles of the interaction panes, so each step needs the one before
        // it.
        sizeColumns(rect);
        placeInteractionPanes(origin, rect);
        contentArea = placeContentPanes(origin, rect);

        if (hideContentArea) {
            if (VClassFlags.LAYOUT.show()) {
                Debug.message(this, "execute", "Translating coordinates: offset=" +
                              offset + ", origin=" + origin);
            }

            // This needs at least one interaction pane. Without one, getInteractionRegion returns
            // null and r cannot be adjusted.
            translateCoordinates(origin, offset);
            r = getInteractionRegion();
            // The panes now start near 0,0. Adding the translation back gives where that region
            // lay in the untranslated layout.
            r.x += xTranslate;
            r.y += yTranslate;

            // The content area is shifted opposite to the panes so it stays in the same
            // coordinates as they are.
            contentArea.x -= xTranslate;
            contentArea.y -= yTranslate;
        }

        if (VClassFlags.LAYOUT.show()) {
            Debug.message(this, "execute", "Returned region = " + r);
        }

        return r;
    }

    /**
     * Gets the x and y translation that was performed if content is hidden.
     *
     * @return  The translation in x and y as a point
     */
    public Point getTranslation() {
        return new Point(xTranslate, yTranslate);
    }

    /**
     * Gets the area used for the content panes.  <B>Note:</B> this method must
     * be called after the layout has been executed.
     *
     * @return  The area for the content panes
     *
     * @see     #execute
     */
    public Rectangle getContentArea() {
        // A copy is returned so callers cannot change the stored area. contentArea is null until
        // execute has run.
        return new Rectangle(contentArea);
    }

    /**
     * Helper method that translates all placed panes so that the interaction
     * region starts at the top left corner.  Panes that lie before the
     * interaction region are additionally shifted by the offset, and the
     * relative positioning between the interaction panes is kept.
     *
     * @param   origin          The origin location
     * @param   offset          The offset to keep dialogs out of the way
     */
    private void translateCoordinates(Point origin, Point offset) {
        // Get the new top left most point
        //
        Rectangle visible = getInteractionRegion();
        // With no interaction panes nothing moves and the translation stays zero.
        if (visible == null) {
            return;
        }

        int dx = visible.x;
        int dy = visible.y;
        xTranslate = dx;
        yTranslate = dy;

        if (VClassFlags.LAYOUT.show()) {
            Debug.message(this, "translateCoordinates", "Translating by " + dx + ", " + dy);
        }

        // A zero shift means the panes are already placed where they belong.
        if (dx == 0 && dy == 0) {
            return;
        }

        Iterator i = constraints.iterator();
        while (i.hasNext()) {
            Constraint constraint = (Constraint)i.next();
            // Panes lying left of or above the region are pushed further by the offset. For
            // example, with dx=200 and offset.x=50, a pane at x=0 goes to -250 and a pane at x=300
            // goes to 100.
            if (constraint.loc.x < dx) {
                constraint.loc.x -= dx + offset.x;
            } else {
                constraint.loc.x -= dx;
            }
            if (constraint.loc.y < dy) {
                constraint.loc.y -= dy + offset.y;
            } else {
                constraint.loc.y -= dy;
            }

            if (VClassFlags.LAYOUT.show()) {
                Debug.message(this, "translateCoordinates", "Placing at " + constraint.loc);
            }

            // rect is a copy of loc shifted back by dx,dy, so loc keeps the translated position. A
            // dialog left of the region therefore ends at its old x minus offset.x. place then adds
            // the screen origin.
            if (constraint.comp instanceof Dialog) {
                Rectangle rect = new Rectangle(constraint.loc);
                rect.translate(dx, dy);
                place(origin, constraint.comp, rect);
            } else {
                place(origin, constraint.comp, constraint.loc);
            }
        }
    }

    /**
     * Sizes the columns.  The ordering of the columns is kept intact and the
     * columns are also assigned the {@link Column#x} position.
     *
     * @param   rect            The rectangle that defines where to layout the panes
     */
    private void sizeColumns(Rectangle rect) {
        int x = rect.x;
        int w = rect.width;
        int xr = x + w;

        // Size the columns one at a time
        //
        for (Iterator i = columns.iterator(); i.hasNext(); ) {
            Column column = (Column)i.next();

            // Figure out the width in pixels
            //
            if (column.horizontal.size > 0) {
                column.width = column.horizontal.size;
            } else if (column.horizontal.weight > 0.0f) {
                // Once the fixed columns take all the width, each weighted column gets 30 pixels
                // and the total may exceed rect.width. Otherwise, for example, w=1000, hSize=200
                // and weights 1 and 3 give 200 and 600 pixels. hWeight is nonzero here because
                // this column's weight was added to it.
                if (hSize >= w) {
                    column.width = 30;
                } else {
                    column.width = (int)((w - hSize) * column.horizontal.weight / hWeight);
                }
            } else {
                column.width = 0;
            }

            // Figure out the horizontal position based upon the anchor
            //
            if (column.horizontal.anchor == SizeSpec.POSITIVE_GROWTH) {
                column.x = x;
                x += column.width;
            } else {
                column.x = xr - column.width;
                xr -= column.width;
            }

            // Figure out the height and y position based upon the
            // anchor and absolute size (if any)
            //
            if (column.vertical.size > 0) {
                column.height = column.vertical.size;
            } else {
                column.height = (int)(rect.height * column.vertical.weight);
            }

            if (column.vertical.anchor == SizeSpec.POSITIVE_GROWTH) {
                column.y = rect.y;
            } else {
                column.y = (rect.y + rect.height) - column.height;
            }

            // nexty is the cursor where the next pane in this column starts.
            column.nexty = column.y;
        }
    }

    /**
     * Places the interaction panes.  Each component is placed and its
     * {@link Constraint#loc location} rectangle is stored.
     *
     * @param   origin          The origin location
     * @param   desk            The desktop region
     */
    public void placeInteractionPanes(Point origin, Rectangle desk) {
        for (Iterator i = constraints.iterator(); i.hasNext(); ) {
            Constraint constraint = (Constraint)i.next();
            if (!constraint.content) {
                int x = 0;
                int w = 0;

                // x and y come only from the first spanned column. The cursors of the other
                // spanned columns are not consulted for y.
                Column column = (Column)columns.get(constraint.fromCol);
                x = column.x;

                int y = column.nexty;
                int ch;

                // ch is computed the same way as column.height in sizeColumns.
                if (column.vertical.size > 0) {
                    ch = column.vertical.size;
                } else {
                    ch = (int)(desk.height * column.vertical.weight);
                }

                int h;

                if (constraint.height > 0) {
                    h = constraint.height;
                } else if (constraint.weight > 0) {
                    // If the fixed panes overflow the column, each weighted pane gets 25 pixels.
                    // Otherwise, for example, ch=500, allocHeight=100, allocWeight=2 and a pane
                    // weight of 1 give 200. allocWeight is nonzero because this pane's weight was
                    // added to it.
                    if (column.allocHeight > ch) {
                        h = 25;
                    } else {
                        h = (int)((ch - column.allocHeight) * constraint.weight / column.allocWeight);
                    }
                } else {
                    h = 0;
                }

                // If this is the last constraint, fill exactly to the bottom of its column
                //
                if (!i.hasNext() && (y + h != column.y + ch)) {
                    h = (column.y + ch) - y;
                }

                // Adjust the height of the columns
                //
                for (int c = constraint.fromCol; c <= constraint.toCol; ++c) {
                    column = (Column)columns.get(c);
                    column.nexty = y + h;
                    w += column.width;
                }

                constraint.loc = new Rectangle(x, y, w, h);

                place(origin, constraint.comp, constraint.loc);
            }
        }
    }

    /**
     * Places the content panes.  The placement is into the largest rectangle
     * that is left in between all the interaction panes.
     *
     * @param   origin          The origin location
     * @param   desk            The desktop region
     *
     * @return  The area used for the content panes
     */
    private Rectangle placeContentPanes(Point origin, Rectangle desk) {
        // The free space starts as the whole desk, and each interaction pane is carved out of it.
        LinkedList rects = new LinkedList();

        int w = desk.width;
        int h = desk.height;
        rects.add(desk);

        // Separate out all the interaction panes from the layout rect.
        //
        for (Iterator i = constraints.iterator(); i.hasNext(); ) {
            Constraint constraint = (Constraint)i.next();
            if (!constraint.content) {
                // excludeArea changes the given list and returns that same list.
                rects = excludeArea(rects, constraint.loc);
            }
        }

        // Get the largest area in the list and use it for the content panes.
        //
        Rectangle largest = null;
        long area = 0;

        for (Iterator rectIter = rects.iterator(); rectIter.hasNext(); ) {
            Rectangle nrect = (Rectangle)rectIter.next();
            if (largest == null) {
                largest = nrect;
                // Only a strictly larger area replaces the current one, so the first rectangle
                // wins ties.
                area = largest.height * largest.width;
            } else {
                long narea = nrect.height * nrect.width;
                if (narea > area) {
                    largest = nrect;
                    area = narea;
                }
            }
        }

        // If we didn't find anything, have the panes moved off the screen.
        //
        if (largest == null) {
            // With no free rectangle left, the content panes are placed 100 pixels wide, just left
            // of x=0.
            largest = new Rectangle(-100, 0, 100, desk.height);
        }

        for (Iterator constraintIter = constraints.iterator(); constraintIter.hasNext(); ) {
            Constraint constraint = (Constraint)constraintIter.next();
            if (constraint.content) {
                // Each content pane gets its own copy, so shifting one loc later does not move the
                // others.
                constraint.loc = new Rectangle(largest);
                place(origin, constraint.comp, constraint.loc);
            }
        }

        // This may be the desk rectangle that was passed in, when no interaction pane overlaps it.
        return largest;
    }

    /**
     * Places the specified component.
     *
     * @param   origin          The origin location
     * @param   comp            The component to place
     * @param   bounds          The location of the object
     */
    private void place(Point origin, Component comp, Rectangle bounds) {
        if (comp == null) {
            return;
        }

        String nm = null;
        // The internal frame is restored from the maximized and iconified states before sizing. A
        // vetoed change is ignored, and the bounds are still set.
        if (comp instanceof JInternalFrame) {
            JInternalFrame iFrm = (JInternalFrame)comp;
            try {
                iFrm.setMaximum(false);
            } catch (PropertyVetoException ex) {
            }
            try {
                iFrm.setIcon(false);
            } catch (PropertyVetoException ex) {
            }
            nm = iFrm.getTitle();
        } else if (comp instanceof Dialog) {
            // Dialogs are top-level windows, so layout coordinates are shifted by the screen
            // origin. A new rectangle leaves the caller's loc unchanged.
            bounds = new Rectangle(bounds.x + origin.x, bounds.y + origin.y,
                                   bounds.width, bounds.height);
            nm = ((Dialog)comp).getTitle();
        } else {
            // The name is used only in the debug message.
            nm = "unknown(" + System.identityHashCode(comp) + ')';
        }

        if (VClassFlags.LAYOUT.show()) {
            Debug.message("  Placing component '" + nm + "' at " + bounds);
        }

        comp.setBounds(bounds);
        comp.validate();
    }

    /**
     * Removes the specified rectangular area from the list of available areas.
     *
     * @param   list            List of available areas
     * @param   rect            The area to remove
     *
     * @return  The new list
     */
    private LinkedList excludeArea(LinkedList list, Rectangle rect) {
        LinkedList append = null;

        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Rectangle avail = (Rectangle)i.next();
            // Non-overlapping areas are kept as they are. An overlapping area is replaced by up to
            // four strips, which overlap at the corners. For example, 0,0,100,100 minus
            // 40,40,20,20 gives 0,0,100,40, 0,60,100,40, 0,0,40,100 and 60,0,40,100.
            if (avail.intersects(rect)) {
                // Split into the extra space above, below, left and right.
                //
                int above = rect.y - avail.y;
                int left = rect.x - avail.x;
                int below = (avail.y + avail.height) - (rect.y + rect.height);
                int right = (avail.x + avail.width) - (rect.x + rect.width);

                // Remove the one that intersects
                //
                i.remove();

                // Collect all the new rects
                //
                if (append == null) {
                    append = new LinkedList();
                }
                if (above > 0) {
                    Rectangle temp = new Rectangle(avail.x, avail.y, avail.width, above);
                    append.add(temp);
                }
                if (below > 0) {
                    Rectangle temp = new Rectangle(avail.x, rect.y + rect.height, avail.width, below);
                    append.add(temp);
                }
                if (left > 0) {
                    Rectangle temp = new Rectangle(avail.x, avail.y, rect.x - avail.x, avail.height);
                    append.add(temp);
                }
                if (right > 0) {
                    Rectangle temp = new Rectangle(rect.x + rect.width, avail.y, right, avail.height);
                    append.add(temp);
                }
            }
        }
        // New strips are added only after the loop, so the iteration sees only the old areas and
        // no strip is tested against the same pane again.
        if (append != null) {
            list.addAll(append);
        }

        return list;
    }

    /**
     * Returns the rectangle in which all interaction panes are located.
     *
     * @return  The region needed to display all interaction panes
     */
    private Rectangle getInteractionRegion() {
        Rectangle rect = null;

        for (Iterator i = constraints.iterator(); i.hasNext(); ) {
            Constraint constraint = (Constraint)i.next();
            if (!constraint.content) {
                if (rect == null) {
                    // With a single interaction pane, its own loc is returned rather than a copy.
                    // The result is null when there are no interaction panes. Every loc must
                    // already be set by placeInteractionPanes.
                    rect = constraint.loc;
                } else {
                    rect = rect.union(constraint.loc);
                }
            }
        }

        return rect;
    }
}
