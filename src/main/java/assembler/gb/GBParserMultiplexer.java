/*
 * Reads the source file once to choose between the WLA-DX and RGBDS parsers, then passes the file,
 * assembler and evaluator unchanged to the chosen parser's readLines, which opens the file again.
 * The choice rests on the first line whose first word, after its ';' comment is cut off, is either
 * a listed WLA-DX directive or RGBDS's SECTION or INCLUDE.
 */
package assembler.gb;

import assembler.Z80Assembler;
import assembler.Z80ParseResult;
import assembler.parsers.ExpressionEvaluator;
import assembler.rgbds.RGBDSParser;
import assembler.wladx.WLAParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Parses Game Boy source code with the parser of the assembler it is written for: WLA-DX (WLA-GB) when its first
 * directive is one of WLA-DX's dot directives, RGBDS otherwise.
 */
public final class GBParserMultiplexer {

	/**
	 * Compared against the upper-cased first word, so ".db" matches while ".DBX" does not.
	 */
	private static final List<String> WLA_DIRECTIVES = Arrays.asList(".MEMORYMAP", ".ROMBANKMAP", ".ROMBANKS", ".ROMBANKSIZE", ".BANK", ".ORG", ".ORGA", ".SECTION",
			".RAMSECTION", ".INCLUDE", ".INCBIN", ".DEFINE", ".DEF", ".EQU", ".DB", ".DW", ".DSB", ".DSW", ".GBHEADER", ".ENUM", ".STRUCT", ".MACRO");

	private GBParserMultiplexer() {
	}

	public static Z80ParseResult readLines(File file, Z80Assembler asm, ExpressionEvaluator expr) throws IOException {
		return isWLA(file) ? WLAParser.readLines(file, asm, expr) : RGBDSParser.readLines(file, asm, expr);
	}

	private static boolean isWLA(File file) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				int comment = line.indexOf(';');
				// A blank or comment-only line splits into one empty word, which matches nothing,
				// so scanning goes on.
				String[] words = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
				String word = words[0].toUpperCase();
				if (WLA_DIRECTIVES.contains(word))
					return true;
				// Any other first word, such as a label "Main:", leaves the choice to a later
				// line.
				if (word.equals("SECTION") || word.equals("INCLUDE"))
					return false;
			}
		}
		// No deciding line before end of file selects RGBDS.
		return false;
	}
}
