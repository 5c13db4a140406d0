/*
 * Extends the GameBoy emulator with the color model's hardware. It adds WRAM banks switched
 * through SVBK, VRAM banks, the KEY1 double-speed switch, HDMA transfers and 64 bytes each of
 * background and object palette memory. When the boot ROM is disabled, register 0x4C decides
 * whether the machine stays in color mode or switches to compatibility (dmgMode). In double speed,
 * counters passed to the LCD, DMA, events and halt handling are halved, so those parts keep their
 * normal-speed timing. The debugger helpers turn banked addresses into "bank:address" labels, and
 * the saved state adds regSVBK, doubleSpeed and dmgMode.
 */
package system;

import components.OutputListener;
import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.input.ButtonInputProvider;
import components.sound.GBCSoundController;
import components.sound.GBSoundController;
import components.video.GBCLCDController;
import components.video.GBLCDController;

import events.Event;
import events.EventType;
import events.systems.GameBoyColorEventTypes;
import events.systems.GameBoyEventTypes;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;

import network.Network;

import output.GBDisplayWindow;
import output.GBSoundOutput;

public class GameBoyColor extends GameBoy
{
	/**
	 * Bank selected for D000–DFFF. Each assignment in this class clamps it to 1..7, so bank 0 is
	 * never selected there. Writing 0 to SVBK yields bank 1, and writing 0x0A yields bank 2.
	 */
	protected int regSVBK;						// FF70, only bits 0-2
	/**
	 * Toggled only by handleStop and restored by reset and setState. executeOnce briefly swaps it
	 * back to the pre-instruction value while timers and the LCD advance.
	 */
	protected boolean doubleSpeed;
	/**
	 * Set once the boot ROM is disabled, from bits 2–3 of register 0x4C. When true, writes to
	 * KEY1, RP, SVBK and 0x74 are ignored.
	 */
	protected boolean dmgMode;
	
	
	private static GBCartridge emuliciousBootROM;
	
	public GameBoyColor(GBDisplayWindow display, ButtonInputProvider buttons, GBSoundOutput sound, Network network)
	{
		// Defaults mirrorWRAM to false.
		this(display, buttons, sound, network, false);
	}
	
	public GameBoyColor(GBDisplayWindow display, ButtonInputProvider buttons, GBSoundOutput sound, Network network, boolean mirrorWRAM)
	{
		// The 32768-entry array gives 8 banks of 4096, enough for the banked index regSVBK << 12 |
		// offset to reach 0x7FFF.
		super(display, buttons, sound, network, new int[32768], mirrorWRAM);
	}
	
	@Override
	protected void init(GBDisplayWindow display, ButtonInputProvider buttons, GBSoundOutput sound, Network network)
	{
		// The color LCD and sound controllers are assigned before super.init runs. The field is
		// written through this.sound because the parameter named sound shadows it.
		lcd = new GBCLCDController();
		this.sound = new GBCSoundController();
		lcd.addOutputListener(new OutputListener()
		{
			@Override
			public void outputAvailable(int type, int value, int d)
			{
				// Even palette-data addresses start a two-byte color entry, so addr / 2 is the
				// entry number. For example, address 0x0A reports entry 5.
				if (type == 1114120)
				{
					int addr = value & 0x7F;
					if ((addr & 1) == 0)
						firePalettesWrite(addr / 2, value >> 16, (value >> 8) & 0xFF);
				}
				else if (type == 1114121)
				{
					int addr = value & 0x7F;
					// Splits the palette address into a color within the palette and a palette
					// number. For 0x0B, (0x0B >> 1) & 3 = 1 and 0x0B >> 3 = 1.
					display.updateColor(addr >> 1 & 3, addr >> 3);
				}
				else if (type == 0x55)
				{
					// The CPU is charged for the transfer only when initiateHDMA reports that it
					// started.
					if (((GBCLCDController) lcd).initiateHDMA(memory, GameBoyColor.this))
					{
						// Bit 7 clear: general purpose DMA of all blocks at once
						int duration = 32 * ((value & 0x80) == 0 ? value + 1 : 1);
						// Worked example: value 0x03 gives 32 * 4 = 128 plus 4, so 132 cycles are
						// removed. In double speed it is 4 + 256 = 260.
						cpu.reduceCycleCount(4 + duration * (doubleSpeed ? 2 : 1));
					}
				}
			}
		});
		super.init(display, buttons, sound, network);
	}
	
	@Override
	protected void writePort(int port, int value, int counter, GBDisplayWindow display, Network network)
	{
		switch (port)
		{
		case 0x4C:
			// Register 0x4C is writable only while the boot ROM is mapped; later writes are
			// dropped.
			if (isBootROMenabled())
				memory[port] = value;
			break;
		case 0x4D:
			// Bit 0 stores the requested switch and the other bits reflect the current speed.
			// Writing 1 in normal speed stores 0x7F, which handleStop then acts on.
			if (!dmgMode)
				memory[port] = (doubleSpeed ? 0xFE : 0x7E) | (value & 1);
			break;
		case 0x4F:
		case 0x51:
		case 0x52:
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
			// These color LCD and HDMA registers are stored and forwarded to the LCD controller in
			// one step.
			memory[port] = value;
			// Pass to LCD controller
			lcdProcessInput(port, value, counter);
			break;
		case 0x56:
			if (!dmgMode)
				memory[port] = (isInfraredRead() ? 0x00 : 0x02) | value | 0x3C;
			break;
		// Same masking as pokeByte for 0xFF70: the low 3 bits select the bank, with 0 treated as
		// 1.
		case 0x70: if (!dmgMode) { this.regSVBK = Math.max(1,  value & 0x7); memory[port] = 0xF8 | value; } break;
		case 0x74:
			// In dmgMode, 0x74 is ignored. Otherwise the case falls through to the plain store
			// used for 0x72 and 0x73.
			if (dmgMode) break;
		case 0x72:
		case 0x73:
			memory[port] = value; break;
		// Bits 0–3 and 7 read back as 1 whatever is written.
		case 0x75: memory[port] = value | 0x8F; break;
		default:
			break;
		}
		
		// Every port, including those handled above, is still passed to the inherited handler.
		super.writePort(port, value, counter, display, network);
	}
	
	@Override
	protected void lcdProcessInput(int port, int value, int counter)
	{
		// In double speed the counter runs at twice the LCD rate, so a counter of 1000 reaches the
		// LCD as 500.
		super.lcdProcessInput(port, value, doubleSpeed ? counter / 2 : counter);
	}
	
	private static boolean isInfraredRead()
	{
		return false;
	}
	
	@Override
	protected void onReadPort(int port, int counter)
	{
		switch (port)
		{
		case 0x69:
		// Palette data reads go straight to the LCD, with the counter converted to LCD time as in
		// lcdProcessInput.
		case 0x6B: lcd.readPort(port, doubleSpeed ? counter / 2 : counter); break;
		case 0x76:
		// calcNextSoundClock already halves its value in double speed, so no extra conversion is
		// needed here.
		case 0x77: memory[port] = sound.readPort(port, calcNextSoundClock()); break;
		default:
			// Only IF and the LCD-related register ranges get the halved counter. All other ports
			// keep the CPU counter.
			if (doubleSpeed && (port == 0x0F || (port >= 0x40 && port <= 0x4B) || (port >= 0x4F && port <= 0x6C)))
				super.onReadPort(port, counter / 2);
			else
				super.onReadPort(port, counter); break;
		}
	}
	
	@Override
	protected void doWriteByte(int address, int value, int counter)
	{
		// Memory writes reach components in normal-speed time, like port writes.
		super.doWriteByte(address, value, doubleSpeed ? counter / 2 : counter);
	}
	
