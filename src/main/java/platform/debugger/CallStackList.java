/*
 * Shows a call stack held by a CallStackModel as a list of "name $hexaddress" lines. An inner list
 * model reads the call stack model on demand rather than copying it, so update must be called
 * after the stack changes to repaint. Cell width and height follow the first entry, and focus
 * borders are hidden on unfocused cells.
 */
package platform.debugger;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

@SuppressWarnings("serial")
public class CallStackList extends JList<String>
{
	interface CallStackModel
	{
		int getElementCount();

		String getName(int index);

		int getAddress(int index);

		int getStackFrameStart(int index);
	}

	/**
	 * Holds no elements itself; size and contents come from the outer model field, and size is 0
	 * while that field is null.
	 */
	class CallStackListModel extends DefaultListModel<String>
	{
		@Override
		public int getSize()
		{
			return model != null ? model.getElementCount() : 0;
		}

		@Override
		public String getElementAt(int index)
		{
			// Formats as name, space, '$' and lowercase hex, e.g. "main $150".
			return model.getName(index) + " $" + Integer.toHexString(model.getAddress(index));
		}

		public void update()
		{
			// Marks every row as changed, since the model keeps no record of what differs.
			fireContentsChanged(this, 0, getSize());
		}
	}

	protected CallStackModel	model;
	private final CallStackListModel	listModel	= new CallStackListModel();

	public CallStackList(CallStackModel model)
	{
		// The first call installs the Swing list model; the second is the overload that stores the
		// CallStackModel.
		setModel(listModel);
		setModel(model);
		setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				final Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Removes the border on cells without focus.
				if (component instanceof JComponent && !cellHasFocus)
					((JComponent) component).setBorder(null);
				return component;
			}
		});
	}

	public void setModel(CallStackModel model)
	{
		this.model = model;
	}

	public void update()
	{
		listModel.update();
	}

	@Override
	public String getPrototypeCellValue()
	{
		// The first entry serves as the prototype for cell sizes, or null when the list is empty.
		return getModel().getSize() > 0 ? getModel().getElementAt(0) : null;
	}

	@Override
	public int getFixedCellWidth()
	{
		String value = getPrototypeCellValue();
		// Falls back to the default width while the list is empty.
		return value != null ? getCellRenderer().getListCellRendererComponent(this, value, 0, false, false).getPreferredSize().width : super.getFixedCellWidth();
	}

	@Override
	public int getFixedCellHeight()
	{
		String value = getPrototypeCellValue();
		return value != null ? getCellRenderer().getListCellRendererComponent(this, value, 0, false, false).getPreferredSize().height : super.getFixedCellHeight();
	}
}
