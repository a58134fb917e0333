/*
 * Stand-in for Eclipse Zest (org.eclipse.zest.core.widgets), which no package registry serves.
 * Own code on draw2d with only the members that the UF's program graph editor calls.
 */
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Point;

/**
 * A node: a labelled box at a location of the graph, which the user can drag.
 */
public class GraphNode extends GraphItem {

	private final Label figure;
	private final Point location = new Point(0, 0);
	final List<GraphConnection> connections = new ArrayList<GraphConnection>();

	public GraphNode(Graph graphModel, int style, String text) {
		super(graphModel, style);
		setText(text);
		figure = new Label(text);
		figure.setOpaque(true);
		figure.setBorder(new CompoundBorder(new LineBorder(ColorConstants.darkGray, 1), new MarginBorder(4, 8, 4, 8)));
		highlight(false);
		graphModel.addNode(this);
		graphModel.moveNode(this, 0, 0);
	}

	/**
	 * @return the top left corner, relative to the graph
	 */
	public Point getLocation() {
		return location.getCopy();
	}

	public void setLocation(double x, double y) {
		checkWidget();
		location.setLocation((int) x, (int) y);
		graph.moveNode(this, location.x, location.y);
	}

	@Override
	IFigure getFigure() {
		return figure;
	}

	@Override
	void highlight(boolean selected) {
		figure.setBackgroundColor(selected ? ColorConstants.lightBlue : ColorConstants.lightGray);
	}

	@Override
	void disposed() {
		for (GraphConnection connection : new ArrayList<GraphConnection>(connections)) {
			connection.dispose();
		}
	}
}
