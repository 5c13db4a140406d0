/*
 * Shows a Variables object as a two-column tree table whose first column holds a node's label and
 * whose second holds the Variable itself for rendering and editing. VariablesModel maps the root
 * to its scopes, a String node to the variables of that scope, and a Variable to its children.
 * Columns are split per row rather than by column widths: getCellRect, columnAtPoint and a
 * replaced renderer pane all take the first column's width from that row's rendered label, so a
 * value starts right after its label. The painting flag is set only inside paint, and it changes
 * how columnAtPoint and the editors' setBounds behave while a paint runs.
 */
package platform.debugger;

import highlighting.Highlighter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import treetable.AbstractTreeTableModel;
import treetable.TreeTable;

import variables.Variable;
import variables.Variables;

public class VariablesTree extends TreeTable {

    /**
     * Tree model over one Variables root. The root is also kept typed so that String scope nodes
     * can be resolved through it.
     */
    static class VariablesModel extends AbstractTreeTableModel {

        private final Variables variables;

        public VariablesModel(Object root) {
            super(root);
            this.variables = (Variables) root;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int columnIndex) {
            // No column has a name; the constructor removes the table header anyway.
            return null;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Both columns report Variable.class, so the table uses the Variable renderer and
            // editor installed in the VariablesTree constructor for every cell.
            return Variable.class;
        }

        @Override
        public Object getValueAt(Object node, int column) {
            // Column 0 is the label. A Variable with a null value shows as itself, and one with a
            // value becomes its string plus ': ', so the value in column 1 reads as its
            // continuation. Scope and root nodes show as themselves. Column 1 is the Variable for
            // Variable rows and null elsewhere, which leaves those cells empty.
            if (column == 0) {
                return node instanceof Variable
                        ? ((Variable) node).getValue() == null ? node : node + ": "
                        : node;
            }
            return node instanceof Variable ? node : null;
        }

        @Override
        public boolean isCellEditable(Object node, int column) {
            // Only the value column of a Variable that reports itself editable can be edited;
            // labels and scope rows never can.
            return column == 1 && node instanceof Variable && ((Variable) node).isEditable();
        }

        @Override
        public void setValueAt(Object value, Object node, int column) {
            // The edited text is turned into a long by the root's parseValue before it is stored.
            // value must not be null, since its text is taken with toString.
            if (column == 1 && node instanceof Variable) {
                ((Variable) node).setValue(parseValue((Variable) node, value.toString()));
            }
        }

        public long parseValue(Variable variable, String value) {
            return variables.parseValue(variable, value);
        }

        @Override
        public Object getChild(Object parent, int index) {
            // A String node is treated as a scope name and looked up through the root, not through
            // the node itself. A null entry in any child array raises NullPointerException, and
            // any other node type is rejected with IllegalArgumentException.
            Object o;
            if (parent instanceof Variables) {
                o = ((Variables) parent).getScopes()[index];
            } else if (parent instanceof String) {
                o = variables.getVariables(parent.toString())[index];
            } else if (parent instanceof Variable) {
                o = ((Variable) parent).getVariables()[index];
            } else {
                throw new IllegalArgumentException("Illegal type");
            }
            if (o == null) {
                throw new NullPointerException();
            }
            return o;
        }

        @Override
        public int getChildCount(Object parent) {
            // Mirrors getChild's three cases; any other node is a leaf.
            if (parent instanceof Variables) {
                return ((Variables) parent).getScopes().length;
            } else if (parent instanceof String) {
                return variables.getVariables(parent.toString()).length;
            } else if (parent instanceof Variable) {
                return ((Variable) parent).getVariables().length;
            }
            return 0;
        }

    }

