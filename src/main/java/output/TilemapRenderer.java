/*
 * Lets a tilemap viewer look up and draw the tilemaps held in video memory. The address lookups
 * take an entry index and a base address. getTilemapData takes and returns an int array for a base
 * address, and getTilemapEntryTile and getTilemapEntryAttributes take such an array, so the data
 * can be fetched once per refresh and many entries read from it. The ViewerCache arguments carry
 * the viewer's reusable work arrays.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Lets a tilemap viewer draw the tilemaps and look up their entries, addresses, scroll values
 * and modes.
 */
public interface TilemapRenderer {
	public String[] getBaseAddressNames();
	public String[] getTileBaseAddressNames();
	public String getCPUAddressOfTilemapEntry(int entry, int baseAddress, ViewerCache viewerCache);
	public int getVRAMAddressOfTilemapEntry(int entry, int baseAddress, ViewerCache viewerCache);
	public int getVRAMAddressOfTilemapEntryAttributes(int entry, int baseAddress, ViewerCache viewerCache);
	public int[] getTilemapData(int baseAddress, int[] tilemapData, ViewerCache viewerCache);
	public int getTilemapEntryTile(int entry, int[] tilemapData, ViewerCache viewerCache);
	public String getTilemapEntryAttributes(int entry, int[] tilemapData);
	public Dimension getTilemapDimension(boolean gaps);
	public int getTilemapTileWidth(boolean gaps);
	public int getTilemapTileHeight(boolean gaps);
	public int getHorizontalScroll(int entry);
	public int getVerticalScroll();
	public String getModeName(int entry);
	public boolean isModeNameDependsOnIndex();
	public boolean isDisplayOn(int entry);
	public boolean hasTilemapAttributes();
	public int getTileVRAMaddress(int tile);
	public String getTileCPUaddress(int tile);
	public void renderTilemap(ViewerWindow viewerWindow, int baseAddress, int tileBaseAddress, boolean gaps, boolean colored, ViewerCache viewerCache);
}
