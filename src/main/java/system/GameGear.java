/*
 * Extends the Master System emulation with Game Gear behaviour. While the BIOS is enabled, a
 * built-in 1 KB BIOS image answers reads below address 1024 and the cartridge answers reads above
 * it. When the cartridge is not in Master System mode, I/O ports 0 to 6 are handled here, and
 * writes to port 2 are handled here in either mode. An optional link object takes over ports 1 to
 * 5, and execute and shutdown are passed on to it. The VDP it creates and the pause check both
 * follow the cartridge's mode.
 */
package system;

import components.cartridge.SMSCartridge;
import components.communication.GearToGear;
import components.video.GGVDP;
import components.video.SMS2VDP;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

/**
 * Represents a Game Gear
 */

public class GameGear extends MasterSystem {
    /**
     * Register values for ports 0 to 6, indexed by port number. Ports 1 to 5 only use these when
     * no link is set. Reads of port 0 are computed from region and the Start button, not from this
     * array.
     */
    private final int[] regs       = { 0xC0, 0x7F, 0xFF, 0x00, 0xFF, 0x00, 0xFF };
    /**
     * ORed into every port 0 read.
     */
    private final int region;

    private static final int[] ERROR_CODES = { 3, 0, 1 };

    // An Emulicious BIOS on one 1 KB ROM image
    private static SMSCartridge emuliciousBIOSgg;
    /**
     * Null when no link is connected; ports 1 to 5 then fall back to regs.
     */
    private GearToGear gearToGear;

    /**
     * Initializes a Game Gear
     * @param display the SMSDisplayWindow
     * @param sound the SMSSoundOutput
     * @param region the region bits reported on port 0
     */

    public GameGear(SMSDisplayWindow display, SMSSoundOutput sound, int region) {
        super(display, sound);
        this.region = region;
    }

    /**
     * Returns whether the cartridge runs in Master System mode
     * @return whether the cartridge runs in Master System mode
     */

	public boolean isSmsMode() {
        return cartridge.isSmsMode();
    }

    /**
     * Creates an Emulicious BIOS on one 1 KB ROM image
     * @return an Emulicious BIOS on one 1 KB ROM image
     */

