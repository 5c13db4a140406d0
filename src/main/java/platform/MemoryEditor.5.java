package platform;
import common.MenuItem;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import util.string.StringUtilities;

/**
 * A Panel that displays the memories of the emulated system in tabs. It also provides menus which can be
 * added to the menu of the containing window.
 *
 * Changes are tracked for Undo/Redo.
 */
public class MemoryEditor extends JPanel {

    private static MemoryEditorWindow window;

    private final JTabbedPane tabbedPane;
    private HexEditorPanel romPanel;
    private HexEditorPanel ramPanel;
    private HexEditorPanel cpuPanel;
    private HexEditorPanel palPanel;
    private HexEditorPanel vramPanel;
    private HexEditorPanel[] additionalPanels;
    private HexEditorPanel sramPanel;
    private final ChangeWatcher changeWatcher;

    private boolean showRegisters;
    private boolean showLabels;
    private boolean showDebuggerHighlighting;

    /**
     * Builds the View menu. Each checkbox both stores its state in the properties and applies it
     * right away.
     */
    public JMenu makeMenuView() {
        JMenu menu = new JMenu("View");
        menu.setMnemonic('v');
        Emulicious.addFontMenus(menu);
        menu.addSeparator();
        final JCheckBoxMenuItem menuItemShowRegisters = new JCheckBoxMenuItem("Show Registers");
        menu.add(menuItemShowRegisters);
        menuItemShowRegisters.setAction(new AbstractAction(menuItemShowRegisters.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Show Registers defaults to on, so only "false" is stored and turning it back on
                // removes the key.
                if (!menuItemShowRegisters.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorShowRegisters", "false");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorShowRegisters");
                }
                showRegisters = menuItemShowRegisters.isSelected();
                // Annotations are hidden exactly when registers are not shown.
                setHideAnnotations(!showRegisters);
                tabbedPane.repaint();
            }
        });
        final JCheckBoxMenuItem menuItemShowLabels = new JCheckBoxMenuItem("Show Labels");
        menu.add(menuItemShowLabels);
        menuItemShowLabels.setAction(new AbstractAction(menuItemShowLabels.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!menuItemShowLabels.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorShowLabels", "false");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorShowLabels");
                }
                showLabels = menuItemShowLabels.isSelected();
                tabbedPane.repaint();
            }
        });
        final JCheckBoxMenuItem menuItemDebuggerHighlighting = new JCheckBoxMenuItem("Show Debugger Highlighting");
        menu.add(menuItemDebuggerHighlighting);
        menuItemDebuggerHighlighting.setAction(new AbstractAction(menuItemDebuggerHighlighting.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!menuItemDebuggerHighlighting.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorShowDebuggerHighlighting", "false");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorShowDebuggerHighlighting");
                }
                showDebuggerHighlighting = menuItemDebuggerHighlighting.isSelected();
                tabbedPane.repaint();
            }
        });

        final JCheckBoxMenuItem menuItemDisplayFileOffsetsForROM = new JCheckBoxMenuItem("Display File Offsets For ROM");
        menu.add(menuItemDisplayFileOffsetsForROM);
        menuItemDisplayFileOffsetsForROM.setAction(new AbstractAction(menuItemDisplayFileOffsetsForROM.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // File offsets default to off, so only "true" is stored and turning them off
                // removes the key.
                if (menuItemDisplayFileOffsetsForROM.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForROM", "true");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForROM");
                }
                romPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForROM.isSelected());
            }
        });

        final JCheckBoxMenuItem menuItemDisplayFileOffsetsForSRAM = new JCheckBoxMenuItem("Display File Offsets For SRAM");
        menu.add(menuItemDisplayFileOffsetsForSRAM);
        menuItemDisplayFileOffsetsForSRAM.setAction(new AbstractAction(menuItemDisplayFileOffsetsForSRAM.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (menuItemDisplayFileOffsetsForSRAM.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForSRAM", "true");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForSRAM");
                }
                // The SRAM panel may be null. The setting is still saved.
                if (sramPanel != null) {
                    sramPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForSRAM.isSelected());
                }
            }
        });

        // Checkbox states are reloaded from the properties each time the menu opens, so they match
        // settings changed elsewhere.
        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                // These options are on unless explicitly stored as "false"
                menuItemShowRegisters.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters", "true")));
                menuItemShowLabels.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels", "true")));
                menuItemDebuggerHighlighting.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting", "true")));
                // A missing key parses as false, so file offsets stay off until they are stored as
                // "true".
                menuItemDisplayFileOffsetsForROM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
                menuItemDisplayFileOffsetsForSRAM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        return menu;
    }

    /**
     * Constructs the Navigate menu with a Go To item.
     *
     * @param window the Window that contains the menu. Used for modal dialogs
     * @return Navigate Menu
     */
    public JMenu makeMenuNavigate(final Window window) {
        JMenu menu = new JMenu("Navigate");
        menu.setMnemonic('n');

        MenuItem item = new MenuItem("Go To", 103);
        menu.add(item);
        item.setAction(new AbstractAction(item.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openGoToDialog(window);
            }
        });
        // Ctrl+G, or the platform's menu shortcut key with G.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        return menu;
    }

    /**
     * Converts a hex string into one char per byte, for searching raw memory as text. Whitespace
     * is ignored and an odd digit count gets a leading zero, so "ABC" becomes "0ABC" and yields
     * the chars 0x0A, 0xBC. With backwards set, the byte order is reversed, so "1234" yields 0x34,
     * 0x12. An empty or all-whitespace input gives "". Any non-hex digit gives null.
     */
    private static String hexToText(String hex, boolean backwards) {
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

        String text = "";
        try {
            if (backwards) {
                // Walks the digit pairs from the last one to the first. The odd-length padding
                // above keeps i even, so substring(i, i + 2) stays in range.
                for (int i = hex.length() - 2; i >= 0; i -= 2) {
                    text += (char) Integer.parseInt(hex.substring(i, i + 2), 16);
                }
            } else {
                for (int i = 0; i < hex.length(); i += 2) {
                    text += (char) Integer.parseInt(hex.substring(i, i + 2), 16);
                }
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return text;
    }

    String findPrevHex(String hex, boolean backwards, boolean wrap, boolean allowChanges, boolean replace) {
        // A null result means the hex input did not parse. The user sees a message instead of a
        // search being run.
        String text = hexToText(hex, backwards);
        if (text == null) {
            return "Input invalid";
        }
        // Case matching is forced on here, so every byte value only matches itself.
        return findPrev(text, true, false, wrap, allowChanges, replace);
    }

    String findPrev(String str, boolean matchCase, boolean wrap, boolean regex, boolean allowChanges, boolean replace) {
        HexEditorPanel currentPanel = getCurrentPanel();
        return currentPanel.findPrev(str, matchCase, wrap, regex, allowChanges, replace);
    }

    String findNextHex(String hex, boolean backwards, boolean wrap, boolean allowChanges, boolean replace, boolean findAll) {
        // Same conversion and error message as findPrevHex, for the forward direction.
        String text = hexToText(hex, backwards);
        if (text == null) {
            return "Input invalid";
        }
        return findNext(text, true, false, wrap, allowChanges, replace, findAll);
    }

    String findNext(String str, boolean matchCase, boolean wrap, boolean regex, boolean allowChanges, boolean replace, boolean findAll) {
        HexEditorPanel currentPanel = getCurrentPanel();
        return currentPanel.findNext(str, matchCase, wrap, regex, allowChanges, replace, findAll);
    }

    /**
     * Returns the start of the first match at or after fromIndex, or -1 if there is none. Regex
     * compilation happens only when whole-word or regex mode is on. A plain search goes through
     * StringUtilities. In regex mode, an invalid pattern throws PatternSyntaxException to the
     * caller.
     */
    static int indexOfRegEx(CharSequence source, String regEx, boolean matchCase, boolean wholeWordOnly, boolean useRegularExpressions, int fromIndex) {
        Pattern p;
        if (wholeWordOnly || useRegularExpressions) {
            if (!useRegularExpressions) {
                // Quoting makes the search text match literally, so only the surrounding \b word
                // boundaries act as regex.
                p = Pattern.compile("\\b" + Pattern.quote(regEx) + "\\b");
            } else if (wholeWordOnly) {
                if (matchCase) {
                    p = Pattern.compile("\\b" + regEx + "\\b");
                } else {
                    p = Pattern.compile("\\b" + regEx + "\\b", Pattern.CASE_INSENSITIVE);
                }
            } else {// useRegularExpressions
                if (matchCase) {
                    p = Pattern.compile(regEx);
                } else {
                    p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
                }
            }
            Matcher matcher = p.matcher(source);
            // find(int) resets the matcher and starts scanning at fromIndex.
            if (matcher.find(fromIndex)) {
                return matcher.start();
            } else {
                return -1;
            }
        } else {
            return matchCase ? StringUtilities.indexOf(source, regEx, fromIndex) : StringUtilities.indexOfIgnoreCase(source, regEx, fromIndex);
        }
    }

    /**
     * Mirror of indexOfRegEx that searches backwards. It returns the start of the last match that
     * lies wholly before endIndex, or -1.
     */
    private static int lastIndexOfRegEx(CharSequence source, String regEx, boolean matchCase, boolean wholeWordOnly, boolean useRegularExpressions, int endIndex) {
        Pattern p;
        if (wholeWordOnly || useRegularExpressions) {
            if (!useRegularExpressions) {
                p = Pattern.compile("\\b" + Pattern.quote(regEx) + "\\b");
            } else if (wholeWordOnly) {
                if (matchCase) {
                    p = Pattern.compile("\\b" + regEx + "\\b");
                } else {
                    p = Pattern.compile("\\b" + regEx + "\\b", Pattern.CASE_INSENSITIVE);
                }
            } else {// useRegularExpressions
                if (matchCase) {
                    p = Pattern.compile(regEx);
                } else {
                    p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
                }
            }
            int f = -1;
            Matcher matcher = p.matcher(source);
            // Limiting the region keeps matches from running past endIndex. Java regex has no
            // reverse search, so the loop keeps the start of the last match it finds. Because find
            // resumes after the previous match ends, matches that overlap an earlier one are not
            // reported.
            matcher.region(0, endIndex);
            while (matcher.find()) {
                f = matcher.start();
            }
            return f;
        } else {
            return matchCase ? StringUtilities.lastIndexOf(source, regEx, endIndex) : StringUtilities.lastIndexOfIgnoreCase(source, regEx, endIndex);
        }
    }

    public int getFirstSelectedAddress() {
        return getCurrentPanel().getFirstSelectedAddress();
    }

    /**
     * The selected tab wraps its panel in a JScrollPane. When no tab is selected, this falls back
     * to the tab component at index 0.
     */
    HexEditorPanel getCurrentPanel() {
        JScrollPane tab = (JScrollPane) tabbedPane.getSelectedComponent();
        HexEditorPanel currentPanel = (HexEditorPanel) ((tab != null) ? tab.getViewport().getView() : tabbedPane.getTabComponentAt(0));
        return currentPanel;
    }

    boolean canUndo() {
        return changeWatcher.canUndo();
    }

    boolean canRedo() {
        return changeWatcher.canRedo();
    }

    void undo() {
        changeWatcher.undo();
    }

    void redo() {
        changeWatcher.redo();
    }

    /**
     * Saving is allowed for the ROM, RAM, VRAM, SRAM and palette panels and for every additional
     * panel. The CPU panel is not in the list, so it returns false.
     */
    boolean canSave() {
        HexEditorPanel currentPanel = getCurrentPanel();
        for (int i = 0; i < additionalPanels.length; i++) {
            if (currentPanel == additionalPanels[i]) {
                return true;
            }
        }
        if (currentPanel == romPanel || currentPanel == ramPanel || currentPanel == vramPanel || currentPanel == sramPanel || currentPanel == palPanel) {
            return true;
        }
        return false;
    }

    void copySelectedAddressToClipboard() {
        // The text is built in getTransferData, that is, when the clipboard is read. So it
        // reflects the selection at paste time rather than at copy time.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.stringFlavor.equals(flavor);
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.stringFlavor};
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                HexEditorPanel currentPanel = getCurrentPanel();
                int selectionStart = currentPanel.getFirstSelectedAddress();
                // A negative start means nothing is selected, so an empty string is pasted.
                if (selectionStart < 0) {
                    return "";
                }
                int selectionEnd = currentPanel.getLastSelectedAddress();
                // A single address is shown alone. A range is written as "start - end" using the
                // panel's address format.
                if (selectionStart == selectionEnd) {
                    return String.format(currentPanel.FORMAT_ADDRESS, currentPanel.addressToString(selectionStart));
                }
                return String.format(currentPanel.FORMAT_ADDRESS + " - " + currentPanel.FORMAT_ADDRESS, currentPanel.addressToString(selectionStart), currentPanel.addressToString(selectionEnd));
            }

        }, null);
    }

    public void openFindDialog(Window window) {
        FindDialog.open(window, this);
    }

    public void openGoToDialog(Window window) {
        final HexEditorPanel currentPanel = getCurrentPanel();

        final LabelProvider labelProvider = currentPanel.getLabelProvider();
        // Labels offered in the dialog come from the panel's label provider, without anonymous
        // labels. With no provider, the list is empty.
        List labels = (labelProvider != null)
                ? LabelProviderUtilities.getAllLabels(labelProvider, currentPanel.getMemoryLength(), AnonymousLabelRejector.getInstance())
                : Collections.emptyList();
        // Remembered so that cancelling the dialog can restore the original selection.
        int selectedAddress = currentPanel.getFirstSelectedAddress();
        Object selectedLabel = GoToDialog.open(window, "Enter Address (HEX) or label:", labels, new DocumentListener() {
            private String prevText;

            @Override
            public void insertUpdate(DocumentEvent e) {
                Document document = e.getDocument();
                try {
                    String text = document.getText(0, document.getLength());
                    // Skips navigation when the text has not changed since the last event, so the
                    // same jump is not repeated.
                    if (!text.equals(prevText)) {
                        try {
                            String bankStr = null, addrStr = text;
                            // Input is "addr" or "bank:addr", both in hex. More than one colon is
                            // sent to the label lookup below through the NumberFormatException
                            // path.
                            String[] split = text.split(":");
                            if (split.length > 2) {
                                throw new NumberFormatException();
                            } else if (split.length == 2) {
                                bankStr = split[0];
                                addrStr = split[1];
                            }
                            // Without an explicit bank, ROM and CPU panels get -1 and all other
                            // panels get bank 0.
                            int bank = bankStr != null ? Integer.parseInt(bankStr, 16) : (currentPanel == romPanel || currentPanel == cpuPanel ? -1 : 0);
                            int addr = Integer.parseInt(addrStr, 16);
                            currentPanel.goTo(addr, bank);
                        } catch (NumberFormatException ex1) {
                            // Text that is not a valid hex address is looked up as a label name.
                            // An unknown label (negative address) leaves the selection unchanged.
                            int addr = LabelProviderUtilities.getLabelAddress(labelProvider, currentPanel.getMemoryLength(), text);
                            if (addr >= 0) {
                                currentPanel.setSelectedAddress(addr);
                            }
                        }
                    }
                    prevText = text;
                } catch (BadLocationException ex1) {
                    // Don't care
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Don't care
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Don't care
            }
        });
        // A null result means no label was chosen, which includes cancelling. In that case the
        // selection goes back to what it was before the dialog opened.
        if (selectedLabel == null) {
            currentPanel.setSelectedAddress(selectedAddress);
        }
    }

    /**
     * Each open*address method makes sure the shared window exists and is visible, then selects
     * the address in one panel. Opening goes first because the static window field may still be
     * null before it.
     */
    public static void openCPUaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().cpuPanel.setSelectedAddress(address, bank);
    }

    public static void openROMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().romPanel.setSelectedAddress(address, bank);
    }

    public static void openRAMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().ramPanel.setSelectedAddress(address, bank);
    }

    public static void openSRAMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        // The SRAM panel may be absent, and then nothing is opened.
        if (MemoryEditor.window.getEditor().sramPanel != null) {
            open(window, memoryEditorModel, true, false);
            MemoryEditor.window.getEditor().sramPanel.setSelectedAddress(address, bank);
        }
    }

    public static void openVRAMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().vramPanel.setSelectedAddress(address, bank);
    }

    public static void openAddressAdditionalMemory(Window window, MemoryEditorModel memoryEditorModel, String name, int address, int bank) {
        // The additional memory is matched by name, ignoring case. An unknown name does nothing.
        int id = indexOfAdditionalMemory(memoryEditorModel, name);
        if (id >= 0) {
            open(window, memoryEditorModel, true, false);
            MemoryEditor.window.getEditor().additionalPanels[id].setSelectedAddress(address, bank);
        }
    }

    private static int indexOfAdditionalMemory(MemoryEditorModel memoryEditorModel, String name) {
        for (int i = 0; i < memoryEditorModel.getAdditionalMemoryModels().length; i++) {
            if (memoryEditorModel.getAdditionalMemoryModels()[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public static void open(Window window, MemoryEditorModel memoryEditorModel, boolean silent) {
        open(window, memoryEditorModel, false, silent);
    }

    /**
     * There is only one editor window, kept in a static field. autoSelect only matters when the
     * window is first created. silent keeps an existing window from being shown again, but a newly
     * created window is always made visible.
     */
    private static void open(Window window, MemoryEditorModel memoryEditorModel, boolean autoSelect, boolean silent) {
        if (MemoryEditor.window == null) {
            MemoryEditor.window = new MemoryEditorWindow(window, memoryEditorModel, autoSelect, Emulicious.isUseFrames());
            MemoryEditor.window.setVisible(true);
        } else if (!silent) {
            MemoryEditor.window.setVisible(true);
        }
        // The refresh timer is restarted only while the window is on screen, so a hidden window is
        // not refreshed.
        if (MemoryEditor.window.isShowing()) {
            MemoryEditor.window.refreshTimer.restart();
        }
    }

    /**
     * May be called from any thread. The model update is always run on the event dispatch thread,
     * either directly or queued with invokeLater. Before the first open, this does nothing.
     */
    public static void systemUpdated() {
        if (window != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    window.updateModel();
                }
            };
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(r);
            } else {
                r.run();
            }
        }
    }

    public String getNameOfSelectedTab() {
        // When no tab is selected (index -1), the first tab is used. The "*" is removed from
        // titles so that callers get a stable name.
        int index = Math.max(0, tabbedPane.getSelectedIndex());
        String name = tabbedPane.getTitleAt(index).replace("*", "");
        return name;
    }

    /**
     * The name is compared to tab titles with "*" removed, and only the first match is selected.
     * An unknown name changes nothing.
     */
    public void selectTabByName(String name, final String visibleRectStr, int markedAddress) {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getTitleAt(i).replace("*", "").equals(name)) {
                tabbedPane.setSelectedIndex(i);
                getCurrentPanel().setSelectedAddress(markedAddress);
                if (visibleRectStr != null) {
                    // The rectangle is expected as "x,y,width,height", the format produced by
                    // getTabVisibleRect.
                    final String[] split = visibleRectStr.split(",");
                    // Scrolling is deferred until after the tab switch has been processed, so it
                    // applies to the newly shown panel.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentPanel().scrollRectToVisible(new Rectangle(Integer.parseInt(split[0]),
                                    Integer.parseInt(split[1]), Integer.parseInt(split[2]),
                                    Integer.parseInt(split[3])));
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Returns the visible area as "x,y,width,height"; for example, "0,128,640,480". This string
     * can be given back to selectTabByName.
     */
    public String getTabVisibleRect() {
        Rectangle rect = getCurrentPanel().getVisibleRect();
        return rect.x + "," + rect.y + "," + rect.width + "," + rect.height;
    }

    /**
     * Adds up the height of every tab header. For example, three tabs of 20 pixels each give 60.
     */
    int calcMinimumTabHeaderHeight() {
        int height = 0;
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            height += tabbedPane.getUI().getTabBounds(tabbedPane, i).height;
        }
        return height;
    }

    public void setEditorForeground(Color col) {
        romPanel.setForeground(col);
        ramPanel.setForeground(col);
        cpuPanel.setForeground(col);
        palPanel.setForeground(col);
        vramPanel.setForeground(col);
        // The SRAM panel may be null, so it is guarded here. The other fixed panels are not.
        if (sramPanel != null) {
            sramPanel.setForeground(col);
        }
        for (HexEditorPanel hep : additionalPanels) {
            hep.setForeground(col);
        }
        statusBarLabel.setText(" ");
        updateStatusBar();
    }

    public void setEditorBackground(Color col) {
        romPanel.setBackground(col);
        ramPanel.setBackground(col);
        cpuPanel.setBackground(col);
        palPanel.setBackground(col);
        vramPanel.setBackground(col);
        if (sramPanel != null) {
            sramPanel.setBackground(col);
        }
        for (HexEditorPanel hep : additionalPanels) {
            hep.setBackground(col);
        }
    }
}
