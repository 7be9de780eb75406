/*
 * Three anonymous TestAPI implementations are registered with the static Imps registry to check
 * findBest. It gives null when nothing is provided, else the highest tier, and among equal tiers
 * the one provided first. Revoking them one by one shows the next choice each time.
 */
package com.dormelio.imps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The registry through which modules find each other's APIs.
 */
public class ImpsTest
{
    /** An API of its own, so no other test's registrations interfere. */
    interface TestAPI extends ImpsAPI
    {
    }

    private static TestAPI impl(final String name, final int tier)
    {
        return new TestAPI() {
            public String getProvider() { return name; }
            // The tier is given as an int and narrowed to a byte; 3 and 32 stay unchanged.
            public byte getTier() { return (byte) tier; }
        };
    }

    @Test
    public void findBestTakesHighestTierThenFirstProvided()
    {
        TestAPI low = impl("low", 3);
        TestAPI high = impl("high", 32);
        TestAPI high2 = impl("high2", 32);

        assertNull(Imps.findBest(TestAPI.class));
        Imps.provideAPI(TestAPI.class, low);
        Imps.provideAPI(TestAPI.class, high);
        Imps.provideAPI(TestAPI.class, high2);
        // high and high2 share tier 32; high wins because it was provided first.
        assertSame(high, Imps.findBest(TestAPI.class));

        Imps.revokeAPI(TestAPI.class, high);
        assertSame(high2, Imps.findBest(TestAPI.class));
        Imps.revokeAPI(TestAPI.class, high2);
        assertSame(low, Imps.findBest(TestAPI.class));
        Imps.revokeAPI(TestAPI.class, low);
        assertNull(Imps.findBest(TestAPI.class));
    }
}
