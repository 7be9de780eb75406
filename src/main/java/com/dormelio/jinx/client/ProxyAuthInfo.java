package com.dormelio.jinx.client;

/**
 * <p>A ProxyAuthInfo represents a set of proxy authentication
 * information, separated into individual auth realms and tagged
 * with serial numbers, that must be kept in an internally consistent
 * state. If a login attempt succeeds with the information retrieved with
 * serial number <tt>N</tt>, only a subsequent attempt using the same
 * serial number should cause a prompt. Any other serial number implies
 * that the user has brought up the prompt dialog and entered a new
 * user name and/or password.</p>
 *
 */
public interface ProxyAuthInfo
{
    /**
     * Gets the user name from this authentication info set for the
     * specified realm. Some info sets may prompt the user to enter
     * the username.
     *
     * @param realm the proxy authorization realm whose user is being
     *      retrieved.
     * @param serial the serial number of the last <em>failed</em>
     *      request.
     * @return the requested user, or <tt>null</tt> if credentials
     *      can't be retrieved.
     */
    String getUser(String realm, int serial);

    /**
     * Gets the user password from this authentication info set for the
     * specified realm. Some info sets may prompt the user to enter the
     * password.
     *
     * @param realm the proxy authorization realm whose password is being
     *      retrieved.
     * @param serial the serial number of the last <em>failed</em>
     *      request.
     * @return the requested password, or <tt>null</tt> if credentials
     *      can't be retrieved.
     */
    String getPass(String realm, int serial);

    /**
     * Returns the serial number for the specified realm. Serial number
     * updates indicate that the user has provided new user name and/or
     * password credentials for the identified auth realm.
     *
     * @param realm the proxy authorization realm whose serial number is
     *      being retrieved.
     * @return the serial number for the specified realm.
     */
    int getSerialNo(String realm);
}
