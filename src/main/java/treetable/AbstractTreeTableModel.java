/*
 * Abstract base for a tree model whose nodes each carry one value per table column, with column 0
 * holding the tree itself. Subclasses supply the children and the column data. This class holds
 * the fixed root, derives leafness and child positions from getChildCount and getChild, and keeps
 * tree listeners in an EventListenerList.
 */
package treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * A tree whose nodes have a value in each column of a table. The first column holds the tree.
 */
public abstract class AbstractTreeTableModel implements javax.swing.tree.TreeModel {
	private final Object root;
	private final EventListenerList listeners = new EventListenerList();

	public AbstractTreeTableModel(Object root) {
		this.root = root;
	}

	public abstract int getColumnCount();

	public abstract String getColumnName(int column);

	public abstract Class<?> getColumnClass(int column);

	public abstract Object getValueAt(Object node, int column);

	public abstract boolean isCellEditable(Object node, int column);

	public abstract void setValueAt(Object value, Object node, int column);

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public boolean isLeaf(Object node) {
		// A node with zero children counts as a leaf, so a node whose children are all gone is
		// drawn as a leaf.
		return getChildCount(node) == 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Linear search by equals; for children A, B, the child B gives 1, and a node that is not
		// a child gives -1.
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child))
				return i;
		}
		return -1;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public void addTreeModelListener(TreeModelListener listener) {
		listeners.add(TreeModelListener.class, listener);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener listener) {
		listeners.remove(TreeModelListener.class, listener);
	}

}
