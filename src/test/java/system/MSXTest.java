package system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.cartridge.MSXCartridge;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import msx.MSXDiskTest;
import msx.MSXKeyboard;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.DisplayWindow;
import platform.SoundOutput;

/**
 * Runs small cartridges on C-BIOS (Debian's cbios package), put together as the README tells:
 * cbios_msx1.rom and cbios_msx2.rom are each the main ROM followed by the logo ROM.
 */
class MSXTest {

	private static final File CBIOS = new File("/usr/share/cbios");
	private static final int RESULT = 0xE000;

	/*
	 * Shows a picture (SCREEN 2 on MSX1, SCREEN 5 on MSX2), plays PSG channel A and SCC channel 1
	 * and reads keyboard line 2 after each VDP interrupt. Assembled with sdasz80:
	 *
	 *	.db 0x41,0x42 / .dw init / .dw 0,0,0 / .ds 6
	 * init: di
	 *	in a,(0xA8) / ld b,a / and #0x0C / add a,a / add a,a / ld c,a	; page 2 gets
	 *	ld a,b / and #0xCF / or c / out (0xA8),a			; the slot of page 1
	 *	ld a,#0x3F / ld (0x9000),a					; Konami SCC mapper, SCC on
	 *	ld a,#5 / ld (0xB000),a / ld a,(0xA000) / ld (RESULT+0),a	; bank 5 at 0xA000
	 *	in a,(0xA8) / ld (RESULT+1),a
	 *	ld hl,#0x9800 / ld b,#16 / w1: ld (hl),#0x7F / inc hl / djnz w1	; SCC square wave
	 *	ld b,#16 / w2: ld (hl),#0x80 / inc hl / djnz w2
	 *	xor a / ld (0x9880),a / inc a / ld (0x9881),a			; period 0x100
	 *	ld a,#15 / ld (0x988A),a / ld a,#1 / ld (0x988F),a		; volume, enable
	 *	xor a / ld e,#0x80 / call 0x0093 / ld a,#1 / ld e,#0 / call 0x0093	; WRTPSG: tone A,
	 *	ld a,#8 / ld e,#15 / call 0x0093 / ld a,#7 / ld e,#0xBE / call 0x0093	; volume, mixer
	 *	ld a,(0x002D) / or a / jr nz,msx2
	 *	ld a,#2 / call 0x005F						; CHGMOD
	 *	ld hl,#0x0000 / ld bc,#0x1800 / ld a,#0xF0 / call 0x0056	; FILVRM patterns
	 *	ld hl,#0x2000 / ld bc,#0x1800 / ld a,#0x4F / call 0x0056 / jr shown	; colours 4 on 15
	 * msx2: ld a,#5 / call 0x005F / ld hl,#0 / ld bc,#0x6A00 / ld a,#0x4F / call 0x0056
	 * shown: ei
	 * loop: halt / di / in a,(0xAA) / and #0xF0 / or #2 / out (0xAA),a
	 *	in a,(0xA9) / ld (RESULT+2),a / ei / jr loop
	 */
	private static final String PICTURE_SOUND_KEYBOARD =
			"41421040000000000000000000000000f3dba847e60c87874f78e6cfb1d3a83e3f3200903e053200b03a00a03200e0db"
			+ "a83201e02100980610367f2310fb061036802310fbaf3280983c3281983e0f328a983e01328f98af1e80cd93003e011e"
			+ "00cd93003e081e0fcd93003e071ebecd93003a2d00b7201d3e02cd5f002100000100183ef0cd56002100200100183e4f"
			+ "cd560018103e05cd5f0021000001006a3e4fcd5600fb76f3dbaae6f0f602d3aadba93202e0fb18ee";

	/*
	 * Calls the disk ROM in slot 3-1 through CALSLT (0x001C, IY = 0x8700):
	 *	xor a / ld b,a / ld c,#0xF9 / ld hl,#0xE200 / ix=0x4013 call	; DSKCHG, B to RESULT+0
	 *	xor a / ld b,#0xF9 / ld c,b / ld hl,#0xE200 / ix=0x4016 call	; GETDPB
	 *	xor a / ld b,#2 / ld c,#0xF9 / ld de,#14 / ld hl,#0xE400 / ix=0x4010 call	; PHYDIO read
	 *	push af / pop bc / ld (RESULT+1),bc / ld a,#0x55 / ld (RESULT+3),a / end: jr end
	 */
	private static final String DISK_CALLS =
			"41421040000000000000000000000000f3af470ef92100e2fd210087dd211340cd1c00783200e0af06f9482100e2fd21"
			+ "0087dd211640cd1c00af06020ef9110e002100e4fd210087dd211040cd1c00f5c1ed4301e03e553203e018fe";

