package platform.viewers;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import output.SpriteRenderer;

/**
 * The sprites of the running program, a cell each. The sprite under the pointer is marked on the
 * screen and described beside the canvas.
 */
public final class SpriteViewer extends Viewer {
	static SpriteRenderer spriteRenderer;
	static SpriteViewer viewer;
	private final JLabel index = addLabel("Sprite:");
	private final JLabel attributes = addLabel("Attributes:");
	private final JLabel table = addLabel("Sprite Table:");
	private final JLabel tile = addLabel("Tile:");
	/**
	 * Filled by render, which placeWindow runs before updateLabels, so it is set before any label
	 * or mouse code reads it.
	 */
	private int[][] spriteData;
	/**
	 * Starts at 0, so the first sprite is described until the pointer picks another.
	 */
	private int describedSprite;

	private SpriteViewer(Window owner, boolean useFrame) {
		super(owner, useFrame, "Sprite Viewer");
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// A cell is 16 dots high and 8 wide, or 16 with wide sprites.
				int x = viewerWindow.toScreenX(e.getX()), y = viewerWindow.toScreenY(e.getY());
				int w = spriteRenderer.isWideSprites() ? 16 : 8;
				Dimension dimension = getDimension();
				// Cells are numbered row by row. For a canvas 128 wide with 8-dot cells there are
				// 16 per row, and point (20, 35) gives 2 * 16 + 2 = 34.
				int sprite = y / 16 * (dimension.width / w) + x / w;
				// The length check is needed because the grid can hold more cells than there are
				// sprites.
				if (x >= 0 && y >= 0 && x < dimension.width && y < dimension.height && sprite < spriteData.length) {
					// Snaps the cursor to the cell's top-left corner.
					viewerWindow.setHighlightCursor(x / w * w, y / 16 * 16, w, 16);
					highlight(sprite);
				} else {
					// Leaving the cells acts as leaving the window.
					mouseExited(e);
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				viewerWindow.hideHighlightCursor();
				highlight(-1);
			}
		};
		viewerWindow.addMouseListener(mouseAdapter);
		viewerWindow.addMouseMotionListener(mouseAdapter);
		placeWindow(owner);
	}

	/**
	 * Marks the sprite on the screen and describes it, or marks none for -1
	 */
	private void highlight(int sprite) {
		// -1 clears the mark on the screen but leaves the labels on the last sprite.
		spriteRenderer.setSpriteToHighlight(sprite);
		if (sprite >= 0) {
			describedSprite = sprite;
			updateLabels();
		}
	}

	@Override
	Dimension getDimension() {
		return spriteRenderer.getSpritesDimension(false);
	}

	@Override
	void render() {
		spriteData = spriteRenderer.getSpriteData(spriteData);
		spriteRenderer.renderSprites(viewerWindow, false);
	}

	/**
	 * Describes the sprite last under the pointer (the first before): its place, tile and size, its
	 * attributes, where the sprite table keeps it and where its tile lies
	 */
	@Override
	void updateLabels() {
		int sprite = describedSprite;
		// The sprite count can drop below the described index. The labels then keep their old
		// text.
		if (sprite >= spriteData.length) {
			return;
		}
		int tileIndex = spriteRenderer.getSpriteTile(sprite, spriteData);
		index.setText(String.format("%d | Y: %d X: %d | Tile: %d | %dx%d", sprite, spriteData[sprite][0], spriteData[sprite][1], tileIndex,
				spriteRenderer.getSpriteWidth(sprite), spriteRenderer.getSpriteHeight(sprite)));
		attributes.setText(spriteRenderer.hasSpriteAttributes() ? spriteRenderer.getSpriteAttributes(sprite) : "-");
		String cpuAddress = spriteRenderer.getCPUAddressOfSprite(sprite);
		table.setText(String.format("%s Y: %04X X: %04X Tile: %04X", spriteRenderer.getNameOfSpriteLocation(), spriteRenderer.getAddressOfSpriteVpos(sprite),
				spriteRenderer.getAddressOfSpriteHpos(sprite), spriteRenderer.getAddressOfSpriteTile(sprite))
				+ (spriteRenderer.hasSpriteAttributes() ? String.format(" Attributes: %04X", spriteRenderer.getAddressOfSpriteAttributes(sprite)) : "")
				+ (cpuAddress != null ? " @ " + cpuAddress : ""));
		String tileCPUaddress = spriteRenderer.getTileCPUaddress(tileIndex);
		// A CPU address is preferred when the renderer has one. Otherwise the VRAM address is
		// shown as four hex digits.
		tile.setText(tileIndex + " @ VRAM " + (tileCPUaddress != null ? tileCPUaddress : String.format("%04X", spriteRenderer.getTileVRAMaddress(tileIndex))));
	}

	public static void open(Window owner) {
		viewer = open(viewer, owner, "Sprites", SpriteViewer::new);
	}

	static Container stealContentPane(Window owner) {
		viewer = viewer != null ? viewer : new SpriteViewer(owner, false);
		return viewer.stealContentPane();
	}

	public static void setSpriteRenderer(SpriteRenderer renderer) {
		spriteRenderer = renderer;
	}

	public static void close() {
		viewer = close(viewer);
	}
}
