/*
 * Declares what a palette view needs: reading a color by address, splitting it into red, green and
 * blue, validity checks, mapping colors to and from positions in a ViewerWindow, and sizing and
 * drawing the palette.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

public interface PaletteRenderer {
  public Dimension getPaletteDimension(ViewerWindow parent);
  public void renderPalettes(ViewerWindow parent);
  public int getBytesPerColor();
  public int getColor(int address);
  public int getBlue(int color);
  public int getGreen(int color);
  public int getRed(int color);
  public boolean isColorValid(int color);
  public int getColorAt(int x, int y, ViewerWindow parent);
  public int getColorX(int color, ViewerWindow parent);
  public int getColorY(int color, ViewerWindow parent);
  public int getColorEntrySize();
  public boolean hideColorIndex();
}
