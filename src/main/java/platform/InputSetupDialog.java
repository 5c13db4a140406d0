/*
 * Builds a modal Swing dialog where the user binds keyboard keys or JInput gamepad inputs to
 * emulated buttons on three tabs, and chooses per player an emulated input device, a stick
 * threshold and a keyboard fallback. Six gamepad objects share each control array by index: 0 for
 * the GB tab, 1 and 2 for SMS players A and B, 3 for SMS console buttons, and 4 and 5 for MSX
 * players A and B. A focused key selector writes the pressed input into the caller's buttonMap,
 * and combo box or radio changes rebuild the tab's panels. The constructor blocks until the dialog
 * closes, and the caller then reads the results through the getters.
 */
package platform;

import components.input.MSXInputDevice;
import components.input.SMSInputDevice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jinput.JInputHandler;

import system.EmulatableSystem;
import system.MSX;
import system.MasterSystem;

/**
 * Dialog where the user can assign control buttons for each supported
 * system.
 */
public class InputSetupDialog extends JDialog {
    /**
     * Line border swapped onto a key selector while it has focus, marking which emulated button
     * the next press will bind; the selector's own border is restored when focus leaves.
     */
    private static final Border focusBorder = BorderFactory.createLineBorder(Color.BLACK);

    /**
     * Labels for the GB tab; a name's position is also its slot in the assignment array, so entry
     * i binds slot i (slots 0 to 7).
     */
    private static final String[] gbButtonNames = { "A", "B", "Select", "Start", "Right", "Left", "Up", "Down" };

    /**
     * Button rows for SMS player A, one row per item of the device combo box:
     * updateSMSbuttonPanels picks the row by the selected device index, so the table needs at
     * least as many rows as that box has items or the lookup throws. Row 0 is empty and shows no
     * selectors. Each id is a slot in the assignment array; id -1 gets a checkbox instead of a key
     * selector.
     */
    private static final Button[][] smsButtonsA = {
            { },
            { new Button("Up",8), new Button("Down",9), new Button("Left",10), new Button("Right",11), new Button("1",12),  new Button("2",13) },
            { new Button("Up",8), new Button("Down",9), new Button("Left",10), new Button("Right",11), new Button("A",25),  new Button("B",12), new Button("C",13), new Button("Start", 24) },
            { new Button("Up",8), new Button("Down",9), new Button("Left",10), new Button("Right",11), new Button("A",25),  new Button("B",12), new Button("C",13), new Button("Start", 24), new Button("Mode", 29), new Button("X",30), new Button("Y",31), new Button("Z",32) },
            { new Button("Trigger",12) },
            { new Button("1",10),  new Button("2",9), new Button("3",11) },
            { new Button("Button",12), new Button("Export Paddle",-1) },
            { new Button("Left",12), new Button("Right",13), new Button("Middle",25), new Button("Start",24) },
            { new Button("1",12),  new Button("2",13) }
        };

    /**
     * Same layout as smsButtonsA for player B, but with slot ids distinct from player A's, so both
     * players can bind into one shared keyboard array without overwriting each other.
     */
    private static final Button[][] smsButtonsB = {
            { },
            { new Button("Up",14), new Button("Down",15), new Button("Left",16), new Button("Right",17), new Button("1",18),  new Button("2",19) },
            { new Button("Up",14), new Button("Down",15), new Button("Left",16), new Button("Right",17), new Button("A",27),  new Button("B",18), new Button("C",19), new Button("Start", 26) },
            { new Button("Up",14), new Button("Down",15), new Button("Left",16), new Button("Right",17), new Button("A",27),  new Button("B",18), new Button("C",19), new Button("Start", 26), new Button("Mode", 33), new Button("X",34), new Button("Y",35), new Button("Z",36) },
            { new Button("Trigger",18) },
            { new Button("1",16),  new Button("2",15), new Button("3",17) },
            { new Button("Button",18), new Button("Export Paddle",-1) },
            { new Button("Left",18), new Button("Right",19), new Button("Middle",27), new Button("Start",26) },
            { new Button("1",18),  new Button("2",19) }
        };

    /**
     * Console-level buttons of gamepad object 3, shown regardless of the device selections; every
     * id here is non-negative, so clearing needs no -1 check.
     */
    private static final Button[] smsConsoleButtons = { new Button("Reset Button",20), new Button("Pause", 23), new Button("GG Start", 28), new Button("GG X-Terminator Reset", 37) };

    /**
     * MSX rows for player A, indexed by the selected MSX device; ids start at 256, above every id
     * the GB and SMS tables use, so all tabs can share one assignment array per gamepad.
     */
    private static final Button[][] msxButtonsA = {
            { },
            { new Button("Up",256), new Button("Down",257), new Button("Left",258), new Button("Right",259), new Button("A",260),  new Button("B",261) },
            { new Button("Left Button",258), new Button("Right Button",257) }
        };

    /**
     * MSX rows for player B, chosen through deviceSelections[5]; row 1 uses its own ids 262 to
     * 267, while row 2 lists the same ids as player A's row 2.
     */
    private static final Button[][] msxButtonsB = {
            { },
            { new Button("Up",262), new Button("Down",263), new Button("Left",264), new Button("Right",265), new Button("A",266),  new Button("B",267) },
            { new Button("Left Button",258), new Button("Right Button",257) }
        };

    /** Button assignments for each configurable gamepad. First index is the gamepad number (0 for keyboard) and
     * second is the primary (0) or alternative (1) assignment. */
    private int[][][] buttonMap;

    /**
     * Set to true only by the OK button's listener; every other way of closing leaves it false.
     */
    private boolean applyChanges;
    /**
     * JInput key listener currently registered per JInput device, indexed by device number (combo
     * index minus 1). Sized to the combo item count, one more than the device count. Tracking them
     * lets setJInputListener replace each one and close() remove them all.
     */
    private final KeyListener[] jinputListeners;
    /**
     * Dialog-local properties whose defaults are the properties passed to the constructor; the
     * paddle-export checkboxes write here and the caller reads them back through getProperties().
     */
    private final Properties properties;
    /**
     * Starts from the constructor argument and is read back by isRequireWindowFocus().
     */
    private final JCheckBox requireWindowFocus;

    /**
     * Per gamepad object: item 0 is the keyboard and item n is JInput device n-1. The selection
     * decides which buttonMap array is edited and how stored values are named.
     */
    private final JComboBox<String>[] gamepadSelections = new JComboBox[6];
    private final JComboBox<String>[] deviceSelections = new JComboBox[6]; // Unused for the first gamepad object.
    /**
     * Stick thresholds in percent, range 10 to 99; each change is pushed to JInput at once as a
     * fraction.
     */
    private final JSlider[] thresholds = new JSlider[6];
    /**
     * One "Also Use Keyboard" checkbox per gamepad object; hidden together with the threshold
     * slider while the keyboard itself is selected.
     */
    private final JCheckBox[] gamepadKeyboard = new JCheckBox[6];
    /**
     * Two radio buttons per gamepad object choosing assignment 0 (primary) or 1 (alternative);
     * grouped so that selecting one deselects the other, with 0 selected at creation. The same
     * buttons are moved into every rebuilt panel.
     */
    private final JRadioButton[][] assignments = new JRadioButton[6][2];
    /**
     * Rebuild callbacks of the three tabs, kept so radio changes and Clear/Default can trigger a
     * rebuild; each stays null until the matching create*KeySetup method runs.
     */
    private ActionListener gbButtonsActionListener;
    private ActionListener smsButtonsActionListener;
    private ActionListener msxButtonsActionListener;