	@Override
	protected int doReadByte(int address, int counter)
	{
		return super.doReadByte(address, doubleSpeed ? counter / 2 : counter);
	}
	
	@Override
	protected void disableBootROM()
	{
		super.disableBootROM();
		
		// Either of bits 2–3 of register 0x4C selects compatibility mode. For example, 0x04
		// selects it and 0x80 keeps color mode.
		this.dmgMode = (memory[0x4C] & 0xC) != 0;
		if (dmgMode)
		{
			// In compatibility mode these color-only registers read as 0xFF.
			memory[0x4D] = 0xFF;
			memory[0x56] = 0xFF;
			memory[0x70] = 0xFF;
			memory[0x74] = 0xFF;
		}
		
		((GBCLCDController) lcd).setMode(memory[0x4C]);
		// setMode has to receive the value before it is overwritten with 0xFF here.
		memory[0x4C] = 0xFF;
		
		// With the built-in image, entries 0x2000 through 0x2FFF of the array returned by getRAM()
		// are cleared; the end index of Arrays.fill is exclusive.
		if (isEmuliciousBootROM())
			Arrays.fill(getRAM(), 0x2000, 0x3000, 0);
	}
	
	@Override
	protected void handleStop()
	{
		// A speed switch has been prepared in KEY1
		if (!dmgMode && (memory[0x4D] & 1) != 0)
		{
			// A prepared speed switch consumes the STOP instead of the inherited stop handling.
			doubleSpeed = !doubleSpeed;
			// The rewrite clears the request bit and records the new speed in bit 7.
			memory[0x4D] = (doubleSpeed ? 0xFE : 0x7E);
			enterStopMode();
			// The LCD is advanced between entering and leaving stop mode.
			lcd.update(19446);
			leaveStopMode();
		}
		else
			super.handleStop();
	}
	
	@Override
	public void reset()
	{
		super.reset();
		// This starting counter is used only with the built-in boot ROM image.
		if (isEmuliciousBootROM())
			counter = 46536;
		
		memory[0x4C] = 0x00;
		
		memory[0x4D] = 0x7E;
		memory[0x55] = 0xFF;
		memory[0x56] = 0x3E;
		// Matches the clamp rule, so the D000 window starts at bank 1.
		this.regSVBK = 1;
		memory[0x70] = 0xF8;
		memory[0x72] = 0;
		memory[0x73] = 0;
		memory[0x74] = 0;
		memory[0x75] = 0x8F;
		memory[0x76] = 0;
		memory[0x77] = 0;
		
		doubleSpeed = false;
	}
	
	@Override
	protected boolean isEmuliciousBootROM()
	{
		// This is an identity comparison with the cached image, which is why
		// createEmuliciousBootROM returns the same instance on every call.
		return bootROM != null && bootROM == emuliciousBootROM;
	}
	
