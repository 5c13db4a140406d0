/*
 * Shows the debugger's breakpoints in an editable table and a checkbox for each exception
 * breakpoint, in one dialog. The table model keeps no rows of its own: each call reads the system
 * debugger's current breakpoint list, so a row index is a position in that list. Edits in the
 * table go back to the system debugger through setValueAt. A breakpoint listener on the system
 * debugger refreshes the table whenever the list changes.
 */
package platform.debugger;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import platform.Emulicious;

/**
 * The list of breakpoints and watchpoints with their exception breakpoints. A breakpoint is added
 * by typing its address into the empty last row.
 */
@SuppressWarnings("serial")
class BreakpointWindow extends JDialog
{
	/**
	 * Column indexes are fixed by this order: the model treats 0 and 6 as Boolean, 1 as the type,
	 * 2 as the address and 3 as the end.
	 */
	private static final String[]	COLUMNS	= { "Enabled", "Type", "Address", "End", "Condition", "Message", "Suspend" };
	/**
	 * Each index is a bit mask, with bit 0 for read and bit 1 for write, so "Read/Write" at 3 is
	 * 1|2; getType and create depend on this order.
	 */
	private static final String[]	TYPES		= { "Execute", "Read", "Write", "Read/Write" };

	private BreakpointWindow(Window parent, Debugger debugger)
	{
		super(parent, Emulicious.TITLE + " - Breakpoints");
		setIconImages(parent.getIconImages());
		JTable table = createBreakpointsTable(debugger);
		add(createBreakpointsPanel(table, debugger), BorderLayout.CENTER);

		// Exception breakpoints are numbered in the order of these descriptions;
		// isExceptionBreakpointEnabled and setExceptionBreakpointsSuspend use the same indexes.
		String[] descriptions = debugger.getAllExceptionBreakpointDescriptions();
		JPanel exceptions = new JPanel(new GridLayout(0, 2));
		exceptions.setBorder(BorderFactory.createTitledBorder("Exception Breakpoints"));
		for (int i = 0; i < descriptions.length; i++)
		{
			final int index = i;
			final JCheckBox checkBox = new JCheckBox(descriptions[i], debugger.isExceptionBreakpointEnabled(i));
			// setExceptionBreakpointsSuspend takes every flag at once, so this rebuilds the whole
			// array: the current state for the others and the checkbox for this one.
			checkBox.addActionListener(e -> {
				boolean[] suspend = new boolean[descriptions.length];
				for (int j = 0; j < suspend.length; j++)
					suspend[j] = j == index ? checkBox.isSelected() : debugger.isExceptionBreakpointEnabled(j);
				debugger.setExceptionBreakpointsSuspend(suspend);
			});
			exceptions.add(checkBox);
		}
		add(exceptions, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	static void open(Window parent, Debugger debugger)
	{
		// Each call builds a new dialog with its own model and listener.
		new BreakpointWindow(parent, debugger).setVisible(true);
	}

	/**
	 * Describes the exceptions that are not errors of a system: the last is error code -1.
	 */
	public static String[] getExceptionDescriptions()
	{
		// Returns a copy, so callers cannot alter the shared descriptions.
		return SystemDebugger.EXCEPTION_DESCRIPTIONS.clone();
	}

	/**
	 * A table of the breakpoints of the debugger with an empty last row for a new one. It follows
	 * the breakpoints as they are added, changed and removed.
	 */
	public static JTable createBreakpointsTable(Debugger debugger)
	{
		final BreakpointTableModel model = new BreakpointTableModel(debugger);
		final JTable table = new JTable(model);
		// The chosen type string is mapped back to its mask with indexOf in setValueAt.
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<String>(TYPES)));
		// Hits are ignored. Any change to the list reloads the whole table, because rows are list
		// positions that an insert or removal shifts. The reload is queued on the Swing event
		// thread.
		final SystemDebugger.BreakpointListener listener = new SystemDebugger.BreakpointListener()
		{
			@Override
			public void breakpointHit(Breakpoint breakpoint, int memory, int address, String message)
			{
			}

			@Override
			public void breakpointHitCleared()
			{
			}

			@Override
			public void breakpointsCleared()
			{
				SwingUtilities.invokeLater(model::fireTableDataChanged);
			}

			@Override
			public void breakpointAdded(Breakpoint breakpoint)
			{
				SwingUtilities.invokeLater(model::fireTableDataChanged);
			}

			@Override
			public void breakpointChanged(Breakpoint breakpoint)
			{
				SwingUtilities.invokeLater(model::fireTableDataChanged);
			}

			@Override
			public void breakpointRemoved(Breakpoint breakpoint, int memory, boolean automatic)
			{
				SwingUtilities.invokeLater(model::fireTableDataChanged);
			}
		};
		debugger.systemDebugger.addBreakpointListener(listener);
		table.addAncestorListener(new javax.swing.event.AncestorListener()
		{
			@Override
			public void ancestorAdded(javax.swing.event.AncestorEvent event)
			{
			}

			@Override
			public void ancestorRemoved(javax.swing.event.AncestorEvent event)
			{
				// Once the table or one of its ancestors is hidden or removed, the listener is
				// dropped and the system debugger stops reaching the model. ancestorAdded does not
				// add it back.
				debugger.systemDebugger.removeBreakpointListener(listener);
			}

			@Override
			public void ancestorMoved(javax.swing.event.AncestorEvent event)
			{
			}
		});
		return table;
	}