    public static SMSCartridge createEmuliciousBIOS() {
		// The image is built once and cached in a static field, so every GameGear gets the same
		// cartridge object; isEmuliciousBIOS depends on that identity.
		if (emuliciousBIOSgg != null)
			return emuliciousBIOSgg;

        // Entries not assigned below stay 0.
        int[] biosData = new int[1024];
        biosData[0x000] = 0xF3;
        biosData[0x00D] = 0x21;
        biosData[0x00E] = 0x00;
        biosData[0x00F] = 0xC0;
        biosData[0x010] = 0x11;
        biosData[0x011] = 0x01;
        biosData[0x012] = 0xC0;
        biosData[0x013] = 0x01;
        biosData[0x014] = 0xEF;
        biosData[0x015] = 0x1F;
        biosData[0x016] = 0x75;
        biosData[0x017] = 0xED;
        biosData[0x018] = 0xB0;
        biosData[0x019] = 0x31;
        biosData[0x01A] = 0xF0;
        biosData[0x01B] = 0xDF;
        biosData[0x048] = 0x21;
        biosData[0x049] = 0xE9;
        biosData[0x04A] = 0x03;
        biosData[0x04B] = 0x01;
        biosData[0x04C] = 0xBF;
        biosData[0x04D] = 0x16;
        biosData[0x04E] = 0xED;
        biosData[0x04F] = 0xB3;
        biosData[0x0E4] = 0x21;
        biosData[0x0E5] = 0xF2;
        biosData[0x0E6] = 0x00;
        biosData[0x0E7] = 0x11;
        biosData[0x0E8] = 0x00;
        biosData[0x0E9] = 0xC8;
        biosData[0x0EA] = 0x01;
        biosData[0x0EB] = 0x08;
        biosData[0x0EC] = 0x00;
        biosData[0x0ED] = 0xED;
        biosData[0x0EE] = 0xB0;
        biosData[0x0EF] = 0xC3;
        biosData[0x0F0] = 0x00;
        biosData[0x0F1] = 0xC8;
        biosData[0x0F2] = 0x3E;
        biosData[0x0F3] = 0xA8;
        biosData[0x0F4] = 0x32;
        biosData[0x0F5] = 0x00;
        biosData[0x0F6] = 0xC0;
        biosData[0x0F7] = 0xD3;
        biosData[0x0F8] = 0x3E;
        biosData[0x0F9] = 0xC7;
        biosData[0x3E9] = 0x16;
        biosData[0x3EA] = 0x80;
        biosData[0x3EB] = 0xA0;
        biosData[0x3EC] = 0x81;
        biosData[0x3ED] = 0xFF;
        biosData[0x3EE] = 0x82;
        biosData[0x3EF] = 0xFF;
        biosData[0x3F0] = 0x83;
        biosData[0x3F1] = 0xFF;
        biosData[0x3F2] = 0x84;
        biosData[0x3F3] = 0xFF;
        biosData[0x3F4] = 0x85;
        biosData[0x3F5] = 0xFF;
        biosData[0x3F6] = 0x86;
        biosData[0x3F7] = 0x00;
        biosData[0x3F8] = 0x87;
        biosData[0x3F9] = 0x00;
        biosData[0x3FA] = 0x88;
        biosData[0x3FB] = 0x00;
        biosData[0x3FC] = 0x89;
        biosData[0x3FD] = 0xFF;
        biosData[0x3FE] = 0x8A;

        return emuliciousBIOSgg = new SMSCartridge(biosData) {
            @Override
            public int readByte(int address, int cycleStamp) {
                // Reads past the end of the ROM array return 0xFF instead of indexing out of
                // bounds.
                return address < getRom().length? super.readByte(address, cycleStamp) : 0xFF;
            }

            // Writes are ignored, so the BIOS image never changes.
            @Override
            public void processWrite(int address, int data, int cycleStamp) {}
        };
    }

    /**
     * Pulses the NMI line unless an NMI is already pending
     * @return whether the NMI was asserted
     */

    public boolean assertNmi() {
        // Returns false without touching the line if the CPU already reports a pending NMI.
        if (cpu.getState().isNmiPending())
            return false;

        // Interrupt line 2 is the NMI line
        cpu.setInterruptLine(2, false);
        cpu.setInterruptLine(2, true);
        return true;
    }

    /**
     * Sets the GearToGear object that this Game Gear is connected to
     * @param gearToGear the GearToGear object that this Game Gear is connected to
     */

