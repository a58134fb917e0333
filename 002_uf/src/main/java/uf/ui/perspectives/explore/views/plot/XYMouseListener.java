package uf.ui.perspectives.explore.views.plot;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;

import uf.ui.perspectives.explore.ExploreState;

public class XYMouseListener implements ChartMouseListener{

	@Override
	//unused method
	public void chartMouseMoved(ChartMouseEvent event) {
		//dont do anything when the mouse is moved over the plot
	}
	
	@Override
	//used method, leftclick on the plot 
	//the nearest entity of the click is selected
	public void chartMouseClicked(ChartMouseEvent event) {
		ChartEntity entity = event.getEntity();
		ExploreState es = ExploreState.getInstance();

		// Clicking outside any item clears the selection. The old point is read first so its mark
		// can be removed.
		if (!(entity instanceof XYItemEntity)) {
			//not a click on the plot, remove all highlighting in the plot
			int lastSelected = es.getSelectedDataPoint();
			es.setDataPointSelected(-1);
			es.nullResultColumnSelection();
			if (lastSelected != -1) {
				Plot.markSelectedPoint(lastSelected, false, true);
			}
		} else {
			// click on the plot
			XYItemEntity cie = (XYItemEntity) entity;
			// The row number is the tooltip text before the first ".", so "7.x" gives 7.
			int cutpoint = cie.getToolTipText().indexOf(".");
			int rowKey = Integer.parseInt(cie.getToolTipText().substring(0,
					cutpoint));
			es.setDataPointSelected(rowKey);
			int lastSelected = es.getLastSelectedDataPoint();
			es.setResultColumnSelectedWithoutNotify(rowKey);
			// Unmarking before marking keeps the highlight when the same point is clicked again.
			if (lastSelected != -1) {
				Plot.markSelectedPoint(lastSelected, false, false);
			}
			Plot.markSelectedPoint(rowKey, true, true);

		}
	}

}
