/*
 * Adapts an OverlayModel for drawing with AWT. Position, size, text and flags pass straight
 * through, while stroke, colour and font are built lazily from the model's values and cached per
 * overlay index. Each cached getter first resizes the caches to the current overlay count, then
 * rebuilds an entry only when it no longer matches the model.
 */
package platform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.Arrays;

import overlays.OverlayModel;

public class DisplayWindowOverlayModel {

  // variables ===============================================================
  private final OverlayModel overlays;
  /**
   * Three parallel caches indexed by overlay number; slots stay null until first requested.
   */
  private Color[] colors = new Color[0];
  private BasicStroke[] strokes = new BasicStroke[0];
  private Font[] fonts = new Font[0];

  // constructors ============================================================
  public DisplayWindowOverlayModel(OverlayModel overlays) {
    this.overlays = overlays;
  }

  // state ===================================================================
  public int getOverlayCount() {
    return overlays.getOverlayCount();
  }

  public OverlayModel.OverlayType getType(int index) {
    return overlays.getType(index);
  }

  public int getX(int index) {
    return overlays.getX(index);
  }

  public int getY(int index) {
    return overlays.getY(index);
  }

  public int getWidth(int index) {
    return overlays.getWidth(index);
  }

  public int getHeight(int index) {
    return overlays.getHeight(index);
  }

  public Stroke getStroke(int index) {
    updateArrays();
    // Rebuilt when the slot is empty or when the cached width, truncated to int, differs from the
    // model's thickness. For example, thickness 3 rebuilds a 2.0 stroke and reuses a 3.0 one.
    if (strokes[index] == null || (int)strokes[index].getLineWidth() != overlays.getThickness(index))
      strokes[index] = new BasicStroke(overlays.getThickness(index));
    return strokes[index];
  }

  public Color getColor(int index) {
    updateArrays();
    // Rebuilt when the cached RGB bits differ from the model's colour, or when "cached alpha below
    // 255" disagrees with hasAlpha, because != binds tighter than ^.
    if (colors[index] == null || (colors[index].getRGB() & 0xffffff) != overlays.getColor(index)
        || colors[index].getAlpha() != 255 ^ overlays.hasAlpha(index))
      colors[index] = new Color(overlays.getColor(index), overlays.hasAlpha(index));
    return colors[index];
  }

  public Font getFont(int index, Font defaultFont) {
    updateArrays();
    // Derived from the caller's font at the overlay height. The cache checks only the size, so a
    // different defaultFont passed later is ignored while the height is unchanged.
    if (fonts[index] == null || fonts[index].getSize() != overlays.getHeight(index))
      fonts[index] = defaultFont.deriveFont((float)overlays.getHeight(index));
    return fonts[index];
  }

  public String getText(int index) {
    return overlays.getText(index);
  }

  public boolean isVisible(int index) {
    return overlays.isVisible(index);
  }

  public boolean useWindowCoords(int index) {
    return overlays.useWindowCoords(index);
  }

  public boolean isFill(int index) {
    return overlays.isFill(index);
  }

  // other ===================================================================
  private void updateArrays() {
    // The colour cache length stands for all three caches, since they are always resized together.
    // Arrays.copyOf keeps existing entries and either pads with null or truncates.
    final int overlayCount = overlays.getOverlayCount();
    if (colors.length != overlayCount) {
      colors = Arrays.copyOf(colors, overlayCount);
      strokes = Arrays.copyOf(strokes, overlayCount);
      fonts = Arrays.copyOf(fonts, overlayCount);
    }
  }

  public void onAfterRender() {
    overlays.onAfterRender();
  }

  public void onBeforeRender() {
    overlays.onBeforeRender();
  }
}
