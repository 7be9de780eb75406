/*
 * Empty package-level class with no fields, methods or behavior of its own.
 */
package com.dormelio.gui.imageLoading;

class PaletteBuilderPane$1 { }
