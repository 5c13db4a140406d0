package treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose first column is a tree: each visible tree row is a table row, and the other
 * columns show the values of that row's node. The root itself is not shown.
 */
@SuppressWarnings("serial")
public class TreeTable extends JTable {
	private final TreeRenderer tree;
	private final TreeEditor treeEditor = new TreeEditor();
	private boolean hideIcons;

	public TreeTable(AbstractTreeTableModel model) {
		tree = new TreeRenderer();
		// Keeps tree rows as high as table rows, which the paint offset relies on.
		tree.setRowHeight(getRowHeight());
		setModel(model);
	}

	public void setModel(AbstractTreeTableModel model) {
		// The tree gets the model first because the new adapter reads its row count from the tree
		// as soon as the table installs it.
		tree.setModel(model);
		setModel(new TreeTableModelAdapter(model));
	}

	/**
	 * Leaves out the folder and leaf icons in front of the names.
	 */
	public void setHideIcons(boolean hideIcons) {
		this.hideIcons = hideIcons;
		tree.updateCellRenderer();
	}

	/**
	 * Expands the nodes below the root, so their children are shown.
	 */
	public void expandFirstLevel() {
		// Goes bottom up because expanding a row inserts its children below it, which would shift
		// the rows not yet visited.
		for (int row = tree.getRowCount() - 1; row >= 0; row--)
			tree.expandRow(row);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// Checked by model index so the tree column keeps its renderer after the user moves
		// columns.
		if (convertColumnIndexToModel(column) == 0)
			return tree;
		return super.getCellRenderer(row, column);
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		if (convertColumnIndexToModel(column) == 0)
			return treeEditor;
		return super.getCellEditor(row, column);
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		// Called by JTable's constructor before the tree exists.
		if (tree != null)
			tree.setRowHeight(getRowHeight());
	}

	/**
	 * The table's rows are the tree's visible rows; column 0 also takes the clicks that expand and
	 * collapse.
	 */
	private class TreeTableModelAdapter extends AbstractTableModel {
		private final AbstractTreeTableModel model;

		TreeTableModelAdapter(AbstractTreeTableModel model) {
			this.model = model;
			tree.addTreeExpansionListener(new TreeExpansionListener() {
				@Override
				public void treeExpanded(TreeExpansionEvent event) {
					// Adapters of earlier models stay registered on the tree; this check keeps
					// them from firing for a model the tree no longer shows.
					if (tree.getModel() == TreeTableModelAdapter.this.model)
						fireTableDataChanged();
				}

				@Override
				public void treeCollapsed(TreeExpansionEvent event) {
					if (tree.getModel() == TreeTableModelAdapter.this.model)
						fireTableDataChanged();
				}
			});
		}

		private Object nodeForRow(int row) {
			TreePath path = tree.getPathForRow(row);
			return path != null ? path.getLastPathComponent() : null;
		}

		@Override
		public int getRowCount() {
			return tree.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return model.getColumnCount();
		}

		@Override
		public String getColumnName(int column) {
			return model.getColumnName(column);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return model.getColumnClass(column);
		}

		@Override
		public Object getValueAt(int row, int column) {
			Object node = nodeForRow(row);
			return node != null ? model.getValueAt(node, column) : null;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Column 0 reports editable so JTable hands its mouse events to TreeEditor, which only
			// toggles expansion.
			return column == 0 || model.isCellEditable(nodeForRow(row), column);
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			model.setValueAt(value, nodeForRow(row), column);
		}
	}

	/**
	 * Paints the tree row of the table row being rendered by moving the whole tree up. Its
	 * preferred width is that of the row's text with its indentation.
	 */
	private class TreeRenderer extends JTree implements TableCellRenderer {
		private int visibleRow;
		private boolean selected;

		TreeRenderer() {
			// With the root hidden, tree row 0 is the root's first child and matches table row 0;
			// root handles let those top nodes expand.
			setRootVisible(false);
			setShowsRootHandles(true);
			updateCellRenderer();
		}

		void updateCellRenderer() {
			DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
				@Override
				public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
					// Selection and focus are passed as false so the tree draws no selection box
					// of its own; the table row's background shows it instead.
					super.getTreeCellRendererComponent(tree, value, false, expanded, leaf, row, false);
					// Transparent so the background set for the table row shows through.
					setOpaque(false);
					setFont(TreeTable.this.getFont());
					setForeground(TreeRenderer.this.selected && row == visibleRow ? getSelectionForeground() : TreeTable.this.getForeground());
					return this;
				}
			};
			if (hideIcons) {
				renderer.setLeafIcon(null);
				renderer.setOpenIcon(null);
				renderer.setClosedIcon(null);
			}
			setCellRenderer(renderer);
		}

		/**
		 * Shows what the table's first column holds for the node rather than the node itself.
		 */
		@Override
		public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// JTree's constructor shows its own sample model first
			if (!(getModel() instanceof AbstractTreeTableModel))
				return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
			Object text = ((AbstractTreeTableModel) getModel()).getValueAt(value, 0);
			return text != null ? text.toString() : "";
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			// The tree always sits at y 0 with the whole table's height, so paint can shift it to
			// any row; the cell height passed in is ignored.
			super.setBounds(x, 0, w, TreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g) {
			// Moves the rendered row to the top of the cell. Example: with rows 16 high and
			// visibleRow 3, the tree is painted 48 pixels up.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public Dimension getPreferredSize() {
			// getRowBounds gives null for a row the tree does not show, which falls back to zero
			// width.
			Rectangle bounds = visibleRow >= 0 ? getRowBounds(visibleRow) : null;
			if (bounds == null)
				return new Dimension(0, getRowHeight());
			return new Dimension(bounds.x + bounds.width, bounds.height);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// JTable calls this before painting each cell, so paint, the text color and
			// getPreferredSize all use this row.
			visibleRow = row;
			selected = isSelected;
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return this;
		}
	}

	/**
	 * Never edits: a press left of a row's text (on its handle) or a double click on the row
	 * expands or collapses it.
	 */
	private class TreeEditor extends AbstractCellEditor implements TableCellEditor {
		@Override
		public Object getCellEditorValue() {
			return null;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			return tree;
		}

		@Override
		public boolean isCellEditable(EventObject event) {
			if (event instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent) event;
				int row = rowAtPoint(mouseEvent.getPoint());
				Rectangle cell = getCellRect(row, 0, true);
				int x = mouseEvent.getX() - cell.x;
				TreePath path = tree.getPathForRow(row);
				if (path != null) {
					Rectangle bounds = tree.getRowBounds(row);
					// bounds.x is where the row's text starts, so a press left of it lands on the
					// handle or indentation.
					if (x < bounds.x || mouseEvent.getClickCount() == 2) {
						if (tree.isExpanded(path))
							tree.collapsePath(path);
						else
							tree.expandPath(path);
					}
				}
			}
			// Always false, so no edit ever starts and the click only selects the row besides
			// toggling it.
			return false;
		}
	}
}
