/*
 * Checks how Z80MessageParser decodes debug messages placed after an "ld d,d" marker. It uses a
 * DebuggableSystem proxy that answers only the PC, byte peeks and register values. There are two
 * message forms: inline text, and printf-style text whose format is at hl and whose arguments are
 * at de.
 */
package messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import platform.debugger.messages.Z80MessageHandler;

import system.DebuggableSystem;

class Z80MessageParserTest {
	private final int[] memory = new int[0x10000];
	private final int[] registers = new int[8];

	/** A system with PC at $0200 (the jr after "ld d,d"), hl = registers[2], de = registers[1]. */
	private DebuggableSystem system() {
		// Any other method called on the proxy throws, so the parser may use only these three.
		return (DebuggableSystem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DebuggableSystem.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getPC": return 0x200;
						case "peekByte": return memory[(Integer) args[0] & 0xFFFF];
						case "getRegisterValue": return registers[(Integer) args[0]];
						default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private void poke(int address, int... bytes) {
		for (int b : bytes) memory[address++] = b;
	}

	private void pokeString(int address, String s) {
		for (char c : s.toCharArray()) memory[address++] = c;
	}

	@Test
	void inlineMessage() {
		// ld d,d / jr end / dw $6464 / dw 0 / db "Hello!" / end:
		poke(0x1FF, 0x52, 0x18, 10, 0x64, 0x64, 0, 0);
		pokeString(0x206, "Hello!");
		assertEquals("Hello!\n", Z80MessageParser.parseMessage(system()));
	}

	@Test
	void printfMessage() {
		// The word after $6464 is $0200 here, not 0, and the jr skips just those three words.
		poke(0x1FF, 0x52, 0x18, 4, 0x64, 0x64, 0x00, 0x02);
		registers[2] = 0xC000;
		registers[1] = 0xC100;
		pokeString(0xC000, "a=%d s=%s h=%04x %hu%%");
		// Little-endian arguments: $FFFE prints as -2, $C200 points to "ok", $002A prints as 002a
		// and $FF as 255.
		poke(0xC100, 0xFE, 0xFF, 0x00, 0xC2, 0x2A, 0x00, 0xFF);
		pokeString(0xC200, "ok");
		assertEquals("a=-2 s=ok h=002a 255%", Z80MessageParser.parseMessage(system()));
		pokeString(0xC000, "x%q\0");
		// An unknown specifier produces an error string instead of an exception.
		assertEquals("Unsupported format specifier 'q' encountered at position 2 in \"x%q\"", Z80MessageParser.parseMessage(system()));
		pokeString(0xC000, "%018llx %6b\0");
		poke(0xC100, 1, 2, 3, 4, 5, 6, 7, 8, 5, 0);
		// %018llx takes eight bytes (0x0807060504030201, zero-padded to 18 digits), and %6b prints
		// 5 in binary in a field of 6.
		assertEquals("000807060504030201    101", Z80MessageParser.parseMessage(system()));
	}

	@Test
	void semicolonBeforeAPlaceholderIsPlainText() {
		// A semicolon before the placeholder stays as plain text.
		assertEquals("a;b 01", Z80MessageHandler.getInstance().handleMessage(system(), "a;b %1%"));
	}
}
