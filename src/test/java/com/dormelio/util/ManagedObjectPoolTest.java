package com.dormelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The pools behind the network events and buffers: a disposed object is handed out again, and
 * each application thread group (a ThreadGroupLocal) has a pool of its own.
 */
public class ManagedObjectPoolTest
{
    public static class Item extends PooledObject
    {
        int inits = 0;

        public void poInit()
        {
            inits++;
        }
    }

    @Test
    public void disposedObjectIsReusedWithNewGeneration()
    {
        ManagedObjectPool pool = new ManagedObjectPool(Item.class);
        Item a = (Item) pool.alloc();
        long gen = a.poGetGeneration();

        a.dispose();
        Item b = (Item) pool.alloc();

        assertSame(a, b);
        assertEquals(gen + 1, b.poGetGeneration());
        assertEquals(2, b.inits);
        b.dispose();
        try {
            b.dispose();
            fail("second dispose accepted");
        } catch (RuntimeException expected) {
            // an object goes back to its pool once
        }
    }

    @Test
    public void eachThreadGroupLocalHasItsOwnPool()
    {
        ManagedObjectPool pool = new ManagedObjectPool(Item.class);
        ThreadGroup plain = new ThreadGroup("plain");
        ThreadGroup app = new ThreadGroupLocal("app");

        assertSame(pool.get(), pool.get(plain));
        assertNotSame(pool.get(), pool.get(app));
        assertSame(pool.get(app), pool.get(app));
    }
}