	public static GBCartridge createEmuliciousBootROM()
	{
		// The image is built once and cached in a static field.
		if (emuliciousBootROM != null) return emuliciousBootROM;
		// Hand-assembled CGB boot ROM image
		int[] data = new int[0x900];
		
		data[0] = 49;
		data[1] = 254;
		data[2] = 255;
		data[3] = 195;
		data[4] = 130;
		data[5] = 0;
		data[6] = 60;
		data[7] = 66;
		data[8] = 185;
		data[9] = 165;
		data[10] = 185;
		data[11] = 165;
		data[12] = 66;
		data[13] = 60;
		data[33] = 17;
		data[34] = 4;
		data[35] = 1;
		data[36] = 33;
		data[37] = 16;
		data[38] = 128;
		data[39] = 26;
		data[40] = 205;
		data[41] = 149;
		data[42] = 0;
		data[43] = 205;
		data[44] = 150;
		data[45] = 0;
		data[46] = 19;
		data[47] = 123;
		data[48] = 254;
		data[49] = 52;
		data[50] = 32;
		data[51] = 243;
		data[52] = 17;
		data[53] = 6;
		data[54] = 0;
		data[55] = 6;
		data[56] = 8;
		data[57] = 26;
		data[58] = 19;
		data[59] = 34;
		data[60] = 35;
		data[61] = 5;
		data[62] = 32;
		data[63] = 249;
		data[64] = 250;
		data[65] = 0;
		data[66] = 208;
		data[67] = 254;
		data[68] = 88;
		data[69] = 40;
		data[70] = 3;
		data[71] = 254;
		data[72] = 67;
		data[73] = 192;
		data[74] = 62;
		data[75] = 25;
		data[76] = 234;
		data[77] = 16;
		data[78] = 153;
		data[79] = 33;
		data[80] = 47;
		data[81] = 153;
		data[82] = 14;
		data[83] = 12;
		data[84] = 61;
		data[85] = 40;
		data[86] = 8;
		data[87] = 50;
		data[88] = 13;
		data[89] = 32;
		data[90] = 249;
		data[91] = 46;
		data[92] = 15;
		data[93] = 24;
		data[94] = 243;
		data[95] = 201;
		data[130] = 205;
		data[131] = 117;
		data[132] = 2;
		data[133] = 33;
		data[134] = 0;
		data[135] = 254;
		data[136] = 14;
		data[137] = 160;
		data[138] = 175;
		data[139] = 34;
		data[140] = 13;
		data[141] = 32;
		data[142] = 252;
		data[143] = 205;
		data[144] = 33;
		data[145] = 0;
		data[146] = 195;
		data[147] = 185;
		data[148] = 0;
		data[149] = 79;
		data[150] = 6;
		data[151] = 4;
		data[152] = 197;
		data[153] = 203;
		data[154] = 17;
		data[155] = 23;
		data[156] = 193;
		data[157] = 203;
		data[158] = 17;
		data[159] = 23;
		data[160] = 5;
		data[161] = 32;
		data[162] = 245;
		data[163] = 34;
		data[164] = 35;
		data[165] = 34;
		data[166] = 35;
		data[167] = 201;
		data[185] = 205;
		data[186] = 240;
		data[187] = 3;
		data[188] = 205;
		data[189] = 208;
		data[190] = 5;
		data[192] = 62;
		data[193] = 145;
		data[194] = 224;
		data[195] = 64;
		data[196] = 33;
		data[197] = 13;
		data[198] = 0;
		data[199] = 17;
		data[200] = 86;
		data[201] = 255;
		data[202] = 229;
		data[203] = 33;
		data[204] = 15;
		data[205] = 255;
		data[206] = 203;
		data[207] = 134;
		data[208] = 203;
		data[209] = 70;
		data[210] = 40;
		data[211] = 252;
		data[212] = 225;
		data[213] = 6;
		data[214] = 255;
		data[215] = 4;
		data[216] = 55;
		data[217] = 63;
		data[252] = 62;
		data[253] = 17;
		data[254] = 224;
		data[255] = 80;
		data[522] = 42;
		data[523] = 18;
		data[524] = 19;
		data[525] = 13;
		data[526] = 32;
		data[527] = 250;
		data[528] = 201;
		data[586] = 62;
		data[587] = 128;
		data[588] = 224;
		data[589] = 104;
		data[590] = 224;
		data[591] = 106;
		data[592] = 14;
		data[593] = 107;
		data[594] = 42;
		data[595] = 226;
		data[596] = 5;
		data[597] = 32;
		data[598] = 251;
		data[599] = 74;
		data[600] = 9;
		data[601] = 67;
		data[602] = 14;
		data[603] = 105;
		data[604] = 42;
		data[605] = 226;
		data[606] = 5;
		data[607] = 32;
		data[608] = 251;
		data[609] = 201;
		data[629] = 62;
		data[630] = 128;
		data[631] = 224;
		data[632] = 38;
		data[633] = 224;
		data[634] = 17;
		data[635] = 62;
		data[636] = 243;
		data[637] = 224;
		data[638] = 18;
		data[639] = 224;
		data[640] = 37;
		data[641] = 62;
		data[642] = 119;
		data[643] = 224;
		data[644] = 36;
		data[656] = 62;
		data[657] = 193;
		data[658] = 224;
		data[659] = 19;
		data[660] = 62;
		data[661] = 7;
		data[662] = 224;
		data[663] = 20;
		data[664] = 201;
		data[1141] = 33;
		data[1142] = 75;
		data[1143] = 1;
		data[1144] = 126;
		data[1145] = 254;
		data[1146] = 51;
		data[1147] = 32;
		data[1148] = 11;
		data[1149] = 46;
		data[1150] = 68;
		data[1151] = 30;
		data[1152] = 48;
		data[1153] = 42;
		data[1154] = 187;
		data[1155] = 32;
		data[1156] = 73;
		data[1157] = 28;
		data[1158] = 24;
		data[1159] = 4;
		data[1160] = 46;
		data[1161] = 75;
		data[1162] = 30;
		data[1163] = 1;
		data[1164] = 42;
		data[1165] = 187;
		data[1166] = 32;
		data[1167] = 62;
		data[1168] = 46;
		data[1169] = 52;
		data[1170] = 1;
		data[1171] = 16;
		data[1172] = 0;
		data[1173] = 42;
		data[1174] = 128;
		data[1175] = 71;
		data[1176] = 13;
		data[1177] = 32;
		data[1178] = 250;
		data[1179] = 234;
		data[1180] = 0;
		data[1181] = 208;
		data[1182] = 33;
		data[1183] = 199;
		data[1184] = 6;
		data[1185] = 14;
		data[1186] = 0;
		data[1187] = 42;
		data[1188] = 184;
		data[1189] = 40;
		data[1190] = 8;
		data[1191] = 12;
		data[1192] = 121;
		data[1193] = 254;
		data[1194] = 79;
		data[1195] = 32;
		data[1196] = 246;
		data[1197] = 24;
		data[1198] = 31;
		data[1199] = 121;
		data[1200] = 214;
		data[1201] = 65;
		data[1202] = 56;
		data[1203] = 28;
		data[1230] = 14;
		data[1231] = 0;
		data[1232] = 33;
		data[1233] = 51;
		data[1234] = 7;
		data[1235] = 6;
		data[1236] = 0;
		data[1237] = 9;
		data[1238] = 126;
		data[1239] = 230;
		data[1240] = 31;
		data[1241] = 234;
		data[1242] = 8;
		data[1243] = 208;
		data[1244] = 126;
		data[1245] = 230;
		data[1246] = 224;
		data[1247] = 7;
		data[1248] = 7;
		data[1249] = 7;
		data[1250] = 234;
		data[1251] = 11;
		data[1252] = 208;
		data[1253] = 205;
		data[1254] = 233;
		data[1255] = 4;
		data[1256] = 201;
		data[1257] = 17;
		data[1258] = 145;
		data[1259] = 7;
		data[1260] = 33;
		data[1261] = 0;
		data[1262] = 217;
		data[1263] = 250;
		data[1264] = 11;
		data[1265] = 208;
		data[1266] = 71;
		data[1267] = 14;
		data[1268] = 30;
		data[1269] = 203;
		data[1270] = 64;
		data[1271] = 32;
		data[1272] = 2;
		data[1273] = 19;
		data[1274] = 19;
		data[1275] = 26;
		data[1276] = 34;
		data[1277] = 32;
		data[1278] = 2;
		data[1279] = 27;
		data[1280] = 27;
		data[1281] = 203;
		data[1282] = 72;
		data[1283] = 32;
		data[1284] = 2;
		data[1285] = 19;
		data[1286] = 19;
		data[1287] = 26;
		data[1288] = 34;
		data[1289] = 19;
		data[1290] = 19;
		data[1291] = 32;
		data[1292] = 2;
		data[1293] = 27;
		data[1294] = 27;
		data[1295] = 203;
		data[1296] = 80;
		data[1297] = 40;
		data[1298] = 5;
		data[1299] = 27;
		data[1300] = 43;
		data[1301] = 26;
		data[1302] = 34;
		data[1303] = 19;
		data[1304] = 26;
		data[1305] = 34;
		data[1306] = 19;
		data[1307] = 13;
		data[1308] = 32;
		data[1309] = 215;
		data[1310] = 33;
		data[1311] = 0;
		data[1312] = 217;
		data[1313] = 17;
		data[1314] = 0;
		data[1315] = 218;
		data[1316] = 205;
		data[1317] = 100;
		data[1318] = 5;
		data[1319] = 201;
		data[1380] = 14;
		data[1381] = 96;
		data[1382] = 42;
		data[1383] = 229;
		data[1384] = 197;
		data[1385] = 33;
		data[1386] = 232;
		data[1387] = 7;
		data[1388] = 6;
		data[1389] = 0;
		data[1390] = 79;
		data[1391] = 9;
		data[1392] = 14;
		data[1393] = 8;
		data[1394] = 205;
		data[1395] = 10;
		data[1396] = 2;
		data[1397] = 193;
		data[1398] = 225;
		data[1399] = 13;
		data[1400] = 32;
		data[1401] = 236;
		data[1402] = 201;
		data[1403] = 250;
		data[1404] = 8;
		data[1405] = 208;
		data[1406] = 17;
		data[1407] = 24;
		data[1408] = 0;
		data[1409] = 60;
		data[1410] = 61;
		data[1411] = 40;
		data[1412] = 3;
		data[1413] = 25;
		data[1414] = 32;
		data[1415] = 250;
		data[1416] = 201;
		data[1491] = 250;
		data[1492] = 67;
		data[1493] = 1;
		data[1494] = 203;
		data[1495] = 127;
		data[1496] = 40;
		data[1497] = 4;
		data[1498] = 224;
		data[1499] = 76;
		data[1500] = 24;
		data[1501] = 40;
		data[1502] = 62;
		data[1503] = 4;
		data[1504] = 224;
		data[1505] = 76;
		data[1506] = 62;
		data[1507] = 1;
		data[1508] = 224;
		data[1509] = 108;
		data[1510] = 33;
		data[1511] = 0;
		data[1512] = 218;
		data[1513] = 205;
		data[1514] = 123;
		data[1515] = 5;
		data[1516] = 6;
		data[1517] = 16;
		data[1518] = 22;
		data[1519] = 0;
		data[1520] = 30;
		data[1521] = 8;
		data[1522] = 205;
		data[1523] = 74;
		data[1524] = 2;
		data[1541] = 201;
		data[1542] = 33;
		data[1543] = 18;
		data[1544] = 6;
		data[1545] = 6;
		data[1546] = 1;
		data[1547] = 22;
		data[1548] = 0;
		data[1549] = 30;
		data[1550] = 64;
		data[1551] = 195;
		data[1552] = 74;
		data[1553] = 2;
		data[1554] = 0;
		for (int i = 0; i < 64; i++)
			data[1555 + i] = (i & 1) != 0 ? 255 : 127;
		data[1735] = 0;
		data[1736] = 136;
		data[1737] = 22;
		data[1738] = 54;
		data[1739] = 209;
		data[1740] = 219;
		data[1741] = 242;
		data[1742] = 60;
		data[1743] = 140;
		data[1744] = 146;
		data[1745] = 61;
		data[1746] = 92;
		data[1747] = 88;
		data[1748] = 201;
		data[1749] = 62;
		data[1750] = 112;
		data[1751] = 29;
		data[1752] = 89;
		data[1753] = 105;
		data[1754] = 25;
		data[1755] = 53;
		data[1756] = 168;
		data[1757] = 20;
		data[1758] = 170;
		data[1759] = 117;
		data[1760] = 149;
		data[1761] = 153;
		data[1762] = 52;
		data[1763] = 111;
		data[1764] = 21;
		data[1765] = 255;
		data[1766] = 151;
		data[1767] = 75;
		data[1768] = 144;
		data[1769] = 23;
		data[1770] = 16;
		data[1771] = 57;
		data[1772] = 247;
		data[1773] = 246;
		data[1774] = 162;
		data[1775] = 73;
		data[1776] = 78;
		data[1777] = 67;
		data[1778] = 104;
		data[1779] = 224;
		data[1780] = 139;
		data[1781] = 240;
		data[1782] = 206;
		data[1783] = 12;
		data[1784] = 41;
		data[1785] = 232;
		data[1786] = 183;
		data[1787] = 134;
		data[1788] = 154;
		data[1789] = 82;
		data[1790] = 1;
		data[1791] = 157;
		data[1792] = 113;
		data[1793] = 156;
		data[1794] = 189;
		data[1795] = 93;
		data[1796] = 109;
		data[1797] = 103;
		data[1798] = 63;
		data[1799] = 107;
		data[1800] = 179;
		data[1801] = 70;
		data[1802] = 40;
		data[1803] = 165;
		data[1804] = 198;
		data[1805] = 211;
		data[1806] = 39;
		data[1807] = 97;
		data[1808] = 24;
		data[1809] = 102;
		data[1810] = 106;
		data[1811] = 191;
		data[1812] = 13;
		data[1813] = 244;
		data[1843] = 124;
		data[1844] = 8;
		data[1845] = 18;
		data[1846] = 163;
		data[1847] = 162;
		data[1848] = 7;
		data[1849] = 135;
		data[1850] = 75;
		data[1851] = 32;
		data[1852] = 18;
		data[1853] = 101;
		data[1854] = 168;
		data[1855] = 22;
		data[1856] = 169;
		data[1857] = 134;
		data[1858] = 177;
		data[1859] = 104;
		data[1860] = 160;
		data[1861] = 135;
		data[1862] = 102;
		data[1863] = 18;
		data[1864] = 161;
		data[1865] = 48;
		data[1866] = 60;
		data[1867] = 18;
		data[1868] = 133;
		data[1869] = 18;
		data[1870] = 100;
		data[1871] = 27;
		data[1872] = 7;
		data[1873] = 6;
		data[1874] = 111;
		data[1875] = 110;
		data[1876] = 110;
		data[1877] = 174;
		data[1878] = 175;
		data[1879] = 111;
		data[1880] = 178;
		data[1881] = 175;
		data[1882] = 178;
		data[1883] = 168;
		data[1884] = 171;
		data[1885] = 111;
		data[1886] = 175;
		data[1887] = 134;
		data[1888] = 174;
		data[1889] = 162;
		data[1890] = 162;
		data[1891] = 18;
		data[1892] = 175;
		data[1893] = 19;
		data[1894] = 18;
		data[1895] = 161;
		data[1896] = 110;
		data[1897] = 175;
		data[1898] = 175;
		data[1899] = 173;
		data[1900] = 6;
		data[1901] = 76;
		data[1902] = 110;
		data[1903] = 175;
		data[1904] = 175;
		data[1905] = 18;
		data[1906] = 124;
		data[1907] = 172;
		data[1908] = 168;
		data[1909] = 106;
		data[1910] = 110;
		data[1911] = 19;
		data[1912] = 160;
		data[1913] = 45;
		data[1914] = 168;
		data[1915] = 43;
		data[1916] = 172;
		data[1917] = 100;
		data[1918] = 172;
		data[1919] = 109;
		data[1920] = 135;
		data[1921] = 188;
		data[1922] = 96;
		data[1923] = 180;
		data[1924] = 19;
		data[1925] = 114;
		data[1926] = 124;
		data[1927] = 181;
		data[1928] = 174;
		data[1929] = 174;
		data[1930] = 124;
		data[1931] = 124;
		data[1932] = 101;
		data[1933] = 162;
		data[1934] = 108;
		data[1935] = 100;
		data[1936] = 133;
		data[1937] = 128;
		data[1938] = 176;
		data[1939] = 64;
		data[1940] = 136;
		data[1941] = 32;
		data[1942] = 104;
		data[1943] = 222;
		data[1944] = 0;
		data[1945] = 112;
		data[1946] = 222;
		data[1947] = 32;
		data[1948] = 120;
		data[1949] = 32;
		data[1950] = 32;
		data[1951] = 56;
		data[1952] = 32;
		data[1953] = 176;
		data[1954] = 144;
		data[1955] = 32;
		data[1956] = 176;
		data[1957] = 160;
		data[1958] = 224;
		data[1959] = 176;
		data[1960] = 192;
		data[1961] = 152;
		data[1962] = 182;
		data[1963] = 72;
		data[1964] = 128;
		data[1965] = 224;
		data[1966] = 80;
		data[1967] = 30;
		data[1968] = 30;
		data[1969] = 88;
		data[1970] = 32;
		data[1971] = 184;
		data[1972] = 224;
		data[1973] = 136;
		data[1974] = 176;
		data[1975] = 16;
		data[1976] = 32;
		data[1977] = 0;
		data[1978] = 16;
		data[1979] = 32;
		data[1980] = 224;
		data[1981] = 24;
		data[1982] = 224;
		data[1983] = 24;
		data[1984] = 0;
		data[1985] = 24;
		data[1986] = 224;
		data[1987] = 32;
		data[1988] = 168;
		data[1989] = 224;
		data[1990] = 32;
		data[1991] = 24;
		data[1992] = 224;
		data[1993] = 0;
		data[1994] = 32;
		data[1995] = 24;
		data[1996] = 216;
		data[1997] = 200;
		data[1998] = 24;
		data[1999] = 224;
		data[2000] = 0;
		data[2001] = 224;
		data[2002] = 64;
		data[2003] = 40;
		data[2004] = 40;
		data[2005] = 40;
		data[2006] = 24;
		data[2007] = 224;
		data[2008] = 96;
		data[2009] = 32;
		data[2010] = 24;
		data[2011] = 224;
		data[2012] = 0;
		data[2013] = 0;
		data[2014] = 8;
		data[2015] = 224;
		data[2016] = 24;
		data[2017] = 48;
		data[2018] = 208;
		data[2019] = 208;
		data[2020] = 208;
		data[2021] = 32;
		data[2022] = 224;
		data[2023] = 232;
		data[2024] = 255;
		data[2025] = 127;
		data[2026] = 191;
		data[2027] = 50;
		data[2028] = 208;
		data[2029] = 0;
		data[2030] = 0;
		data[2031] = 0;
		data[2032] = 159;
		data[2033] = 99;
		data[2034] = 121;
		data[2035] = 66;
		data[2036] = 176;
		data[2037] = 21;
		data[2038] = 203;
		data[2039] = 4;
		data[2040] = 255;
		data[2041] = 127;
		data[2042] = 49;
		data[2043] = 110;
		data[2044] = 74;
		data[2045] = 69;
		data[2046] = 0;
		data[2047] = 0;
		data[2048] = 255;
		data[2049] = 127;
		data[2050] = 239;
		data[2051] = 27;
		data[2052] = 0;
		data[2053] = 2;
		data[2054] = 0;
		data[2055] = 0;
		data[2056] = 255;
		data[2057] = 127;
		data[2058] = 31;
		data[2059] = 66;
		data[2060] = 242;
		data[2061] = 28;
		data[2062] = 0;
		data[2063] = 0;
		data[2064] = 255;
		data[2065] = 127;
		data[2066] = 148;
		data[2067] = 82;
		data[2068] = 74;
		data[2069] = 41;
		data[2070] = 0;
		data[2071] = 0;
		data[2072] = 255;
		data[2073] = 127;
		data[2074] = 255;
		data[2075] = 3;
		data[2076] = 47;
		data[2077] = 1;
		data[2078] = 0;
		data[2079] = 0;
		data[2080] = 255;
		data[2081] = 127;
		data[2082] = 239;
		data[2083] = 3;
		data[2084] = 214;
		data[2085] = 1;
		data[2086] = 0;
		data[2087] = 0;
		data[2088] = 255;
		data[2089] = 127;
		data[2090] = 181;
		data[2091] = 66;
		data[2092] = 200;
		data[2093] = 61;
		data[2094] = 0;
		data[2095] = 0;
		data[2096] = 116;
		data[2097] = 126;
		data[2098] = 255;
		data[2099] = 3;
		data[2100] = 128;
		data[2101] = 1;
		data[2102] = 0;
		data[2103] = 0;
		data[2104] = 255;
		data[2105] = 103;
		data[2106] = 172;
		data[2107] = 119;
		data[2108] = 19;
		data[2109] = 26;
		data[2110] = 107;
		data[2111] = 45;
		data[2112] = 214;
		data[2113] = 126;
		data[2114] = 255;
		data[2115] = 75;
		data[2116] = 117;
		data[2117] = 33;
		data[2118] = 0;
		data[2119] = 0;
		data[2120] = 255;
		data[2121] = 83;
		data[2122] = 95;
		data[2123] = 74;
		data[2124] = 82;
		data[2125] = 126;
		data[2126] = 0;
		data[2127] = 0;
		data[2128] = 255;
		data[2129] = 79;
		data[2130] = 210;
		data[2131] = 126;
		data[2132] = 76;
		data[2133] = 58;
		data[2134] = 224;
		data[2135] = 28;
		data[2136] = 237;
		data[2137] = 3;
		data[2138] = 255;
		data[2139] = 127;
		data[2140] = 95;
		data[2141] = 37;
		data[2142] = 0;
		data[2143] = 0;
		data[2144] = 106;
		data[2145] = 3;
		data[2146] = 31;
		data[2147] = 2;
		data[2148] = 255;
		data[2149] = 3;
		data[2150] = 255;
		data[2151] = 127;
		data[2152] = 255;
		data[2153] = 127;
		data[2154] = 223;
		data[2155] = 1;
		data[2156] = 18;
		data[2157] = 1;
		data[2158] = 0;
		data[2159] = 0;
		data[2160] = 31;
		data[2161] = 35;
		data[2162] = 95;
		data[2163] = 3;
		data[2164] = 242;
		data[2165] = 0;
		data[2166] = 9;
		data[2167] = 0;
		data[2168] = 255;
		data[2169] = 127;
		data[2170] = 234;
		data[2171] = 3;
		data[2172] = 31;
		data[2173] = 1;
		data[2174] = 0;
		data[2175] = 0;
		data[2176] = 159;
		data[2177] = 41;
		data[2178] = 26;
		data[2179] = 0;
		data[2180] = 12;
		data[2181] = 0;
		data[2182] = 0;
		data[2183] = 0;
		data[2184] = 255;
		data[2185] = 127;
		data[2186] = 127;
		data[2187] = 2;
		data[2188] = 31;
		data[2189] = 0;
		data[2190] = 0;
		data[2191] = 0;
		data[2192] = 255;
		data[2193] = 127;
		data[2194] = 224;
		data[2195] = 3;
		data[2196] = 6;
		data[2197] = 2;
		data[2198] = 32;
		data[2199] = 1;
		data[2200] = 255;
		data[2201] = 127;
		data[2202] = 235;
		data[2203] = 126;
		data[2204] = 31;
		data[2205] = 0;
		data[2206] = 0;
		data[2207] = 124;
		data[2208] = 255;
		data[2209] = 127;
		data[2210] = 255;
		data[2211] = 63;
		data[2212] = 0;
		data[2213] = 126;
		data[2214] = 31;
		data[2215] = 0;
		data[2216] = 255;
		data[2217] = 127;
		data[2218] = 255;
		data[2219] = 3;
		data[2220] = 31;
		data[2221] = 0;
		data[2222] = 0;
		data[2223] = 0;
		data[2224] = 255;
		data[2225] = 3;
		data[2226] = 31;
		data[2227] = 0;
		data[2228] = 12;
		data[2229] = 0;
		data[2230] = 0;
		data[2231] = 0;
		data[2232] = 255;
		data[2233] = 127;
		data[2234] = 63;
		data[2235] = 3;
		data[2236] = 147;
		data[2237] = 1;
		data[2238] = 0;
		data[2239] = 0;
		data[2240] = 0;
		data[2241] = 0;
		data[2242] = 0;
		data[2243] = 66;
		data[2244] = 127;
		data[2245] = 3;
		data[2246] = 255;
		data[2247] = 127;
		data[2248] = 255;
		data[2249] = 127;
		data[2250] = 140;
		data[2251] = 126;
		data[2252] = 0;
		data[2253] = 124;
		data[2254] = 0;
		data[2255] = 0;
		data[2256] = 255;
		data[2257] = 127;
		data[2258] = 239;
		data[2259] = 27;
		data[2260] = 128;
		data[2261] = 97;
		data[2262] = 0;
		data[2263] = 0;
		
		// Caches the cartridge so later calls and isEmuliciousBootROM see the same instance.
		return emuliciousBootROM = new GBCartridge(data);
	}
	
