package assembler;

import assembler.parsers.ExpressionEvaluator;

import java.util.List;

/**
 * Assembles single lines of Game Boy CPU source code. Besides the way the instructions are written by
 * {@link LR35902Instruction}, it takes "(hli)" and "(hld)" or LDI and LDD for "(hl+)" and "(hl-)", "(c)" for
 * "($FF00+c)" and LDH for LD with "($FF00+c)"; LDH takes a full address as well as its low byte.
 */
public class LR35902Assembler extends Z80Assembler {

	public LR35902Assembler(ExpressionEvaluator evaluator) {
		super(evaluator, LR35902Instruction.OPERATIONS);
	}

	@Override
	protected void normalize(List<String> texts, List<String> keys) {
		// The Z80 rewrites run first, so "add b" is already "add a,b" here.
		super.normalize(texts, keys);
		String mnemonic = keys.get(0);
		for (int i = 1; i < keys.size(); i++) {
			String key = keys.get(i);
			if (key.equals("(hli)") || key.equals("(hld)"))
				replace(texts, keys, i, key.equals("(hli)") ? "(hl+)" : "(hl-)");
			else if (key.equals("(c)") || key.matches("\\((\\$ff00|0xff00|ff00h)\\+c\\)"))
				replace(texts, keys, i, "($ff00+c)");
			else if (key.equals("(hl)") && (mnemonic.equals("ldi") || mnemonic.equals("ldd")))
				replace(texts, keys, i, mnemonic.equals("ldi") ? "(hl+)" : "(hl-)");
		}
		// Done after the loop, which still needs LDI and LDD to turn "(hl)" into "(hl+)" or
		// "(hl-)". LDH with "(N)" keeps its own opcodes, so "ldh ($FF80),a" masks its argument to
		// $80.
		if (mnemonic.equals("ldi") || mnemonic.equals("ldd") || mnemonic.equals("ldh") && keys.contains("($ff00+c)"))
			replace(texts, keys, 0, "ld");
	}
}
