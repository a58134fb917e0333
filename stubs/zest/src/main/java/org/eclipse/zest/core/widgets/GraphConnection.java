/*
 * Stand-in for Eclipse Zest (org.eclipse.zest.core.widgets), which no package registry serves.
 * Own code on draw2d with only the members that the UF's program graph editor calls.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;

/**
 * A directed connection: a line with an arrow from the source node to the destination node,
 * following both when they move.
 */
public class GraphConnection extends GraphItem {

	private final PolylineConnection figure = new PolylineConnection();
	private final GraphNode source;
	private final GraphNode destination;

	public GraphConnection(Graph graphModel, int style, GraphNode source, GraphNode destination) {
		super(graphModel, style);
		this.source = source;
		this.destination = destination;
		figure.setSourceAnchor(new ChopboxAnchor(source.getFigure()));
		figure.setTargetAnchor(new ChopboxAnchor(destination.getFigure()));
		figure.setTargetDecoration(new PolygonDecoration());
		highlight(false);
		source.connections.add(this);
		destination.connections.add(this);
		graphModel.addConnection(this);
	}

	public Graph getGraphModel() {
		return graph;
	}

	@Override
	IFigure getFigure() {
		return figure;
	}

	@Override
	void highlight(boolean selected) {
		figure.setForegroundColor(selected ? ColorConstants.blue : ColorConstants.black);
		figure.setLineWidth(selected ? 2 : 1);
	}

	@Override
	void disposed() {
		source.connections.remove(this);
		destination.connections.remove(this);
	}
}
