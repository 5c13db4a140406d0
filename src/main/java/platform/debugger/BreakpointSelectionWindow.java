/*
 * Shows a modal dialog listing the debugger's breakpoints, built with BreakpointWindow's table and
 * panel helpers, with the first row preselected and single selection only. OK keeps the selection,
 * while Cancel and closing the window clear it. Because setVisible blocks, open only reads the
 * chosen row after the dialog is gone, and returns -1 when nothing usable was picked.
 */
package platform.debugger;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

class BreakpointSelectionWindow extends JDialog
{
	private JTable	table;

	private BreakpointSelectionWindow(Window parent, Debugger debugger)
	{
		super(parent, "Select Breakpoint As Trigger For Overlay", Dialog.DEFAULT_MODALITY_TYPE);

		// Only the first of the parent's icons is taken.
		setIconImage(parent.getIconImages().get(0));

		table = BreakpointWindow.createBreakpointsTable(debugger);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().setSelectionInterval(0, 0);
		JPanel panel = BreakpointWindow.createBreakpointsPanel(table, debugger);
		panel.setBorder(BorderFactory.createTitledBorder("Select Breakpoint As Trigger For Overlay"));
		add(panel, BorderLayout.CENTER);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing the window behaves like Cancel, so no selection leaks into the result.
				table.clearSelection();
				dispose();
			}
		});

		JPanel bottomPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				table.clearSelection();
				dispose();
			}
		});

		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton);
		add(bottomPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private int getSelectedRow()
	{
		// The last table row does not count as a selectable breakpoint
		return table.getSelectedRow() < table.getRowCount() - 1 ? table.getSelectedRow() : -1;
	}

	public static int open(Window parent, Debugger debugger)
	{
		// The constructor does not return until the modal dialog is disposed, so the row read here
		// is the final choice.
		return new BreakpointSelectionWindow(parent, debugger).getSelectedRow();
	}
}
