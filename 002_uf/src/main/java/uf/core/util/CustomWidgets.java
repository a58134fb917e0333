/*
 * Builds SWT widgets for views: tables, each wrapped in its own composite with a TableColumnLayout
 * whose columns share the width by weight, and a multi-select filter list. Every table variant
 * creates a fresh composite with GridData that fills and grabs space in both directions, builds a
 * TableViewer inside it with headers and grid lines shown, and returns only the Table.
 */
package uf.core.util;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CustomWidgets {

	/**
	 * Builds a table without checkboxes through the three-argument createTable, then sets up a
	 * TableEditor on it that stretches horizontally; the editor itself is not returned.
	 */
	public static Table createEditTable(Composite parent,String[] column){
		Table table = createTable(parent,column,false);
		TableEditor editor = new TableEditor(table);
		//The editor must have the same size as the cell.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		return table;
	}
	
	public static Table createTable(Composite parent,String[] columnNames,boolean checkboxes) {
		
		// The weight is reset to 4 for each column before the name-based checks lower it.
		int weight = 4;
		// The table gets its own composite because a TableColumnLayout sizes the columns of the
		// single table inside the composite it lays out.
		Composite composite = new Composite(parent, SWT.FILL);
		  composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));

		TableColumnLayout layout = new TableColumnLayout();
		composite.setLayout(layout);
	
		TableViewer tableViewer = null;
		
		if (checkboxes){
			tableViewer = new TableViewer(composite, SWT.SINGLE|SWT.CHECK|SWT.FULL_SELECTION|SWT.BORDER);
		} else {
			tableViewer = new TableViewer(composite, SWT.SINGLE|SWT.FULL_SELECTION|SWT.BORDER);
		}
		Table table = tableViewer.getTable();		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		for (int i = 0; i < columnNames.length; i++) {
			weight = 4;//default value
			TableViewerColumn tableViewerColumn = new TableViewerColumn(
					tableViewer, SWT.NONE);			
			TableColumn column = tableViewerColumn.getColumn();
			// An empty column name marks the checkbox column, which gets the smallest share.
			if(columnNames[i].equals("")){
				weight = 1;//checkboxes
			}
			// For the names {"", "Name", "Type"} the weights are 1, 4 and 2, so Name gets 4/7 of
			// the width; names must match exactly, including case.
			if(columnNames[i].equals("Priority")||columnNames[i].equals("Type")
					||columnNames[i].equals("Depends")||columnNames[i].equals("Default")){
				weight = 2;
			}
			// Each column is at least 20 pixels wide and can be resized by the user.
			layout.setColumnData(column, new ColumnWeightData(weight, 20,
					true));
			column.setText(columnNames[i]);
		}// end for
		return table;
	}

	/**
	 * Takes its weights from the caller instead of the names; columnWeights must have at least as
	 * many entries as columnNames, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static Table createTable(Composite parent,String[] columnNames, int[] columnWeights) {		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		TableColumnLayout layout = new TableColumnLayout();
		composite.setLayout(layout);
		TableViewer tableViewer = new TableViewer(composite, SWT.FULL_SELECTION | SWT.BORDER);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (int i = 0; i < columnNames.length; i++) {			
			TableViewerColumn tableViewerColumn = new TableViewerColumn(
					tableViewer, SWT.NONE);
			TableColumn column = tableViewerColumn.getColumn();
			layout.setColumnData(column, new ColumnWeightData(columnWeights[i],
					20, true));
			column.setText(columnNames[i]);
		}
		return table;
	}

	/**
	 * The GridData takes effect only if contentBanner uses a GridLayout; the list allows several
	 * selected items and scrolls vertically.
	 */
	public static List createFilterList(Composite contentBanner) {

		GridData contentBannerControlsGridData = new GridData();
		contentBannerControlsGridData.grabExcessHorizontalSpace = true;
		contentBannerControlsGridData.horizontalAlignment = GridData.FILL;
		contentBannerControlsGridData.verticalAlignment = GridData.FILL;
		contentBannerControlsGridData.grabExcessVerticalSpace = true;

		List list = new List(contentBanner, SWT.MULTI | SWT.V_SCROLL
				| SWT.BORDER);

		list.setLayoutData(contentBannerControlsGridData);

		return list;
	}

	/**
	 * The style comes from two flags: checkboxes adds SWT.CHECK, and multi picks SWT.MULTI over
	 * SWT.SINGLE; every column gets weight 1, so the columns split the width equally.
	 */
	public static Table createTable(Composite parent, String[] columnNames,
			boolean checkboxes, boolean multi) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		TableColumnLayout layout = new TableColumnLayout();
		composite.setLayout(layout);

		TableViewer tableViewer = null;

		if (checkboxes) {
			if (multi) {
				tableViewer = new TableViewer(composite, SWT.MULTI | SWT.CHECK
						| SWT.FULL_SELECTION | SWT.BORDER);
			} else {
				tableViewer = new TableViewer(composite, SWT.SINGLE | SWT.CHECK
						| SWT.FULL_SELECTION | SWT.BORDER);
			}
		} else {
			if (multi) {
				tableViewer = new TableViewer(composite, SWT.MULTI
						| SWT.FULL_SELECTION | SWT.BORDER);
			} else {
				tableViewer = new TableViewer(composite, SWT.SINGLE
						| SWT.FULL_SELECTION | SWT.BORDER);
			}
		}
		Table table = tableViewer.getTable();		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		for (int i = 0; i < columnNames.length; i++) {
			TableViewerColumn tableViewerColumn = new TableViewerColumn(
					tableViewer, SWT.NONE);
			TableColumn column = tableViewerColumn.getColumn();
			layout.setColumnData(column, new ColumnWeightData(1, 20,
					true));
			column.setText(columnNames[i]);
		}
		return table;
	}

}
