/*
 * Stand-in for Eclipse Zest (org.eclipse.zest.core.widgets), which no package registry serves.
 * Own code on draw2d with only the members that the UF's program graph editor calls.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Item;

/**
 * A node or connection of a {@link Graph}, shown by one draw2d figure. Disposing it takes the
 * figure off the graph.
 */
public abstract class GraphItem extends Item {

	final Graph graph;

	GraphItem(final Graph graph, int style) {
		super(graph, style);
		this.graph = graph;
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				disposed();
				graph.removeItem(GraphItem.this);
			}
		});
	}

	@Override
	protected void checkSubclass() {
		// an Item of this package
	}

	abstract IFigure getFigure();

	abstract void highlight(boolean selected);

	void disposed() {
	}
}
