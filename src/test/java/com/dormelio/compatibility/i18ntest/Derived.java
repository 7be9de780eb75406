package com.dormelio.compatibility.i18ntest;

import com.dormelio.compatibility.i18ntest.base.Base;

/** A subclass in another package with its own test Strings bundle. */
public class Derived extends Base
{
}
