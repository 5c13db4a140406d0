package platform;
import common.HistoryBox;
import common.Properties;

import hexeditor.AbstractHexEditorModel;
import hexeditor.DefaultHexEditorAnnotationModel;
import hexeditor.DefaultHexEditorColorModel;
import hexeditor.DefaultHexEditorStyleModel;
import hexeditor.HexEditor;
import hexeditor.HexEditorSelectionEvent;
import hexeditor.HexEditorSelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import util.map.IntMap;
import util.map.Map;

public class MemoryEditor extends JPanel {
	private static final Color UNINITIALIZED_COLOR = Color.GRAY;
	private static final Color CODE_COLOR = new Color(0x164F6F);
	private static final Color TILE_COLOR = new Color(0xD30011);
	private static final Color PALETTE_COLOR = new Color(0xADCD);
	private static final Color TILEMAP_COLOR = new Color(0x721E72);
	private static final Color SPRITE_COLOR = new Color(0x941C37);
	private static final Color SOUND_COLOR = new Color(0x808080);
	private static FindDialog findDialog;
	private static MemoryEditorWindow window;
	final MemoryEditorModel model;
	private Color selectionForeground = null;
	private Color selectionBackground = null;
	private final ChangeWatcher changeWatcher;
	private boolean showRegisters;
	private boolean showLabels;
	private boolean showDebuggerHighlighting;
	Map<String> table;

	private interface BackgroundColorProvider {
		Color getBackground(int address);

	}

	private interface DataTypeProvider {
		boolean isCode(int address);

		boolean isTileData(int address);

		boolean isPaletteData(int address);

		boolean isTilemapData(int address);

		boolean isSpriteData(int address);

		boolean isSoundData(int address);

		boolean hasDataType(int address);
	}

	private interface PopupMenuProvider {
		void showPopupMenu(int firstAddress, int lastAddress, Component component, Point point);
	}

	private class TableBasedMemoryCharSequence extends MemoryCharSequence {
		public TableBasedMemoryCharSequence(MemoryEditorModel.MemoryModel memory) {
			super(memory);
		}

		@Override
		public char charAt(int index) {
			// Without a table the raw byte is used as a character. With a table, an address that
			// has no symbol reads as char 0, and a symbol longer than one character contributes
			// only its first character to the search text.
			if (table == null) {
				return super.charAt(index);
			}
			String symbol = getTableSymbolAt(memory, index);
			if (symbol == null || symbol.isEmpty()) {
				return 0;
			}
			return symbol.charAt(0);
		}
	}

	private static class MemoryCharSequence implements CharSequence {
		protected final MemoryEditorModel.MemoryModel memory;

		public MemoryCharSequence(MemoryEditorModel.MemoryModel memory) {
			this.memory = memory;
		}

		@Override
		public int length() {
			return this.memory.length();
		}

		@Override
		public char charAt(int index) {
			return (char) this.memory.readByte(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			// Subsequences are not supported, so this sequence only serves callers that read
			// characters through charAt and length.
			throw new UnsupportedOperationException();
		}
	}

	private final class Change {
		private HexEditorPanel editor;
		private int[] oldValues;
		private int address;

		/**
		 * The old values are captured when the Change is built, which happens before the write, so
		 * undo can restore all length bytes starting at address.
		 */
		public Change(HexEditorPanel editor, int address, int length) {
			this.editor = editor;
			this.address = address;
			oldValues = new int[length];
			for (int i = 0; i < length; i++) {
				oldValues[i] = editor.getValueAt(i + address);
			}
		}

		@Override
		public String toString() {
			// The description shows only the first old byte, and it requires length to be at least
			// 1.
			return String.format("Address: %05X OldValue: %02X", address, oldValues[0]);
		}
	}

	static class FindDialog extends JDialog {
		final HistoryBox find;
		final JCheckBox checkBoxCSorLE;
		final JCheckBox checkBoxWrapSearch;
		final JCheckBox checkBoxWholeWord;
		final JCheckBox checkBoxSearchWhileTyping;
		final JCheckBox checkBoxRegularExpression;
		MemoryEditor editor;

