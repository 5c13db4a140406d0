/*
 * Hosts a modal dialog where the user types assembly source, assembles it and writes the resulting
 * bytes into debugger memory starting at a given address. A custom VariableProvider resolves names
 * from the symbol map, the port map, labels found in the typed source and debugger labels, and an
 * ExpressionEvaluator feeds those values to the assembler. Pressing OK runs two passes: the first
 * records label addresses and tolerates unknown names, and the second assembles strictly. After
 * the second pass, relative jumps are re-encoded against their own end address before every line's
 * bytes are written out.
 */
package platform.debugger;

import assembler.LR35902Assembler;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.parsers.UnknownIdentifierException;
import assembler.rgbds.RGBDSParser;
import assembler.wladx.WLAParser;

import disassembler.Symbols;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import platform.Emulicious;

public class AssemblerWindow extends JDialog
{
	private static final int MAX_BYTE_PREFIX = 16;

	/**
	 * Builds and shows the dialog; because the modality is DEFAULT_MODALITY_TYPE, the final
	 * setVisible call blocks until OK or Cancel disposes the window.
	 */
	private AssemblerWindow(Window parent, Debugger debugger, char c, int address, Map<String, List<Symbols.Symbol>> symbols, Map<String, Integer> portAddresses)
	{
		super(parent, Emulicious.TITLE + " - Assembler", Dialog.DEFAULT_MODALITY_TYPE);
		setIconImages(parent.getIconImages());

		JLabel lblInfo = new JLabel("<html>This assembler currently is a prototype and will be improved in the future.<br>Please report any issues you might enocunter.</html>");
		lblInfo.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(lblInfo, BorderLayout.NORTH);

		final JTextPane editorPane = new JTextPane();
		// Placeholder of tabs and newlines that only gives pack() a reasonable editor size; it is
		// replaced by the typed character just before the dialog is shown.
		String initialText = "\t\t\t\t\t\n\n\n\n\n\n\n\n\n\n";
		editorPane.setText(initialText);
		add(new JScrollPane(editorPane), BorderLayout.CENTER);

		JPanel panel = new JPanel();

		final JButton ok = new JButton("OK");

		// Filled during the first assembly pass with label name to absolute address, then read by
		// getValue during the second pass.
		final Map<String, Integer> parsedLabels = new HashMap<String, Integer>();

		// Supports name lookup and bank mapping only; the methods that would read memory or banks
		// throw UnsupportedOperationException.
		final VariableProvider variables = new VariableProvider()
		{
			@Override
			public int readValue(int address, boolean atAddress, boolean atBank) { throw new UnsupportedOperationException("Cannot read variables"); }

			@Override
			public int readLocation(String name, int advance, boolean isAddress) throws UnknownVariableException { throw new UnsupportedOperationException("Cannot read locations"); }

			@Override
			public int getBankAt(int address) { throw new UnsupportedOperationException("Cannot retrieve bank"); }

			@Override
			public long mapBank(int bank, int address) { return debugger.mapAddress(bank, address); }

			@Override
			public boolean isConstant(String name) throws UnknownVariableException
			{
				// A leading ':' is stripped before lookup; only names in the symbol or port maps
				// count as constants, and any other name throws UnknownVariableException.
				if (!name.isEmpty() && name.charAt(0) == ':')
					name = name.substring(1);
				if (!symbols.containsKey(name) && !portAddresses.containsKey(name))
					throw new UnknownVariableException(name);
				return true;
			}

			@Override
			public boolean isConstantRead(int address) { return true; }

			@Override
			public long getValue(String name, boolean isAddress) throws UnknownVariableException
			{
				// A leading ':' asks for the bank of a name rather than its address.
				boolean byBank = !name.isEmpty() && name.charAt(0) == ':';
				if (byBank)
					name = name.substring(1);
				// Lookup order is symbols, then ports, then labels parsed from the editor, then
				// debugger labels; the first hit wins.
				List<Symbols.Symbol> syms = symbols.get(name);
				if (syms == null)
				{
					Integer address = portAddresses.get(name);
					if (address != null)
						return address;

					address = parsedLabels.get(name);
					if (address != null)
						return address >= 0x4000 ? 0x4000 | address & 0x3FFF : address;

					address = debugger.getLabelAddress(name);
					if (address >= 0)
						return byBank ? address / 0x4000
								: address >= 0x4000 ? 0x4000 | address & 0x3FFF : address;

					throw new UnknownVariableException(name);
				}
				// When a symbol name maps to several entries, only the first one is used.
				Symbols.Symbol symbol = syms.get(0);
				if (byBank)
					return symbol.getBank();
				return symbol.getAddress();
			}
		};

		// One-element arrays so the anonymous listeners can change state that the evaluator reads;
		// MIN_VALUE in identifierOffset means no offset is pending.
		final int[] identifierOffset = new int[] { Integer.MIN_VALUE };
		final boolean[] allowUnknownVariables = new boolean[] { true };
		final assembler.parsers.ExpressionEvaluator expressionEvaluator = new assembler.parsers.ExpressionEvaluator()
		{

			@Override
			public int evaluate(CharSequence text) throws UnknownIdentifierException
			{
				try
				{
					Expression expression = debugger.parseExpression(text.toString());
					int value = expression.getValue(variables, null);
					// A pending offset is subtracted once and then cleared, so it applies only to
					// the next evaluated expression, e.g. target 0xC010 with offset 0xC002 yields
					// 0x0E.
					if (identifierOffset[0] != Integer.MIN_VALUE)
					{
						value -= identifierOffset[0];
						identifierOffset[0] = Integer.MIN_VALUE;
					}
					return value;
				}
				catch (UnknownVariableException e)
				{
					// While unknown names are allowed, they are raised as
					// UnknownIdentifierException; once the flag is false, they become a
					// RuntimeException instead.
					if (allowUnknownVariables[0])
						throw new UnknownIdentifierException(e.getMessage());

					throw new RuntimeException(e);
				}
				catch (ParseException e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		final AssemblerDialect dialect = Z80Disassembler.getDialect();
		ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				try
				{
					final Z80Assembler z80Assembler;
					// Both assemblers rewrite square brackets to parentheses before assembling;
					// the non-RGBDS assembler also turns "$-" into "-".
					if (dialect instanceof RgbdsDialect)
					{
						z80Assembler = new LR35902Assembler(expressionEvaluator)
						{
							@Override
							public Z80Instruction assemble(String line) throws assembler.parsers.ParseException
							{
								return super.assemble(line.replace('[', '(').replace(']', ')'));
							}
						};
					}
					else
					{
						z80Assembler = new Z80Assembler(expressionEvaluator)
						{
							@Override
							public Z80Instruction assemble(String line) throws assembler.parsers.ParseException
							{
								return super.assemble(line.replace('[', '(').replace(']', ')').replace("$-", "-"));
							}
						};
					}

					// First pass collects label addresses, second pass assembles with them
					allowUnknownVariables[0] = true;
					// First pass: unknown labels are tolerated so that forward references do not
					// abort the parse.
					Z80ParseResult result;
					if (dialect instanceof RgbdsDialect)
						result = RGBDSParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, z80Assembler, expressionEvaluator);
					else
						result = WLAParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, z80Assembler, expressionEvaluator);

					int assembledAddress = address;
					// Lines with bytes advance the running address; lines of size zero are checked
					// for a label, which is recorded at the current address.
					for (Z80SourceLine line : result.getLines())
					{
						if (line.getSize() > 0)
						{
							assembledAddress += line.getSize();
							continue;
						}
						CharSequence label;
						if (dialect instanceof RgbdsDialect)
							label = RGBDSParser.parseLabel(line.toString(), true);
						else
							label = WLAParser.parseLabel(line.toString());
						if (label != null && label.length() > 0)
							parsedLabels.put(label.toString(), assembledAddress);
					}
					// Second pass: labels are now known, and any remaining unknown name is no
					// longer tolerated.
					allowUnknownVariables[0] = false;

					if (dialect instanceof RgbdsDialect)
						result = RGBDSParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, z80Assembler, expressionEvaluator);
					else
						result = WLAParser.readLines(editorPane.getText(), MAX_BYTE_PREFIX, z80Assembler, expressionEvaluator);

					// On errors, every message is listed and the method returns before dispose, so
					// the dialog stays open and the source can be edited.
					if (!result.getExceptions().isEmpty())
					{
						StringBuilder message = new StringBuilder("Assembling failed because of the following Errors:");
						for (Exception exception : result.getExceptions())
							message.append('\n').append(exception.getMessage());
						JOptionPane.showMessageDialog(AssemblerWindow.this, message.toString(), "Assembling failed", JOptionPane.ERROR_MESSAGE);
						return;
					}

					assembledAddress = address;
					for (Z80SourceLine line : result.getLines())
					{
						// Relative instructions are reassembled with the offset set to the address
						// after the instruction, so the argument becomes target minus that
						// address.
						if (line.getInstruction() != null && line.getInstruction().isRelative())
						{
							try
							{
								identifierOffset[0] = assembledAddress + line.getSize();
								int[] bytes = line.getBytes();
								// Only the operand byte is replaced, masked to 8 bits, e.g. a
								// result of -2 is stored as 0xFE.
								bytes[1] = z80Assembler.assemble(line.toString()).getArg() & 0xFF;
								debugger.setMemoryBytes(assembledAddress, bytes);
							}
							catch (assembler.parsers.ParseException e)
							{
								e.printStackTrace();
							}
							// Cleared even when reassembly fails, so a leftover offset cannot skew
							// later evaluations.
							identifierOffset[0] = Integer.MIN_VALUE;
						}
						else
							debugger.setMemoryBytes(assembledAddress, line.getBytes());
						assembledAddress += line.getSize();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				dispose();
			}
		});

		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) { dispose(); }
		});

		editorPane.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				// Menu-shortcut modifier plus Enter triggers OK, and Escape triggers Cancel, both
				// through doClick so the same listeners run.
				if (event.getKeyCode() == KeyEvent.VK_ENTER && (event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
					ok.doClick();
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancel.doClick();
			}
		});

		panel.add(ok);
		panel.add(cancel);
		add(panel, BorderLayout.SOUTH);

		// Layout is packed while the placeholder text is still present; the typed character that
		// opened the window then becomes the initial source.
		pack();
		setLocationRelativeTo(parent);
		editorPane.setText(Character.toString(c));
		setVisible(true);
	}

	public static void open(Window parent, Debugger debugger, char c, int address, Map<String, List<Symbols.Symbol>> symbols, Map<String, Integer> portAddresses)
	{
		// Only a printable character that can be part of a Java identifier opens the assembler;
		// anything else is ignored.
		if (c <= ' ' || !Character.isJavaIdentifierPart(c))
			return;
		new AssemblerWindow(parent, debugger, c, address, symbols, portAddresses);
	}

}
