/*
 * Declares what a sprite viewer needs: per-index addresses of each sprite's vertical and
 * horizontal position, tile and attributes, sprite sizes and attribute text, tile data, tile
 * addresses in video and CPU memory, highlighting, and drawing sprites into a ViewerWindow with or
 * without a start index.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

public interface SpriteRenderer {
  public int getAddressOfSpriteVpos(int index);
  public int getAddressOfSpriteHpos(int index);
  public int getAddressOfSpriteTile(int index);
  public int getAddressOfSpriteAttributes(int index);
  public String getCPUAddressOfSprite(int index);
  public boolean hasSpriteAttributes();
  public String getNameOfSpriteLocation();
  public int getSpriteTile(int index, int[][] userDefined);
  public String getSpriteAttributes(int index);
  public int getSpriteWidth(int index);
  public int getSpriteHeight(int index);
  public Dimension getSpritesDimension(boolean doubleSprites);
  public void renderSprites(ViewerWindow parent, boolean pointToSprite);
  public void renderSprites(ViewerWindow parent, int startSprite, boolean pointToSprite);
  public boolean isWideSprites();
  public int[][] getSpriteData(int[][] userDefined);
  public void setSpriteToHighlight(int selectedSprite);
  public int getTileVRAMaddress(int tile);
  public String getTileCPUaddress(int tile);
}
