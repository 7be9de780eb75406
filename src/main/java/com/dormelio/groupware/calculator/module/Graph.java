package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.calculator.CalculatorContext;
import com.dormelio.groupware.calculator.CoordPair;
import com.dormelio.groupware.calculator.CoordSpace;
import com.dormelio.groupware.calculator.Function;
import com.dormelio.groupware.calculator.LocalCalculatorContext;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nText;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.math.MathContext;

import javax.swing.JPanel;

/**
 * The plotting area of the calculator. It draws the grid, the axes, the two formulas of its
 * context in their colours and the mark, and redraws on every change of the context. Mouse
 * actions change the context as the bean's tools choose:
 * click action 1 zooms in on the point, 2 zooms out from it, 3 marks it (a click on the mark
 * clears it); drag action 1 zooms in on the box dragged, 2 moves the area, 3 moves the mark;
 * 0 does nothing. While tracing, the tooltip gives the coordinates under the mouse.
 */
public class Graph extends JPanel implements PropertyChangeListener, MouseListener, MouseMotionListener
{
   /** A press that moves less than this (pixels) is a click. */
   private static final int CLICK = 3;

   private static final Color GRID = new Color(220,220,220);

   I18n i18n = new I18n(this);
   LocalCalculatorContext model = null;
   int clickAction = 0;
   int dragAction = 0;
   boolean tracing = false;
   Point pressPoint = null;
   Point dragPoint = null;
   CoordSpace pressSpace = null;

   public Graph()
   {
      setBackground(Color.white);
      addMouseListener(this);
      addMouseMotionListener(this);
   }

   /**
    * Shows a context (the private or the shared one) in place of the one shown.
    */
   public void setModel(CalculatorContext context)
   {
      if(model != null)
      {
         model.removePropertyChangeListener(this);
      }
      model = (LocalCalculatorContext) context;
      model.addPropertyChangeListener(this);
      repaint();
   }

   public void setClickAction(int action)
   {
      clickAction = action;
   }

   public void setDragAction(int action)
   {
      dragAction = action;
   }

   public void setTracing(boolean on)
   {
      tracing = on;
   }

   /**
    * Gives a coordinate to six significant digits, in a form Double.valueOf reads back.
    */
   public static String coordToString(double value)
   {
      return(new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString());
   }

   public void propertyChange(PropertyChangeEvent e)
   {
      repaint();
   }

   private Rectangle area()
   {
      Insets ins = getInsets();
      return(new Rectangle(ins.left,ins.top,getWidth() - ins.left - ins.right,getHeight() - ins.top - ins.bottom));
   }

   private double toPixelX(double x)
   {
      Rectangle r = area();
      CoordSpace s = model.getCoordSpace();
      return(r.x + (x - s.getMinX()) * r.width / s.getXRange());
   }

   private double toPixelY(double y)
   {
      Rectangle r = area();
      CoordSpace s = model.getCoordSpace();
      return(r.y + (s.getMaxY() - y) * r.height / s.getYRange());
   }

   private CoordPair toCoord(Point p)
   {
      Rectangle r = area();
      CoordSpace s = model.getCoordSpace();
      return(new CoordPair(s.getMinX() + (p.x - r.x) * s.getXRange() / r.width,
                           s.getMaxY() - (p.y - r.y) * s.getYRange() / r.height));
   }

   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      Rectangle r = area();
      if((model == null) || (r.width <= 0) || (r.height <= 0))
      {
         return;
      }
      Graphics2D g2 = (Graphics2D) g.create();
      g2.clipRect(r.x,r.y,r.width,r.height);
      CoordSpace s = model.getCoordSpace();

      // grid lines, where they are at least 4 pixels apart
      double grid = model.getGridSpacing();
      if((grid > 0.0) && (grid * r.width / s.getXRange() >= 4) && (grid * r.height / s.getYRange() >= 4))
      {
         g2.setColor(GRID);
         for(long k = (long) Math.ceil(s.getMinX() / grid); k * grid <= s.getMaxX(); k++)
         {
            double px = toPixelX(k * grid);
            g2.draw(new Line2D.Double(px,r.y,px,r.y + r.height));
         }
         for(long k = (long) Math.ceil(s.getMinY() / grid); k * grid <= s.getMaxY(); k++)
         {
            double py = toPixelY(k * grid);
            g2.draw(new Line2D.Double(r.x,py,r.x + r.width,py));
         }
      }

      // axes
      g2.setColor(Color.gray);
      double x0 = toPixelX(0.0);
      double y0 = toPixelY(0.0);
      g2.draw(new Line2D.Double(x0,r.y,x0,r.y + r.height));
      g2.draw(new Line2D.Double(r.x,y0,r.x + r.width,y0));

