package assembler.rgbds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The map file written by RGBLINK: its banks, their sections and the symbols of those. A bank starts with a line like
 * "ROMX bank #1:" (or "Bank #1:" in older versions), a section with "SECTION: $4000-$40ff ($0100 bytes) ["name"]" and a
 * symbol is a line like "$4000 = Label".
 */
public class RGBDSMapFile {

	/**
	 * Any one word may come before "bank", so both "ROMX bank #1" and "Bank #1" match; group 1 is
	 * the decimal bank number.
	 */
	private static final Pattern BANK = Pattern.compile("^\\s*(?:\\w+ )?[Bb]ank #(\\d+)");
	private static final Pattern SECTION = Pattern.compile("^\\s*SECTION:");
	/**
	 * Group 1 is the address in hexadecimal, group 2 the symbol name up to the first white space.
	 */
	private static final Pattern SYMBOL = Pattern.compile("^\\s*\\$([0-9A-Fa-f]+) = (\\S+)");

	private final List<Bank> banks = new ArrayList<Bank>();

	/**
	 * Reads the given map file; lines that are neither a bank, a section nor a symbol are skipped.
	 */
	public static RGBDSMapFile parse(File file) throws IOException {
		RGBDSMapFile map = new RGBDSMapFile();
		Bank bank = null;
		Section section = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				Matcher m;
				if ((m = BANK.matcher(line)).find()) {
					bank = new Bank(Integer.parseInt(m.group(1)));
					map.banks.add(bank);
					// A new bank closes the section before it, so symbols are skipped until the
					// next SECTION line.
					section = null;
				} else if (bank != null && SECTION.matcher(line).find()) {
					section = new Section();
					bank.sections.add(section);
				} else if (section != null && (m = SYMBOL.matcher(line)).find()) {
					section.symbols.add(new Symbol(m.group(2), Integer.parseInt(m.group(1), 16)));
				}
			}
		}
		return map;
	}

	public List<Bank> getBanks() {
		return banks;
	}

	/** A bank with its sections */
	public static class Bank {
		private final int bankNumber;
		private final List<Section> sections = new ArrayList<Section>();

		Bank(int bankNumber) {
			this.bankNumber = bankNumber;
		}

		public int getBankNumber() {
			return bankNumber;
		}

		public List<Section> getSections() {
			return sections;
		}
	}

	/** A section with its symbols */
	public static class Section {
		private final List<Symbol> symbols = new ArrayList<Symbol>();

		public List<Symbol> getSymbols() {
			return symbols;
		}
	}

	/** A symbol with its address */
	public static class Symbol {
		private final String name;
		private final int offset;

		Symbol(String name, int offset) {
			this.name = name;
			this.offset = offset;
		}

		public String getName() {
			return name;
		}

		public int getOffset() {
			return offset;
		}
	}
}
