package com.dormelio.groupware.profile.module;

/**
 * Thrown when profile data is not held here yet: it has been asked for, and the caller may wait
 * for the update.
 */
public class DeferredException extends Exception {
}
