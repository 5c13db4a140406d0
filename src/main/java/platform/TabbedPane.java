/*
 * Combines a tab strip with a per-tab toolbar drawn at its top right. An OverlayLayout stacks a
 * JToolBar as child 0 over a JTabbedPane as child 1, both aligned right and top. Each tab owns a
 * list of toolbar components, and a change listener on the tabbed pane refills the toolbar from
 * the selected tab's list. Two tab-indexed lists hold those components and a bold title label per
 * tab, so tabs must be added and cleared through this class to keep them aligned. Colors for the
 * tabbed pane and its basic UI come from overridable getters here, where null means the default.
 */
package platform;

import common.ImprovedTabbedPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class TabbedPane extends JPanel {


	// Inner classes


	class TabbedPaneLabel extends JLabel {


		// Constructors


		public TabbedPaneLabel(String title) {
			super(title);
		}


		// Methods


		@Override
		public Color getForeground() {
			return TabbedPane.this.getForeground();
		}


	}




	// Parameters


	private final List<JLabel> tabbedPaneLabels = new ArrayList<>();
	/**
	 * One list of toolbar components per tab, in tab order, parallel to tabbedPaneLabels.
	 */
	private final List<List<Component>> toolBarComponents = new ArrayList<>();

	/**
	 * Bold variant of the font given to setFont, applied to tab labels by setBold.
	 */
	private Font boldFont;




	// Constructors


	public TabbedPane() {

		super(null, true);
		// With OverlayLayout the children share one area, and the first added, the toolbar, is
		// painted above the tabbed pane.
		setLayout(new OverlayLayout(this));

		JToolBar toolBar = new JToolBar() {
			@Override
			public Dimension getMaximumSize() {
				// Capping the size at the preferred size keeps OverlayLayout from stretching the
				// toolbar over the whole panel.
				return getPreferredSize();
			}
			@Override
			public Border getBorder() {
				return null;
			}
			@Override
			protected void paintBorder(Graphics g) {
				// With its background set to null the toolbar inherits the panel's background, so
				// this fill paints that color over whatever lies behind the toolbar.
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		toolBar.setFloatable(false);
		toolBar.setOpaque(false);
		toolBar.setBackground(null);
		toolBar.setBorder(null);
		toolBar.setAlignmentX(RIGHT_ALIGNMENT);
		toolBar.setAlignmentY(TOP_ALIGNMENT);
		add(toolBar);

		JTabbedPane tabbedPane = new JTabbedPane() {
			@Override
			public void setUI(TabbedPaneUI ui) {
				// Any BasicTabbedPaneUI, including one installed by a later look-and-feel change,
				// is swapped for an ImprovedTabbedPaneUI whose highlight and shadow colors come
				// from this panel.
				TabbedPaneUI newUi = ui;
				if (newUi instanceof BasicTabbedPaneUI) {
					newUi = new ImprovedTabbedPaneUI() {
						@Override
						public Color getLightHighlight() {
							return TabbedPane.this.getLightHighlight();
						}
						@Override
						public Color getShadow() {
							return TabbedPane.this.getShadow();
						}
						@Override
						public Color getDarkShadow() {
							return TabbedPane.this.getDarkShadow();
						}
						@Override
						protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
							// The content area color is taken out of the UI defaults only while
							// the border is painted with selected index -1, as though no tab were
							// selected, and is then put back.
							Color contentAreaColor = (Color)UIManager.getDefaults().remove("TabbedPane.contentAreaColor");
							super.paintContentBorder(g, tabPlacement, -1);
							UIManager.put("TabbedPane.contentAreaColor", contentAreaColor);
						}
					};
				}
				super.setUI(newUi);
			}
			@Override
			public Dimension getMinimumSize() {
				Dimension d = super.getMinimumSize();
				// Without a basic UI the minimum height is halved.
				if (!(getUI() instanceof BasicTabbedPaneUI))
					d.height /= 2;
				return d;
			}
			@Override
			public Color getBackground() {
				// A null from this panel's getter falls back to the tabbed pane's own color; the
				// three getters below work the same way.
				Color c = TabbedPane.this.getBackground();
				return (c != null ? c : super.getBackground());
			}
			@Override
			public Color getForeground() {
				Color c = TabbedPane.this.getForeground();
				return (c != null ? c : super.getForeground());
			}
			@Override
			public Color getBackgroundAt(int index) {
				Color c = TabbedPane.this.getBackgroundAt(index);
				return (c != null ? c : super.getBackgroundAt(index));
			}
			@Override
			public Color getForegroundAt(int index) {
				Color c = TabbedPane.this.getForegroundAt(index);
				return (c != null ? c : super.getForegroundAt(index));
			}
		};
		tabbedPane.setAlignmentX(RIGHT_ALIGNMENT);
		tabbedPane.setAlignmentY(TOP_ALIGNMENT);
		add(tabbedPane);

		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				updateToolBar();
			}
		});

	}




	// Methods


	@Override
	public boolean isOptimizedDrawingEnabled() {
		// The children overlap, so Swing must not assume it can paint each one without repainting
		// the others.
		return false;
	}


	private JToolBar getToolBar() {
		// Both helpers return null before the two children exist or if the child at that index has
		// another type; the public methods here assume they exist.
		if (getComponentCount() < 2)
			return null;
		Component c = getComponent(0);
		return (c instanceof JToolBar ? (JToolBar)c : null);
	}


	private JTabbedPane getTabbedPane() {
		if (getComponentCount() < 2)
			return null;
		Component c = getComponent(1);
		return (c instanceof JTabbedPane ? (JTabbedPane)c : null);
	}


	void updateToolBar() {
		JToolBar toolBar = getToolBar();
		toolBar.removeAll();
		// No selection (-1) or a tab without a list leaves the toolbar empty; revalidate re-lays
		// out the toolbar for its new contents.
		int selectedIndex = getTabbedPane().getSelectedIndex();
		if (selectedIndex >= 0 && selectedIndex < toolBarComponents.size())
			for (Component c : toolBarComponents.get(selectedIndex))
				toolBar.add(c);
		toolBar.revalidate();
	}


	public void addTab(String title, Component component) {
		getTabbedPane().addTab(title, component);
		// Each addTab variant appends to both lists so their indexes stay equal to the tab
		// indexes.
		toolBarComponents.add(new ArrayList<Component>());
		tabbedPaneLabels.add(new TabbedPaneLabel(title));
	}


	public void addTab(String title, Icon icon, Component component) {
		getTabbedPane().addTab(title, icon, component);
		toolBarComponents.add(new ArrayList<Component>());
		tabbedPaneLabels.add(new TabbedPaneLabel(title));
	}


	public void addTab(String title, Icon icon, Component component, String tip) {
		getTabbedPane().addTab(title, icon, component, tip);
		toolBarComponents.add(new ArrayList<Component>());
		tabbedPaneLabels.add(new TabbedPaneLabel(title));
	}


	public void removeAllTabs() {
		getTabbedPane().removeAll();
		toolBarComponents.clear();
		tabbedPaneLabels.clear();
	}


	public void addToolBarComponent(int tabIndex, Component component) {
		// The component is made transparent with a 3-pixel empty border; plain buttons stop
		// painting their border while toggle buttons keep theirs. A tabIndex outside the tabs
		// throws.
		component.setBackground(null);
		if (component instanceof JComponent) {
			((JComponent)component).setOpaque(false);
			((JComponent)component).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}
		if (component instanceof AbstractButton && !(component instanceof JToggleButton))
			((AbstractButton)component).setBorderPainted(false);
		if (component instanceof AbstractButton)
			((AbstractButton)component).setMargin(new Insets(0, 0, 0, 0));
		toolBarComponents.get(tabIndex).add(component);
		// The visible toolbar is rebuilt only when the component belongs to the selected tab;
		// other tabs pick it up when next selected.
		if (getTabbedPane().getSelectedIndex() == tabIndex)
			updateToolBar();
	}


	public void setBold(int tabIndex, boolean bold) {
		// Bold installs the tab's own label, given the bold font, as the tab component; not bold
		// passes null, which returns the tab to its default title rendering.
		JLabel label = (bold ? tabbedPaneLabels.get(tabIndex) : null);
		if (label != null && label.getFont() != boldFont) {
			label.setFont(boldFont);
		}
		getTabbedPane().setTabComponentAt(tabIndex, label);
	}


	public boolean hasBasicTabbedPaneUI() {
		JTabbedPane tabbedPane = getTabbedPane();
		return (tabbedPane != null && tabbedPane.getUI() instanceof BasicTabbedPaneUI);
	}


	/**
	 * Returns null so the UI defaults apply; a subclass can override this and the other color
	 * hooks below to supply colors.
	 */
	public Color getLightHighlight() {
		return null;
	}


	public Color getShadow() {
		return null;
	}


	public Color getDarkShadow() {
		return null;
	}


	public Color getBackgroundAt(int index) {
		return null;
	}


	public Color getForegroundAt(int index) {
		return null;
	}


	public int getSelectedIndex() {
		return getTabbedPane().getSelectedIndex();
	}


	public void setSelectedIndex(int index) {
		getTabbedPane().setSelectedIndex(index);
	}


	public Component getSelectedComponent() {
		return getTabbedPane().getSelectedComponent();
	}


	public int getTabCount() {
		return getTabbedPane().getTabCount();
	}


	public void addChangeListener(ChangeListener changeListener) {
		getTabbedPane().addChangeListener(changeListener);
	}


	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (font != null) {
			// A FontUIResource stays marked as one, so labels holding the bold font still treat it
			// as a look-and-feel font that an update may replace.
			boldFont = font.deriveFont(Font.BOLD);
			if (font instanceof FontUIResource)
				boldFont = new FontUIResource(boldFont);
		}
	}


}
