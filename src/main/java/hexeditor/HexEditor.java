/*
 * Shows a grid of byte values as a scrollable Swing component: each row has two-digit hex cells,
 * optionally followed by small annotation text, then a text column with one symbol per cell
 * starting at textStartX. Byte values and symbols come from HexEditorModel and the selection from
 * HexEditorSelectionModel; colors, annotations and font styles come from their own models. The
 * editor listens to the data and selection models and repaints only the cell strips that changed.
 * Mouse and key listeners turn input into selection moves, and typed hex digits into model writes,
 * one nybble per keystroke. Clipboard methods copy the selection as hex or symbol text and paste
 * hex words back into the model.
 */
package hexeditor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements Scrollable so an enclosing JScrollPane scrolls by whole rows and columns instead of
 * stretching the grid.
 */
public class HexEditor extends JComponent implements
		HexEditorModelListener, HexEditorSelectionListener, Scrollable {

	/**
	 * Lookup of the 256 two-digit uppercase hex strings, indexed by byte value, so painting never
	 * formats numbers; callers must pass an index in 0..255.
	 */
	private static final String[] HEX_STRINGS = new String[256];
	/**
	 * One label shared by all editors and used only as a stamp: paintText sets its font, text,
	 * colour and bounds, then paints it straight into the editor's Graphics. Zero insets keep the
	 * text flush with the cell's left edge.
	 */
	private static final JLabel LABEL = new JLabel() {
		private final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

		@Override
		public Insets getInsets() {
			return ZERO_INSETS;
		}

		@Override
		public Insets getInsets(Insets insets) {
			return ZERO_INSETS;
		}

		// Swallowing property events keeps the per-cell setFont and setText calls from firing
		// listeners or revalidation on a label that is never in a component tree.
		@Override
		protected void firePropertyChange(String propertyName, Object oldValue,
				Object newValue) {
			// Do nothing (reduces overhead)
		}
	};
	static {
		char[] chars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		char[] defChars = { '0', '0' };
		// The high four bits pick the first digit and the low four bits the second, so 171 (0xAB)
		// becomes chars[10] and chars[11], "AB"; the shared char buffer is copied by each new
		// String.
		for (int i = 0; i < HEX_STRINGS.length; i++) {
			defChars[0] = chars[i >> 4];
			defChars[1] = chars[i & 0xF];
			HEX_STRINGS[i] = new String(defChars);
		}
	}

	protected HexEditorModel model;
	protected HexEditorSelectionModel selectionModel;
	protected HexEditorColorModel colorModel;
	protected HexEditorAnnotationModel annotationModel;
	protected HexEditorStyleModel styleModel;

	/**
	 * Body-font metrics captured in setFont; fontHeight is also the lower bound enforced by
	 * setRowHeight.
	 */
	protected int fontHeight;
	protected int digitWidth;
	protected int fontDescent;

	/**
	 * Pixel size of one hex cell (rowHeight by columnWidth) and of one text-column cell
	 * (symbolWidth); all hit testing, painting and repaint rectangles are multiples of these.
	 */
	protected int rowHeight;
	protected int columnWidth;
	protected int symbolWidth;
	/**
	 * Last collection passed to updateSymbolWidth, kept so setFont can re-measure the same symbols
	 * in the new font.
	 */
	protected Collection<String> symbols;

	/**
	 * Bounds reported by the previous selection event, so valueChanged can repaint the cells that
	 * are losing their highlight.
	 */
	protected int prevSelectedFirstRow;
	protected int prevSelectedFirstColumn;
	protected int prevSelectedLastRow;
	protected int prevSelectedLastColumn;
	/**
	 * True between the first and second typed hex digit; selectionHiNybbleValue then holds the
	 * first digit already shifted into the high nybble, for example 'A' gives 0xA0.
	 */
	protected boolean lowNybbleSelected;
	protected int selectionHiNybbleValue;
	/**
	 * Blink phase of the cursor; while false, selected hex cells and symbols are drawn in their
	 * normal colours.
	 */
	protected boolean cursorVisible;
	/**
	 * Selects which end of the selection is active: true means the first selected cell moves with
	 * Shift-navigation and is the one scrolled into view, false means the last cell.
	 */
	protected boolean headSelection;

	/**
	 * X coordinate of the text column, recomputed by resizeAndRepaint whenever column width, row
	 * height, symbol width or the model changes.
	 */
	protected int textStartX;

	/**
	 * When true, annotations are not painted and columns shrink to leave one digit of spacing
	 * instead of annotation room.
	 */
	protected boolean hideAnnotations;

	protected Font annotationFont;
	/**
	 * Metrics of annotationFont, used to size columns and multi-character symbols; set by setFont.
	 */
	private FontMetrics annotationFontMetrics;

	/**
	 * Single-entry cache for getFontMetrics, keyed on font identity.
	 */
	private Font fontMetricsFont;
	private FontMetrics fontMetrics;

	/**
	 * Foreground with every RGB channel inverted, used when the normal foreground would be hard to
	 * see on a cell background; for example (30,30,30) becomes (225,225,225).
	 */
	protected Color invertedForeground;

	/**
	 * One derived body font per style bit combination, indexed by the style value: PLAIN 0, BOLD
	 * 1, ITALIC 2, BOLD|ITALIC 3, hence four entries.
	 */
	protected final Font[] fonts = new Font[(Font.ITALIC | Font.BOLD) + 1];

	/**
	 * Fires every 500 ms to blink the cursor. The listener's initializer registers a focus
	 * listener on the editor as this field is initialized, so blinking starts only when the editor
	 * gains focus.
	 */
	protected Timer cursorTimer = new Timer(500, new ActionListener() {
		{
			// Wake up on focus gained and lost
			addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent ev) {
					// Stopping with the cursor visible leaves the selection painted highlighted
					// while focus is elsewhere.
					cursorTimer.stop();
					cursorVisible = true;
					repaintSelection();
				}

				@Override
				public void focusGained(FocusEvent ev) {
					// Restart rather than start so the first toggle comes a full delay after focus
					// arrives, with the cursor shown until then.
					cursorTimer.restart();
					cursorVisible = true;
					repaintSelection();
				}
			});
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only a single-cell selection blinks; for a range the cursor is forced visible so the
			// highlight stays steady.
			if (getFirstSelectedRow() == getLastSelectedRow() &&
					getFirstSelectedColumn() == getLastSelectedColumn()) {
				cursorVisible = !cursorVisible;
				repaintSelection();
			}
			else {
				cursorVisible = true;
			}
		}

		// Repaints both the hex and text strips of the current selection so a blink toggle is
		// shown.
		protected void repaintSelection() {
			repaintRange(getFirstSelectedRow(), getFirstSelectedColumn(),
					getLastSelectedRow(), getLastSelectedColumn());
		}
	});

	/**
	 * Null models are replaced with default implementations by the full constructor.
	 */
	public HexEditor(HexEditorModel model) {
		this(model, null, null, null, null);
	}

	public HexEditor(HexEditorModel model,
			HexEditorSelectionModel selectionModel,
			HexEditorColorModel colorModel,
			HexEditorAnnotationModel annotationModel,
			HexEditorStyleModel styleModel) {
		// Defaults are substituted before the setters run, because each setter rejects null.
		if (selectionModel == null) {
			selectionModel = new DefaultHexEditorSelectionModel();
		}
		if (colorModel == null) {
			colorModel = new DefaultHexEditorColorModel();
		}
		if (annotationModel == null) {
			annotationModel = new DefaultHexEditorAnnotationModel();
		}
		if (styleModel == null) {
			styleModel = new DefaultHexEditorStyleModel();
		}
		// The auxiliary models must be set before setModel, whose modelChanged(null) call clears
		// the selection through selectionModel and lays the component out.
		setSelectionModel(selectionModel);
		setColorModel(colorModel);
		setAnnotationModel(annotationModel);
		setStyleModel(styleModel);
		setModel(model);
		setOpaque(true);
		setAutoscrolls(true);
		setFocusable(true);
		// updateUI runs last; installing the table font calls setFont, which derives all the cell
		// metrics that painting and hit testing depend on.
		installListeners();
		// Install Swing defaults
		updateUI();
	}

	/**
	 * Installs the mouse and key listeners.
	 */
	private void installListeners() {
		// Process mouse events
		addMouseListener(new MouseAdapter() {
			// A left press places a single-cell selection, or with Shift moves the active end of
			// the current selection to the pressed cell.
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					Point location = e.getPoint();
					if (e.isShiftDown()) {
						setSelectionEnd(rowAtPoint(location),
								columnAtPoint(location));
					}
					else {
						setSelection(rowAtPoint(location),
								columnAtPoint(location));
					}
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			// Dragging keeps moving the active end; setSelectionEnd ignores points above the grid
			// because it returns on a negative row.
			public void mouseDragged(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					Point location = e.getPoint();
					setSelectionEnd(rowAtPoint(location),
							columnAtPoint(location));
				}
			}
		});

		// Process key events
		addKeyListener(new KeyAdapter() {
			// Any modifier other than Shift and the platform menu shortcut key makes the whole
			// event ignored, so combinations such as Alt+Left are left to other handlers.
			public void keyPressed(KeyEvent e) {
				// Skip events with modifiers other than Shift and the menu
				// shortcut key
				if ((e.getModifiers()
						& ~(Event.SHIFT_MASK | Toolkit.getDefaultToolkit()
								.getMenuShortcutKeyMask())) != 0) {
					return;
				}
				switch (e.getKeyCode()) {
				// Up and Down step one row from the active end; Shift extends instead of
				// collapsing. Shift+Up on row 0 passes row -1, which setSelectionEnd ignores.
				case KeyEvent.VK_UP: {
					if (e.isShiftDown()) {
						setSelectionEnd(getSelectedRow() - 1,
								getSelectedColumn());
					}
					else {
						setSelection(getSelectedRow() - 1, getSelectedColumn());
					}
					e.consume();
					break;
				}
				case KeyEvent.VK_DOWN: {
					if (e.isShiftDown()) {
						setSelectionEnd(getSelectedRow() + 1,
								getSelectedColumn());
					}
					else {
						setSelection(getSelectedRow() + 1, getSelectedColumn());
					}
					e.consume();
					break;
				}
				// Left with the menu shortcut key jumps to column 0 of the active row; otherwise
				// column - 1, which setSelection wraps to the last column of the previous row when
				// it becomes -1.
				case KeyEvent.VK_LEFT: {
					if ((e.getModifiers() & Toolkit.getDefaultToolkit()
							.getMenuShortcutKeyMask()) != 0) {
						if (e.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), 0);
						}
						else {
							setSelection(getSelectedRow(), 0);
						}
					}
					else {
						if (e.isShiftDown()) {
							setSelectionEnd(getSelectedRow(),
									getSelectedColumn() - 1);
						}
						else {
							setSelection(getSelectedRow(),
									getSelectedColumn() - 1);
						}
					}
					e.consume();
					break;
				}
				// Right with the menu shortcut key jumps to the last column of the active row;
				// otherwise column + 1, which wraps to column 0 of the next row past the row's
				// end.
				case KeyEvent.VK_RIGHT: {
					if ((e.getModifiers() & Toolkit.getDefaultToolkit()
							.getMenuShortcutKeyMask()) != 0) {
						if (e.isShiftDown()) {
							setSelectionEnd(getSelectedRow(),
									getModel().getColumnCount(getSelectedRow()) - 1);
						}
						else {
							setSelection(getSelectedRow(),
									getModel().getColumnCount(getSelectedRow()) - 1);
						}
					}
					else {
						if (e.isShiftDown()) {
							setSelectionEnd(getSelectedRow(),
									getSelectedColumn() + 1);
						}
						else {
							setSelection(getSelectedRow(),
									getSelectedColumn() + 1);
						}
					}
					e.consume();
					break;
				}
				// Home with the menu shortcut key goes to the first cell of the grid, otherwise to
				// the start of the active row.
				case KeyEvent.VK_HOME: {
					if ((e.getModifiers() & Toolkit.getDefaultToolkit()
							.getMenuShortcutKeyMask()) != 0) {
						if (e.isShiftDown()) {
							setSelectionEnd(0, 0);
						}
						else {
							setSelection(0, 0);
						}
					}
					else {
						if (e.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), 0);
						}
						else {
							setSelection(getSelectedRow(), 0);
						}
					}
					break;
				}
				// With the menu shortcut key the row passed is the row count, one past the end;
				// setSelection clamps it down to the last row.
				case KeyEvent.VK_END: {
					if ((e.getModifiers() & Toolkit.getDefaultToolkit()
							.getMenuShortcutKeyMask()) != 0) {
						if (e.isShiftDown()) {
							setSelectionEnd(getModel().getRowCount(),
									getModel().getColumnCount(getModel()
											.getRowCount()) - 1);
						}
						else {
							setSelection(getModel().getRowCount(),
									getModel().getColumnCount(getModel()
											.getRowCount()) - 1);
						}
					}
					else {
						if (e.isShiftDown()) {
							setSelectionEnd(getSelectedRow(),
									getModel().getColumnCount(getSelectedRow()) - 1);
						}
						else {
							setSelection(getSelectedRow(), getModel()
									.getColumnCount(getSelectedRow()) - 1);
						}
					}
					break;
				}
				// A page is the number of whole rows in the visible area, for example a 400 pixel
				// tall view with 16 pixel rows moves 25 rows.
				case KeyEvent.VK_PAGE_UP: {
					if (e.isShiftDown()) {
						setSelectionEnd(
								getSelectedRow()
										- getVisibleRect().height / rowHeight,
								getSelectedColumn());
					}
					else {
						setSelection(
								getSelectedRow()
										- getVisibleRect().height / rowHeight,
								getSelectedColumn());
					}
					e.consume();
					break;
				}
				case KeyEvent.VK_PAGE_DOWN: {
					if (e.isShiftDown()) {
						setSelectionEnd(
								getSelectedRow()
										+ getVisibleRect().height / rowHeight,
								getSelectedColumn());
					}
					else {
						setSelection(
								getSelectedRow()
										+ getVisibleRect().height / rowHeight,
								getSelectedColumn());
					}
					e.consume();
					break;
				}
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				char key = e.getKeyChar();
				switch (key) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					valueTyped(key - '0');
					break;
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					valueTyped(key - 'A' + 10);
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					valueTyped(key - 'a' + 10);
					break;
				}
			}
		});
	}

	/**
	 * Typing a byte takes two keystrokes. The first only records the high nybble and repaints so
	 * the cell previews it; the second combines both nybbles and writes that value to every
	 * selected cell, walking full rows between the first and last selected cells. For example 'A'
	 * then '5' writes 0xA0 | 5 = 0xA5.
	 */
	protected void valueTyped(int hexValue) {
		if (lowNybbleSelected) {
			for (int row = getFirstSelectedRow(); row <= getLastSelectedRow(); row++) {
				for (int column = (row == getFirstSelectedRow() ? getFirstSelectedColumn()
						: 0); column <= (row == getLastSelectedRow() ? getLastSelectedColumn()
						: model.getColumnCount(row) - 1); column++) {
					model.setValueAt(selectionHiNybbleValue | hexValue, row,
							column);
				}
			}
			// setSelection also clears lowNybbleSelected and collapses a range to the single cell
			// after the active end, so the next digit starts a new byte.
			setSelection(getSelectedRow(), getSelectedColumn() + 1);
		}
		else {
			lowNybbleSelected = true;
			selectionHiNybbleValue = hexValue << 4;
		}
		// Repaints the selected cells so the pending high digit or the written value appears.
		repaintRange(getFirstSelectedRow(), getFirstSelectedColumn(),
				getLastSelectedRow(), getLastSelectedColumn());
	}

	/**
	 * Delay in milliseconds between blink toggles.
	 */
	public void setCursorBlinkDelay(int delay) {
		cursorTimer.setDelay(delay);
	}

	@Override
	public void updateUI() {
		// Takes background, foreground and font from the table defaults of the current look and
		// feel; this goes through the overridden setFont and setForeground, so derived metrics and
		// the inverted colour are refreshed.
		LookAndFeel.installColorsAndFont(this, "Table.background",
				"Table.foreground", "Table.font");
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// Annotation size is two thirds of the body size rounded to a whole point, for example 12
		// gives 8.5 truncated to 8, and 13 gives 9.17 truncated to 9.
		annotationFont = getFont().deriveFont(
				(float) (int) (getFont().getSize() * 2f / 3 + 0.5f));
		annotationFontMetrics = super.getFontMetrics(annotationFont);
		FontMetrics metrics = super.getFontMetrics(getFont());
		fontHeight = metrics.getHeight();
		// Row height is reset to the exact font height, which always satisfies setRowHeight's
		// lower bound.
		setRowHeight(fontHeight);
		digitWidth = metrics.charWidth('0');
		// Must run after digitWidth and annotationFontMetrics are set, since the column width is
		// computed from both.
		updateColumnWidth();
		fontDescent = metrics.getDescent();
		for (int i = 0; i < fonts.length; ++i) {
			// deriveFont with an int argument changes only the style, so each slot keeps the
			// current size.
			fonts[i] = getFont().deriveFont(i);
		}
		// Re-measures the stored symbols with the new fonts; this also relayouts, because
		// textStartX and the preferred size depend on symbolWidth.
		updateSymbolWidth(symbols);
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		Color color = getForeground();
		// Color(int) ignores the alpha byte, so the inverted colour is always opaque even though
		// the XOR also flips alpha.
		invertedForeground = new Color(color.getRGB() ^ Color.WHITE.getRGB());
	}

	private void updateColumnWidth() {
		// Width is two digits plus room for two and a half annotation digits, or plus one digit of
		// spacing when annotations are hidden; for example digits 7 px and annotation digits 5 px
		// give 14 + 12 = 26.
		setColumnWidth(digitWidth
				* 2
				+ (!hideAnnotations ? ((int) (annotationFontMetrics
						.charWidth('0') * 2.5f)) : digitWidth));
	}

	private Font getFont(int style) {
		// Styles outside 0..3 fall back to the base font.
		return style >= 0 && style < fonts.length ? fonts[style] : getFont();
	}

	public void setHideAnnotations(boolean hideAnnotations) {
		// Changing this affects only the column width; setColumnWidth then relayouts and repaints.
		this.hideAnnotations = hideAnnotations;
		updateColumnWidth();
	}

	/**
	 * Set a new HexEditorModel to use.
	 */
	public void setModel(HexEditorModel model) {
		if (model == null) {
			throw new IllegalArgumentException(
					"Cannot set a null HexEditorModel");
		}
		// Listener registration moves with the model, so only the current model notifies this
		// editor. Passing null to modelChanged treats the change as structural: the selection is
		// cleared and layout recomputed.
		if (this.model != model) {
			if (this.model != null) {
				this.model.removeHexEditorModelListener(this);
			}
			this.model = model;
			this.model.addHexEditorModelListener(this);
			modelChanged(null);
		}
	}

	/**
	 * Set a new selection model to use.
	 */
	public void setSelectionModel(HexEditorSelectionModel selectionModel) {
		if (selectionModel == null) {
			throw new IllegalArgumentException(
					"Cannot set a null HexEditorSelectionModel");
		}
		// Same listener swap as setModel; repaint shows the new model's selection.
		if (this.selectionModel != selectionModel) {
			if (this.selectionModel != null) {
				this.selectionModel.removeHexEditorSelectionListener(this);
			}
			this.selectionModel = selectionModel;
			this.selectionModel.addHexEditorSelectionListener(this);
			repaint();
		}
	}

	public void setColorModel(HexEditorColorModel colorModel) {
		if (colorModel == null) {
			throw new IllegalArgumentException(
					"Cannot set a null HexEditorColorModel");
		}
		// The colour, annotation and style models have no listener, so later changes inside them
		// appear only on the next repaint.
		if (this.colorModel != colorModel) {
			this.colorModel = colorModel;
			repaint();
		}
	}

	public void setAnnotationModel(HexEditorAnnotationModel annotationModel) {
		if (annotationModel == null) {
			throw new IllegalArgumentException(
					"Cannot set a null HexEditorAnnotationModel");
		}
		if (this.annotationModel != annotationModel) {
			this.annotationModel = annotationModel;
			repaint();
		}
	}

	public void setStyleModel(HexEditorStyleModel styleModel) {
		if (annotationModel == null) {
			throw new IllegalArgumentException(
					"Cannot set a null HexEditorStyleModel");
		}
		if (this.styleModel != styleModel) {
			this.styleModel = styleModel;
			repaint();
		}
	}

	public HexEditorModel getModel() {
		return model;
	}

	public HexEditorSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void setRowHeight(int rowHeight) {
		// Before any font is installed fontHeight is 0, so any non-negative height is accepted.
		if (rowHeight < fontHeight) {
			throw new IllegalArgumentException(
					"New row height less than font height");
		}
		// resizeAndRepaint recomputes textStartX and the preferred size for the new height.
		this.rowHeight = rowHeight;
		resizeAndRepaint();
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public void setColumnWidth(int columnWidth) {
		// A column must fit at least the two hex digits.
		if (columnWidth < digitWidth * 2) {
			throw new IllegalArgumentException(
					"New column width less than two times digit width");
		}
		this.columnWidth = columnWidth;
		resizeAndRepaint();
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	/**
	 * Out-of-range targets are normalised: a column past the row's end moves to column 0 of the
	 * next row, or to the last column on the last row; a negative column moves to the last column
	 * of the previous row, or to 0 on the first row; the row is then clamped. With 16 columns,
	 * (3,16) becomes (4,0) and (3,-1) becomes (2,15).
	 */
	public void setSelection(int row, int column) {
		if (column >= model.getColumnCount(row)) {
			if (row < model.getRowCount() - 1) {
				++row;
				column = 0;
			}
			else {
				column = model.getColumnCount(row) - 1;
			}
		}
		else if (column < 0) {
			if (row > 0) {
				--row;
				column = model.getColumnCount(row) - 1;
			}
			else {
				column = 0;
			}
		}
		if (row < 0) {
			row = 0;
		}
		else if (row >= model.getRowCount()) {
			row = model.getRowCount() - 1;
		}
		// Any half-typed byte is discarded when the selection moves.
		lowNybbleSelected = false;
		selectionModel.setSelection(row, column);
		// Requesting focus lets typed hex digits reach this component after a click.
		requestFocusInWindow();
	}

	public void setSelectionEnd(int row, int column) {
		// Without an existing selection there is no anchor to extend from.
		if (row < 0 || selectionModel.isSelectionEmpty()) {
			return;
		}
		// Which end moves is chosen by where the target lies: before the first selected cell the
		// head moves, after the last the tail moves, and inside the range the previous choice
		// stays. With (2,4)-(2,8) and a tail end, the target (2,6) gives (2,4)-(2,6) and (1,0)
		// gives (1,0)-(2,8).
		if (row < getFirstSelectedRow()
				|| (row == getFirstSelectedRow() && column < getFirstSelectedColumn())) {
			headSelection = true;
		}
		else if (row > getLastSelectedRow()
				|| (row == getLastSelectedRow() && column > getLastSelectedColumn())) {
			headSelection = false;
		}
		// Same wrap and clamp rules as setSelection.
		if (column >= model.getColumnCount(row)) {
			if (row < model.getRowCount() - 1) {
				++row;
				column = 0;
			}
			else {
				column = model.getColumnCount(row) - 1;
			}
		}
		else if (column < 0) {
			if (row > 0) {
				--row;
				column = model.getColumnCount(row) - 1;
			}
			else {
				column = 0;
			}
		}
		if (row < 0) {
			row = 0;
		}
		else if (row >= model.getRowCount()) {
			row = model.getRowCount() - 1;
		}
		lowNybbleSelected = false;
		// The end that is not moving stays fixed as the anchor.
		if (headSelection) {
			selectionModel.setSelection(row, column, getLastSelectedRow(),
					getLastSelectedColumn());
		}
		else {
			selectionModel.setSelection(getFirstSelectedRow(),
					getFirstSelectedColumn(), row, column);
		}
		requestFocusInWindow();
	}

	public void clearSelection() {
		selectionModel.clearSelection();
	}

	public int getSelectedRow() {
		// Active end of the selection, the cell that keyboard navigation moves from.
		if (headSelection) {
			return getFirstSelectedRow();
		}
		return getLastSelectedRow();
	}

	public int getSelectedColumn() {
		if (headSelection) {
			return getFirstSelectedColumn();
		}
		return getLastSelectedColumn();
	}

	public int getFirstSelectedRow() {
		return selectionModel.getFirstSelectedRow();
	}

	public int getLastSelectedRow() {
		return selectionModel.getLastSelectedRow();
	}

	public int getFirstSelectedColumn() {
		return selectionModel.getFirstSelectedColumn();
	}

	public int getLastSelectedColumn() {
		return selectionModel.getLastSelectedColumn();
	}

	public int columnAtPoint(Point p) {
		// Cells are found by x: at or beyond textStartX the point is in the text column and is
		// divided by symbolWidth, otherwise by columnWidth. Points in the gap before the text
		// column divide to at least the column count and return -1; for example with 26 px columns
		// and 16 columns, x = 420 gives 16.
		int row = rowAtPoint(p);
		if (row < 0) {
			return -1;
		}
		int column;
		if (p.x >= textStartX) {
			column = (p.x - textStartX) / symbolWidth;
		}
		else {
			column = p.x / columnWidth;
		}
		if (column < 0 || column >= model.getColumnCount(row)) {
			return -1;
		}
		return column;
	}

	public int rowAtPoint(Point p) {
		// Integer division truncates toward zero, so y from -rowHeight+1 to -1 still yields row 0.
		int row = p.y / rowHeight;
		if (row < 0 || row >= model.getRowCount()) {
			return -1;
		}
		return row;
	}

	private void resizeAndRepaint() {
		// The text column starts a quarter column after the hex cells of row 0, so layout assumes
		// no row is wider than row 0. With 16 columns of 26 px, 16.25 x 26 = 422.5 gives 422.
		textStartX = (int) ((model.getColumnCount(0) + 0.25f) * columnWidth);
		revalidate();
		repaint();
	}

	@Override
	public FontMetrics getFontMetrics(Font font) {
		// Cached by font identity; painting alternates fonts, so the metrics are refetched
		// whenever a different font is asked for.
		if (font != fontMetricsFont) {
			fontMetrics = super.getFontMetrics(font);
			fontMetricsFont = font;
		}
		return fontMetrics;
	}

	@Override
	public Dimension getMinimumSize() {
		// The minimum equals the preferred size, so layouts never squeeze the grid.
		return getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize() {
		// Width covers the hex area, the gap and one symbol cell per column of row 0; height is
		// one row per model row.
		return new Dimension(textStartX + model.getColumnCount(0)
				* symbolWidth, model.getRowCount() * rowHeight);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// Initial viewport is the full width but at most 400 pixels tall.
		return new Dimension(getPreferredSize().width, Math.min(400,
				model.getRowCount() * rowHeight));
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL) {
			// Blocks are whole rows or columns: a 410 pixel tall view with 16 pixel rows scrolls
			// 410 - 10 = 400 pixels.
			return visibleRect.height - (visibleRect.height % rowHeight);
		}
		else if (orientation == SwingConstants.HORIZONTAL) {
			return visibleRect.width - (visibleRect.width % columnWidth);
		}
		else {
			return 0;
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Not tracking the viewport makes the scroll pane scroll instead of resizing the grid.
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL) {
			// One arrow click scrolls one row or one hex column.
			return rowHeight;
		}
		else if (orientation == SwingConstants.HORIZONTAL) {
			return columnWidth;
		}
		else {
			return 0;
		}
	}

	@Override
	public void modelChanged(HexEditorModelEvent e) {
		// A null event or one whose last row is past the current row count counts as a structural
		// change, for example rows removed: the selection is cleared and layout recomputed.
		// Otherwise only the changed cells are repainted.
		if (e == null || e.getLastRow() >= model.getRowCount()) { // Data
																	// structure
																	// changed
			clearSelection();
			resizeAndRepaint();
		}
		else { // Values changed
			if (e.getFirstRow() == e.getLastRow()) {
				// A single-row change repaints just the changed hex strip and the matching symbol
				// strip.
				repaint(e.getFirstColumn() * columnWidth, // x
						e.getFirstRow() * rowHeight, // y
						columnWidth * (e.getLastColumn() - e.getFirstColumn() + 1), // w
						rowHeight // h
				);
				repaint(textStartX + e.getFirstColumn() * symbolWidth, // x
						e.getFirstRow() * rowHeight, // y
						symbolWidth * (e.getLastColumn() - e.getFirstColumn() + 1), // w
						rowHeight // h
				);
			}
			else { // Many rows changed
				// For changes spanning rows the full width of each affected hex row is repainted,
				// using the first row's column count.
				repaint(0, // x
						e.getFirstRow() * rowHeight, // y
						columnWidth * model.getColumnCount(e.getFirstRow()), // w
						(e.getLastRow() - e.getFirstRow() + 1) * rowHeight // h
				);
			}
		}
	}

	@Override
	public void valueChanged(HexEditorSelectionEvent e) {
		// Repaints the old highlight area, stores the new bounds for next time, and only for a
		// selection with non-negative first row and column restarts the blink, scrolls the active
		// end into view and repaints the new area.
		int firstColumn = e.getFirstColumn();
		int firstRow = e.getFirstRow();
		int lastColumn = e.getLastColumn();
		int lastRow = e.getLastRow();
		// Unpaint previous selected range
		repaintRange(prevSelectedFirstRow, prevSelectedFirstColumn,
				prevSelectedLastRow, prevSelectedLastColumn);
		// Update selection
		prevSelectedFirstRow = firstRow;
		prevSelectedFirstColumn = firstColumn;
		prevSelectedLastRow = lastRow;
		prevSelectedLastColumn = lastColumn;
		// Scroll if required
		if (firstRow >= 0 && firstColumn >= 0) {
			// Restarting only a running timer keeps an unfocused editor from starting to blink;
			// the cursor is still made visible so the new selection shows at once.
			if (cursorTimer.isRunning()) {
				cursorTimer.restart();
			}
			cursorVisible = true;
			if (headSelection) {
				// The active end is scrolled into view, so extending up shows the head and
				// extending down shows the tail.
				scrollRectToVisible(new Rectangle(firstColumn * columnWidth,
						firstRow * rowHeight, columnWidth, rowHeight));
			}
			else {
				scrollRectToVisible(new Rectangle(lastColumn * columnWidth,
						lastRow * rowHeight, columnWidth, rowHeight));
			}
			repaintRange(firstRow, firstColumn, lastRow, lastColumn);
		}
	}

	@Override
	public void addNotify() {
		// Searches up for an enclosing JViewport; when it sits in a JScrollPane, the scrollEnd
		// action is removed from the parent of the scroll pane's action map, where the look and
		// feel installs its scroll actions, so the scroll pane no longer handles that action.
		super.addNotify();
		Container c = getParent();
		while (c != null && !(c instanceof JViewport)) {
			c = c.getParent();
		}
		if (c instanceof JViewport) {
			c = c.getParent();
			if (c instanceof JScrollPane) {
				((JScrollPane) c).getActionMap().getParent().remove("scrollEnd");
			}
		}
	}

	/**
	 * @param row
	 *            the row whose cell rect is to be returned.
	 * @param column
	 *            the column whose cell rect is to be returned.
	 * @return the rectangle containing the where the cell at coordinate (row,
	 *         column) would be drawn.
	 */
	public Rectangle getCellRect(int row, int column) {
		// Only the hex cell rectangle is returned, not the cell's position in the text column.
		return new Rectangle(column * columnWidth, row * rowHeight, // x, y
				columnWidth, rowHeight); // width, height
	}

	protected void repaintRange(int firstRow, int firstColumn, int lastRow,
			int lastColumn) {
		// One row repaints exact strips in both areas; for row 3, columns 2..5, with 26 px columns
		// and 16 px rows the hex strip is x 52, y 48, width 104, height 16.
		if (firstRow == lastRow) { // Small repaint
			// Repaint hex value
			repaint(
					firstColumn * columnWidth, // x
					firstRow * rowHeight, // y
					columnWidth * (lastColumn - firstColumn + 1), // width
					rowHeight // height
					);
			// Repaint text representation
			repaint(
					textStartX + firstColumn * symbolWidth, // x
					firstRow * rowHeight, // y
					symbolWidth * (lastColumn - firstColumn + 1), // width
					rowHeight // height
					);
		}
		else { // Large repaint
			// Repaint hex value
			repaint(
					0, // x
					firstRow * rowHeight, // y
					columnWidth * model.getColumnCount(firstRow), // width
					rowHeight * (lastRow - firstRow + 1) // height
					);
			// Repaint text representation
			repaint(
					textStartX, // x
					firstRow * rowHeight, // y
					symbolWidth * model.getColumnCount(firstRow), // width
					rowHeight * (lastRow - firstRow + 1) // height
					);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The background is filled only within the clip, and only the cells meeting the clip are
		// painted.
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		// Fill background if opaque is true
		if (isOpaque()) {
			g2.setColor(getBackground());
			// Filling the clip shape instead of the whole component keeps partial repaints cheap.
			g2.fill(g2.getClip());
		}

		// Get clip bounds
		Rectangle clip = g2.getClipBounds();

		// Set default foreground
		g2.setColor(getForeground());

		/* Paint hex values */

		// Determine range of rows to be printed
		int firstRow = clip.y / rowHeight;
		if (firstRow < 0) {
			firstRow = 0;
		}
		// Subtracting one pixel keeps a clip that ends on a row boundary from including the next
		// row; a clip at y 0 with height 32 and 16 px rows covers rows 0 and 1.
		int lastRow = (clip.y + clip.height - 1) / rowHeight;
		if (lastRow >= model.getRowCount()) {
			lastRow = model.getRowCount() - 1;
		}

		// Determine first column to be painted
		int firstColumn = clip.x / columnWidth;
		if (firstColumn < 0) {
			firstColumn = 0;
		}

		// Paint rows
		for (int row = firstRow; row <= lastRow; ++row) {
			// Determine last column to be painted
			int lastColumn = (clip.x + clip.width - 1) / columnWidth;
			if (lastColumn >= model.getColumnCount(row)) {
				lastColumn = model.getColumnCount(row) - 1;
			}

			for (int column = firstColumn; column <= lastColumn; ++column) {
				// Paint value
				paintValue(row, column, g2);
				// Paint value annotation
				if (!hideAnnotations) {
					paintAnnotation(row, column, g2);
				}
			}

			/* Paint hex symbols */

			// Determine first symbol to be printed
			int firstSymbolColumn = (clip.x - textStartX) / symbolWidth;
			if (firstSymbolColumn < 0) {
				firstSymbolColumn = 0;
			}

			// Determine last symbol to be printed
			int lastSymbolColumn = (clip.x - textStartX + clip.width - 1)
					/ symbolWidth;
			if (lastSymbolColumn >= model.getColumnCount(row)) {
				lastSymbolColumn = model.getColumnCount(row) - 1;
			}

			// Paint symbol
			for (int symbolColumn = firstSymbolColumn; symbolColumn <= lastSymbolColumn; ++symbolColumn) {
				paintSymbol(row, symbolColumn, g2);
			}
		}
	}

	private void paintValue(int row, int column, Graphics2D g2d) {
		// Bold and italic flags combine into the index of the matching derived font.
		int style = 0;
		if (styleModel.isBold(row, column)) {
			style |= Font.BOLD;
		}
		if (styleModel.isItalic(row, column)) {
			style |= Font.ITALIC;
		}
		LABEL.setFont(getFont(style));

		// While a byte is half typed, selected cells preview the typed high digit over their
		// stored low digit: typing 'A' over 0x37 shows "A7".
		if (selectionModel.isSelected(row, column)) {
			String hexStr;
			if (!lowNybbleSelected) {
				hexStr = HEX_STRINGS[model.getValueAt(row, column) & 0xFF];
			}
			else {
				hexStr = HEX_STRINGS[selectionHiNybbleValue
						| (model.getValueAt(row, column) & 0x0F)];
			}
			// The cursor is shown on the digit to be typed next: after one keystroke the second
			// digit is drawn in selection colours, otherwise the first. The offset is the first
			// digit's width in the current font.
			if (cursorVisible) {
				int offset = getFontMetrics(LABEL.getFont()).charWidth(
						hexStr.charAt(0));
				if (lowNybbleSelected) {
					drawString(g2d, hexStr.substring(0, 1), column
							* columnWidth, row * rowHeight, colorModel
							.getForegroundAt(row, column), colorModel
							.getBackgroundAt(row, column));
					drawString(g2d, hexStr.substring(1), column * columnWidth
							+ offset, row * rowHeight, colorModel
							.getSelectionForegroundAt(row, column), colorModel
							.getSelectionBackgroundAt(row, column));
				}
				else {
					drawString(g2d, hexStr.substring(0, 1), column
							* columnWidth, row * rowHeight, colorModel
							.getSelectionForegroundAt(row, column), colorModel
							.getSelectionBackgroundAt(row, column));
					drawString(g2d, hexStr.substring(1), column * columnWidth
							+ offset, row * rowHeight, colorModel
							.getForegroundAt(row, column), colorModel
							.getBackgroundAt(row, column));
				}
			}
			else {
				drawString(g2d, hexStr, column * columnWidth, row * rowHeight,
						colorModel.getForegroundAt(row, column), colorModel
								.getBackgroundAt(row, column));
			}
		}
		else {
			// Value is not selected and is not at cursor location
			// Paint standard hex value
			drawString(g2d, HEX_STRINGS[model.getValueAt(row, column) & 0xFF],
					column * columnWidth, row * rowHeight, colorModel
							.getForegroundAt(row, column), colorModel
							.getBackgroundAt(row, column));
		}
		// Set default color
		Color color = colorModel.getForegroundAt(row, column);
		// Style lines use the cell foreground, or the component foreground when the colour model
		// gives none.
		g2d.setColor(color != null ? color : getForeground());
		// Paint striked through text if style is set
		if (styleModel.isStrikedThrough(row, column)) {
			// The strike line runs across both digits about half a font height above the row's
			// bottom; for row 0 with 16 px rows and a 16 px font it is at y 9.
			g2d.drawLine(column * columnWidth, (row + 1) * rowHeight + 1
					- fontHeight / 2, column * columnWidth + 2 * digitWidth - 1,
					(row + 1) * rowHeight + 1 - fontHeight / 2);
		}
		// Paint underlined text if style is set
		if (styleModel.isUnderlined(row, column)) {
			// The underline sits on the last pixel row of the cell.
			g2d.drawLine(column * columnWidth, (row + 1) * rowHeight - 1,
					column * columnWidth + 2 * digitWidth - 1, (row + 1)
							* rowHeight - 1);
		}
	}

	private void drawString(Graphics2D g2d, String text, int x, int y,
			Color foreground, Color background) {
		if (background != null) {
			g2d.setColor(background);
			// The background starts one pixel below the row top and is one digit wide per
			// character, so a single highlighted digit covers only itself.
			g2d.fillRect(x, y + 1, digitWidth * text.length(), fontHeight - 1);
		}
		paintText(text, g2d, getForegroundOrVisibleForeground(foreground,
				background), x, y, columnWidth, fontHeight);
	}

	private Color getForegroundOrVisibleForeground(Color foreground,
			Color background) {
		// With no explicit foreground but an explicit background, the default foreground is kept
		// unless its brightness is within 100 of the background's, in which case the inverted
		// foreground is used. Black on (0,0,128) gives 0 against 14, so the inverted colour is
		// chosen.
		if (foreground == null && background != null) {
			Color fg = getForeground();
			if (Math.abs(toGrayScale(fg) - toGrayScale(background)) < 100) {
				fg = invertedForeground;
			}
			return fg;
		}
		return foreground;
	}

	private static int toGrayScale(Color c) {
		// Integer brightness from weights 299, 587 and 114 per thousand, each term truncated
		// separately, so pure white gives 76 + 149 + 29 = 254.
		return (c.getRed() * 299) / 1000 + (c.getGreen() * 587) / 1000
				+ (c.getBlue() * 114) / 1000;
	}

	private void paintAnnotation(int row, int column, Graphics2D g2d) {
		// Get annotation for current location
		String annotation = annotationModel.getAnnotation(row, column);
		// A null annotation means nothing is drawn; text goes right after the two hex digits in
		// the smaller font and the default foreground.
		if (annotation != null) {
			// Draw annotation
			LABEL.setFont(annotationFont);
			paintText(annotation, g2d, null,
					column * columnWidth + 2 * digitWidth, // x
					row * rowHeight, // y
					columnWidth, // width
					fontHeight // height
					);
		}
	}

	private void paintSymbol(int row, int column, Graphics2D g2d) {
		/************************************/
		/* Determine style and symbol to paint */
		/************************************/
		int style = 0;
		if (styleModel.isBold(row, column)) {
			style |= Font.BOLD;
		}
		if (styleModel.isItalic(row, column)) {
			style |= Font.ITALIC;
		}

		LABEL.setFont(getFont(style));
		String symbol = model.getSymbolAt(row, column);
		// A null symbol is drawn as a blank cell, a single character the base font cannot display
		// as ".", and whitespace as a space; longer symbols pass unchanged.
		if (symbol == null) {
			symbol = " ";
		}
		if (symbol.length() == 1) {
			if (!getFont().canDisplay(symbol.charAt(0))) {
				symbol = ".";
			}
			if (Character.isWhitespace(symbol.charAt(0))) {
				// Replace any whitespace character with space
				symbol = " ";
			}
		}

		/*******************************/
		/* Paint symbol background and foreground */
		/*******************************/
		Color foreground, background;
		// Unlike hex cells, the whole symbol cell takes selection colours while selected and the
		// cursor is visible, so the text column blinks along with a single-cell cursor.
		if (selectionModel.isSelected(row, column) && cursorVisible) {
			foreground = colorModel.getSelectionForegroundAt(row, column);
			background = colorModel.getSelectionBackgroundAt(row, column);
		}
		else {
			foreground = colorModel.getForegroundAt(row, column);
			background = colorModel.getBackgroundAt(row, column);
		}
		drawSymbol(g2d, symbol, textStartX + column * symbolWidth, row
				* rowHeight, foreground, background);

		/*************/
		/* Other styles */
		/*************/
		// Set default color
		Color color = colorModel.getForegroundAt(row, column);
		g2d.setColor(color != null ? color : getForeground());
		// Paint striked through text if style is set
		if (styleModel.isStrikedThrough(row, column)) {
			// In the text column, strike and underline lines span the full symbol cell width.
			g2d.drawLine(textStartX + column * symbolWidth, (row + 1)
					* rowHeight + 1 - fontHeight / 2, textStartX
					+ (column + 1) * symbolWidth - 1, (row + 1) * rowHeight
					+ 1 - fontHeight / 2);
		}
		// Paint underlined text if style is set
		if (styleModel.isUnderlined(row, column)) {
			g2d.drawLine(textStartX + column * symbolWidth, (row + 1)
					* rowHeight - 1, textStartX + (column + 1) * symbolWidth
					- 1, (row + 1) * rowHeight - 1);
		}
	}

	private void drawSymbol(Graphics2D g2d, String symbol, int x, int y,
			Color foreground, Color background) {
		if (background != null) {
			g2d.setColor(background);
			g2d.fillRect(x, y + 1, symbolWidth, fontHeight - 1);
		}
		foreground = getForegroundOrVisibleForeground(foreground, background);
		Font font = getFont();
		// Check if symbol contains more than one character
		if (symbol.length() > 1) { // More than one character
			try {
				// Set font to annotation and draw label of symbol
				LABEL.setFont(annotationFont);
				paintText(
					symbol, // text
					g2d, // graphics
					foreground, // foreground
					x + (symbolWidth - annotationFontMetrics
							.stringWidth(symbol)) / 2, // x
					y, // y
					symbolWidth, // width
					fontHeight // height
				);
			} finally {
				// Restore font
				LABEL.setFont(font);
			}
		}
		else { // Just one character symbol
			// Draw it in center of character cell
			paintText(
				symbol, // text
				g2d, // graphics
				foreground, // foreground
				x + (symbolWidth - getFontMetrics(font)
						.stringWidth(symbol)) / 2, // x
				y, // y
				symbolWidth, // width
				fontHeight // height
			);
		}
	}

	public void updateSymbolWidth(Collection<String> symbols) {
		// The symbol width is the width of 'A' or of the widest listed symbol, each measured in
		// the font it will be drawn with: body font for one character, annotation font for more.
		// With 'A' 7 px and a 15 px three-letter symbol the width becomes 15; null entries are
		// skipped.
		FontMetrics installedBodyFontMetrics = getFontMetrics(getFont());
		int symbolWidth = installedBodyFontMetrics.charWidth('A');
		// See if we have additionally supported symbols in the list of symbols
		if (symbols != null) { // We have a list
			for (String symbol : symbols) { // Check every symbol
				if (symbol != null) { // Symbol is not null
					// Check font to determine appropriate font metrics to use
					FontMetrics metrics;
					if (symbol.length() == 1) { // One character symbol
						// Use body font metrics
						metrics = installedBodyFontMetrics;
					}
					else { // More than one character symbol
						// Use annotation font metrics
						metrics = annotationFontMetrics;
					}
					// Get symbol width in current font
					int width = metrics.stringWidth(symbol);
					// Keep the widest symbol
					if (width > symbolWidth) {
						// Use this width for all symbols
						symbolWidth = width;
					}
				}
			}
		}
		this.symbols = symbols;
		// Install symbol width
		this.symbolWidth = symbolWidth;
		// Relayouts because textStartX and the preferred width depend on the symbol width.
		resizeAndRepaint();
	}

	private void paintText(String text, Graphics2D g2d, Color foreground,
			int x, int y, int width, int height) {
		// The shared label is configured and painted through its UI delegate with the graphics
		// translated to the cell origin; the translation is undone afterwards so later painting
		// keeps component coordinates.
		LABEL.setForeground(foreground != null ? foreground : getForeground());
		LABEL.setText(text);
		LABEL.setBounds(x, y, width, height);
		g2d.setFont(LABEL.getFont());
		g2d.translate(x, y);
		LABEL.getUI().update(g2d, LABEL);
		g2d.translate(-x, -y);
	}

	public int[] getSelectedBytes() {
		// Returns the selected values in row order, taking full rows between the first and last
		// selected cells; with 16 columns, (0,14)-(1,1) yields 4 values. An empty selection gives
		// an empty array.
		if (selectionModel.isSelectionEmpty()) {
			return new int[0];
		}
		List<Integer> selection = new ArrayList<>();
		for (int row = getFirstSelectedRow(); row <= getLastSelectedRow(); ++row) {
			for (int column = (row == getFirstSelectedRow() ? getFirstSelectedColumn()
					: 0); column <= (row == getLastSelectedRow() ? getLastSelectedColumn()
					: model.getColumnCount(row) - 1); ++column) {
				selection.add(model.getValueAt(row, column));
			}
		}
		int[] selected = new int[selection.size()];
		for (int i = 0; i < selected.length; ++i) {
			selected[i] = selection.get(i);
		}
		return selected;
	}

	public boolean canCopyToClipboard() {
		return !selectionModel.isSelectionEmpty();
	}

	public void copyToClipboard() {
		if (!canCopyToClipboard()) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		int bytes = 0;
		// Writes each byte as "$XX", separated by spaces, 16 to a line: the 17th byte resets the
		// count to 1 and starts a new line, so 18 bytes give one line of 16 and a line of 2.
		for (int b : getSelectedBytes()) {
			if (bytes++ < 16) {
				if (builder.length() != 0) {
					builder.append(' ');
				}
			}
			else {
				bytes = 1;
				builder.append('\n');
			}
			// HEX_STRINGS is indexed without masking, so model values must lie in 0..255.
			builder.append('$').append(HEX_STRINGS[b]);
		}
		final String data = builder.toString();
		// Offers only the plain string flavor; the null owner means no notice is given when the
		// clipboard contents are replaced.
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new Transferable() {

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.stringFlavor.equals(flavor);
					}

					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.stringFlavor };
					}

					@Override
					public Object getTransferData(DataFlavor flavor)
							throws UnsupportedFlavorException, IOException {
						if (!isDataFlavorSupported(flavor)) {
							throw new UnsupportedFlavorException(flavor);
						}
						return data;
					}
				}, null);
	}

	public void copyTextToClipboard() {
		if (!canCopyToClipboard()) {
			return;
		}
		String data = "";
		// Concatenates the model's raw symbols in selection order, without the display
		// substitutions paintSymbol applies.
		for (int row = getFirstSelectedRow(); row <= getLastSelectedRow(); ++row) {
			for (int column = (row == getFirstSelectedRow() ? getFirstSelectedColumn()
					: 0); column <= (row == getLastSelectedRow() ? getLastSelectedColumn()
					: model.getColumnCount(row) - 1); ++column) {
				data += model.getSymbolAt(row, column);
			}
		}
		final String finalData = data;
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new Transferable() {

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.stringFlavor.equals(flavor);
					}

					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.stringFlavor };
					}

					@Override
					public Object getTransferData(DataFlavor flavor)
							throws UnsupportedFlavorException, IOException {
						if (!isDataFlavorSupported(flavor)) {
							throw new UnsupportedFlavorException(flavor);
						}
						return finalData;
					}
				}, null);
	}

	public boolean canPasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		String data;
		try {
			// Pasting is offered only with a non-empty selection and string clipboard data whose
			// tokens all parse as hex once every character other than hex digits and whitespace is
			// removed; "$A5 $FF" becomes "A5 FF" and passes. Tokens of more than eight digits
			// overflow int and fail the check.
			if (!selectionModel.isSelectionEmpty() &&
					clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				data = (String) clipboard.getData(DataFlavor.stringFlavor);
				data = data.replaceAll("[^0-9A-Fa-f\\s]", "");
				String[] byteData = data.split("\\s+");
				for (int i = 0; i < byteData.length; ++i) {
					try {
						Integer.parseInt(byteData[i], 16);
					} catch (NumberFormatException ex) {
						return false;
					}
				}
				return true;
			}
		} catch (IllegalStateException ise) {
			// IllegalStateException means the clipboard is currently unavailable, which is
			// reported as not pasteable.
			return false;
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void pasteFromClipboard() {
		// Pastes in two passes: first every token is split into bytes and the end cell is found,
		// then the selection is widened to that cell and the bytes are written from the first
		// selected cell.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		String data;
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				data = (String) clipboard.getData(DataFlavor.stringFlavor);
				data = data.replaceAll("[^0-9A-Fa-f\\s]", "");
				String[] byteData = data.split("\\s+");
				List<Integer> selectedBytes = new ArrayList<>();
				int rows = model.getRowCount();
				int row = getFirstSelectedRow();
				int column = getFirstSelectedColumn();
				for (int i = 0; i < byteData.length; ++i) {
					int intValue = Integer.parseInt(byteData[i], 16);
					// Each value is emitted low byte first until no bits remain, so "1234" becomes
					// 0x34 then 0x12, and "0" still yields one zero byte.
					do {
						selectedBytes.add(Integer.valueOf(intValue & 0xFF));
						if (++column >= model
								.getColumnCount(row)) {
							// Past the end of the last row the position stays one past its last
							// column; later bytes are still collected, but the write loop stops at
							// the end of the grid.
							if (++row >= rows) {
								--row;
								column = model.getColumnCount(row);
								break;
							}
							column = 0;
						}
						intValue >>= 8;
					} while (intValue > 0);
				}
				// The position is one past the last written cell; stepping back from column 0
				// moves to the end of the previous row. With 16 columns, two bytes from (0,14) end
				// at (1,0), giving (0,15).
				if (--column < 0) {
					column = model
							.getColumnCount(--row) - 1;
				}
				// Selects from the original first cell to the last pasted cell, which fires
				// valueChanged and repaints before the values change.
				selectionModel.setSelection(getFirstSelectedRow(),
						getFirstSelectedColumn(), row, column);
				row = getFirstSelectedRow();
				column = getFirstSelectedColumn();
				for (int i = 0; i < selectedBytes.size(); ++i) {
					// Writes wrap to column 0 of the next row at each row's end, as in the first
					// pass.
					model.setValueAt(selectedBytes.get(i), row,
							column++);
					if (column >= model.getColumnCount(row)) {
						if (++row >= rows) {
							break;
						}
						column = 0;
					}
				}
			}
		}
		catch (IllegalStateException | NumberFormatException ignore) {
		}
		catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
