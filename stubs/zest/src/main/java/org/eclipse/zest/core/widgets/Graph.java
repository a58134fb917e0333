/*
 * Stand-in for Eclipse Zest (org.eclipse.zest.core.widgets), which no package registry serves.
 * Own code on draw2d with only the members that the UF's program graph editor calls.
 */
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A canvas that shows nodes and directed connections with a draw2d LightweightSystem. A mouse press
 * or a context menu request on a node or connection selects it alone and tells the selection
 * listeners (the item is the event's item); the left button drags a node. A press on empty canvas
 * clears the selection.
 */
public class Graph extends Canvas {

	private final LightweightSystem lws;
	private final Layer connectionLayer = new Layer();
	private final Layer nodeLayer = new Layer();

	private final List<GraphItem> items = new ArrayList<GraphItem>();
	private final List<GraphItem> selection = new ArrayList<GraphItem>();
	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	private GraphNode dragged = null;
	private Point dragStart = null;
	private Point nodeStart = null;

	public Graph(Composite parent, int style) {
		super(parent, style | SWT.NO_BACKGROUND);

		Figure contents = new Figure();
		contents.setLayoutManager(new StackLayout());
		contents.setOpaque(true);
		contents.setBackgroundColor(ColorConstants.white);
		nodeLayer.setLayoutManager(new XYLayout());
		contents.add(connectionLayer);
		contents.add(nodeLayer);

		lws = new LightweightSystem(this);
		lws.setContents(contents);

		addMouseListener(new MouseListener() {

			@Override
			public void mouseDown(MouseEvent e) {
				pressed(e);
			}

			@Override
			public void mouseUp(MouseEvent e) {
				dragged = null;
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		// Registered before any menu listener of the user, and sent before the mouse press (GTK), so
		// that a context menu finds the item under the pointer selected.
		addMenuDetectListener(new MenuDetectListener() {

			@Override
			public void menuDetected(MenuDetectEvent e) {
				org.eclipse.swt.graphics.Point at = toControl(e.x, e.y);
				GraphItem item = itemAt(at.x, at.y);
				if (item != null) {
					select(item, e.time);
				}
			}
		});
		addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				if (dragged != null && !dragged.isDisposed()) {
					dragged.setLocation(Math.max(0, nodeStart.x + e.x - dragStart.x),
							Math.max(0, nodeStart.y + e.y - dragStart.y));
				}
			}
		});
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				for (GraphItem item : new ArrayList<GraphItem>(items)) {
					item.dispose();
				}
			}
		});
	}

	/**
	 * @return the selected nodes and connections (a copy)
	 */
	@SuppressWarnings("rawtypes")
	public List getSelection() {
		return new ArrayList<GraphItem>(selection);
	}

	/**
	 * Selects the given items; null or an empty array clears the selection. Listeners are not told.
	 */
	public void setSelection(GraphItem[] newSelection) {
		selection.clear();
		if (newSelection != null) {
			for (GraphItem item : newSelection) {
				if (item != null && !item.isDisposed()) {
					selection.add(item);
				}
			}
		}
		for (GraphItem item : items) {
			item.highlight(selection.contains(item));
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	/**
	 * @return the figure of the node or connection at this point (relative to the control, nodes
	 *         first), or null on empty canvas
	 */
	public IFigure getFigureAt(int x, int y) {
		GraphItem item = itemAt(x, y);
		return item == null ? null : item.getFigure();
	}

	private GraphItem itemAt(int x, int y) {
		lws.getUpdateManager().performValidation();
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i) instanceof GraphNode && items.get(i).getFigure().containsPoint(x, y)) {
				return items.get(i);
			}
		}
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i) instanceof GraphConnection && items.get(i).getFigure().containsPoint(x, y)) {
				return items.get(i);
			}
		}
		return null;
	}

	private void pressed(MouseEvent e) {
		GraphItem item = itemAt(e.x, e.y);
		if (item == null) {
			setSelection(null);
			return;
		}
		select(item, e.time);

		// a listener may have rebuilt the graph
		if (e.button == 1 && item instanceof GraphNode && !item.isDisposed()) {
			dragged = (GraphNode) item;
			dragStart = new Point(e.x, e.y);
			nodeStart = dragged.getLocation();
		}
	}

	/**
	 * Selects the item alone and tells the listeners, unless it is so selected already.
	 */
	private void select(GraphItem item, int time) {
		if (selection.size() == 1 && selection.get(0) == item) {
			return;
		}
		setSelection(new GraphItem[] { item });

		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.time = time;
		event.item = item;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		for (SelectionListener listener : new ArrayList<SelectionListener>(selectionListeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}

	void addNode(GraphNode node) {
		items.add(node);
		nodeLayer.add(node.getFigure());
	}

	void addConnection(GraphConnection connection) {
		items.add(connection);
		connectionLayer.add(connection.getFigure());
	}

	void moveNode(GraphNode node, int x, int y) {
		nodeLayer.setConstraint(node.getFigure(), new org.eclipse.draw2d.geometry.Rectangle(x, y, -1, -1));
	}

	void removeItem(GraphItem item) {
		items.remove(item);
		selection.remove(item);
		if (item == dragged) {
			dragged = null;
		}
		IFigure figure = item.getFigure();
		if (figure.getParent() != null) {
			figure.getParent().remove(figure);
		}
	}
}