	@Override
	protected int readWRAM(int addr, int counter)
	{
		// Only the upper 4 KiB of the 8 KiB window is banked. For example, with regSVBK 3, address
		// 0xD123 masks to 0x1123 and reads index 0x3123.
		if ((addr & 0x1FFF) >= 0x1000)
		{
			// Reading a never-written byte raises an error event, but only after the boot ROM is
			// disabled.
			if (!wramInitialized[regSVBK << 12 | addr & 0xFFF] && !isBootROMenabled())
				fireErrorOccurred(-1, addr);
			// A read is logged with -1 as the new value.
			addEvent(GameBoyEventTypes.WRAM, wram[regSVBK << 12 | addr & 0xFFF], -1, counter, regSVBK << 12 | addr & 0xFFF);
			
			return wram[regSVBK << 12 | addr & 0xFFF];
		}
		return super.readWRAM(addr, counter);
	}
	
	@Override
	protected int doReadWRAM(int addr)
	{
		// Same bank mapping as readWRAM, but without the initialization check or an event.
		return (addr & 0x1FFF) >= 0x1000 ? wram[regSVBK << 12 | addr & 0xFFF] : super.doReadWRAM(addr);
	}
	
	@Override
	protected void writeWRAM(int addr, int value, int counter)
	{
		// addr is masked in place, so the inherited writer receives the 0x0000–0x1FFF offset.
		if ((addr &= 0x1FFF) >= 0x1000)
		{
			int realAddr = regSVBK << 12 | addr & 0xFFF;
			updateWRAMsource(realAddr);
			// Writes made while the boot ROM runs do not mark bytes as initialized, so later reads
			// of them still raise an error.
			if (!isBootROMenabled())
				wramInitialized[realAddr] = true;
			// The event reads the old value before it is overwritten, which is why it comes before
			// the store.
			addEvent(GameBoyEventTypes.WRAM, wram[realAddr], value, counter, realAddr);
			wram[realAddr] = value;
		}
		else
			super.writeWRAM(addr, value, counter);
	}
	
