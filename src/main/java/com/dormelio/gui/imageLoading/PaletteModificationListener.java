package com.dormelio.gui.imageLoading;

/**
 * Told of changes made to palettes while they are built, and of the progress of a palette load.
 * PaletteBuilderDialog is the listener of its PaletteBuilderPanes and of the Palettes it loads.
 */
public interface PaletteModificationListener
{
   /** A palette's title or images changed. */
   public void paletteChanged();

   /** The title of a pane changed. */
   public void titleChanged(String title, PaletteBuilderPane pane);

   public void progressShow(int min, int max);

   public void progressAdvance(int val, String msg);

   public void progressHide();
}
