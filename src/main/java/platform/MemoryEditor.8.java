package platform;
import common.MenuItem;
import common.ScreenUtilities;
import hexeditor.HexEditor;
import hexeditor.HexEditorSelectionModel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.Timer;
import util.map.Map;

public class MemoryEditor extends JPanel {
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
        void showPopupMenu(int selectedAddress, int packedModifiers, Component clickComponent, Point popupPosition);
    }

    private class HexEditorPanel extends JPanel implements Scrollable {
        private final HexEditor hexEditor;
        private final JList<String> addressColumn;
        private final DataTypeProvider dataTypeProvider;
        private final MemoryEditorModel.MemoryModel memory;
        private final String FORMAT_OFFSETS;
        private final MemoryCharSequence MEMORY_CHAR_SEQUENCE;
        private final MemoryCharSequence TABLE_BASED_MEMORY_CHAR_SEQUENCE;
        private boolean displayOffsets;
        private boolean valueAdjusting;

        private JList<String> makeAddressColumn() {
            JList<String> list = new JList<String>(new AbstractListModel<String>() {
                private final HexEditor hexEditor;

                {
                    hexEditor = HexEditorPanel.this.hexEditor;
                }

                @Override
                public String getElementAt(int index) {
                    return addressToString(index * hexEditor.getModel().getColumnCount(0));
                }

                @Override
                public int getSize() {
                    return hexEditor.getModel().getRowCount();
                }
            }) {
                private final HexEditor hexEditor;

                private int prototypeCellValueLength;

                {
                    hexEditor = HexEditorPanel.this.hexEditor;
                }

                @Override
                public int getFixedCellWidth() {
                    String value = getModel().getElementAt(0);
                    if (value != null) {
                        int charWidth = getFontMetrics(getFont()).charWidth('0');
                        return charWidth * (value.length() + 3);
                    }
                    return hexEditor.getColumnWidth();
                }

                @Override
                public int getFixedCellHeight() {
                    return hexEditor.getRowHeight();
                }

                @Override
                public Color getForeground() {
                    return hexEditor != null ? hexEditor.getForeground() : super.getForeground();
                }

                @Override
                public Color getBackground() {
                    return hexEditor != null ? hexEditor.getBackground() : super.getBackground();
                }

                @Override
                public Font getFont() {
                    return hexEditor != null ? hexEditor.getFont() : super.getFont();
                }

                @Override
                public void setSelectionInterval(int anchor, int lead) {
                }

                @Override
                public void setSelectedIndex(int index) {
                }

                @Override
                public void setSelectedIndices(int[] indices) {
                }

                @Override
                public void setSelectedValue(Object anObject, boolean shouldScroll) {
                }

                @Override
                protected void paintComponent(Graphics g) {
                    String value = getModel().getElementAt(0);
                    if (value != null && value.length() != prototypeCellValueLength) {
                        setPrototypeCellValue(value);
                        prototypeCellValueLength = value.length();
                    }
                    super.paintComponent(g);
                }
            };
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                              boolean cellHasFocus) {
                    Component cc = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (cc instanceof JComponent) {
                        ((JComponent) cc).setBorder(null);
                    }
                    return cc;
                }
            });
            list.setFocusable(false);
            return list;
        }

        public String findPrev(String text, boolean matchCase, boolean tableBased, boolean regex, boolean handleNewLines,
                               boolean wrapSearch) {
            CharSequence searchSequence = tableBased ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;
            int match = lastIndexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines,
                    getFirstSelectedAddress() - 1);
            String notification = "";
            if (wrapSearch && match < 0) {
                notification = "Wrapped search";
                match = lastIndexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines,
                        searchSequence.length());
            }

            if (match >= 0) {
                setSelectedAddress(match);
            } else {
                notification = "Not Found";
            }
            return notification;
        }

        public String findNext(String text, boolean matchCase, boolean tableBased, boolean wrapSearch, boolean regex,
                               boolean handleNewLines, boolean inclusive) {
            CharSequence searchSequence = tableBased ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;
            int match = indexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines,
                    getFirstSelectedAddress() + (inclusive ? 0 : 1));
            String notification = "";
            if (wrapSearch && match < 0) {
                notification = "Wrapped search";
                match = indexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines, 0);
            }

            if (match >= 0) {
                setSelectedAddress(match);
            } else {
                notification = "Not Found";
            }
            return notification;
        }

        public void updateCharWidth(Collection<String> values) {
            hexEditor.updateSymbolWidth(values);
        }

        public void setHideAnnotations(boolean hideAnnotations) {
            hexEditor.setHideAnnotations(hideAnnotations);
        }

        public boolean canCopyToClipboard() {
            return hexEditor.canCopyToClipboard();
        }

        public void copyToClipboard() {
            hexEditor.copyToClipboard();
        }

        public void copyTextToClipboard() {
            hexEditor.copyTextToClipboard();
        }

        public boolean canPasteFromClipboard() {
            return hexEditor.canPasteFromClipboard();
        }

        public void pasteFromClipboard() {
            hexEditor.pasteFromClipboard();
        }

        public int getFirstSelectedAddress() {
            if (hexEditor.getSelectedRow() < 0) {
                return hexEditor.getSelectedRow();
            }
            return hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
        }

        public int getLastSelectedAddress() {
            if (hexEditor.getSelectedRow() < 0) {
                return hexEditor.getSelectedRow();
            }
            return hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
        }

        public void goTo(int offset, int bank) {
            if (displayOffsets && bank == 0) {
                setSelectedAddress(offset);
            } else {
                setSelectedAddress(bank >= 0 ? model.mapAddress(offset, bank) : offset);
            }
        }

        public void setSelectedAddress(int address) {
            setSelectedAddress(address, true);
        }

        public void setSelectedAddress(int address, boolean isClick) {
            setSelectedAddress(address, address, isClick);
        }

        public void setSelectedAddress(int selBegin, int selEnd) {
            setSelectedAddress(selBegin, selEnd, true);
        }

        public void setSelectedAddress(int selBegin, int selEnd, boolean isClick) {
            if (isClick) {
                buttonFollowRegisterNone.setSelected(true);
                setFollowRegister(-1);
            }
            if (selEnd >= getMemoryLength()) {
                selEnd = getMemoryLength() - 1;
            }
            if (selBegin <= selEnd) {
                // find the tab that contains this panel and bring it to front
                Container tab;
                for (tab = HexEditorPanel.this.getParent(); tab != null; ) {
                    if (tab.getParent() instanceof JTabbedPane) {
                        break;
                    } else {
                        tab = tab.getParent();
                    }
                }
                if (tab != null && tab.getParent() instanceof JTabbedPane) {
                    ((JTabbedPane) tab.getParent()).setSelectedComponent(tab);
                }
                hexEditor.setSelection(selBegin / 16, selBegin % 16);
                hexEditor.setSelectionEnd(selEnd / 16, selEnd % 16);
            }
        }

        public int[] getSelectedBytes() {
            return hexEditor.getSelectedBytes();
        }

        public void scrollSelectedAddressToVisible() {
            HexEditorSelectionModel selectionModel = hexEditor.getSelectionModel();
            int firstRow = selectionModel.getFirstSelectedRow();
            int firstColumn = selectionModel.getFirstSelectedColumn();
            int lastRow = selectionModel.getLastSelectedRow();
            int lastColumn = selectionModel.getLastSelectedColumn();
            selectionModel.clearSelection();
            selectionModel.setSelection(firstRow, firstColumn, lastRow, lastColumn);
        }

        public boolean isSelectedAddressVisible() {
            Rectangle rect = hexEditor
                    .getCellRect(hexEditor.getSelectedRow(), hexEditor.getSelectedColumn());
            return getVisibleRect().contains(rect);
        }

        public void clearSelection() {
            hexEditor.clearSelection();
        }

        public boolean isInitialized(int address) {
            return memory.isInitialized(address);
        }

        public int getValueAt(int address) {
            return hexEditor.getModel().getValueAt(address / 16, address % 16);
        }

        public void setValueAdjusting(boolean valueAdjusting) {
            this.valueAdjusting = valueAdjusting;
        }

        public void setDisplayOffsets(boolean displayOffsets) {
            this.displayOffsets = displayOffsets;
            addressColumn.revalidate();
            addressColumn.repaint();
        }

        public void setValueAt(int value, int address) {
            hexEditor.getModel().setValueAt(value, address / 16, address % 16);
        }

        @Override
        public Color getForeground() {
            return hexEditor != null ? hexEditor.getForeground() : super.getForeground();
        }

        @Override
        public Color getBackground() {
            return hexEditor != null ? hexEditor.getBackground() : super.getBackground();
        }

        @Override
        public void setBackground(Color bg) {
            super.setBackground(bg);
            if (hexEditor != null) {
                hexEditor.setBackground(bg);
            }
        }

        @Override
        public Font getFont() {
            return hexEditor != null ? hexEditor.getFont() : super.getFont();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            int w = hexEditor.getPreferredScrollableViewportSize().width
                    + addressColumn.getPreferredScrollableViewportSize().width;
            return new Dimension(w, hexEditor.getPreferredScrollableViewportSize().height);
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return hexEditor.getScrollableBlockIncrement(visibleRect, orientation, direction);
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return hexEditor.getScrollableTracksViewportHeight();
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return hexEditor.getScrollableTracksViewportWidth();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return hexEditor.getScrollableUnitIncrement(visibleRect, orientation, direction);
        }

        public int getMemoryLength() {
            return memory.length();
        }

        public DataTypeProvider getDataTypeProvider() {
            return dataTypeProvider;
        }

        public LabelProvider getLabelProvider() {
            return memory;
        }

        public SourceProvider getSourceProvider() {
            return memory;
        }

        public String addressToString(int address) {
            if (displayOffsets) {
                return String.format(FORMAT_OFFSETS, address);
            } else {
                return memory.addressToString(address);
            }
        }
    }

    private static class MemoryCharSequence implements CharSequence {
        protected final MemoryEditorModel.MemoryModel memory;

        public MemoryCharSequence(MemoryEditorModel.MemoryModel memory) {
            this.memory = memory;
        }

        @Override
        public int length() {
            return memory.length();
        }

        @Override
        public char charAt(int index) {
            return (char) (memory.readByte(index));
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }

    }

    private class TableBasedMemoryCharSequence extends MemoryCharSequence {
        public TableBasedMemoryCharSequence(MemoryEditorModel.MemoryModel memory) {
            super(memory);
        }

        @Override
        public char charAt(int index) {
            if (table == null) {
                return super.charAt(index);
            }
            // only the first character of a table symbol takes part in the search
            String charStr = getTableSymbolAt(memory, index);
            return (charStr == null || charStr.isEmpty()) ? '\u0000' : charStr.charAt(0);
        }

    }

    static class MemoryEditorWindow {
        private final Window window;
        final MemoryEditor editor;
        final Timer refreshTimer = new Timer(Emulicious.getProperties().getInt("MemoryEditorUpdateMillis", 100),
                (ActionEvent e) -> {
                    updateModel();
                });

        public MemoryEditorWindow(Window parent, MemoryEditorModel model, boolean showAddress, boolean enableResize) {
            window = enableResize ? new JFrame() : new JDialog();
            setTitle(Emulicious.TITLE + " - Memory Editor");
            window.setIconImages(parent.getIconImages());
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    refreshTimer.stop();
                }

            });

            setContentPane(editor = MemoryEditor.create(model));
            if (!showAddress) {
                getEditor().selectTabByName(Emulicious.getProperties()
                                .getProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab"), Emulicious
                                .getProperties().getProperty("Window" + MemoryEditor.class.getSimpleName() + "TabVisibleRect"),
                        Emulicious.getProperties()
                                .getInt("Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress", -1));
            }
            JMenuBar bar = new JMenuBar();
            setJMenuBar(bar);
            bar.add(makeMenuFile());
            bar.add(editor.makeMenuEdit(window));
            bar.add(editor.makeMenuView());
            bar.add(editor.makeMenuNavigate(window));

            if (window == null || !window.isVisible()) {
                try {
                    window.setSize(
                            Emulicious.getProperties().getInt("Window" + MemoryEditor.class.getSimpleName() + "Width"),
                            Emulicious.getProperties()
                                    .getInt("Window" + MemoryEditor.class.getSimpleName() + "Height"));
                } catch (NumberFormatException e) {
                    window.pack();
                }
                try {
                    window.setLocation(
                            Emulicious.getProperties().getInt("Window" + MemoryEditor.class.getSimpleName() + "X"),
                            Emulicious.getProperties().getInt("Window" + MemoryEditor.class.getSimpleName() + "Y"));
                } catch (NumberFormatException e) {
                    window.setLocationRelativeTo(parent);
                }
            }
            if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
                window.setLocationRelativeTo(parent);
            }
        }

        MemoryEditor getEditor() {
            return editor;
        }

        private void setTitle(String title) {
            if (window instanceof JFrame) {
                ((JFrame) window).setTitle(title);
            } else if (window instanceof JDialog) {
                ((JDialog) window).setTitle(title);
            }
        }

        private void setContentPane(Container contentPane) {
            if (window instanceof RootPaneContainer) {
                ((RootPaneContainer) window).setContentPane(contentPane);
            }
        }

        private void setJMenuBar(JMenuBar menuBar) {
            if (window instanceof JFrame) {
                ((JFrame) window).setJMenuBar(menuBar);
            } else if (window instanceof JDialog) {
                ((JDialog) window).setJMenuBar(menuBar);
            }
        }

        private JMenu makeMenuFile() {
            JMenu menu = editor.makeMenuFile(window);
            menu.addSeparator();
            {
                MenuItem item = new MenuItem("Close", 108);
                menu.add(item);
                item.setAction(new AbstractAction(item.getText()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        updateModel();
                        window.dispose();
                    }
                });
            }
            return menu;
        }

        void updateModel() {
            if (window != null) {
                Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab",
                        getEditor().getNameOfSelectedTab());
                Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "TabVisibleRect",
                        getEditor().getTabVisibleRect());
                Emulicious.getProperties().setProperty(
                        "Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress",
                        "" + getEditor().getFirstSelectedAddress());
            }
            refreshTimer.stop();
            getEditor().updateModel();
            getEditor().selectTabByName(
                    (Emulicious.getProperties()
                            .getProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab")),
                    Emulicious.getProperties().getProperty("Window" + MemoryEditor.class.getSimpleName()
                            + "TabVisibleRect"),
                    Emulicious.getProperties()
                            .getInt("Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress", -1));
            if (isShowing()) {
                refreshTimer.restart();
            }
        }

        void dispose() {
            window.dispose();
        }

        int getX() {
            return window.getX();
        }

        int getY() {
            return window.getY();
        }

        int getWidth() {
            return window.getWidth();
        }

        int getHeight() {
            return window.getHeight();
        }

        boolean isShowing() {
            return window.isShowing();
        }

        boolean isVisible() {
            return window.isVisible();
        }

        void setVisible(boolean flag) {
            window.setVisible(flag);
        }

        void showMessageDialog(Object message, String string, int error) {
            JOptionPane.showMessageDialog(window, message, string, error);
        }
    }

    final MemoryEditorModel model;
    Map<String> table;
    private static MemoryEditorWindow window;
    private JRadioButton buttonFollowRegisterNone;
}