	@Override
	public int getRAMlength()
	{
		// In compatibility mode only 8192 bytes, banks 0 and 1, are reported.
		return dmgMode ? 8192 : super.getRAMlength();
	}
	
	@Override
	public int mapAddress(int gbcAddr)
	{
		if (isWRAMaddress(gbcAddr))
		{
			// Only D000–DFFF is banked. C000–CFFF falls through to the inherited mapping.
			if (gbcAddr >= 0xD000 && gbcAddr < 0xE000)
				return regSVBK << 12 | gbcAddr & 0xFFF;
		}
		else if (isVRAMaddress(gbcAddr))
			return ((GBCLCDController) lcd).getRegVBK() << 13 | gbcAddr & 0x1FFF;
		// For example, with VBK 1, address 0x8010 maps to 1 << 13 | 0x0010 = 0x2010.
		return super.mapAddress(gbcAddr);
	}
	
	@Override
	public int mapAddress(int gbcAddr, int bankNumber)
	{
		if (isWRAMaddress(gbcAddr))
		{
			if (gbcAddr >= 0xD000 && gbcAddr < 0xE000)
				return Math.max(0x1, bankNumber) << 12 | gbcAddr & 0xFFF;
		}
		else if (isVRAMaddress(gbcAddr))
			return bankNumber << 13 | gbcAddr & 0x1FFF;
		return super.mapAddress(gbcAddr, bankNumber);
	}
	