	/**
	 * The table in a scroll pane with buttons that remove the selected or all breakpoints.
	 */
	public static JPanel createBreakpointsPanel(final JTable table, final Debugger debugger)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			// The breakpoints are collected before any is removed, because each removal shifts the
			// positions of the rows after it.
			List<Breakpoint> breakpoints = debugger.systemDebugger.getBreakpoints();
			int[] rows = table.getSelectedRows();
			Breakpoint[] selected = new Breakpoint[rows.length];
			for (int i = 0; i < rows.length; i++)
				selected[i] = rows[i] < breakpoints.size() ? breakpoints.get(rows[i]) : null;
			for (Breakpoint breakpoint : selected)
			{
				if (breakpoint != null)
					debugger.systemDebugger.removeBreakpoint(breakpoint, false);
			}
		});
		buttons.add(remove);
		JButton removeAll = new JButton("Remove All");
		removeAll.addActionListener(e -> debugger.systemDebugger.clearBreakpoints());
		buttons.add(removeAll);
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}

	private static class BreakpointTableModel extends AbstractTableModel
	{
		private final Debugger	debugger;

		BreakpointTableModel(Debugger debugger)
		{
			this.debugger = debugger;
		}

		private List<Breakpoint> getBreakpoints()
		{
			return debugger.systemDebugger.getBreakpoints();
		}

		@Override
		public int getRowCount()
		{
			// The extra row is the empty one for entering a new breakpoint.
			return getBreakpoints().size() + 1;
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// Boolean columns are drawn and edited as checkboxes.
			return column == 0 || column == 6 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// A new breakpoint starts with its address
			return row < getBreakpoints().size() || column == 2;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			if (row >= getBreakpoints().size())
				return column == 0 || column == 6 ? null : "";
			Breakpoint breakpoint = getBreakpoints().get(row);
			switch (column)
			{
				case 0:
					return breakpoint.isEnabled();
				case 1:
					return TYPES[getType(breakpoint)];
				case 2:
					return breakpoint.getAddressString();
				case 3:
					// An end of "-1" means the breakpoint has no end, so the cell is left blank.
					return "-1".equals(breakpoint.getEndString()) ? "" : breakpoint.getEndString();
				case 4:
					// A breakpoint that failed to parse shows its error in place of a condition.
					return breakpoint instanceof InvalidBreakpoint ? ((InvalidBreakpoint) breakpoint).getError() : breakpoint.getCondition();
				case 5:
					return breakpoint.getMessage();
				default:
					return breakpoint.isSuspend();
			}
		}

		private static int getType(Breakpoint breakpoint)
		{
			if (!(breakpoint instanceof Watchpoint))
				return 0;
			Watchpoint watchpoint = (Watchpoint) breakpoint;
			// For example, a watchpoint that both reads and writes gives 1 + 2 = 3, which is
			// "Read/Write".
			return (watchpoint.isRead() ? 1 : 0) + (watchpoint.isWrite() ? 2 : 0);
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			SystemDebugger systemDebugger = debugger.systemDebugger;
			if (row >= getBreakpoints().size())
			{
				// Text typed into the empty row becomes an enabled Execute breakpoint that
				// suspends; blank text adds nothing.
				if (!value.toString().trim().isEmpty())
					systemDebugger.addBreakpoint(create(0, value.toString().trim(), null, true, true, null, null));
				return;
			}
			Breakpoint breakpoint = getBreakpoints().get(row);
			switch (column)
			{
				case 0:
					breakpoint.setEnabled((Boolean) value);
					break;
				case 4:
					breakpoint.setCondition(value.toString());
					break;
				case 5:
					breakpoint.setMessage(value.toString());
					break;
				case 6:
					breakpoint.setSuspend((Boolean) value);
					break;
				default:
				{
					// The address, end and type make a new breakpoint in place of this one
					int type = column == 1 ? java.util.Arrays.asList(TYPES).indexOf(value) : getType(breakpoint);
					String address = column == 2 ? value.toString() : breakpoint.getAddressString();
					String end = column == 3 ? value.toString() : breakpoint.getEndString();
					// With the same type, the breakpoint makes a copy of its own kind at the new
					// range. A new type goes through create and keeps the other settings; for
					// example, choosing "Write" gives index 2, a watchpoint on writes only.
					Breakpoint replacement = type == getType(breakpoint) ? breakpoint.newInstance(address, end, debugger)
							: create(type, address, end, breakpoint.isEnabled(), breakpoint.isSuspend(), breakpoint.getCondition(), breakpoint.getMessage());
					// When newInstance returns the same object, the list stays as it is.
					if (replacement != breakpoint)
					{
						systemDebugger.removeBreakpoint(breakpoint, false);
						systemDebugger.addBreakpoint(replacement);
					}
					// Removing and adding notify the listeners themselves, so this path skips
					// breakpointChanged.
					return;
				}
			}
			// Edits made in place change the object directly, so listeners must be told here to
			// repaint.
			systemDebugger.breakpointChanged(breakpoint);
		}

		private Breakpoint create(int type, String address, String end, boolean enabled, boolean suspend, String condition, String message)
		{
			try
			{
				if (type == 0)
					return new Breakpoint(address, end, debugger, enabled, suspend, condition, message);
				// The mask selects read and write; for example, 3 turns both on.
				return new Watchpoint(address, end, debugger, enabled, suspend, (type & 1) != 0, (type & 2) != 0, condition, message);
			}
			catch (Exception e)
			{
				// Any failure still gives a row: it keeps the text that was entered and carries
				// the exception, which the Condition column then shows.
				return InvalidBreakpoint.create(address, end, enabled, suspend, condition, message, null, e);
			}
		}
	}
}
