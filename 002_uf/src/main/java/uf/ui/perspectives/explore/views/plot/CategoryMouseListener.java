package uf.ui.perspectives.explore.views.plot;

import java.util.HashMap;
import java.util.TreeMap;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.explore.ExploreState;
import uf.ui.perspectives.explore.views.ResultSelection;

/**
 * Handles clicks on category plots by mapping the clicked item to a result row and moving the
 * highlight to it.
 */
public class CategoryMouseListener implements ChartMouseListener{

	@Override
	//unused method
	public void chartMouseMoved(ChartMouseEvent event) {
		//don't do anything when the mouse is moved over the plot
	}
	
	@Override
	//used method, leftclick on the plot 
	//the nearest entity of the click is selected
	public void chartMouseClicked(ChartMouseEvent event) {
		ChartEntity entity = event.getEntity();
		ExploreState es = ExploreState.getInstance();

		if (!(entity instanceof CategoryItemEntity)) {
			//not a click on the plot, remove all highlighting in the plot
			int lastSelected = es.getSelectedDataPoint();
			// The previous point is read before the selection is cleared, so it can still be
			// unmarked.
			es.setDataPointSelected(-1);
			es.nullResultColumnSelection();
			if (lastSelected != -1) {
				Plot.markSelectedPoint(lastSelected, false, true);
			}
		} else {
			// click on the plot
			CategoryItemEntity cie = (CategoryItemEntity) entity;
			if (cie.getToolTipText()==null){
				//no datapoint was selected most of the time
				return;
			}
			// The row number is the tooltip text before the first ".", so "12.x" gives 12.
			int cutpoint = cie.getToolTipText().indexOf(".");
			if(cutpoint<0){
				//if the point was not selected there will be a fail in parsing to rowkey,
				//so return before parsing
				return;
			}
			int rowKey = Integer.parseInt(cie.getToolTipText().substring(0,
					cutpoint));
			int realRowKey =  Integer.parseInt(cie.getRowKey().toString());
			// A row key past the result count does not belong to a result, so the closest result
			// by value is used instead.
			if(realRowKey-1>=es.getResultSize()){
				//We clicked in the between of two results
				String columnKey = cie.getColumnKey().toString();
				int nearestResult = getNearestResult(rowKey,columnKey,cie,es);
				if (nearestResult==-1){
					//Something went wrong,no results!
					return;
				}
				notifyEverything(nearestResult,es);
			}
			else {
				//We selected a normal dataPoint
				notifyEverything(rowKey,es);
			}
		}
	}
	private void notifyEverything(int rowToHighlight,ExploreState es ){
		es.setDataPointSelected(rowToHighlight);
		int lastSelected = es.getLastSelectedDataPoint();
		es.setResultColumnSelectedWithoutNotify(rowToHighlight);
		// The old point is unmarked before the new one is marked, so clicking the same row again
		// leaves it highlighted.
		if (lastSelected != -1) {
			Plot.markSelectedPoint(lastSelected, false, false);
		}
		Plot.markSelectedPoint(rowToHighlight, true, true);
		
	}
	/**
	 * Returns the 1-based position in key order of the result whose value is closest to the
	 * clicked mean, skipping the clicked result. Returns -1 when nothing else exists.
	 */
	private int getNearestResult(int rowKey, String columnKey, CategoryItemEntity cie,ExploreState es){
		Result result = new Result();
		// The starting value is as far as possible from any finite mean, so the first compared
		// result always wins.
		Double newValue = -Double.MAX_VALUE;
		result.setValue(newValue.toString());
		int resultIndex = -1;
		Workflow curWf = es.getSelectedWorkflows().get(0);
		TreeMap<Result, HashMap<Param, AllowedValue>> values = es.getOpenResults().get(curWf);
		Result selectedResult = ResultSelection.getResult(rowKey);
		DefaultStatisticalCategoryDataset dataset = (DefaultStatisticalCategoryDataset) cie.getDataset();
		int column = dataset.getColumnIndex(columnKey);
		// Reads dataset row (rowKey-1)*2, so rowKey 3 reads row 4.
		Double value = dataset.getMeanValue((rowKey-1)*2, column).doubleValue();
		int counter = 0;
		for(Result res : values.keySet()){
			// The counter advances before the skip, so positions still count the clicked result.
			counter++;
			if(res.getId()==selectedResult.getId()){
				continue;
			}
			if (Math.abs(Double.parseDouble(res.getValue())-value) < Math.abs(Double.parseDouble(result.getValue())-value)){
				result = res;
				resultIndex = counter;
			}
			
		}
		return resultIndex;
		
	}

	
	

}