		private FindDialog(Window window) {
			super(window, "Find");
			this.find = new HistoryBox("MemoryEditorFind", 16);
			this.checkBoxCSorLE = new JCheckBox("Case sensitive");
			this.checkBoxWrapSearch = new JCheckBox("Wrap search");
			this.checkBoxWholeWord = new JCheckBox("Whole word");
			this.checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
			this.checkBoxRegularExpression = new JCheckBox("Regular expression");

			JPanel panelFormat = new JPanel(new GridLayout(1, 2));
			panelFormat.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panelFormat.add(new JLabel("Find:"));
			panelFormat.add(this.find);

			add(panelFormat, BorderLayout.NORTH);
			JPanel panelData = new JPanel(new GridLayout(4, 2));
			panelData.setBorder(BorderFactory.createTitledBorder("Options"));

			ButtonGroup group = new ButtonGroup();
			final JRadioButton textStringButton = new JRadioButton("Text", true);
			group.add(textStringButton);
			panelData.add(textStringButton);

			final JRadioButton hexRadioButton = new JRadioButton("HEX", false);
			group.add(hexRadioButton);
			panelData.add(hexRadioButton);

			// the first option switches between case sensitivity for text and byte order for hex
			ActionListener actionListenerTextOrHex = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					boolean textSelected = textStringButton.isSelected();
					checkBoxCSorLE.setText(textSelected ? "Case sensitive" : "Little endian");
				}

			};
			textStringButton.addActionListener(actionListenerTextOrHex);
			hexRadioButton.addActionListener(actionListenerTextOrHex);

			panelData.add(this.checkBoxCSorLE);
			panelData.add(this.checkBoxWrapSearch);
			panelData.add(this.checkBoxWholeWord);
			panelData.add(this.checkBoxSearchWhileTyping);
			panelData.add(this.checkBoxRegularExpression);
			add(panelData, BorderLayout.CENTER);
			JPanel panelButtons = new JPanel(new GridLayout(2, 2));
			panelButtons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			final JLabel output = new JLabel();