	@Override
	public int getNumberOfPaletteBytes()
	{
		// Each palette entry is two bytes, so 64 entries give 128 bytes. Indices 0–63 are
		// background and 64–127 are object.
		return getNumberOfPaletteEntries() * 2;
	}
	
	@Override
	public int getNumberOfPaletteEntries()
	{
		return 64;
	}
	
	@Override
	public int getPaletteByte(int index)
	{
		// Each palette is a long holding 8 bytes. index / 8 picks the palette and index & 7 picks
		// the byte. For index 70, that is object palette 0, byte 6, bits 48–55.
		long pal = index >= 64 ? lcd.getOBP((index - 64) / 8) : lcd.getBGP(0, index / 8);
		return (int) (pal >> (8 * (index & 7)) & 0xFF);
	}
	
	@Override
	public void setPaletteByte(int index, int palValue)
	{
		if (index >= 64)
		{
			int shift = 8 * (index & 7);
			long current = lcd.getOBP((index - 64) / 8);
			// Clears the target byte before ORing in the new one. palValue is ORed unmasked, so it
			// must be 0..255 to stay within its byte.
			current &= ~(0xffL << shift);
			
			lcd.setOBP((index - 64) / 8, current | (long) palValue << shift);
		}
		else
		{
			int shift = 8 * (index & 7);
			long current = lcd.getBGP(0, index / 8);
			current &= ~(0xffL << shift);
			
			lcd.setBGP(index / 8, current | (long) palValue << shift);
		}
	}
	
	@Override
	public String getPaletteName(int index)
	{
		// Only the first byte of each palette gets a name; the other bytes return null. For
		// example, index 72 is named OBP1.
		if ((index & 7) != 0)
			return null;
		if (index >= 64)
			return new StringBuilder("OBP").append((index - 64) / 8).toString();
		return new StringBuilder("BGP").append(index / 8).toString();
	}
	
	@Override
	public int getRAMvalue(int ramLoc)
	{
		// Addresses from 0xFF00 read the register page by their low byte. All others index wram
		// with the low 13 bits.
		return ramLoc >= 0xFF00 ? memory[ramLoc & 0xff] : wram[ramLoc & 0x1FFF];
	}
	
	/**
	 * Does an HDMA transfer of one 16-byte block.
	 * @param source The source address.
	 * @param dest The destination address.
	 * @param counter The current counter.
	 */
	public void doHDMA(int source, int dest, int counter)
	{
		// The byte at PC is captured once, before the loop, and used for the first unreadable
		// byte.
		int peekByteAtPC = peekByte(cpu.getPC());
		int remaining = 16;
		while (remaining-- > 0)
		{
			int value;
			
			// VRAM and addresses from E000 up cannot be read; the first byte is the one at PC, the rest are $FF
			if ((source < 0x8000 || source >= 0xA000) && source < 0xE000)
				value = doReadByte(source++, 0);
			else
				value = peekByteAtPC;
			
			// The destination is kept inside 0x8000–0x9FFF, so a block starting at 0x9FF8 wraps to
			// 0x8000 after 8 bytes.
			lcd.processWrite(0x8000 | dest++ & 0x1FFF, value, counter, true);
			peekByteAtPC = 0xFF;
			
			// Two counter ticks per byte make 32 for a 16-byte block, matching the 32 used in the
			// HDMA cycle charges.
			counter += 2;
		}
	}
	
	@Override
	protected void doDmaWrite(int value, int counter)
	{
		super.doDmaWrite(value, doubleSpeed ? counter / 2 : counter);
	}
	
	@Override
	public int execute(int cycles)
	{
		// Runs steps until the budget is used up or the machine enters stop. The return value is
		// the remaining budget, zero or negative unless stopped.
		do
			cycles = executeOnce(cycles);
		while (cycles > 0 && !isStopped());
		return cycles;
	}
	
	@Override
	public int executeOnce(int cycles)
	{
		if (isStopped())
			return Math.min(0, cycles - 4);
		
		boolean hdmaActive;
		
		do
		{
			boolean prevDoubleSpeed = doubleSpeed;
			hdmaActive = true;
			int count;
			
			// A pending HDMA block runs instead of a CPU instruction unless the CPU is halted. The
			// loop then repeats, so blocks and the next instruction run in one call.
			if (!cpu.isHalted() && ((GBCLCDController) lcd).continueHDMA(memory, this))
				count = 4 + 32 * (doubleSpeed ? 2 : 1);
			else
			{
				if (prevDoubleSpeed)
					count = cpu.execute(Math.min(Math.max(4, cycles), calcNextTimeout(lcd.getTimer() * 2)));
				else
					count = cpu.execute(Math.min(Math.max(4, cycles), calcNextTimeout(lcd.getTimer())));
				hdmaActive = false;
			}
			
			// Timers and LCD run at the speed that was active before the instruction
			boolean updDoubleSpeed = doubleSpeed;
			doubleSpeed = prevDoubleSpeed;
			
			// Timers and DMA receive the full count in CPU cycles.
			updateTimers(count);
			updateDMA(count);
			
			// The LCD, the cartridge and the budget are in normal-speed units. For example, 8 CPU
			// cycles in double speed advance them by 4.
			if (prevDoubleSpeed)
				count /= 2;
			cycles -= count;
			lcd.update(count);
			cartridge.update(count);
			
			// Restores the speed an executed STOP may have switched to.
			doubleSpeed = updDoubleSpeed;
			
			// With the LCD off, frames are still finished by elapsed cycles.
			if (!lcd.isLCDDisplayEnabled() && lcd.getCyclesSinceLastFrame() >= getCyclesPerFrame())
				frameFinished();
		}
		while (hdmaActive);
		
		return cycles;
	}
	
	@Override
	protected int getSerialBit()
	{
		if (dmgMode)
			return super.getSerialBit();
		// In color mode, setting bit 1 of register 0x02 shifts the inherited value right by 5.
		return super.getSerialBit() >> ((memory[0x02] >> 1 & 1) * 5);
	}
	
	@Override
	protected int getSoundBit()
	{
		// The value is doubled in double speed, the opposite of calcNextSoundClock, which halves
		// its value.
		return doubleSpeed ? super.getSoundBit() << 1 : super.getSoundBit();
	}
	
