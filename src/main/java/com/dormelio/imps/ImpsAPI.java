package com.dormelio.imps;

/**
 * An API that one part of the program offers to the others through the
 * {@link Imps} registry.  Each API interface extends this one.
 */
public interface ImpsAPI
{
    /**
     * Gets the name of the part that provides this implementation.
     *
     * @return the provider name.
     */
    public String getProvider();

    /**
     * Gets the tier of this implementation.  Of several implementations
     * of one API, the one of the highest tier is the best.
     *
     * @return the tier.
     */
    public byte getTier();
}
