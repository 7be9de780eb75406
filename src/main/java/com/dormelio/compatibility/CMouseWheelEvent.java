package com.dormelio.compatibility;

import java.awt.event.MouseEvent;

/**
 * This class stands in for the mouse wheel event so that code
 * using it compiles where no mouse wheel event class exists.
 *
 * @see MouseEvent
 */
public class CMouseWheelEvent extends MouseEvent
{
    public static final int WHEEL_UNIT_SCROLL = 0;
    public static final int WHEEL_BLOCK_SCROLL = 1;


    /**
     * Private, so no instance can be created outside this class.
     */
    private CMouseWheelEvent()
    {
        super(null, 0, System.currentTimeMillis(), 0, 0, 0, 0, false);
    }


    public int getScrollAmount()
    {
        return(0);
    }


    public int getScrollType()
    {
        return(0);
    }


    public int getUnitsToScroll()
    {
        return(0);
    }


    public int getWheelRotation()
    {
        return(0);
    }


    /**
     * Listener proxy factory that creates no proxies.
     */
    public static class ProxyFactory
    {
        /**
         * Returns null for every listener, so callers must treat null as no proxy.
         */
        public Object createListenerProxy(CMouseWheelListener listener)
        {
            return(null);
        }


        public Object findListenerProxy(CMouseWheelListener listener)
        {
            return(null);
        }


        public Object removeListenerProxy(CMouseWheelListener listener)
        {
            return(null);
        }


        public void clear()
        {
        }
    }
}
