package overlays;

/**
 * Read-only view of a set of overlays addressed by index from 0 to getOverlayCount() minus one.
 * Callers query each property per index rather than holding overlay objects.
 */
public interface OverlayModel {

  public enum OverlayType {
    LINE,
    RECTANGLE,
    ELLIPSE,
    TEXT;
  }

  // meta ====================================================================
  /**
   * Returns the number of overlays in this model.
   * 
   * @return Number of overlays in this model
   */
  public int getOverlayCount();

  // state ===================================================================
  /**
   * Returns the type of the specified overlay.
   * 
   * @param index Index of the overlay
   * @return Type of the overlay
   */
  public OverlayType getType(int index);

  public int getX(int index);

  public int getY(int index);

  public int getWidth(int index);

  public int getHeight(int index);

  public int getThickness(int index);

  public int getColor(int index);

  public String getText(int index);

  public boolean isVisible(int index);

  /**
   * When true, the position and size are in window coordinates rather than screen coordinates.
   */
  public boolean useWindowCoords(int index);

  public boolean hasAlpha(int index);

  public boolean isFill(int index);

  // other ===================================================================
  
  /**
   * Called just before the overlays are rendered.
   */
  public void onBeforeRender();
  
  /**
   * Called just after the overlays were rendered.
   */
  public void onAfterRender();
}