    /**
     * Checkbox editor used only for Boolean-typed variables (see getCellEditor). Its checkbox
     * ignores setBounds during painting and always uses the table's selection background, so an
     * edited cell looks selected.
     */
    private final DefaultCellEditor booleanEditor = new DefaultCellEditor(new JCheckBox() {

        @Override
        public void setBounds(Rectangle r) {
            if (!painting) {
                super.setBounds(r);
            }
        }

        @Override
        public Color getBackground() {
            return getSelectionBackground();
        }

    }) {

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
            // The editor gets the Variable's raw value rather than the Variable, so the checkbox
            // state comes from getValue. Non-Variable values pass through unchanged.
            Variable variable = value instanceof Variable ? (Variable) value : null;
            return super.getTableCellEditorComponent(table, variable != null ? variable.getValue() : value, isSelected, rowIndex, vColIndex);
        }

    };

    /**
     * True only while paint runs. It is read by columnAtPoint and by both editors' setBounds
     * overrides.
     */
    boolean painting;

    public VariablesTree(Variables variables) {
        super(new VariablesModel(variables));
        this.setShowGrid(false);
        this.setFillsViewportHeight(true);
        this.setTableHeader(null);
        // Zero spacing makes the rectangles with and without spacing identical, so the per-row
        // split in getCellRect needs no margin handling.
        setIntercellSpacing(new Dimension());
        setHideIcons(true);
        expandFirstLevel();
        // Editing ends when focus leaves the table, instead of the editor staying open.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Text editor for value cells. It ignores setBounds while painting, starts on a single
        // click and takes focus when a key is typed.
        setDefaultEditor(Variable.class, new DefaultCellEditor(new JTextField() {

            @Override
            public void setBounds(Rectangle r) {
                if (!painting) {
                    super.setBounds(r);
                }
            }

        }) {
            {
                setClickCountToStart(1);
                setSurrendersFocusOnKeystroke(true);
            }

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
                Variable variable = value instanceof Variable ? (Variable) value : null;
                // As with the checkbox, the editor shows the Variable's raw value and takes the
                // table's font and selection colours. The caret is recoloured to the foreground so
                // it stays visible on the selection background.
                Component c = super.getTableCellEditorComponent(table, variable != null ? variable.getValue() : value, isSelected, rowIndex, vColIndex);
                c.setFont(getFont());
                c.setForeground(getSelectionForeground());
                c.setBackground(getSelectionBackground());
                if (c instanceof JTextComponent) {
                    ((JTextComponent) c).setCaretColor(c.getForeground());
                }
                return c;
            }

        });
        // If the table's Boolean renderer is a checkbox, it is left-aligned so a Boolean value
        // starts at the same x as text values.
        if (getDefaultRenderer(Boolean.class) instanceof JCheckBox) {
            ((JCheckBox) getDefaultRenderer(Boolean.class)).setHorizontalAlignment(JLabel.LEFT);
        }
        setDefaultRenderer(Variable.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The tooltip and icon are cleared first because the renderer component is reused
                // across cells. Column 0 keeps the model's label text.
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (c instanceof JComponent) {
                    JComponent comp = (JComponent) c;
                    comp.setToolTipText(null);
                    if (comp instanceof JLabel) {
                        JLabel label = (JLabel) c;
                        label.setIcon(null);
                        if (column == 1) {
                            Variable variable = value instanceof Variable ? (Variable) value : null;
                            if (variable != null) {
                                // Boolean-typed variables are drawn by the table's Boolean
                                // renderer, checked when the display value parses as true.
                                if ("Boolean".equals(variable.getType())) {
                                    return getDefaultRenderer(Boolean.class).
                                            getTableCellRendererComponent(table, Boolean.parseBoolean(variable.getDisplayValue()), isSelected, hasFocus, row, column);
                                }

                                Highlighter highlighter = getHighlighter();
                                label.setText(highlighter != null ? highlighter.highlight(variable.getDisplayValue()) : variable.getDisplayValue());
                                String type = variable.getType();
                                // A multi-line type becomes an HTML tooltip with one <br /> per
                                // newline, since a plain tooltip shows a single line.
                                if (type != null && type.indexOf('\n') >= 0) {
                                    label.setToolTipText("<html>" + type.replace("\n", "<br />") + "</html>");
                                } else {
                                    label.setToolTipText(type);
                                }
                                label.setHorizontalTextPosition(JLabel.LEFT);
                                Icon icon = variable.getValueIcon(label);
                                // The preferred width is measured before the icon is set, so it
                                // covers the text only. If the icon would overrun the column by
                                // more than half its width, the text gets '...' appended and the
                                // icon is dropped. For example, with a 200-pixel column, 190-pixel
                                // text and a 24-pixel icon, 190 + 12 = 202 > 200, so '...' is
                                // shown. Without a highlighter the icon is always set.
                                if (icon != null && highlighter != null && table.getColumnModel().getColumn(column).getWidth() < label.getPreferredSize().width + icon.getIconWidth() / 2) {
                                    label.setText(highlighter.highlight(variable.getDisplayValue() + "..."));
                                } else {
                                    label.setIcon(icon);
                                }
                            }
                        }

                    }
                }
                return c;
            }
        });
    }

    @Override
    public TableCellEditor getCellEditor(int rowIndex, int colIndex) {
        if (colIndex != 1) {
            return super.getCellEditor(rowIndex, colIndex);
        }
        // Value cells of Boolean-typed variables get the checkbox editor; every other cell keeps
        // the editor chosen by column class.
        Object value = getValueAt(rowIndex, colIndex);
        Variable variable = value instanceof Variable ? (Variable) value : null;
        if (variable != null && "Boolean".equals(variable.getType())) {
            return booleanEditor;
        }
        return super.getCellEditor(rowIndex, colIndex);
    }

    @Override
    public void setUI(TableUI ui) {
        // The ui argument is ignored, and a BasicTableUI is installed whose renderer pane repaints
        // each cell into the per-row rectangle. The pane the UI added to the table is removed
        // before its replacement is added, so the table has only one renderer pane as a child.
        super.setUI(new BasicTableUI() {
            @Override
            public void installUI(JComponent c) {
                super.installUI(c);
                table.remove(rendererPane);
                rendererPane = new CellRendererPane() {
                    @Override
                    public void paintComponent(Graphics g, Component c, Container p, int x, int y, int w, int h, boolean shouldValidate) {
                        // The incoming rectangle follows the column-model widths. x is matched
                        // against the first column's model width to find the column, and the cell
                        // is then painted into getCellRect's split rectangle for that row.
                        Point point = new Point(x, y);
                        int row = rowAtPoint(point);
                        int col = point.x < getColumnModel().getColumn(0).getWidth() ? 0 : 1;
                        Rectangle rect = getCellRect(row, col, false);
                        super.paintComponent(g, c, p, rect.x, rect.y, rect.width, rect.height, shouldValidate);
                    }
                };
                table.add(rendererPane);
            }

        });
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        Rectangle rec = super.getCellRect(row, column, includeSpacing);
        // The split point is the preferred width of this row's column-0 label. Column 1 is moved
        // to start there while keeping its right edge. With column 0 at width 150, column 1 at x
        // 150 and width 250, and a 60-pixel label, column 1 becomes x 60 with width 340. This
        // assumes column 0 starts at x 0.
        int width = getCellRenderer(row, 0).getTableCellRendererComponent(this, getValueAt(row, 0), false, false, row, 0).getPreferredSize().width;
        if (column == 0) {
            rec.width = width;
        } else {
            rec.width += rec.x - width;
            rec.x = width;
        }
        return rec;
    }

    @Override
    public int columnAtPoint(Point point) {
        // While painting, -1 is returned. The basic table UI reads -1 as the first or last column
        // when it picks which columns to paint, so both columns are painted on every row.
        if (painting) {
            return -1;
        }
        int row = rowAtPoint(point);
        // Outside painting, hit-testing uses the same per-row split as getCellRect, so a click
        // just right of a short label lands in the value column.
        int width = getCellRenderer(row, 0).getTableCellRendererComponent(this, getValueAt(row, 0), false, false, row, 0).getPreferredSize().width;
        return point.x < width ? 0 : 1;
    }

    @Override
    public void paint(Graphics g) {
        painting = true;
        super.paint(g);
        painting = false;
    }

    @Override
    public void setRowHeight(int rowHeight) {
        // The requested height is raised to the tallest preferred renderer height over both
        // columns of every row. The loop is skipped while no model is set.
        if (getModel() != null) {
            for (int row = 0; row < getRowCount(); ++row) {
                int h = getCellRenderer(row, 0).getTableCellRendererComponent(this, getValueAt(row, 0), false, false, row, 0).getPreferredSize().height;
                rowHeight = Math.max(h, rowHeight);
                h = getCellRenderer(row, 1).getTableCellRendererComponent(this, getValueAt(row, 1), false, false, row, 1).getPreferredSize().height;
                rowHeight = Math.max(h, rowHeight);
            }
        }
        super.setRowHeight(rowHeight);
    }

    public void setVariables(Variables variables) {
        // The old model is captured first so its listeners can be moved to the new one after
        // setModel. getModel() must return an AbstractTableModel for this cast to succeed.
        // getListeners returns an array, so removing listeners inside the loop does not disturb
        // the iteration.
        AbstractTableModel model = (AbstractTableModel) getModel();
        setModel(new VariablesModel(variables));
        for (TableModelListener l : model.getListeners(TableModelListener.class)) {
            getModel().addTableModelListener(l);
            model.removeTableModelListener(l);
        }
        // expandFirstLevel runs again for the new model, as in the constructor.
        expandFirstLevel();
    }

    /**
     * Returns null here, so the renderer shows display values unhighlighted and never takes the
     * '...' branch.
     */
    public Highlighter getHighlighter() {
        return null;
    }

}
