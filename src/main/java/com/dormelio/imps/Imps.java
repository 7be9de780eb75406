package com.dormelio.imps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The registry through which parts of the program offer APIs to each
 * other without knowing each other.  A part provides an implementation of
 * an API interface (a subinterface of {@link ImpsAPI}); another part asks
 * for the best implementation of that interface: the one of the highest
 * tier, or of equal tiers the one provided first.
 */
public class Imps
{
    /** The implementations of each API, keyed by the API interface. */
    private static HashMap apis = new HashMap();

    private Imps()
    {
    }

    /**
     * Offers an implementation of an API.
     *
     * @param api the API interface.
     * @param impl the implementation.
     */
    public static synchronized void provideAPI(Class api, ImpsAPI impl)
    {
        List impls = (List) apis.get(api);

        if (impls == null) {
            impls = new ArrayList();
            apis.put(api, impls);
        }
        if (!impls.contains(impl)) {
            impls.add(impl);
        }
    }

    /**
     * Withdraws an implementation of an API.
     *
     * @param api the API interface.
     * @param impl the implementation provided before.
     */
    public static synchronized void revokeAPI(Class api, ImpsAPI impl)
    {
        List impls = (List) apis.get(api);

        if (impls != null) {
            impls.remove(impl);
        }
    }

    /**
     * Finds the best implementation of an API.
     *
     * @param api the API interface.
     *
     * @return the implementation of the highest tier, or null if none is
     *     provided.
     */
    public static synchronized ImpsAPI findBest(Class api)
    {
        List impls = (List) apis.get(api);
        ImpsAPI best = null;

        if (impls != null) {
            for (Iterator i = impls.iterator(); i.hasNext(); ) {
                ImpsAPI impl = (ImpsAPI) i.next();

                if (best == null || impl.getTier() > best.getTier()) {
                    best = impl;
                }
            }
        }
        return best;
    }
}