    public void setGearToGear(GearToGear gearToGear) {
        this.gearToGear = gearToGear;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected boolean isEmuliciousBIOS() {
        // Reference comparison: only the cartridge returned by createEmuliciousBIOS matches, not
        // an equal copy.
        return bios == emuliciousBIOSgg;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected SMS2VDP createVDP() {
        // The VDP asks the enclosing GameGear for its mode on each call, so it follows whichever
        // cartridge is currently inserted.
        return new GGVDP() {
			@Override
            public boolean isSmsMode() {
                return GameGear.this.isSmsMode();
            }
        };
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected boolean isPauseButtonPressed() {
        // Start acts as the pause button only in Master System mode.
        return isSmsMode() && buttons.isStartButtonPressed();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public boolean isCartridgeEnabled() {
        return !isBiosEnabled();
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public void reset() {
        super.reset();
        // Set after super.reset so it overrides whatever the superclass reset left in the field.
        cartridgeEnabled = true;
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public boolean isROMaddress(int address) {
        // While the BIOS is enabled, the first 1024 addresses belong to the BIOS and are not
        // counted as ROM.
        if (isBiosEnabled())
            return address >= 1024 && super.isROMaddress(address);

        return super.isROMaddress(address);
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public int readByte(int address, int cycleStamp) {
        // While the BIOS is enabled, the flags are set just for this read. Address 0x0100 reads
        // from the BIOS with the cartridge off, and 0x0400 reads from the cartridge with the BIOS
        // off. Both flags are then set back to true.
        if (isBiosEnabled()) {
            biosEnabled = address < 1024;
            cartridgeEnabled = address >= 1024;

            int data = super.readByte(address, cycleStamp);
            cartridgeEnabled = true;
            biosEnabled = true;
            return data;
        }

        return super.readByte(address, cycleStamp);
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public int readPort(int port, int cycleStamp) {
        // Only in Game Gear mode: reports reads of ports 1 to 0x3F when no link is connected.
        if (!isSmsMode())
            if (port > 0 && port < 0x40 && gearToGear == null)
                System.out.println("Read from port " + Integer.toHexString(port));

        // Game Gear specific ports, including the Gear to Gear link
        if (!isSmsMode())
        switch (port) {
            case 0:
                // Called first so the Start button state is current before it is sampled.
                handleInputChanges();
                // With region 0x40, the value is 0xC0 while Start is released and 0x40 while it is
                // held.
                firePortRead(port, region | (buttons.isStartButtonPressed()? 0x00 : 0x80), cycleStamp);
                return region | (buttons.isStartButtonPressed()? 0x00 : 0x80);

            case 1: case 2: case 3: case 4: case 5:
                return readGearToGear(port, cycleStamp);

            case 6:
                firePortRead(port, regs[port], cycleStamp);
                return regs[6];
        }

        // In Master System mode, and for ports outside 0 to 6, the superclass handles the read.
        return super.readPort(port, cycleStamp);
    }

    private int readGearToGear (int port, int cycleStamp) {
        // Listeners are told the value actually returned, whether it came from the link or from
        // regs.
        int result = gearToGear != null? gearToGear.readPort(port, cycleStamp) : regs[port];
        firePortRead(port, result, cycleStamp);
        return result;
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public void writePort(int port, int data, int cycleStamp) {
        // Port 2 is handled here even in Master System mode; all other ports in that mode go to
        // the superclass.
        if (!isSmsMode() || port == 2) {
            // Ports above 6 are not reported here; they fall through to the superclass write.
            if (port <= 6)
                firePortWritten(port, data, cycleStamp);

            switch (port) {
                case 0:
                    regs[port] = data;
                    System.out.println(Integer.toHexString(data) + "\t-->\t" + Integer.toHexString(port));
                    break;

                case 1: case 2: case 3: case 4: case 5:
                    if (gearToGear != null)
                        gearToGear.writePort(port, data, cycleStamp);
                    else {
                        regs[port] = data;
                        System.out.println(Integer.toHexString(data) + "\t-->\t" + Integer.toHexString(port));
                    }
                    break;

                case 6:
                    regs[port] = data;
                    // Port 6 is both stored and passed to the PSG.
                    psg.processInput(port, data, cycleStamp);
                    break;

                default:
                    super.writePort(port, data, cycleStamp);
                    break;
            }
        } else
            super.writePort(port, data, cycleStamp);

        // Runs after every port write, in either mode.
        cartridgeEnabled = true;
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public int execute(int cycles) {
        int executed = super.execute(cycles);
        if (gearToGear != null)
            gearToGear.update(cycles - executed);
        return executed;
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public void shutdown() {
        super.shutdown();
        if (gearToGear != null)
            gearToGear.shutdown();
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public String palAddressToString (int address) {
        // The address is split into 32-byte pages: address 0x25 gives page 1, offset 5, which
        // prints as "PAL1:05".
        return String.format("PAL%X:%02X", address / 32, address & 0x1F);
    }

    /**
     * {@inheritDoc}
     */

    @Override
	public int[] getErrorCodes() {
        return ERROR_CODES;
    }
}