	@Override
	public int calcNextSoundClock()
	{
		return doubleSpeed ? super.calcNextSoundClock() >> 1 : super.calcNextSoundClock();
	}
	
	/**
	 * Returns <code>false</code> if a cartridge is inserted whose header fails the check; on an Analogue Pocket the
	 * inherited check is used, otherwise the header checksum and half of the logo are checked.
	 * @see #isAnaloguePocket()
	 */
	@Override
	protected boolean isCartridgeHeaderValid()
	{
		// With no cartridge inserted the header counts as valid.
		if (cartridge != null && !(isAnaloguePocket() ? super.isCartridgeHeaderValid() : cartridge.isHeaderChecksumValid() && cartridge.isHeaderLogoHalfValid()))
			return false;
		
		return true;
	}
	
	@Override
	public boolean isBootromAddress(int address)
	{
		// Adds 0x200–0x8FF on top of the inherited range, matching the 0x900-entry image.
		return super.isBootromAddress(address) || address >= 0x200 && address < 0x900;
	}
	
	@Override
	public int getBank(int address)
	{
		// Reports the live bank registers for banked windows; other addresses use the inherited
		// lookup.
		if ((address &= 0xFFFF) >= 0xD000 && address < 0xE000)
			return regSVBK;
		if (address >= 0x8000 && address < 0xA000)
			return ((GBCLCDController) lcd).getRegVBK();
		
		return super.getBank(address);
	}
	
	@Override
	public void setBank(int address, int value)
	{
		// Goes through pokeByte so the SVBK and VBK rules apply, including the bank 1 minimum and
		// the dmgMode check.
		if ((address &= 0xFFFF) >= 0xD000 && address < 0xE000)
			pokeByte(0xFF70, value);
		else if (address >= 0x8000 && address < 0xA000)
			pokeByte(0xFF4F, value);
		else
			super.setBank(address, value);
	}
	
	@Override
	public void pokeByte(int index, int value)
	{
		if (index == 0xFF70)
		{
			if (!dmgMode)
			{
				// Same clamp as the port write. In dmgMode the write is ignored entirely.
				regSVBK = Math.max(1, value & 0x7);
				memory[0x70] = 0xF8 | value;
			}
		}
		else super.pokeByte(index, value);
	}
	
	@Override
	public String cpuAddressToString(int addr)
	{
		if (addr >= 0x8000 && addr < 0xA000)
			return String.format("VRAM%X:%04X", ((GBCLCDController) lcd).getRegVBK(), addr);
		// The fixed bank is always labeled 0. For example, with regSVBK 2, 0xD123 is shown as
		// WRAM2:D123.
		if (addr >= 0xC000 && addr < 0xD000)
			return String.format("WRAM0:%04X", addr);
		if (addr >= 0xD000 && addr < 0xE000)
			return String.format("WRAM%X:%04X", regSVBK, addr);
		return super.cpuAddressToString(addr);
	}
	
	@Override
	public String virtualAddressToString(int extendedAddr)
	{
		// The bank is stored in bits 16 and up, as toVirtualAddress builds it.
		int addr = extendedAddr & 0xFFFF;
		if (addr >= 0x8000 && addr < 0xA000)
			return String.format("VRAM%X:%04X", extendedAddr >> 16, addr);
		if (addr >= 0xD000 && addr < 0xE000)
			return String.format("WRAM%X:%04X", extendedAddr >> 16, addr);
		return super.virtualAddressToString(extendedAddr);
	}
	
	@Override
	public int toVirtualAddress(int addr)
	{
		// For example, with VBK 1, 0x8123 becomes 0x18123, which virtualAddressToString shows as
		// VRAM1:8123.
		if (addr >= 0x8000 && addr < 0xA000)
			return ((GBCLCDController) lcd).getRegVBK() << 16 | addr;
		if (addr >= 0xD000 && addr < 0xE000)
			return regSVBK << 16 | addr;
		return super.toVirtualAddress(addr);
	}
	
	@Override
	public String ramAddressToString(int addr)
	{
		if (addr < 0x1000)
			return String.format("0:%04X", 0xC000 | addr);
		// RAM offset 0x3123 is shown as 3:D123.
		return String.format("%X:%04X", addr / 0x1000, 0xD000 | addr & 0xFFF);
	}
	
	@Override
	public String vramAddressToString(int addr)
	{
		// VRAM offset 0x2010 is shown as 1:8010.
		return String.format("%X:%04X", addr / 0x2000, 0x8000 | addr & 0x1FFF);
	}
	
	@Override
	public String palAddressToString(int index)
	{
		if (index < 64)
			return String.format("BGP%X:%X", index / 8, index & 7);
		// (index / 8) & 7 restarts numbering for objects, so 70 is shown as OBP0:6.
		return String.format("OBP%X:%X", index / 8 & 7, index & 7);
	}
	
	@Override
	public String getMemoryName(int address)
	{
		switch (address)
		{
		case 0xFF70: return "SVBK";
		case 0xFF4D: return "KEY1";
		case 0xFF4F: return "VBK";
		case 0xFF51: return "HDMA1";
		case 0xFF52: return "HDMA2";
		case 0xFF53: return "HDMA3";
		case 0xFF54: return "HDMA4";
		case 0xFF55: return "HDMA5";
		case 0xFF56: return "RP";
		case 0xFF68: return "BCPS";
		case 0xFF69: return "BCPD";
		case 0xFF6A: return "OCPS";
		case 0xFF6B: return "OCPD";
		case 0xFF76: return "PCM12";
		case 0xFF77: return "PCM34";
		}
		return super.getMemoryName(address);
	}
	
	@Override
	protected GameBoyEventModel createGameBoyEventModel()
	{
		return new GameBoyColorEventModel();
	}
	
	@Override
	protected void handlePortEvent(int port, int oldValue, int value, int counter)
	{
		// Nothing is recorded unless an event model exists.
		if (eventModel == null)
			return;
		
		// Events are timestamped in normal-speed time, like the other halved counters.
		if (doubleSpeed)
			counter /= 2;
		
		GameBoyColorEventTypes msg = null;
		
		switch (port)
		{
		case 0x4F: msg = GameBoyColorEventTypes.VBK; break;
		case 0x68: msg = GameBoyColorEventTypes.BCPS; break;
		case 0x69: msg = GameBoyColorEventTypes.BCPD; break;
		case 0x6A: msg = GameBoyColorEventTypes.OCPS; break;
		case 0x6B: msg = GameBoyColorEventTypes.OCPD; break;
		case 0x51:
			// Source and destination are rebuilt with the new byte in place of the old one. For
			// example, with HDMA2 0x40, writing 0xC1 to HDMA1 records 0xC140.
			addEvent(GameBoyColorEventTypes.HDMA1, ((GBCLCDController) lcd).getRegHDMA1(), value, counter, value << 8 | ((GBCLCDController) lcd).getRegHDMA2());
			return;
		case 0x52:
			addEvent(GameBoyColorEventTypes.HDMA2, ((GBCLCDController) lcd).getRegHDMA2(), value, counter, ((GBCLCDController) lcd).getRegHDMA1() << 8 | value);
			return;
		case 0x53:
			addEvent(GameBoyColorEventTypes.HDMA3, ((GBCLCDController) lcd).getRegHDMA3(), value, counter, value << 8 | ((GBCLCDController) lcd).getRegHDMA4());
			return;
		case 0x54:
			addEvent(GameBoyColorEventTypes.HDMA4, ((GBCLCDController) lcd).getRegHDMA4(), value, counter, ((GBCLCDController) lcd).getRegHDMA3() << 8 | value);
			return;
		case 0x55:
			// Packs the source into the high 16 bits and the destination into the low 16, as
			// getDetails splits them.
			addEvent(GameBoyColorEventTypes.HDMA5, ((GBCLCDController) lcd).getRegHDMA5(), value, counter, ((GBCLCDController) lcd).getRegHDMA1() << 24 | ((GBCLCDController) lcd).getRegHDMA2() << 16 | ((GBCLCDController) lcd).getRegHDMA3() << 8 | ((GBCLCDController) lcd).getRegHDMA4());
			return;
		}
		
		if (msg != null)
			addEvent(msg, oldValue, value, counter);
		else
			super.handlePortEvent(port, oldValue, value, counter);
	}
	
