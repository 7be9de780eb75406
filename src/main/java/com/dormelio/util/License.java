package com.dormelio.util;

import java.util.Set;

import java.util.Date;

/**
 * Read-only view of license information.
 */
public interface License
{
    /**
     * Test the license product.
     *
     * @param   product the product id.
     * @throws  LicenseException if the product does not match.
     */
    public void checkProduct( String product ) throws LicenseException;

    /**
     * Test the license product.
     *
     * @param   products a list of product ids.
     * @throws  LicenseException if there is no match.
     */
    public void checkProduct( String[] products ) throws LicenseException;

    /**
     * Test for a particular feature in the license.
     *
     * @param   feature the feature to test.
     * @throws  LicenseException if no such feature exists.
     */
    public void checkFeature( String feature ) throws LicenseException;

    /**
     * Test whether the number of seats will support a specific number of users.
     *
     * @param   count the actual number of occupied seats.
     * @throws  LicenseException if the seats are not available.
     */
    public void checkUserLimit( int count ) throws LicenseException;

    /**
     * Test for license expiration.
     *
     * @throws  LicenseException if the license has expired.
     */
    public void checkExpiry() throws LicenseException;

    /**
     * Obtain the licensee product information.
     *
     * @return  the licensee product.
     */
    public String getProduct();

    /**
     * Obtain the licensee identification.
     *
     * @return  the licensee identification.
     */
    public String getLicensee();

    /**
     * Obtain the number of user seats that are available.
     *
     * @return  the user seats quantity.
     */
    public int getUserLimit();

    /**
     * Obtain the expiration date for the license.
     *
     * @return  the expiration date.
     */
    public Date getExpiry();

    /**
     * Obtain the enabled features of this license.
     *
     * @return  the feature set.
     */
    public Set getFeatures();

    /**
     * Obtains the license key.
     *
     * @return the license key.
     */
    public String getKey();
}
