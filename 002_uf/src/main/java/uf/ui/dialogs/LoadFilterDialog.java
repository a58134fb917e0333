/*
 * Lists the filters stored for one process in a single-selection table, preselects the filter
 * active in the given workflow, and lets the user add a new filter or pick one. createDialogArea
 * builds the table through createClusterPart, which fills it with loadFilter; the New Filter
 * button saves a filter plus one value row per parameter, then calls loadFilter again. Each load
 * resets selectedFilter to the active filter, so okPressed replaces it only when a row is
 * selected, and getFilter returns the choice once the blocking open() has returned.
 */
package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;

/**
 * A Dialog to choose or create a Filter for a Process.
 */
public class LoadFilterDialog extends Dialog {
	
	private Button newFilter;
	
	/**
	 * activeFilter is whatever SelectFilterInWorkflow returns for this process and workflow, and
	 * may be null; selectedFilter starts as that value.
	 */
	private Filter activeFilter = null;
	private Filter selectedFilter = null;

	private List<Filter> filterList = null;
	
	private Composite composite;
	
	private Table filterTable;
	
	/**
	 * Rebuilt on every load, because removeAll disposes the old items, which would otherwise stay
	 * as stale keys.
	 */
	private HashMap<TableItem, Filter> tableItemToFilter;
	
	private Integer process_id;
	
	private Integer wf_id;

	public LoadFilterDialog(Shell parentShell, Integer process_id, Integer wf_id) {
		super(parentShell);
		this.process_id = process_id;
		this.wf_id = wf_id;
		setShellStyle(parentShell.getStyle() | SWT.CLOSE | SWT.TITLE
				| SWT.BORDER | SWT.APPLICATION_MODAL);
		// Blocking open means the caller can read getFilter directly after open() returns.
		setBlockOnOpen(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		createClusterPart();
		
		return composite;
	}
	
	private void createClusterPart() {

		GridData tableData = new GridData();
		tableData.widthHint = 200;
		tableData.heightHint = 164;
		filterTable = new Table(composite, SWT.SINGLE | SWT.BORDER);
		filterTable.setLayoutData(tableData);
		
		loadFilter();
		
		newFilter = new Button(composite, SWT.PUSH);
		newFilter.setText("New Filter");
		newFilter.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
							
				FilterProperties filterProperties = new FilterProperties(getShell());
				filterProperties.open();
				
				// Create the filter with an empty value list for every parameter.
				if(filterProperties.getReturnCode() != Window.CANCEL) {
					Filter filter = new Filter();
					filter.setName(filterProperties.getName());
					filter.setProcess_id(process_id);
					filter.save();	
					
					// This runs after filter.save() because each FilterValues row stores
					// filter.getId().
					ArrayList<Param> paramList = (ArrayList<Param>) Process.selectParamsInclusiveObjectiveParameter(process_id, new ArrayList<>());
					for (Param p : paramList) {
						FilterValues filterValues = new FilterValues();
						filterValues.setFilter_id(filter.getId());
						filterValues.setParam_id(p.getId());
						filterValues.setProcess_id(process_id);
						filterValues.setAv_id_list(new ArrayList<>());
						filterValues.save();
					}					
				}
				
				// Runs even after a cancel, so any row the user had clicked is replaced by the
				// active filter's row again.
				loadFilter();
			}
		
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
	}
	
	private void loadFilter() {
		tableItemToFilter = new HashMap<TableItem, Filter>(); 
		//update Filter list
		activeFilter = Process.SelectFilterInWorkflow(
				process_id,
				wf_id,
				new Filter());
		
		selectedFilter = activeFilter;
				
		filterList = Filter.selectFilterByProcessId(process_id, new ArrayList<>());
		
		filterTable.removeAll();
		
		for (int pos = 0; pos < filterList.size(); pos++) {
			TableItem temp = new TableItem(
					filterTable, SWT.NONE);
			temp.setText(filterList.get(pos).getName());
			// The row of the active filter is preselected; without an active filter none is.
			if (activeFilter != null && filterList.get(pos).getId() == activeFilter.getId())
				filterTable.setSelection(temp);
			
			tableItemToFilter.put(temp, filterList.get(pos));
		}
	}


	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Choose Filter");
	}

	@Override
	public void okPressed() {
		TableItem[] selection = filterTable.getSelection();
		// With no row selected, the active filter from the last load is kept.
		if (selection.length > 0)
			selectedFilter = tableItemToFilter.get(selection[0]);
		close();
	}
	
	/**
	 * Returns null when no filter is active and no row was selected.
	 */
	public Filter getFilter() {
		return selectedFilter;
	}
}