	@Override
	protected void addHaltEvent(int pc, int counter)
	{
		// Halt events get the same double-speed counter conversion as port events.
		super.addHaltEvent(pc, doubleSpeed ? counter / 2 : counter);
	}
	
	@Override
	public State getState()
	{
		// All inherited getters delegate to this snapshot from the superclass.
		final State state = super.getState();
		return new UnmodifiableState()
		{
			@Override
			public State clone()
			{
				// clone() copies the values into a StateClone, which keeps them after the machine
				// changes.
				return new GameBoyColor.StateClone(this);
			}
			
			@Override
			public int[] getWRam()
			{
				return state.getWRam();
			}
			
			@Override
			public int[] getHRam()
			{
				return state.getHRam();
			}
			
			@Override
			public GBCartridge.State getCartridgeState()
			{
				return state.getCartridgeState();
			}
			
			@Override
			public LR35902.State getCPUstate()
			{
				return state.getCPUstate();
			}
			
			@Override
			public GBLCDController.State getLCDstate()
			{
				return state.getLCDstate();
			}
			
			@Override
			public GBSoundController.State getSoundState()
			{
				return state.getSoundState();
			}
			
			@Override
			public boolean isPrevSTATline()
			{
				return state.isPrevSTATline();
			}
			
			@Override
			public boolean isBootROMenabled()
			{
				return state.isBootROMenabled();
			}
			
			@Override
			public int getCounter()
			{
				return state.getCounter();
			}
			
			@Override
			public TIMAState getTimaState()
			{
				return state.getTimaState();
			}
			
			@Override
			public int getSerialCounter()
			{
				return state.getSerialCounter();
			}
			
			@Override
			public boolean isStopped()
			{
				return state.isStopped();
			}
			
			@Override
			public int getDmaCounter()
			{
				return state.getDmaCounter();
			}
			
			@Override
			public int getDmaSource()
			{
				return state.getDmaSource();
			}
			
			@Override
			public int getTimerDMA()
			{
				return state.getTimerDMA();
			}
			
			@Override
			public boolean isDmaJustStarted()
			{
				return state.isDmaJustStarted();
			}
			
			@Override
			public boolean isDmaStillRunning()
			{
				return state.isDmaStillRunning();
			}
			
			@Override
			public boolean[] getWRamInitialized()
			{
				return state.getWRamInitialized();
			}
			
			@Override
			public boolean[] getHRamInitialized()
			{
				return state.getHRamInitialized();
			}
			
			@Override
			public int getRegSVBK()
			{
				// These three read the live fields of the running machine, not values captured
				// when getState was called.
				return GameBoyColor.this.regSVBK;
			}
			
			@Override
			public boolean isDoubleSpeed()
			{
				return GameBoyColor.this.doubleSpeed;
			}
			
			@Override
			public boolean isDmgMode()
			{
				return GameBoyColor.this.dmgMode;
			}
		};
	}
	
	@Override
	public void setState(EmulatableSystem.State state, boolean option, boolean secondOption)
	{
		super.setState(state, option, secondOption);
		if (state instanceof GameBoy.State)
		{
			GameBoy.State gbState = (GameBoy.State) state;
			// Clamped as on a port write, so a stored bank of 0 restores bank 1.
			regSVBK = Math.max(1, gbState.getRegSVBK() & 0x7);
			doubleSpeed = gbState.isDoubleSpeed();
			dmgMode = gbState.isDmgMode();
		}
	}
	
	/**
	 * Holds copies of the three color fields next to the inherited copy.
	 */
	private static class StateClone extends GameBoy.StateClone
	{
		private static final long	serialVersionUID	= -7624763571637640581L;
		
		private int					regSVBK;
		private boolean				doubleSpeed;
		private boolean				dmgMode;
		
		public StateClone(State state)
		{
			super(state);
			regSVBK = state.getRegSVBK();
			doubleSpeed = state.isDoubleSpeed();
			dmgMode = state.isDmgMode();
		}
		
		@Override
		public void setState(EmulatableSystem.State state) throws UnmodifiableClassException
		{
			super.setState(state);
			// The argument must be a State, or the cast throws.
			State state2 = (State) state;
			regSVBK = state2.getRegSVBK();
			doubleSpeed = state2.isDoubleSpeed();
			dmgMode = state2.isDmgMode();
		}
		
		@Override
		public int getRegSVBK()
		{
			return regSVBK;
		}
		
		@Override
		public boolean isDoubleSpeed()
		{
			return doubleSpeed;
		}
		
		@Override
		public boolean isDmgMode()
		{
			return dmgMode;
		}
	}
	
	protected class GameBoyColorEventModel extends GameBoyEventModel
	{
		/**
		 * getDetails indexes this array by event type, and types past its end get null.
		 */
		private final GameBoyColorEventTypes[] eventTypes = GameBoyColorEventTypes.values();
		
		public GameBoyColorEventModel()
		{
			this(GameBoyColorEventTypes.values());
		}
		
		public GameBoyColorEventModel(EventType[] eventTypes)
		{
			super(eventTypes);
		}
		
		@Override
		protected String getDetails(Event e)
		{
			if (e.getType() >= eventTypes.length)
				return null;
			
			switch (eventTypes[e.getType()])
			{
			case HDMA1:
			case HDMA2:
				return new StringBuilder().append("HDMA Source: ").append(String.format("%04X", e.getDetailsData())).toString();
			case HDMA3:
			case HDMA4:
				return new StringBuilder().append("HDMA Destination: ").append(String.format("%04X", e.getDetailsData())).toString();
			case HDMA5:
				// A negative new value marks a status event. Old 0xFF means the transfer is done;
				// otherwise old 0x03 means (3 + 1) * 16 = 64 bytes remain.
				if (e.getNewValue() < 0)
					return e.getOldValue() == 0xFF
							? "HDMA is finished"
							: new StringBuilder().append("HDMA transfer has ").append(((e.getOldValue() & 0x7F) + 1) * 0x10).append(" bytes remaining to transfer").toString();
				// Takes the source from the high 16 bits and the destination from the low 16 bits
				// of the packed details.
				return new StringBuilder().append("Requested HDMA from ").append(String.format("%04X", e.getDetailsData() >>> 16)).append(" to ").append(String.format("%04X", e.getDetailsData() & 0xFFFF)).append(
						" of ").append(((e.getNewValue() & 0x7F) + 1) * 0x10).append(" bytes.").toString();
			case BCPS:
			case OCPS:
				// Bits 0–5 are the address and bit 7 is auto-increment. For example, 0x85 is shown
				// as "Address: 05 (Auto Increment)".
				return new StringBuilder().append("Address: ").append(String.format("%02X", e.getNewValue() & 0x3F)).append((e.getNewValue() & 0x80) == 0 ? "" : " (Auto Increment)").toString();
			default:
				break;
			}
			
			return super.getDetails(e);
			
		}
		
	}
	
}