			JButton bFindPrev = new JButton("Find Previous");
			bFindPrev.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// take into account if hex or string is selected
					boolean found = editor.find(FindDialog.this, textStringButton.isSelected(), true);
					output.setText(found ? "" : "Not found");
				}
			});
			JButton bFindNext = new JButton("Find Next");
			bFindNext.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// take into account if hex or string is selected
					boolean found = editor.find(FindDialog.this, textStringButton.isSelected(), false);
					output.setText(found ? "" : "Not found");
				}
			});
			JButton closeButton = new JButton(new AbstractAction("Close") {
				@Override
				public void actionPerformed(ActionEvent event) {
					setVisible(false);

				}
			});
			// Escape is routed to the same action as the Close button, and the window close
			// operation only hides the dialog, so its state is kept for the next open.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			getRootPane().getActionMap().put("Close", closeButton.getAction());
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			panelButtons.add(bFindPrev);
			panelButtons.add(bFindNext);
			panelButtons.add(output);
			panelButtons.add(closeButton);
			add(panelButtons, BorderLayout.SOUTH);
			pack();
			getRootPane().setDefaultButton(bFindNext);
			loadState(Emulicious.getProperties());

			// Add in a document listener that will actually handle the search-while-typing part
			((JTextComponent) find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent evt) {
					doSearch();
				}

				@Override
				public void removeUpdate(DocumentEvent evt) {
					doSearch();
				}

				@Override
				public void changedUpdate(DocumentEvent evt) {
				}

				private void doSearch() {
					if (checkBoxSearchWhileTyping.isSelected()) {
						boolean found = editor.find(FindDialog.this, textStringButton.isSelected(), false);
						output.setText(found ? "" : "Not found");
					}
				}
			});

		}

		public void loadState(Properties properties) {
			find.loadHistory(Emulicious.getProperties());
			checkBoxCSorLE.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindCaseSensitive")));
			checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWrapSearch")));
			checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWholeWord")));
			checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindSearchWhileTyping")));
			checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindRegularExpression")));
		}

		public void saveState(Properties properties) {
			find.saveHistory(properties);
			properties.setProperty("MemoryEditorFindCaseSensitive", Boolean.toString(checkBoxCSorLE.isSelected()));
			properties.setProperty("MemoryEditorFindWrapSearch", Boolean.toString(checkBoxWrapSearch.isSelected()));
			properties.setProperty("MemoryEditorFindWholeWord", Boolean.toString(checkBoxWholeWord.isSelected()));
			properties.setProperty("MemoryEditorFindSearchWhileTyping", Boolean.toString(checkBoxSearchWhileTyping.isSelected()));
			properties.setProperty("MemoryEditorFindRegularExpression", Boolean.toString(checkBoxRegularExpression.isSelected()));
		}

		private void setEditor(MemoryEditor editor) {
			this.editor = editor;
		}

		/**
		 * One dialog is shared by all editors and created lazily. Each time it opens it is
		 * re-pointed at the calling editor, so searches always go to whichever editor opened it
		 * most recently.
		 */
		private static void open(Window window, MemoryEditor editor) {
			if (findDialog == null) {
				findDialog = new FindDialog(window);
			}
			findDialog.setLocationRelativeTo(window);
			findDialog.setEditor(editor);
			findDialog.find.requestFocus();
			findDialog.setVisible(true);
		}
	}

	private class HexEditorPanel extends JPanel implements Scrollable {
		private final MemoryEditorModel.MemoryModel memory;
		private final JList<String> addressColumn;
		private final HexEditor hexEditor;
		private final DataTypeProvider dataTypeProvider;
		private final String FORMAT_OFFSETS;
		private final String FORMAT_ADDRESS;
		private final String FORMAT_ADDRESS_WITH_LABEL;
		private final String FORMAT_ADDRESS_AND_VALUE_WITH_LABELS;
		private final String[] REGISTER_NAMES;
		private final MemoryCharSequence MEMORY_CHAR_SEQUENCE;
		private final MemoryCharSequence TABLE_BASED_MEMORY_CHAR_SEQUENCE;
		private boolean displayOffsets;
		private boolean valueAdjusting;

		public HexEditorPanel(final MemoryEditorModel.MemoryModel memory, final DataTypeProvider dataTypeProvider, final BackgroundColorProvider backgroundColorProvider, final IntMap annotations, final PopupMenuProvider popupMenuProvider) {
			super(new BorderLayout());

			if (memory == null) {
				throw new IllegalArgumentException("memory must not be null");
			}

			this.memory = memory;
			this.dataTypeProvider = dataTypeProvider;
			this.MEMORY_CHAR_SEQUENCE = new MemoryCharSequence(memory);
			this.TABLE_BASED_MEMORY_CHAR_SEQUENCE = new TableBasedMemoryCharSequence(memory);

			// number of hex digits needed for the highest offset
			int x = memory.length() - 1;
			int y = 0;
			while (x > 0) {
				x /= 16;
				y++;
			}
			FORMAT_OFFSETS = "%0" + Math.max(1, y) + "X";
			FORMAT_ADDRESS = "%s";
			FORMAT_ADDRESS_WITH_LABEL = "<b>Address</b>:&nbsp;" + FORMAT_ADDRESS;
			// The %% produces a literal percent sign before the binary form of the value. The
			// $%02X shows the value as two hex digits.
			FORMAT_ADDRESS_AND_VALUE_WITH_LABELS = FORMAT_ADDRESS_WITH_LABEL + "%s   <b>Value</b>:&nbsp;$%02X&nbsp;|&nbsp;%%%s&nbsp;|&nbsp;%s%s";
			REGISTER_NAMES = model.getRegisterNames();

			hexEditor = new HexEditor(new AbstractHexEditorModel() {
				private int length = memory.length();

				@Override
				public int getValueAt(int row, int column) {
					return memory.readByte(indexAt(row, column));
				}

				@Override
				public String getSymbolAt(int row, int column) {
					if (table != null) {
						String symbol = getTableSymbolAt(memory, indexAt(row, column));
						if (symbol == null || symbol.isEmpty()) {
							return ".";
						}
						return symbol;
					}
					if (getValueAt(row, column) == 0) {
						return ".";
					}
					return super.getSymbolAt(row, column);
				}

				@Override
				public void setValueAt(int value, int row, int column) {
					int addr = indexAt(row, column);
					// Only the first selected cell records an undo Change, covering the whole
					// selection, so a multi-byte write produces one entry and not one per byte.
					// The valueAdjusting flag suppresses recording for writes made while it is
					// set.
					if (!valueAdjusting && row == hexEditor.getFirstSelectedRow() && column == hexEditor.getFirstSelectedColumn()) {
						int startRow = hexEditor.getFirstSelectedRow();
						int startColumn = hexEditor.getFirstSelectedColumn();
						int endRow = hexEditor.getLastSelectedRow();
						int endColumn = hexEditor.getLastSelectedColumn();
						// Counts the selected bytes as the rest of the first row, plus a full row
						// for each row after it, minus the cells after the end column on the last
						// row. For a selection from row 0, column 14 to row 1, column 1 with 16
						// columns: 2 + 16 - 14 = 4 bytes.
						int length = getColumnCount(startRow) - startColumn + getColumnCount(startRow) * (endRow - startRow) - (getColumnCount(endRow) - endColumn - 1);
						changeWatcher.changeOccurring(new Change(HexEditorPanel.this, addr, length));
					}
					// Only the low 8 bits are stored, so a value above 0xFF wraps: for example
					// 0x1AB is written as 0xAB.
					memory.writeByte(addr, value & 0xFF);
				}

				@Override
				public int getRowCount() {
					// Polling the length here lets the grid follow memory that grows or shrinks,
					// because a changed length fires a model change before the new row count is
					// returned.
					int newLength = memory.length();
					if (newLength != this.length) {
						this.length = newLength;
						fireModelChanged();
					}
					if (newLength == 0) {
						return 0;
					}
					else {
						// Rows are a ceiling division by 16 that never yields zero for a non-empty
						// memory: a length of 17 gives (17 - 15) / 16 + 1 = 2 rows, and a length
						// of 16 gives 1 row. Empty memory returns 0 before this formula is
						// reached.
						return (newLength - 15) / 16 + 1;
					}
				}

				@Override
				public int getColumnCount(final int row) {
					// Only the last row can be short. Its column count is the remainder, so a
					// length of 17 gives 1 column on row 1.
					if ((row == getRowCount() - 1) && (memory.length() % 16 != 0)) {
						return memory.length() % 16;
					}
					else {
						return 16;
					}
				}

				// Cells map to addresses row-major with a fixed width of 16. The color, style,
				// annotation, tooltip and popup code repeat row * 16 + column, so a change of
				// width must be made in all of those places.
				private int indexAt(final int row, final int column) {
					return row * 16 + column;
				}

			});
			hexEditor.getSelectionModel().addHexEditorSelectionListener(new HexEditorSelectionListener() {
				@Override
				public void valueChanged(final HexEditorSelectionEvent e) {
					updateStatusBar();
				}
			});
			hexEditor.setColorModel(new DefaultHexEditorColorModel() {
				@Override
				public Color getForegroundAt(int row, int column) {
					int index = row * 16 + column;
					if (!memory.isInitialized(index)) {
						return UNINITIALIZED_COLOR;
					}
					// Uninitialized memory is checked first so that it is grey regardless of its
					// data type. The checks then run in a fixed order, so an address with several
					// types takes the first color that matches, and code has the lowest
					// precedence.
					if (dataTypeProvider != null && dataTypeProvider.hasDataType(index)) {
						if (dataTypeProvider.isTileData(index)) {
							return TILE_COLOR;
						}
						else if (dataTypeProvider.isPaletteData(index)) {
							return PALETTE_COLOR;
						}
						else if (dataTypeProvider.isTilemapData(index)) {
							return TILEMAP_COLOR;
						}
						else if (dataTypeProvider.isSpriteData(index)) {
							return SPRITE_COLOR;
						}
						else if (dataTypeProvider.isSoundData(index)) {
							return SOUND_COLOR;
						}
						else if (dataTypeProvider.isCode(index)) {
							return CODE_COLOR;
						}
						return null;
					}
					else {
						return null;
					}

				}

				@Override
				public Color getBackgroundAt(final int row, final int column) {
					if (showDebuggerHighlighting && backgroundColorProvider != null) {
						return backgroundColorProvider.getBackground(row * 16 + column);
					}
					return null;
				}

				@Override
				public Color getSelectionForegroundAt(final int row, final int column) {
					// The selection colors are the inverse of the panel colors, computed once on
					// first use and then cached on the outer editor. Later changes to the panel
					// foreground or background do not update them.
					if (MemoryEditor.this.selectionForeground == null) {
						Color foreground = HexEditorPanel.this.getForeground();
						MemoryEditor.this.selectionForeground = new Color(foreground.getRed() ^ 0xFF, foreground.getGreen() ^ 0xFF, foreground.getBlue() ^ 0xFF);
					}
					return MemoryEditor.this.selectionForeground;
				}

				@Override
				public Color getSelectionBackgroundAt(final int row, final int column) {
					if (MemoryEditor.this.selectionBackground == null) {
						Color background = HexEditorPanel.this.getBackground();
						MemoryEditor.this.selectionBackground = new Color(background.getRed() ^ 0xFF, background.getGreen() ^ 0xFF, background.getBlue() ^ 0xFF);
					}
					return MemoryEditor.this.selectionBackground;
				}
			});
			hexEditor.setStyleModel(new DefaultHexEditorStyleModel() {
				@Override
				public boolean isUnderlined(int row, int column) {
					if (!showLabels) {
						return false;
					}
					return memory.hasLabel(row * 16 + column);
				}

				@Override
				public boolean isBold(int row, int column) {
					if (dataTypeProvider != null) {
						int index = row * 16 + column;
						if (dataTypeProvider.hasDataType(index)) {
							return true;
						}
					}
					return false;
				}
			});

			if (annotations != null) {
				hexEditor.setAnnotationModel(new DefaultHexEditorAnnotationModel() {
					@Override
					public String getAnnotation(int row, int column) {
						if (!showRegisters) {
							return null;
						}
						int index = row * 16 + column;
						int registerIndex = annotations.get(index);
						// Integer.MIN_VALUE marks an address that has no register annotation. A
						// value of -1 is shown as VA, and any other value indexes REGISTER_NAMES.
						if (registerIndex == Integer.MIN_VALUE) {
							return null;
						}
						else if (registerIndex == -1) {
							return "VA";
						}
						else {
							return REGISTER_NAMES[registerIndex];
						}
					}
				});
			}
			hexEditor.addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					int row = hexEditor.rowAtPoint(e.getPoint());
					int column = hexEditor.columnAtPoint(e.getPoint());
					if (row < 0 || column < 0) {
						return;
					}
					List<String> labels = memory.getLabels(row * 16 + column);
					// A label list holding only one empty string counts as having no labels, so no
					// empty tooltip appears.
					if (labels != null && !labels.isEmpty() && !(labels.size() == 1 && labels.get(0).isEmpty())) {
						StringBuilder txt = new StringBuilder("<html>");
						for (int i = 0; i < labels.size(); i++) {
							if (i != 0) {
								txt.append('\n');
							}
							txt.append(labels.get(i));
						}
						// Spaces become non-breaking and newlines become line breaks, because the
						// tooltip is rendered as HTML where both would otherwise collapse.
						hexEditor.setToolTipText(txt.append("</html>").toString().replace(" ", "&nbsp;").replace("\n", "<br />"));
					}
					else {
						hexEditor.setToolTipText(null);
					}
				}
			});
			hexEditor.setCursorBlinkDelay(Emulicious.getProperties().getInt("MemoryEditorCursorBlinkDelay", 500));
			if (popupMenuProvider != null) {
				this.hexEditor.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseReleased(MouseEvent e) {
						// The popup trigger is checked on both press and release because platforms
						// differ in which event reports it. If the clicked cell is not already
						// part of the selection, the selection moves to that cell, so the menu
						// always acts on what is selected.
						if (e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							if (!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int selectionFirstAddress = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
							int selectionLastAddress = hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
							popupMenuProvider.showPopupMenu(selectionFirstAddress, selectionLastAddress, hexEditor, e.getPoint());
						}
					}

					@Override
					public void mousePressed(MouseEvent e) {
						if (e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							if (!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int selectionFirstAddress = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
							int selectionLastAddress = hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
							popupMenuProvider.showPopupMenu(selectionFirstAddress, selectionLastAddress, hexEditor, e.getPoint());
						}
					}
				});
			}
			addressColumn = makeAddressColumn();
			add(addressColumn, BorderLayout.WEST);
			add(hexEditor, BorderLayout.CENTER);
		}

		@Override
		public void setForeground(Color fg) {
			super.setForeground(fg);
			// The superclass constructor can call setForeground before hexEditor is assigned, so
			// the null check avoids a NullPointerException during construction.
			if (hexEditor != null) {
				hexEditor.setForeground(fg);
			}
		}

	}

}
