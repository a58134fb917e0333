/*
 * Shows a modal dialog that lists the filters of every process in the selected workflows as check
 * boxes, grouped per process, and returns the chosen filters and every combination of them.
 * createDialogArea builds the groups and records each box in filters and buttonToFilter. okPressed
 * checks that each selected workflow has an objective process and that every process has at least
 * one checked box, then stores selectedFilters and closes. getFilterCrossProduct reads
 * selectedFilters, so it must be called after a successful OK.
 */
package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.entities.Filter;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.explore.ExploreState;

public class GetSpecificFilterResults extends Dialog {

	/**
	 * The check boxes of each process, in the order the filters were loaded; okPressed walks these
	 * to collect the selection.
	 */
	private HashMap<uf.core.database.entities.Process, ArrayList<Button>> filters = new HashMap<uf.core.database.entities.Process, ArrayList<Button>>();
	private HashMap<Button, Filter> buttonToFilter = new HashMap<Button, Filter>();
	
	/**
	 * Null until OK is pressed; after a successful OK, it holds every process shown, each with a
	 * non-empty filter list.
	 */
	private HashMap<uf.core.database.entities.Process, ArrayList<Filter>> selectedFilters = null;
	
	private GridData gridData = null;
	
	/**
	 * Parallel arrays indexed by position in the key order of selectedFilters: the current filter
	 * index, and the number of filters for that process.
	 */
	private int processToCurrentFilter[] = null;
	private int processToFilterCount[] = null;

	public GetSpecificFilterResults(Shell parentShell) {

		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.CLOSE
				| SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
	}

	protected Control createDialogArea(Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(1, false);

		layout.marginHeight = 5;
		layout.marginWidth = 10;

		GridLayout groupLayout = new GridLayout(1, false);
		groupLayout.marginHeight = 5;
		groupLayout.marginWidth = 10;
		composite.setLayout(layout);

		
		List<uf.core.database.entities.Process> processes = new ArrayList<uf.core.database.entities.Process>();

		// The processes of all selected workflows, each once.
		for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows()) {
			// Deduplication through contains relies on Process.equals.
			for (uf.core.database.entities.Process pr : wf.getProcesses())
				if (!processes.contains(pr))
					processes.add(pr);
		}

		for (uf.core.database.entities.Process pr : processes) {
			ArrayList<Button> filterButtons = new ArrayList<Button>();
			Group newGroup = new Group(composite, SWT.NONE);
			newGroup.setText(pr.getName() + ": ");

			newGroup.setLayout(groupLayout);
			refreshLayoutData();
			newGroup.setLayoutData(gridData);

			List<Filter> filter = Filter.selectFilterByProcessId(
					pr.getId(), new ArrayList<>());

			for (Filter f : filter) {

				Button cc = new Button(newGroup, SWT.CHECK);
				cc.setText(f.getName());
				filterButtons.add(cc);
				buttonToFilter.put(cc, f);
			}
			filters.put(pr, filterButtons);

		}

		return composite;
	}

	private void refreshLayoutData() {
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add best result from filter");

	}

	@Override
	public void okPressed() {
		
		selectedFilters = new HashMap<uf.core.database.entities.Process, ArrayList<Filter>>();
		
		// The objective check covers every selected workflow before any check box is examined; one
		// failing workflow keeps the dialog open.
		for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows()) {
			uf.core.database.entities.Process objProcess = ExploreState.getInstance()
					.getObjectiveProcess(wf);
			if( objProcess == null){
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox
						.setMessage("Workflow does not contain an objective process.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
		}
		

		// A process with no checked box shows an error and returns before close, so the dialog
		// stays open for another try.
		for(uf.core.database.entities.Process pr : filters.keySet()){
			ArrayList<Filter> selFilters = new ArrayList<Filter>();
			boolean atLeastOneSelected = false;
			for(Button button : filters.get(pr)){
				if(button.getSelection()){
					atLeastOneSelected = true;
					selFilters.add(buttonToFilter.get(button));
				}
			}
			if(!atLeastOneSelected){
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox
						.setMessage("You have to select at least one filter per process.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
				
			selectedFilters.put(pr, selFilters);
		}
		
		close();
	}
	
	public HashMap<uf.core.database.entities.Process, ArrayList<Filter>> getFilterSelection(){
		return selectedFilters;
	}
	
	/**
	 * Enumerates the cross product of the selected filters; each map assigns one filter to every
	 * process id. With process A having 2 chosen filters and B having 3, the loop yields 2 × 3 = 6
	 * maps.
	 */
	public ArrayList<HashMap<Integer,Filter>> getFilterCrossProduct(){
		
		ArrayList<HashMap<Integer,Filter>> result = new ArrayList<HashMap<Integer,Filter>>();
		
		initCouterArrays();
		
		boolean goOn = true;
		while(goOn){
			HashMap<Integer, Filter> newMap = new HashMap<Integer, Filter>();
			int counter = 0;
			// The counter index matches initCouterArrays because both loops walk the key set of
			// the same unmodified HashMap.
			for(uf.core.database.entities.Process pr : selectedFilters.keySet()){
				Filter filter = selectedFilters.get(pr).get(processToCurrentFilter[counter]);
				newMap.put(pr.getId(), filter);
				counter++;
			}
			result.add(newMap);
			
			goOn = increaseCurrentPosition();
		}
		
		
		
		return result;

	}
	
	/**
	 * Sets every counter to the first filter and records how many filters each process has.
	 */
	private void initCouterArrays(){
		
		processToCurrentFilter = new int[selectedFilters.size()];
		processToFilterCount = new int[selectedFilters.size()];
		
		
		int i = 0;
		for(uf.core.database.entities.Process pr : selectedFilters.keySet()){
			processToCurrentFilter[i] = 0;
			processToFilterCount[i] = selectedFilters.get(pr).size();
			i++;
		}
	}
	
	// Advances the per-process counters like an odometer; returns false once all combinations were visited.
	private boolean increaseCurrentPosition(){
	
		for(int cur = 0; cur < processToCurrentFilter.length;cur++){
			
			// Example with counts [2,3]: [0,0] becomes [1,0], then [0,1], [1,1], [0,2] and [1,2].
			// The next step wraps the first counter to 0 and pushes the last to 3, its count, so
			// false ends the loop after six combinations.
			processToCurrentFilter[cur]++;
			if(processToCurrentFilter[cur] == processToFilterCount[cur]){
				if(cur == processToCurrentFilter.length-1)
					return false;
				else
					processToCurrentFilter[cur] = 0;
			}
			else
				return true;
		}
		return true;
	}



}
