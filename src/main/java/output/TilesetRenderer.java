/*
 * Lets a tile viewer lay out, look up and draw the tiles held in video memory. The position
 * queries getTileAt, getTileX, getTileY and getTilesetDimension take the same layout width,
 * patternPlane and gaps arguments as renderTileset. Palettes are chosen by index from
 * getPaletteNames, and the ViewerCache arguments carry the viewer's reusable work arrays.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Lets a tile viewer lay out, look up and draw the tiles held in video memory.
 */
public interface TilesetRenderer {
	public String[] getPaletteNames();
	public int getTileAt(int x, int y, int width, boolean patternPlane, boolean gaps);
	public int getTileX(int tile, int width, boolean patternPlane, boolean gaps);
	public int getTileY(int tile, int width, boolean patternPlane, boolean gaps);
	public int getTileWidth(boolean patternPlane);
	public Dimension getTilesetDimension(int width, boolean patternPlane, boolean gaps);
	public int getTilePixelColor(int tile, int pixel, int palette, ViewerCache viewerCache);
	public int getTilePixelOffset(int pixel);
	public int getTileVRAMaddress(int tile);
	public String getTileCPUaddress(int tile);
	public boolean is8x16supported();
	public boolean isLayoutSupported(int width);
	public boolean isTileValid(int tile);
	public void renderTileset(ViewerWindow viewerWindow, int palette, int width, boolean patternPlane, boolean gaps, ViewerCache viewerCache);
	public void renderTile(ViewerWindow viewerWindow, int tile, int palette, boolean patternPlane, boolean gaps, ViewerCache viewerCache);
}