    /**
     * Creates every per-object control first because the tab builders read them, and stores
     * buttonMap and properties before adding tabs because building a tab already creates key
     * selectors and checkboxes that use them. devices holds one JInput device name per combo item
     * after "Keyboard". As the dialog is modal, setVisible(true) at the end blocks until close()
     * disposes it, so the caller reads results after the constructor returns.
     */
    @SuppressWarnings("unchecked")
    public InputSetupDialog(JFrame parent, String[] devices, int[][][] buttonMap,
                            boolean requireWindowFocus, Properties properties, EmulatableSystem currentSystem) {
        super(parent, Emulicious.TITLE + " - Input Settings", true);
        setIconImages(parent.getIconImages());

        JTabbedPane tabs;
        add(tabs = new JTabbedPane());

        // Initialize components
        for (int gamepad = 0; gamepad < gamepadSelections.length; gamepad++) {
            // Each object needs its own combo box because a Swing component can sit in only one
            // panel.
            gamepadSelections[gamepad] = createGamepadSelection(devices);
        }
        for (int gamepad = 0; gamepad < deviceSelections.length; gamepad++) {
            // Objects 1 to 3 get the SMS device list and 4 and 5 the MSX list; object 0 stays
            // null. Object 3's box is created but never placed, since its panel is built without a
            // device property name.
            if (gamepad >= 1 && gamepad <= 3) {
                deviceSelections[gamepad] = new JComboBox<>(SMSInputDevice.DEVICE_NAMES);
            }
            else if (gamepad >= 4 && gamepad <= 5) {
                deviceSelections[gamepad] = new JComboBox<>(MSXInputDevice.DEVICE_NAMES);
            }
            if (deviceSelections[gamepad] != null) {
                // A row count equal to the item count lets the whole device list drop down without
                // a scrollbar.
                deviceSelections[gamepad].setMaximumRowCount(deviceSelections[gamepad].getItemCount());
            }
        }
        for (int gamepad = 0; gamepad < thresholds.length; gamepad++) {
            // A JSlider(10, 99) starts at its midpoint 54; the value is replaced from the stored
            // properties when each tab is built.
            thresholds[gamepad] = new JSlider(10, 99);
        }
        for (int gamepad = 0; gamepad < gamepadKeyboard.length; gamepad++) {
            // Each object gets its own checkbox; its parent panel is later shown or hidden with
            // the gamepad selection.
            gamepadKeyboard[gamepad] = new JCheckBox("Also Use Keyboard");
        }

        // Initialize listener storage
        jinputListeners = new KeyListener[gamepadSelections[0].getItemCount()];

        // Initialize JRadioButtons for assignments
        for (int row = 0; row < assignments.length; row++) {
            // Copied into a final local for the anonymous listener below.
            final int gamepadIndex = row;
            ButtonGroup buttonGroup = new ButtonGroup();
            for (int col = 0; col < assignments[row].length; col++) {
                // Created already selected for column 0, before the listener is attached, so the
                // initial selection triggers no rebuild.
                assignments[row][col] = new JRadioButton(Integer.toString(col), col == 0);
                buttonGroup.add(assignments[row][col]);
                assignments[row][col].addItemListener(new ItemListener() {

                    public void itemStateChanged(ItemEvent e) {
                        // Only SELECTED events rebuild; otherwise the DESELECTED event of the
                        // other button in the group would rebuild the same tab a second time.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            // Rebuilds the tab that owns this object; the update helpers do
                            // nothing until that tab's listener exists.
                            if (gamepadIndex == 0) {
                                updateGBbuttons();
                            }
                            else if (gamepadIndex >= 1 && gamepadIndex <= 3) {
                                updateSMSbuttons();
                            }
                            else if (gamepadIndex >= 4 && gamepadIndex <= 5) {
                                updateMSXbuttons();
                            }
                        }
                    }

                });
            }
        }

        // Kept by reference: key presses later write directly into these caller-owned arrays.
        this.buttonMap = buttonMap;
        // Properties(defaults) keeps the passed object only as a fallback for lookups; setProperty
        // calls land in this new object.
        this.properties = new Properties(properties);

        // Order matters: each builder reads buttonMap, properties and the controls created above.
        tabs.addTab("Game Boy (Color)", createGBKeySetup());
        tabs.addTab("Mastersystem / Game Gear", createSMSKeySetup());
        tabs.addTab("MSX", createMSXKeySetup());

        // Opens on the tab of the running system; any other value, null included, falls through to
        // the first tab.
        if (currentSystem instanceof MSX) {
            tabs.setSelectedIndex(2);
        }
        else if (currentSystem instanceof MasterSystem) {
            tabs.setSelectedIndex(1);
        }
        else {
            tabs.setSelectedIndex(0);
        }

        // Holds OK, Cancel and the focus checkbox in JPanel's default flow layout.
        JPanel southPanel = new JPanel();
        add(southPanel, BorderLayout.SOUTH);