	@TempDir
	static Path dir;

	@BeforeAll
	static void putBIOSinPlace() throws Exception {
		Assumptions.assumeTrue(CBIOS.isDirectory(), "Debian's cbios package is not installed");
		concatenate("cbios_msx1.rom", "cbios_main_msx1.rom", "cbios_logo_msx1.rom");
		concatenate("cbios_msx2.rom", "cbios_main_msx2.rom", "cbios_logo_msx2.rom");
		concatenate("cbios_sub.rom", "cbios_sub.rom");
	}

	private static void concatenate(String name, String... parts) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String part : parts)
			out.write(Files.readAllBytes(new File(CBIOS, part).toPath()));
		Files.write(dir.resolve(name), out.toByteArray());
	}

	private static byte[] hex(String hex) {
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String writeROM(String name, String program, int size) throws Exception {
		// Each further 8K bank starts with its number, so the mapped bank can be read
		final byte[] rom = new byte[size];
		for (int bank = 1; bank < size / 0x2000; bank++)
			rom[bank * 0x2000] = (byte) bank;
		final byte[] code = hex(program);
		System.arraycopy(code, 0, rom, 0, code.length);
		final Path path = dir.resolve(name);
		Files.write(path, rom);
		return path.toString();
	}

	private final Set<Integer> keysDown = new HashSet<>();
	private final int[] minAmplitudes = new int[16];
	private final int[] maxAmplitudes = new int[16];
	private DisplayWindow displayWindow;

	/**
	 * Builds an MSX the way the program does, with the keyboard plugged in.
	 */
	private MSX createMSX(boolean msx2) {
		displayWindow = new DisplayWindow();
		final MSXDisplayWindow window = new MSXDisplayWindow(displayWindow);
		final MSXSoundOutput soundOutput = new MSXSoundOutput("MSX", 44100, 2048, 2);
		// Without samples to play, the emulation is not held to real time
		soundOutput.setSoundEnabled(false);
		soundOutput.addAmplitudeListener(new SoundOutput.AmplitudeListener() {
			@Override
			public void amplitudeChanged(int channel, boolean right, int value) {
				minAmplitudes[channel] = Math.min(minAmplitudes[channel], value);
				maxAmplitudes[channel] = Math.max(maxAmplitudes[channel], value);
			}

			@Override
			public void boundsChanged() {
			}
		});
		final MSX msx = new MSX(false, window, soundOutput, 1, msx2);
		msx.plugInInputDevice(0, new MSXKeyboard(keysDown::contains));
		msx.setBIOS(dir.resolve(msx2 ? "cbios_msx2.rom" : "cbios_msx1.rom").toString());
		msx.setSubROM(dir.resolve("cbios_sub.rom").toString());
		return msx;
	}

	private static void runFrames(MSX msx, int frames) {
		int left = 0;
		for (int i = 0; i < frames; i++)
			left = msx.execute(msx.getCyclesPerFrame() + left);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void aCartridgeShowsItsPictureAndPlaysOnMSX1AndMSX2(boolean msx2) throws Exception {
		final MSX msx = createMSX(msx2);
		msx.insertCartridge(new MSXCartridge(writeROM("picture.rom", PICTURE_SOUND_KEYBOARD, 0x20000), null));
		runFrames(msx, 300);

		// The cartridge in slot 1 selected itself for page 2 and mapped bank 5 to 0xA000
		assertEquals(5, msx.peekByte(RESULT));
		assertEquals(1, (msx.peekByte(RESULT + 1) >> 2) & 3);
		assertEquals(1, (msx.peekByte(RESULT + 1) >> 4) & 3);
		assertEquals("Konami8scc Mapper", msx.getMapperName());

		// SCREEN 2 shows 4 pixels of colour 4, then 4 of colour 15; SCREEN 5 alternates each pixel
		final int y = 100;
		final int x0 = 80;
		final Set<Integer> colors = new HashSet<>();
		int changes = 0;
		for (int x = x0; x < x0 + 128; x++) {
			colors.add(displayWindow.getColorDirect(x, y));
			if (displayWindow.getColorDirect(x + 1, y) != displayWindow.getColorDirect(x, y))
				changes++;
		}
		// Colour 4 is the TMS9918A's blue on MSX1 and C-BIOS's palette entry (1, 1, 7) on MSX2
		final int blue = msx2 ? DisplayWindow.toPlatformColor(36, 36, 255) : DisplayWindow.toPlatformColor(84, 85, 237);
		assertEquals(Set.of(blue, DisplayWindow.toPlatformColor(255, 255, 255)), colors);
		assertEquals(msx2 ? 128 : 32, changes);

		// C-BIOS counts the VDP interrupts in JIFFY
		final int jiffy = msx.peekByte(0xFC9E);
		runFrames(msx, 10);
		assertEquals((jiffy + 10) & 0xFF, msx.peekByte(0xFC9E));

		// PSG channel A makes a square wave of one polarity, SCC channel 1 one of both
		final int psgA = msx.soundOutput.getChannelNames().length - 8;
		assertTrue(maxAmplitudes[psgA] > 1000);
		assertEquals(0, maxAmplitudes[psgA + 1]);
		assertTrue(minAmplitudes[psgA + 3] < -1000 && maxAmplitudes[psgA + 3] > 1000);
		assertEquals(0, maxAmplitudes[psgA + 4]);

		// Keyboard line 2 holds A in bit 6
		assertEquals(0xFF, msx.peekByte(RESULT + 2));
		keysDown.add(KeyEvent.VK_A);
		runFrames(msx, 2);
		assertEquals(0xBF, msx.peekByte(RESULT + 2));
		keysDown.clear();
		runFrames(msx, 2);
		assertEquals(0xFF, msx.peekByte(RESULT + 2));
	}

	@Test
	void theDiskROMsCallsAreAnsweredFromTheDiskInDriveA() throws Exception {
		final MSX msx = createMSX(false);
		msx.setDiskROM(new File(CBIOS, "cbios_disk.rom").getPath());
		msx.insertCartridge(new MSXCartridge(writeROM("disk.rom", DISK_CALLS, 0x4000), null));
		final int[] image = MSXDiskTest.makeImage();
		final byte[] bytes = new byte[image.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) image[i];
		Files.write(dir.resolve("disk.dsk"), bytes);
		msx.insertDisk(0, dir.resolve("disk.dsk").toString());
		runFrames(msx, 300);

		assertEquals(0x55, msx.peekByte(RESULT + 3));
		// DSKCHG: changed
		assertEquals(0xFF, msx.peekByte(RESULT));
		// GETDPB: the parameters of a 720 KB disk
		final int[] dpb = new int[18];
		for (int i = 0; i < dpb.length; i++)
			dpb[i] = msx.peekByte(0xE201 + i);
		assertArrayEquals(new int[] {0xF9, 0x00, 0x02, 0x0F, 0x04, 0x01, 0x02, 0x01, 0x00, 0x02, 0x70, 0x0E, 0x00, 0xCA, 0x02, 0x03, 0x07, 0x00}, dpb);
		// PHYDIO: no carry, no sectors left, and the file's first 1024 bytes in RAM
		assertEquals(0, msx.peekByte(RESULT + 1) & 1);
		assertEquals(0, msx.peekByte(RESULT + 2));
		for (int i = 0; i < 1024; i++)
			assertEquals(i & 0xFF, msx.peekByte(0xE400 + i));
	}

	@Test
	void writesToTheMSXAudioPortsWithoutMSXAudioLeaveTheMemoryMapperAlone() throws Exception {
		final MSX msx = createMSX(true);
		msx.insertCartridge(new MSXCartridge(writeROM("empty.rom", "", 0x4000), null));
		final int page0 = msx.readPort(0xFC, 0), page1 = msx.readPort(0xFD, 0);
		msx.writePort(0xC0, page0 ^ 1, 0);
		msx.writePort(0xC1, page1 ^ 1, 0);
		assertEquals(page0, msx.readPort(0xFC, 0));
		assertEquals(page1, msx.readPort(0xFD, 0));
	}

	@Test
	void theDebuggerWritesToTheSRAMThatACartridgeMapped() throws Exception {
		final MSX msx = createMSX(false);
		// puts page 2 on its slot and maps the SRAM of the ASCII16 mapper there:
		// (the slot setup of PICTURE_SOUND_KEYBOARD) / ld a,#0x10 / ld (0x7000),a / ld (0x7000),a / jr .
		msx.insertCartridge(new MSXCartridge(writeROM("sram.rom", "41421040000000000000000000000000f3dba847e60c87874f78e6cfb1d3a83e1032007032007018fe", 0x20000), null));
		runFrames(msx, 300);
		assertTrue(msx.isSRAMaddress(0x8900));
		msx.setByte(0x8900, msx.getBank(0x8900), 0x55);
		assertEquals(0x55, msx.getSRAM()[0x100]);
	}
}
