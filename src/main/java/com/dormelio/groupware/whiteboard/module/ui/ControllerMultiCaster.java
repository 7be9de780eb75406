/*
 * Fans key, mouse and mouse-motion events out to every listener registered with it, so one object
 * added to a component can feed many handlers. Listeners are called in the order they were added.
 * The target listener method is chosen from the event's ID, not from which method received the
 * event. The lists have no locking of their own.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.util.Iterator;
import java.util.LinkedList;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class ControllerMultiCaster
    implements KeyListener, MouseListener, MouseMotionListener
    {
    /**
     * LinkedLists keep insertion order, which is the call order when firing; contains and remove
     * compare with equals.
     */
    LinkedList keyListeners = new LinkedList();
    LinkedList motionListeners = new LinkedList();
    LinkedList mouseListeners = new LinkedList();

    /**
     * Each receiving method forwards the event unchanged; the fire methods pick the target method
     * by ID.
     */
    public void keyTyped(KeyEvent e)
        {
        fireKeyListeners(e);
        }

    public void keyPressed(KeyEvent e)
        {
        fireKeyListeners(e);
        }

    public void keyReleased(KeyEvent e)
        {
        fireKeyListeners(e);
        }

    public void mouseClicked(MouseEvent e)
        {
        fireMouseListeners(e);
        }

    public void mousePressed(MouseEvent e)
        {
        fireMouseListeners(e);
        }

    public void mouseReleased(MouseEvent e)
        {
        fireMouseListeners(e);
        }

    public void mouseEntered(MouseEvent e)
        {
        fireMouseListeners(e);
        }

    public void mouseExited(MouseEvent e)
        {
        fireMouseListeners(e);
        }

    public void mouseDragged(MouseEvent e)
        {
        fireMouseMotionListeners(e);
        }

    public void mouseMoved(MouseEvent e)
        {
        fireMouseMotionListeners(e);
        }

    public void addMouseMotionListener(MouseMotionListener l)
    {
        if(!motionListeners.contains(l))
            motionListeners.add(l);
    }

    public void removeMouseMotionListener(MouseMotionListener l)
    {
        motionListeners.remove(l);
    }

    /**
     * An event whose ID is neither dragged nor moved reaches no listener. The live list is
     * iterated, so a listener that adds or removes motion listeners during firing makes the
     * iterator throw ConcurrentModificationException.
     */
    void fireMouseMotionListeners(MouseEvent e)
        {
        Iterator iter = motionListeners.iterator();

        while(iter.hasNext())
            {
            MouseMotionListener l = (MouseMotionListener)iter.next();

            switch(e.getID())
                {
                case MouseEvent.MOUSE_DRAGGED:
                    l.mouseDragged(e);
                    break;

                case MouseEvent.MOUSE_MOVED:
                    l.mouseMoved(e);
                    break;
                }
            }
        }

    public void addMouseListener(MouseListener l)
    {
        if(!mouseListeners.contains(l))
            mouseListeners.add(l);
    }

    public void removeMouseListener(MouseListener l)
    {
        mouseListeners.remove(l);
    }

    /**
     * Because dispatch uses the ID, a MOUSE_PRESSED event passed to mouseClicked still calls
     * mousePressed on each listener.
     */
    void fireMouseListeners(MouseEvent e)
        {
        Iterator iter = mouseListeners.iterator();

        while(iter.hasNext())
            {
            MouseListener l = (MouseListener)iter.next();

            switch(e.getID())
                {
                case MouseEvent.MOUSE_CLICKED:
                    l.mouseClicked(e);
                    break;

                case MouseEvent.MOUSE_ENTERED:
                    l.mouseEntered(e);
                    break;

                case MouseEvent.MOUSE_EXITED:
                    l.mouseExited(e);
                    break;

                case MouseEvent.MOUSE_PRESSED:
                    l.mousePressed(e);
                    break;

                case MouseEvent.MOUSE_RELEASED:
                    l.mouseReleased(e);
                    break;
                }
            }
        }

    public void addKeyListener(KeyListener l)
        {
        if(!keyListeners.contains(l))
            keyListeners.add(l);
        }

    /**
     * Removes one listener; a listener that is not present leaves the list unchanged.
     */
    public void removeKeyListeners(KeyListener l)
        {
        keyListeners.remove(l);
        }

    /**
     * KEY_PRESSED, KEY_RELEASED and KEY_TYPED map to their own methods; any other ID is dropped.
     */
    void fireKeyListeners(KeyEvent e)
        {
        Iterator iter = keyListeners.iterator();

        while(iter.hasNext())
            {
            KeyListener l = (KeyListener)iter.next();

            switch(e.getID())
                {
                case KeyEvent.KEY_PRESSED:
                    l.keyPressed(e);
                    break;

                case KeyEvent.KEY_RELEASED:
                    l.keyReleased(e);
                    break;

                case KeyEvent.KEY_TYPED:
                    l.keyTyped(e);
                    break;
                }
            }
        }
    }
