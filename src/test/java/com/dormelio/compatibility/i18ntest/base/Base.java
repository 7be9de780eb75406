package com.dormelio.compatibility.i18ntest.base;

/** A class whose package has a test Strings bundle. */
public class Base
{
}