      // formulas, one segment per pixel column; a gap where the value is undefined, and no
      // segment across a jump of more than the whole height (e.g. at a pole of tan)
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      for(int i = 0; i < 2; i++)
      {
         Function f = model.getFunction(i);
         if(f == null)
         {
            continue;
         }
         g2.setColor(model.getFunctionColor(i));
         double last = Double.NaN;
         for(int px = r.x; px <= r.x + r.width; px++)
         {
            double y = f.setVariable("x",s.getMinX() + (px - r.x) * s.getXRange() / r.width);
            double py = Double.isNaN(y) ? Double.NaN : Math.max(r.y - r.height,Math.min(r.y + 2 * r.height,toPixelY(y)));
            if(!Double.isNaN(last) && !Double.isNaN(py) && (Math.abs(py - last) <= r.height))
            {
               g2.draw(new Line2D.Double(px - 1,last,px,py));
            }
            last = py;
         }
      }

      // the mark
      CoordPair mark = model.getMark();
      if(mark != null)
      {
         double mx = toPixelX(mark.getX());
         double my = toPixelY(mark.getY());
         g2.setColor(Color.black);
         g2.draw(new Ellipse2D.Double(mx - 4,my - 4,8,8));
         g2.draw(new Line2D.Double(mx - 7,my,mx + 7,my));
         g2.draw(new Line2D.Double(mx,my - 7,mx,my + 7));
      }

      // the box being dragged to zoom in on
      if((dragPoint != null) && (dragAction == 1))
      {
         g2.setColor(Color.black);
         g2.drawRect(Math.min(pressPoint.x,dragPoint.x),Math.min(pressPoint.y,dragPoint.y),
                     Math.abs(dragPoint.x - pressPoint.x),Math.abs(dragPoint.y - pressPoint.y));
      }
      g2.dispose();
   }

   /**
    * Zooms by the factor (below 1: in), centred on the point.
    */
   private void zoom(Point p,double factor)
   {
      CoordPair c = toCoord(p);
      CoordSpace s = model.getCoordSpace();
      double w = s.getXRange() * factor / 2.0;
      double h = s.getYRange() * factor / 2.0;
      model.setCoordSpace(new CoordSpace(c.getX() - w,c.getX() + w,c.getY() - h,c.getY() + h));
   }

   public void mousePressed(MouseEvent e)
   {
      if(model == null)
      {
         return;
      }
      pressPoint = e.getPoint();
      pressSpace = model.getCoordSpace();
      dragPoint = null;
   }

   public void mouseDragged(MouseEvent e)
   {
      mouseMoved(e);
      if((pressPoint == null) || ((dragPoint == null) && (pressPoint.distance(e.getPoint()) < CLICK)))
      {
         return;
      }
      dragPoint = e.getPoint();
      switch(dragAction)
      {
         case 1:
            repaint();
            break;
         case 2:
         {
            Rectangle r = area();
            double dx = (dragPoint.x - pressPoint.x) * pressSpace.getXRange() / r.width;
            double dy = (dragPoint.y - pressPoint.y) * pressSpace.getYRange() / r.height;
            model.setCoordSpace(new CoordSpace(pressSpace.getMinX() - dx,pressSpace.getMaxX() - dx,
                                               pressSpace.getMinY() + dy,pressSpace.getMaxY() + dy));
            break;
         }
         case 3:
            model.setMark(toCoord(dragPoint));
            break;
      }
   }

   public void mouseReleased(MouseEvent e)
   {
      if(pressPoint == null)
      {
         return;
      }
      Point p = e.getPoint();
      if(dragPoint == null)
      {
         switch(clickAction)
         {
            case 1:
               zoom(p,0.5);
               break;
            case 2:
               zoom(p,2.0);
               break;
            case 3:
            {
               CoordPair mark = model.getMark();
               if((mark != null) && (p.distance(toPixelX(mark.getX()),toPixelY(mark.getY())) <= 4))
               {
                  model.setMark(null);
               }
               else
               {
                  model.setMark(toCoord(p));
               }
               break;
            }
         }
      }
      else if((dragAction == 1) && (Math.abs(p.x - pressPoint.x) >= CLICK) && (Math.abs(p.y - pressPoint.y) >= CLICK))
      {
         CoordPair a = toCoord(pressPoint);
         CoordPair b = toCoord(p);
         model.setCoordSpace(new CoordSpace(a.getX(),b.getX(),a.getY(),b.getY()));
      }
      pressPoint = null;
      dragPoint = null;
      repaint();
   }

   public void mouseMoved(MouseEvent e)
   {
      if(tracing && (model != null))
      {
         CoordPair c = toCoord(e.getPoint());
         setToolTipText(((I18nText) i18n).getString("Graph.toolTip",new Double(c.getX()),new Double(c.getY())));
      }
   }

   public void mouseClicked(MouseEvent e)
   {
   }

   public void mouseEntered(MouseEvent e)
   {
   }

   public void mouseExited(MouseEvent e)
   {
   }
}