        JButton okButton = new JButton("OK");
        southPanel.add(okButton);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                // Set before closing, because the caller checks it after the blocking constructor
                // returns.
                applyChanges = true;
                close();
            }

        });

        JButton cancelButton = new JButton("Cancel");
        southPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                close();
            }

        });

        // Applies only when os.name is exactly this string.
        if ("Mac OS X".equals(System.getProperty("os.name"))) {
            // Briefly show an invisible modal dialog once this window has opened
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowOpened(WindowEvent e) {
                    // Zero-size undecorated modal child: its setVisible(true) blocks in a nested
                    // event loop where the queued runnable disposes it, so the call returns almost
                    // at once.
                    final JDialog tempdialog = new JDialog(InputSetupDialog.this, true);
                    tempdialog.setUndecorated(true);
                    tempdialog.setSize(0, 0);
                    SwingUtilities.invokeLater(new Runnable() {
    
                        public void run() {
                            tempdialog.dispose();
                        }
    
                    });
                    tempdialog.setVisible(true);
                }

            });
        }

        // Added after OK and Cancel, so it sits to their right in the south panel.
        this.requireWindowFocus = new JCheckBox("Require Window Focus", requireWindowFocus);
        southPanel.add(this.requireWindowFocus);

        setResizable(false);
        // Packing after all tabs exist sizes the dialog to the largest tab; the update methods
        // pack again whenever a tab is rebuilt.
        pack();
        setLocationRelativeTo(parent);
        // Blocks here until the dialog is disposed, because it is modal.
        setVisible(true);
    }

    /**
     * Removes any JInput listener a focused selector still holds before disposing, so the JInput
     * handler keeps no listener from this dialog.
     */
    private void close() {
        // Remove JInput listeners before returning
        for (int i = 0; i < jinputListeners.length; i++) {
            // Runs over every JInput device slot; passing null only removes, and empty slots are
            // left alone.
            setJInputListener(i, null);
        }
        dispose();
    }

    /**
     * If this is false, the user didn't want to save the changes, so there
     * is no use reading back the data.
     */
    public boolean isApplyChanges() {
        return this.applyChanges;
    }

    public boolean isRequireWindowFocus() {
        return this.requireWindowFocus.isSelected();
    }

    /**
     * Returns the properties that belong to this dialog.
     */
    public Properties getProperties() {
        // Returns the dialog-local object; keys never set in the dialog are looked up in the
        // constructor's properties as defaults.
        return this.properties;
    }

    /**
     * Objects 1 and 2 are SMS players A and B; the index matches SMSInputDevice.DEVICE_NAMES.
     */
    public int getSMSPlayerAselectedDevice() {
        return deviceSelections[1].getSelectedIndex();
    }

    public int getSMSPlayerBselectedDevice() {
        return deviceSelections[2].getSelectedIndex();
    }

    /**
     * Objects 4 and 5 are MSX players A and B; the index matches MSXInputDevice.DEVICE_NAMES.
     */
    public int getMSXPlayerAselectedDevice() {
        return deviceSelections[4].getSelectedIndex();
    }

    public int getMSXPlayerBselectedDevice() {
        return deviceSelections[5].getSelectedIndex();
    }

    public int getThreshold(int gamepadObject) {
        // Percent value between 10 and 99.
        return thresholds[gamepadObject].getValue();
    }

    public boolean isGamepadKeyboard(int gamepadObject) {
        return gamepadKeyboard[gamepadObject].isSelected();
    }

    public int getSelectedGamepad(int gamepadObject) {
        // Maps the combo index to a JInput device number: item 0 (keyboard) gives -1, and item 3
        // gives device 2.
        return gamepadSelections[gamepadObject].getSelectedIndex() - 1;
    }

    // -------------------------------------------------------------------------
    // Internal helper methods
    // -------------------------------------------------------------------------

    /**
     * Sets the JInput key listener of a gamepad, replacing the previous one.
     * @param gamepad The gamepad number to use; negative values are ignored.
     * @param listener The listener to add or null to only remove the current one.
     */
    private void setJInputListener(int gamepad, KeyListener listener) {
        // A keyboard selection passes -1 from getSelectedGamepad, which has no JInput listener
        // slot.
        if (gamepad < 0) {
            return;
        }
        // The stored listener is removed first so a device never holds two listeners from this
        // dialog.
        if (jinputListeners[gamepad] != null) {
            JInputHandler.removeKeyListener(gamepad, jinputListeners[gamepad]);
        }
        if (listener != null) {
            JInputHandler.addKeyListener(gamepad, listener);
        }
        // Stored even when null, so close() and the next focus change see an empty slot.
        jinputListeners[gamepad] = listener;
    }

    private static JPanel setEmulatedInputDeviceBorder(JComponent component) {
        return setTitledBorder(component, "Emulated Input Device");
    }

    private static JPanel setInputDeviceBorder(JComponent component) {
        return setTitledBorder(component, "Input Device");
    }

    /**
     * Returns a fresh container holding the bordered component. A JPanel gets the titled border
     * itself; anything else is wrapped in a JPanel whose preferred size is widened to fit the
     * title. The container uses JPanel's default flow layout, so the bordered panel keeps its
     * preferred size instead of stretching.
     */
    private static JPanel setTitledBorder(JComponent component, String title) {
        JPanel container = new JPanel();
        JPanel newComponent;
        if (component instanceof JPanel) {
            newComponent = (JPanel) component;
        }
        else {
            // Wrap the component in a JPanel so it will adjust its size to the size of the TitledBorder.
            newComponent = new JPanel() {

                // Raises the preferred size to at least the title's minimum size plus the border
                // insets. Example: a combo box 120 wide under a title needing 140, with insets of
                // 4 on each side, gives a width of 148.
                @Override
                public Dimension getPreferredSize() {
                    // Find out the size of the TitledBorder
                    Dimension superDim = super.getPreferredSize();
                    Border border = getBorder();
                    if (border instanceof TitledBorder) {
                        Dimension titleSize = ((TitledBorder) border).getMinimumSize(this);
                        Insets insets = getBorder().getBorderInsets(this);
                        titleSize.width += (insets.left + insets.right);
                        titleSize.height += (insets.top + insets.bottom);
                        superDim.width = Math.max(titleSize.width, superDim.width);
                        superDim.height = Math.max(titleSize.height, superDim.height);
                    }
                    return superDim;
                }

            };
            newComponent.add(component);
        }
        newComponent.setBorder(BorderFactory.createTitledBorder(title));
        container.add(newComponent);
        return container;
    }

    // -------------------------------------------------------------------------
    // Game Boy tab methods
    // -------------------------------------------------------------------------

    private JPanel createGBKeySetup() {
        // Object 0's selection panel goes on top and the button grid below; the combo box rebuilds
        // the grid through gbButtonsActionListener.
        JPanel mainPanel = new JPanel(new BorderLayout());

        // 5 rows by 4 columns: the first row holds a blank, the assignment label with its radios,
        // and another blank; the next four rows hold two label/selector pairs each.
        final JPanel buttonPanel = new JPanel(new GridLayout(5, 4, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The listener is assigned inside the call, so it exists before the initial build below
        // and before any radio change can ask for it.
        mainPanel.add(createGamepadSelectionPanel("GBGamepad", null, 0,
                gbButtonsActionListener = new ActionListener() {

                    public void actionPerformed(ActionEvent arg0) {
                        updateGBbuttonPanel(buttonPanel);
                    }

                }), BorderLayout.NORTH);
        // Wrapping the grid in a flow-layout panel keeps it at its preferred size instead of
        // filling the centre.
        JPanel centerPlaceholder = new JPanel();
        centerPlaceholder.add(buttonPanel);
        mainPanel.add(centerPlaceholder, BorderLayout.CENTER);

        // Initial build; the combo listener was attached after its starting selection was set, so
        // no rebuild has run yet.
        updateGBbuttonPanel(buttonPanel);
        return mainPanel;
    }

    /**
     * Rebuilds the grid from scratch so every selector reflects the current gamepad and
     * assignment. Selectors must be recreated because each captures its assignment index when
     * built.
     */
    private void updateGBbuttonPanel(JPanel buttonPanel) {
        buttonPanel.removeAll();
        buttonPanel.add(new JLabel());
        addAssignmentsRow(buttonPanel, 0);
        buttonPanel.add(new JLabel());
        for (int i = 0; i < gbButtonNames.length; i++) {
            // Interleaves the two halves of the name list into two columns: i = 0 to 7 gives 0, 4,
            // 1, 5, 2, 6, 3, 7, so the rows read A|Right, B|Left, Select|Up and Start|Down.
            int newI = i / 2 + 4 * (i % 2);
            buttonPanel.add(new JLabel(gbButtonNames[newI]));
            buttonPanel.add(createKeySelector(0, newI));
        }

        buttonPanel.revalidate();
        buttonPanel.repaint();
        // Reloads the threshold and keyboard flag from the application's shared properties (a
        // missing threshold means 50); setValue fires the slider's change listener, which pushes
        // the threshold to JInput when a gamepad is selected.
        thresholds[0].setValue(Emulicious.getProperties().getInt("GBGamepadThreshold", 50));
        gamepadKeyboard[0].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("GBGamepadKeyboard")));
        // getParent() is the panel holding both the threshold slider and this checkbox, so both
        // are hidden while the keyboard (index 0) is selected.
        gamepadKeyboard[0].getParent().setVisible(gamepadSelections[0].getSelectedIndex() > 0);

        // Packs again because the grid content, and with it the dialog size, may have changed.
        pack();
    }

    private static JComboBox<String> createGamepadSelection(String[] devices) {
        // Item 0 is "Keyboard" and item n is devices[n-1]; an empty devices array gives a box with
        // one item.
        String[] listData = new String[1 + devices.length];
        listData[0] = "Keyboard";
        System.arraycopy(devices, 0, listData, 1, devices.length);
        return new JComboBox<>(listData);
    }

    // -------------------------------------------------------------------------
    // Master System / Game Gear tab methods
    // -------------------------------------------------------------------------

    private JPanel createSMSKeySetup() {
        // Three equal columns: player A, player B and the console buttons.
        final JPanel mainPanel = new JPanel(new GridLayout(1, 3, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel playerA = new JPanel(new BorderLayout());
        JPanel playerB = new JPanel(new BorderLayout());
        JPanel consoleKeys = new JPanel(new BorderLayout());

        playerA.setBorder(BorderFactory.createTitledBorder("Player A"));
        playerB.setBorder(BorderFactory.createTitledBorder("Player B"));
        consoleKeys.setBorder(BorderFactory.createTitledBorder("Console Buttons"));

        mainPanel.add(playerA);
        mainPanel.add(playerB);
        mainPanel.add(consoleKeys);

        final JPanel buttonPanelA = new JPanel();
        buttonPanelA.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        final JPanel buttonPanelB = new JPanel();
        buttonPanelB.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        final JPanel buttonPanelConsole = new JPanel();
        buttonPanelConsole.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // One listener shared by the three SMS selection panels and both device boxes; any change
        // rebuilds all three button panels so their rows stay aligned.
        smsButtonsActionListener = new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                updateSMSbuttonPanels(buttonPanelA, buttonPanelB, buttonPanelConsole);
            }

        };
        playerA.add(createGamepadSelectionPanel("SMSGamepadA", "SMSInputDeviceA", 1,
                smsButtonsActionListener), BorderLayout.NORTH);
        playerA.add(buttonPanelA, BorderLayout.SOUTH);
        playerB.add(createGamepadSelectionPanel("SMSGamepadB", "SMSInputDeviceB", 2,
                smsButtonsActionListener), BorderLayout.NORTH);
        playerB.add(buttonPanelB, BorderLayout.SOUTH);
        // Console buttons use object 3 and no emulated device box.
        consoleKeys.add(createGamepadSelectionPanel("SMSbuttonsGamepad", null, 3,
                smsButtonsActionListener), BorderLayout.NORTH);
        consoleKeys.add(buttonPanelConsole, BorderLayout.SOUTH);

        // Initial build; no combo listener has fired yet.
        updateSMSbuttonPanels(buttonPanelA, buttonPanelB, buttonPanelConsole);
        return mainPanel;
    }

    // -------------------------------------------------------------------------
    // MSX tab methods
    // -------------------------------------------------------------------------

    private JPanel createMSXKeySetup() {
        // Two equal columns for MSX players A and B.
        final JPanel mainPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel playerA = new JPanel(new BorderLayout());
        JPanel playerB = new JPanel(new BorderLayout());

        playerA.setBorder(BorderFactory.createTitledBorder("Player A"));
        playerB.setBorder(BorderFactory.createTitledBorder("Player B"));

        mainPanel.add(playerA);
        mainPanel.add(playerB);

        final JPanel buttonPanelA = new JPanel();
        buttonPanelA.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        final JPanel buttonPanelB = new JPanel();
        buttonPanelB.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Shared by both MSX players' gamepad and device boxes; any change rebuilds both columns.
        msxButtonsActionListener = new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                updateMSXbuttonPanels(buttonPanelA, buttonPanelB);
            }

        };
        playerA.add(createGamepadSelectionPanel("MSXGamepadA", "MSXInputDeviceA", 4,
                msxButtonsActionListener), BorderLayout.NORTH);
        playerA.add(buttonPanelA, BorderLayout.SOUTH);
        playerB.add(createGamepadSelectionPanel("MSXGamepadB", "MSXInputDeviceB", 5,
                msxButtonsActionListener), BorderLayout.NORTH);
        playerB.add(buttonPanelB, BorderLayout.SOUTH);

        updateMSXbuttonPanels(buttonPanelA, buttonPanelB);
        return mainPanel;
    }

    private void updateGBbuttons() {
        // Passes a null event; the rebuild listeners ignore their argument.
        if (gbButtonsActionListener != null) {
            gbButtonsActionListener.actionPerformed(null);
        }
    }

    private void updateSMSbuttons() {
        if (smsButtonsActionListener != null) {
            smsButtonsActionListener.actionPerformed(null);
        }
    }

    private void updateMSXbuttons() {
        if (msxButtonsActionListener != null) {
            msxButtonsActionListener.actionPerformed(null);
        }
    }

    /**
     * Clears both assignments; each inner call rebuilds the tab, so the tab is rebuilt twice.
     */
    private void clearAssignments(int gamepadIndex) {
        clearAssignments(gamepadIndex, 0);
        clearAssignments(gamepadIndex, 1);
    }

    /**
     * Writes -1 (shown as "<Unassigned>") into every slot this object can bind in the selected
     * gamepad's array for the given assignment, then rebuilds the tab.
     */
    private void clearAssignments(int gamepadIndex, int assignment) {
        int[] array = getButtonMap(gamepadIndex, assignment);
        switch (gamepadIndex) {
            case 0:
                for (int i = 0; i < gbButtonNames.length; i++) {
                    array[i] = -1;
                }
                updateGBbuttons();
                break;
            case 1:
                // Walks every device row, not only the visible one, so slots of other devices are
                // cleared as well; id -1 names no slot and is skipped.
                for (Button[] buttonsArray : smsButtonsA) {
                    for (Button button : buttonsArray) {
                        if (button.getId() >= 0) {
                            array[button.getId()] = -1;
                        }
                    }
                }
                updateSMSbuttons();
                break;
            case 2:
                for (Button[] buttonsArray : smsButtonsB) {
                    for (Button button : buttonsArray) {
                        if (button.getId() >= 0) {
                            array[button.getId()] = -1;
                        }
                    }
                }
                updateSMSbuttons();
                break;
            case 3:
                for (Button button : smsConsoleButtons) {
                    array[button.getId()] = -1;
                }
                updateSMSbuttons();
                break;
            case 4:
                for (Button[] buttonsArray : msxButtonsA) {
                    for (Button button : buttonsArray) {
                        array[button.getId()] = -1;
                    }
                }
                updateMSXbuttons();
                break;
            case 5:
                for (Button[] buttonsArray : msxButtonsB) {
                    for (Button button : buttonsArray) {
                        array[button.getId()] = -1;
                    }
                }
                updateMSXbuttons();
                break;
        }
    }

    /**
     * Clears this object's slots in both assignments of the selected gamepad's arrays, then writes
     * defaults: fixed key codes in assignment 0 for the keyboard, or the POV and face buttons
     * JInputHandler reports in assignment 0 and the stick directions in assignment 1 for a
     * gamepad. Slots without a default stay -1. Ends with a rebuild so the selectors show the new
     * values.
     */
    private void resetAssignments(int gamepadIndex) {
        // Both arrays are fetched before any write, for the gamepad selected at this moment.
        int[][] arrays = {
                getButtonMap(gamepadIndex, 0),
                getButtonMap(gamepadIndex, 1)
            };
        // -1 means the keyboard and selects the VK_ branches below.
        int gamepad = getSelectedGamepad(gamepadIndex);

        switch (gamepadIndex) {
            case 0:
                for (int i = 0; i < gbButtonNames.length; i++) {
                    arrays[0][i] = -1;
                    arrays[1][i] = -1;
                }
                if (gamepad < 0) {
                    // Default setup KeyEvent.VK_..
                    arrays[0][0] = KeyEvent.VK_S; // GB A
                    arrays[0][1] = KeyEvent.VK_A; // GB B
                    arrays[0][2] = KeyEvent.VK_SHIFT; // GB Select
                    arrays[0][3] = KeyEvent.VK_ENTER; // GB Start
                    arrays[0][4] = KeyEvent.VK_RIGHT; // GB D-Pad Right
                    arrays[0][5] = KeyEvent.VK_LEFT; // GB D-Pad Left
                    arrays[0][6] = KeyEvent.VK_UP; // GB D-Pad Up
                    arrays[0][7] = KeyEvent.VK_DOWN; // GB D-Pad Down
                }
                else {
                    // Default setup JInput keys
                    arrays[0][4] = JInputHandler.getPovRight(gamepad); // GB D-Pad Right
                    arrays[0][5] = JInputHandler.getPovLeft(gamepad); // GB D-Pad Left
                    arrays[0][6] = JInputHandler.getPovUp(gamepad); // GB D-Pad Up
                    arrays[0][7] = JInputHandler.getPovDown(gamepad); // GB D-Pad Down
                    arrays[0][3] = JInputHandler.getStartButton(gamepad); // GB Start
                    arrays[0][2] = JInputHandler.getSelectButton(gamepad); // GB Select
                    arrays[0][0] = JInputHandler.getAButton(gamepad); // GB A
                    arrays[0][1] = JInputHandler.getBButton(gamepad); // GB B
                    // Stick directions go into the alternative assignment (index 1), leaving the
                    // POV mappings in assignment 0.
                    arrays[1][4] = JInputHandler.getStickRight(gamepad); // GB D-Pad Right
                    arrays[1][5] = JInputHandler.getStickLeft(gamepad); // GB D-Pad Left
                    arrays[1][6] = JInputHandler.getStickUp(gamepad); // GB D-Pad Up
                    arrays[1][7] = JInputHandler.getStickDown(gamepad); // GB D-Pad Down
                }
                updateGBbuttons();
                break;
            case 1:
                // Clears the slots of every player A device row; -1 ids mark the checkbox row and
                // have no slot.
                for (Button[] buttonsArray : smsButtonsA) {
                    for (Button button : buttonsArray) {
                        if (button.getId() >= 0) {
                            arrays[0][button.getId()] = -1;
                            arrays[1][button.getId()] = -1;
                        }
                    }
                }
                // Keyboard defaults exist only for slots 8 to 13; every other player A slot stays
                // -1.
                if (gamepad < 0) {
                    arrays[0][8] = KeyEvent.VK_UP; // SMS 2P Player A Up
                    arrays[0][9] = KeyEvent.VK_DOWN; // SMS 2P Player A Down
                    arrays[0][10] = KeyEvent.VK_LEFT; // SMS 2P Player A Left
                    arrays[0][11] = KeyEvent.VK_RIGHT; // SMS 2P Player A Right
                    arrays[0][12] = KeyEvent.VK_A; // SMS 2P Player A Button 1
                    arrays[0][13] = KeyEvent.VK_S; // SMS 2P Player A Button 2
                }
                else {
                    // Default setup JInput keys
                    arrays[0][8] = JInputHandler.getPovUp(gamepad); // SMS 2P Player A Up
                    arrays[0][9] = JInputHandler.getPovDown(gamepad); // SMS 2P Player A Down
                    arrays[0][10] = JInputHandler.getPovLeft(gamepad); // SMS 2P Player A Left
                    arrays[0][11] = JInputHandler.getPovRight(gamepad); // SMS 2P Player A Right
                    arrays[0][12] = JInputHandler.getAButton(gamepad); // SMS 2P Player A Button 1
                    arrays[0][13] = JInputHandler.getBButton(gamepad); // SMS 2P Player A Button 2
                    arrays[1][8] = JInputHandler.getStickUp(gamepad); // SMS 2P Player A Up
                    arrays[1][9] = JInputHandler.getStickDown(gamepad); // SMS 2P Player A Down
                    arrays[1][10] = JInputHandler.getStickLeft(gamepad); // SMS 2P Player A Left
                    arrays[1][11] = JInputHandler.getStickRight(gamepad); // SMS 2P Player A Right
                }
                updateSMSbuttons();
                break;
            case 2:
                for (Button[] buttonsArray : smsButtonsB) {
                    for (Button button : buttonsArray) {
                        if (button.getId() >= 0) {
                            arrays[0][button.getId()] = -1;
                            arrays[1][button.getId()] = -1;
                        }
                    }
                }
                // Player B's keyboard defaults use I/K/J/L and G/H, which do not collide with
                // player A's arrow keys and A/S when both players bind into the shared keyboard
                // array.
                if (gamepad < 0) {
                    arrays[0][14] = KeyEvent.VK_I; // SMS 2P Player B Up
                    arrays[0][15] = KeyEvent.VK_K; // SMS 2P Player B Down
                    arrays[0][16] = KeyEvent.VK_J; // SMS 2P Player B Left
                    arrays[0][17] = KeyEvent.VK_L; // SMS 2P Player B Right
                    arrays[0][18] = KeyEvent.VK_G; // SMS 2P Player B Button 1
                    arrays[0][19] = KeyEvent.VK_H; // SMS 2P Player B Button 2
                }
                else {
                    // Default setup JInput keys
                    arrays[0][14] = JInputHandler.getPovUp(gamepad); // SMS 2P Player B Up
                    arrays[0][15] = JInputHandler.getPovDown(gamepad); // SMS 2P Player B Down
                    arrays[0][16] = JInputHandler.getPovLeft(gamepad); // SMS 2P Player B Left
                    arrays[0][17] = JInputHandler.getPovRight(gamepad); // SMS 2P Player B Right
                    arrays[0][18] = JInputHandler.getAButton(gamepad); // SMS 2P Player B Button 1
                    arrays[0][19] = JInputHandler.getBButton(gamepad); // SMS 2P Player B Button 2
                    arrays[1][14] = JInputHandler.getStickUp(gamepad); // SMS 2P Player B Up
                    arrays[1][15] = JInputHandler.getStickDown(gamepad); // SMS 2P Player B Down
                    arrays[1][16] = JInputHandler.getStickLeft(gamepad); // SMS 2P Player B Left
                    arrays[1][17] = JInputHandler.getStickRight(gamepad); // SMS 2P Player B Right
                }
                updateSMSbuttons();
                break;
            case 3:
                // Only slots 23 and 28 receive defaults; slots 20 and 37 stay -1. On the keyboard
                // both map to Enter.
                for (Button button : smsConsoleButtons) {
                    arrays[0][button.getId()] = -1;
                    arrays[1][button.getId()] = -1;
                }
                if (gamepad < 0) {
                    arrays[0][23] = KeyEvent.VK_ENTER; // SMS Pause Button
                    arrays[0][28] = KeyEvent.VK_ENTER; // GG Start Button
                }
                else {
                    // Default setup JInput keys
                    arrays[0][23] = JInputHandler.getStartButton(gamepad); // SMS Pause Button
                    arrays[0][28] = JInputHandler.getStartButton(gamepad); // GG Start Button
                }
                updateSMSbuttons();
                break;
            case 4:
                // MSX ids are all non-negative, so no -1 check is needed here.
                for (Button[] buttonsArray : msxButtonsA) {
                    for (Button button : buttonsArray) {
                        arrays[0][button.getId()] = -1;
                        arrays[1][button.getId()] = -1;
                    }
                }
                if (gamepad < 0) {
                    arrays[0][256] = KeyEvent.VK_UP; // MSX Player A Up
                    arrays[0][257] = KeyEvent.VK_DOWN; // MSX Player A Down
                    arrays[0][258] = KeyEvent.VK_LEFT; // MSX Player A Left
                    arrays[0][259] = KeyEvent.VK_RIGHT; // MSX Player A Right
                    arrays[0][260] = KeyEvent.VK_A; // MSX Player A Button 1
                    arrays[0][261] = KeyEvent.VK_S; // MSX Player A Button 2
                }
                else {
                    // Default setup JInput keys
                    arrays[0][256] = JInputHandler.getPovUp(gamepad); // MSX Player A Up
                    arrays[0][257] = JInputHandler.getPovDown(gamepad); // MSX Player A Down
                    arrays[0][258] = JInputHandler.getPovLeft(gamepad); // MSX Player A Left
                    arrays[0][259] = JInputHandler.getPovRight(gamepad); // MSX Player A Right
                    arrays[0][260] = JInputHandler.getAButton(gamepad); // MSX Player A Button 1
                    arrays[0][261] = JInputHandler.getBButton(gamepad); // MSX Player A Button 2
                    arrays[1][256] = JInputHandler.getStickUp(gamepad); // MSX Player A Up
                    arrays[1][257] = JInputHandler.getStickDown(gamepad); // MSX Player A Down
                    arrays[1][258] = JInputHandler.getStickLeft(gamepad); // MSX Player A Left
                    arrays[1][259] = JInputHandler.getStickRight(gamepad); // MSX Player A Right
                }
                updateMSXbuttons();
                break;
            case 5:
                for (Button[] buttonsArray : msxButtonsB) {
                    for (Button button : buttonsArray) {
                        arrays[0][button.getId()] = -1;
                        arrays[1][button.getId()] = -1;
                    }
                }
                // As with SMS player B, these keys avoid player A's keyboard defaults in the
                // shared array.
                if (gamepad < 0) {
                    arrays[0][262] = KeyEvent.VK_I; // MSX Player B Up
                    arrays[0][263] = KeyEvent.VK_K; // MSX Player B Down
                    arrays[0][264] = KeyEvent.VK_J; // MSX Player B Left
                    arrays[0][265] = KeyEvent.VK_L; // MSX Player B Right
                    arrays[0][266] = KeyEvent.VK_G; // MSX Player B Button 1
                    arrays[0][267] = KeyEvent.VK_H; // MSX Player B Button 2
                }
                else {
                    // Default setup JInput keys
                    arrays[0][262] = JInputHandler.getPovUp(gamepad); // MSX Player B Up
                    arrays[0][263] = JInputHandler.getPovDown(gamepad); // MSX Player B Down
                    arrays[0][264] = JInputHandler.getPovLeft(gamepad); // MSX Player B Left
                    arrays[0][265] = JInputHandler.getPovRight(gamepad); // MSX Player B Right
                    arrays[0][266] = JInputHandler.getAButton(gamepad); // MSX Player B Button 1
                    arrays[0][267] = JInputHandler.getBButton(gamepad); // MSX Player B Button 2
                    arrays[1][262] = JInputHandler.getStickUp(gamepad); // MSX Player B Up
                    arrays[1][263] = JInputHandler.getStickDown(gamepad); // MSX Player B Down
                    arrays[1][264] = JInputHandler.getStickLeft(gamepad); // MSX Player B Left
                    arrays[1][265] = JInputHandler.getStickRight(gamepad); // MSX Player B Right
                }
                updateMSXbuttons();
                break;
        }
    }

    private int getSelectedAssignment(int gamepadIndex) {
        // 1 when the second radio is selected, otherwise 0.
        return assignments[gamepadIndex][1].isSelected() ? 1 : 0;
    }

    /**
     * Returns a panel containing a selection box of all available gamepad
     * inputs together with its related settings.
     */
    private JPanel createGamepadSelectionPanel(String propertyName,
            String devicePropertyName, final int gamepadIndex,
            ActionListener actionListener) {
        // Builds the top of each tab column: gamepad combo box, Clear and Default buttons,
        // threshold slider, keyboard checkbox and, for player objects, the emulated device box.
        // Stored settings are restored before the action listener is attached, so restoring them
        // triggers no rebuild; the calling builder runs the first build itself.
        JPanel container = new JPanel(new BorderLayout());
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(gamepadSelections[gamepadIndex], BorderLayout.NORTH);

        JPanel panel1 = new JPanel(new GridLayout(1, 2, 10, 10));
        panel1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                clearAssignments(gamepadIndex);
            }

        });
        panel1.add(clearButton);
        JButton defaultButton = new JButton("Default");
        defaultButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                resetAssignments(gamepadIndex);
            }

        });
        panel1.add(defaultButton);

        topPanel.add(panel1, BorderLayout.CENTER);

        // panel2 holds both the slider row and the keyboard checkbox; the update methods hide it
        // through the checkbox's getParent().
        JPanel panel2 = new JPanel(new BorderLayout());
        topPanel.add(panel2, BorderLayout.SOUTH);

        JPanel panel3 = new JPanel();
        panel2.add(panel3, BorderLayout.NORTH);

        // The label starts from the slider's current value; the change listener keeps it in step.
        final JLabel sliderValue = new JLabel(Integer.toString(thresholds[gamepadIndex].getValue()) + '%');
        thresholds[gamepadIndex].addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent arg0) {
                sliderValue.setText(Integer.toString(thresholds[gamepadIndex].getValue()) + '%');
                // Same mapping as getSelectedGamepad: combo index minus 1.
                int gamepad = gamepadSelections[gamepadIndex].getSelectedIndex() - 1;
                if (gamepad >= 0) {
                    // Converts percent to a fraction, e.g. 75 becomes 0.75.
                    JInputHandler.setThreshold(gamepad, thresholds[gamepadIndex].getValue() / 100f);
                }
            }

        });

        panel3.add(new JLabel("Stick Threshold: "));
        panel3.add(sliderValue);
        panel3.add(thresholds[gamepadIndex]);

        panel2.add(gamepadKeyboard[gamepadIndex]);
        container.add(setInputDeviceBorder(topPanel), BorderLayout.NORTH);

        // The stored value is a JInput device number, so +1 gives the combo index; a missing key
        // gives -1 + 1 = 0, the keyboard. Example: stored 2 with only two devices gives item 3,
        // out of range for three items, so the keyboard is used.
        int item = Emulicious.getProperties().getInt(propertyName, -1) + 1;
        if (item < 0 || item >= gamepadSelections[gamepadIndex].getItemCount()) {
            item = 0;
        }
        // setSelectedIndex fires action events, which is why the listener is attached only
        // afterwards.
        gamepadSelections[gamepadIndex].setSelectedIndex(item);
        gamepadSelections[gamepadIndex].addActionListener(actionListener);

        if (devicePropertyName != null) {
            container.add(setEmulatedInputDeviceBorder(deviceSelections[gamepadIndex]), BorderLayout.SOUTH);
            // The device property holds the combo index directly and defaults to 0.
            item = Emulicious.getProperties().getInt(devicePropertyName, 0);
            if (item < 0 || item >= deviceSelections[gamepadIndex].getItemCount()) {
                item = 0;
            }
            deviceSelections[gamepadIndex].setSelectedIndex(item);
            deviceSelections[gamepadIndex].addActionListener(actionListener);
        }

        return container;
    }

    /**
     * Rebuilds all three SMS columns with the same row count so their rows line up. The selected
     * device index picks the button row from smsButtonsA/B, and the grid gets one row per button
     * of the longer list (at least 5) plus one for the assignment row. Example: player A on device
     * 3 (12 buttons) and player B on device 1 (6 buttons) give maxButtons 12 and 13-row grids,
     * where B gets 6 blank rows.
     */
    private void updateSMSbuttonPanels(JPanel buttonPanelA, JPanel buttonPanelB, JPanel consoleKeys) {
        final Button[] buttonsA = smsButtonsA[deviceSelections[1].getSelectedIndex()];
        final Button[] buttonsB = smsButtonsB[deviceSelections[2].getSelectedIndex()];
        final int maxButtons = Math.max(Math.max(buttonsA.length, buttonsB.length), 5);

        buttonPanelA.removeAll();
        buttonPanelA.setLayout(new GridLayout(1 + maxButtons, 2, 10, 10));
        // Device row 0 is empty; with no buttons the assignment radios are left out and only blank
        // rows follow.
        if (buttonsA.length > 0) {
            addAssignmentsRow(buttonPanelA, 1);
        }
        for (Button button : buttonsA) {
            if (button.getId() >= 0) {
                buttonPanelA.add(new JLabel(button.getName()));
                buttonPanelA.add(createKeySelector(1, button.getId()));
            }
            else {
                buttonPanelA.add(new JLabel(button.getName()));
                buttonPanelA.add(createBooleanSetting("SMSPaddleControlExportA"));
            }
        }
        // Pads with empty label pairs up to maxButtons rows.
        for (int i = buttonsA.length; i < maxButtons; i++) {
            buttonPanelA.add(new JLabel());
            buttonPanelA.add(new JLabel());
        }

        buttonPanelA.revalidate();
        buttonPanelA.repaint();

        buttonPanelB.removeAll();
        buttonPanelB.setLayout(new GridLayout(1 + maxButtons, 2, 10, 10));
        if (buttonsB.length > 0) {
            addAssignmentsRow(buttonPanelB, 2);
        }
        for (Button button : buttonsB) {
            if (button.getId() >= 0) {
                buttonPanelB.add(new JLabel(button.getName()));
                buttonPanelB.add(createKeySelector(2, button.getId()));
            }
            else {
                buttonPanelB.add(new JLabel(button.getName()));
                buttonPanelB.add(createBooleanSetting("SMSPaddleControlExportB"));
            }
        }
        for (int i = buttonsB.length; i < maxButtons; i++) {
            buttonPanelB.add(new JLabel());
            buttonPanelB.add(new JLabel());
        }

        buttonPanelB.revalidate();
        buttonPanelB.repaint();

        consoleKeys.removeAll();
        consoleKeys.setLayout(new GridLayout(1 + maxButtons, 2, 10, 10));
        // Console column: the assignment row, one blank row, then the four console buttons, so
        // padding starts at length + 1.
        addAssignmentsRow(consoleKeys, 3);
        consoleKeys.add(new JLabel());
        consoleKeys.add(new JLabel());
        for (Button button : smsConsoleButtons) {
            consoleKeys.add(new JLabel(button.getName()));
            consoleKeys.add(createKeySelector(3, button.getId()));
        }
        // With maxButtons 5 this adds nothing (6 rows in all); with 12 it adds 7 blank rows to
        // reach 13.
        for (int i = smsConsoleButtons.length + 1; i < maxButtons; i++) {
            consoleKeys.add(new JLabel());
            consoleKeys.add(new JLabel());
        }
        consoleKeys.revalidate();
        consoleKeys.repaint();

        // Reloads the stored values of all three SMS objects; each setValue fires that slider's
        // listener.
        thresholds[1].setValue(Emulicious.getProperties().getInt("SMSGamepadAThreshold", 50));
        gamepadKeyboard[1].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SMSGamepadAKeyboard")));
        gamepadKeyboard[1].getParent().setVisible(gamepadSelections[1].getSelectedIndex() > 0);

        thresholds[2].setValue(Emulicious.getProperties().getInt("SMSGamepadBThreshold", 50));
        gamepadKeyboard[2].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SMSGamepadBKeyboard")));
        gamepadKeyboard[2].getParent().setVisible(gamepadSelections[2].getSelectedIndex() > 0);

        thresholds[3].setValue(Emulicious.getProperties().getInt("SMSbuttonsThreshold", 50));
        gamepadKeyboard[3].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SMSbuttonsKeyboard")));
        gamepadKeyboard[3].getParent().setVisible(gamepadSelections[3].getSelectedIndex() > 0);

        pack();
    }

    /**
     * Same scheme as updateSMSbuttonPanels for the two MSX players; every MSX id is a real slot,
     * so there is no checkbox branch.
     */
    private void updateMSXbuttonPanels(JPanel buttonPanelA, JPanel buttonPanelB) {
        final Button[] buttonsA = msxButtonsA[deviceSelections[4].getSelectedIndex()];
        final Button[] buttonsB = msxButtonsB[deviceSelections[5].getSelectedIndex()];
        final int maxButtons = Math.max(Math.max(buttonsA.length, buttonsB.length), 5);

        buttonPanelA.removeAll();
        buttonPanelA.setLayout(new GridLayout(1 + maxButtons, 2, 10, 10));
        if (buttonsA.length > 0) {
            addAssignmentsRow(buttonPanelA, 4);
        }
        for (Button button : buttonsA) {
            buttonPanelA.add(new JLabel(button.getName()));
            buttonPanelA.add(createKeySelector(4, button.getId()));
        }
        for (int i = buttonsA.length; i < maxButtons; i++) {
            buttonPanelA.add(new JLabel());
            buttonPanelA.add(new JLabel());
        }

        buttonPanelA.revalidate();
        buttonPanelA.repaint();

        buttonPanelB.removeAll();
        buttonPanelB.setLayout(new GridLayout(1 + maxButtons, 2, 10, 10));
        if (buttonsB.length > 0) {
            addAssignmentsRow(buttonPanelB, 5);
        }
        for (Button button : buttonsB) {
            buttonPanelB.add(new JLabel(button.getName()));
            buttonPanelB.add(createKeySelector(5, button.getId()));
        }
        for (int i = buttonsB.length; i < maxButtons; i++) {
            buttonPanelB.add(new JLabel());
            buttonPanelB.add(new JLabel());
        }

        buttonPanelB.revalidate();
        buttonPanelB.repaint();

        thresholds[4].setValue(Emulicious.getProperties().getInt("MSXGamepadAThreshold", 50));
        gamepadKeyboard[4].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MSXGamepadAKeyboard")));
        gamepadKeyboard[4].getParent().setVisible(gamepadSelections[4].getSelectedIndex() > 0);

        thresholds[5].setValue(Emulicious.getProperties().getInt("MSXGamepadBThreshold", 50));
        gamepadKeyboard[5].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MSXGamepadBKeyboard")));
        gamepadKeyboard[5].getParent().setVisible(gamepadSelections[5].getSelectedIndex() > 0);

        pack();
    }

    /**
     * Moves the object's shared radio buttons into this panel; a Swing component has a single
     * parent, so adding them here removes them from any earlier panel.
     */
    private void addAssignmentsRow(JPanel buttonPanel, int assignment) {
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.add(assignments[assignment][0]);
        panel.add(assignments[assignment][1]);

        buttonPanel.add(new JLabel("Assignment"));
        buttonPanel.add(panel);
    }

    /**
     * Names a stored value for display: negative means unassigned; with the keyboard selected the
     * value is a key code named by KeyEvent.getKeyText, otherwise a JInput component index named
     * by JInputHandler.
     */
    private String getButtonName(final int gamepadIndex, int value) {
        if (value < 0) {
            return "<Unassigned>";
        }
        else {
            final int gamepad = getSelectedGamepad(gamepadIndex);
            if (gamepad < 0) {
                return KeyEvent.getKeyText(value);
            }
            else {
                return JInputHandler.getComponentName(gamepad, value);
            }
        }
    }

    /**
     * Chooses the array to edit: buttonMap[0] for the keyboard, buttonMap[1 + device] for a JInput
     * device. Every object set to the keyboard shares buttonMap[0][assignment] and is kept apart
     * only by distinct slot ids, so each array needs a slot for every id in the button tables, up
     * to 267.
     */
    private int[] getButtonMap(final int gamepadIndex, final int assignment) {
        final int gamepad = getSelectedGamepad(gamepadIndex);
        if (gamepad < 0) {
            return buttonMap[0][assignment];
        }
        else {
            return buttonMap[1 + gamepad][assignment];
        }
    }

    /**
     * Creates a JButton for the user to assign a key or gamepad input
     * to an emulated button.
     */
    private JButton createKeySelector(final int gamepadIndex, final int key) {
        // The assignment is fixed when the selector is built, and switching the radio rebuilds
        // every selector; the gamepad, by contrast, is looked up again on each event.
        final int assignment = getSelectedAssignment(gamepadIndex);

        final JButton keySelector = new JButton(getButtonName(gamepadIndex,
                getButtonMap(gamepadIndex, assignment)[key]));
        // Kept to restore the look-and-feel border when focus leaves.
        final Border oldBorder = keySelector.getBorder();

        keySelector.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
                keySelector.setBorder(focusBorder);
                // For a JInput device, presses arrive through this listener; for the keyboard
                // getSelectedGamepad gives -1 and setJInputListener ignores the call.
                setJInputListener(getSelectedGamepad(gamepadIndex), new KeyAdapter() {

                    @Override
                    public void keyPressed(KeyEvent e) {
                        getButtonMap(gamepadIndex, assignment)[key] = e.getKeyCode();
                        keySelector.setText(getButtonName(gamepadIndex, e.getKeyCode()));
                        // Calls the dialog's requestFocus to pull focus off the selector;
                        // focusLost then restores the border and unregisters this listener, so one
                        // press binds one input.
                        requestFocus();
                    }

                });
            }

            public void focusLost(FocusEvent e) {
                keySelector.setBorder(oldBorder);
                // Unregisters the JInput listener so further presses no longer reach this
                // selector.
                setJInputListener(getSelectedGamepad(gamepadIndex), null);
            }

        });

        keySelector.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                int gamepad = getSelectedGamepad(gamepadIndex);
                // With a JInput device selected, keyboard presses are ignored here and only the
                // JInput listener binds.
                if (gamepad != -1) {
                    return;
                }
                // Stores the raw key code, e.g. VK_ENTER, which getButtonName shows through
                // KeyEvent.getKeyText.
                getButtonMap(gamepadIndex, assignment)[key] = e.getKeyCode();
                keySelector.setText(getButtonName(gamepadIndex, e.getKeyCode()));
                requestFocus();
            }

        });

        return keySelector;
    }

    /**
     * Checkbox bound to one boolean key of the dialog-local properties: it starts from the stored
     * value (missing or anything other than a case-insensitive "true" gives false) and writes
     * "true" or "false" back on every click.
     */
    private JCheckBox createBooleanSetting(final String property) {
        final JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(Boolean.parseBoolean(properties.getProperty(property)));
        checkBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                properties.setProperty(property, Boolean.toString(checkBox.isSelected()));
            }

        });
        return checkBox;
    }

    /**
     * Pairs a display label with a slot id into the assignment arrays; id -1 marks a row that has
     * no slot.
     */
    private static class Button {
        private final String name;
        private final int id;

        public Button(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return this.name;
        }

        public int getId() {
            return this.id;
        }

    }

}
