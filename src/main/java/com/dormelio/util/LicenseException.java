package com.dormelio.util;

/**
 * Thrown by a {@link License} check that fails: the product, feature,
 * user limit or expiry date is not covered by the licence.
 */
public class LicenseException extends Exception
{
}
