/*
 * Shows the program graphs open in the shared ExploreState singleton as a one-column table, and
 * rebuilds that table whenever the state notifies its observers, except for six codes about
 * filters, data points and results. A left mouse press sends the workflows of the selected rows to
 * ExploreState.selectWorkflows. A context-menu request builds a popup that either closes the
 * workflow under the cursor or opens an OpenWorkflow dialog. Rows map back to workflows through
 * tableItemToWorkflow, which update recreates on each rebuild. createPartControl registers the
 * view as an observer and dispose removes it.
 */
package uf.ui.perspectives.explore.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.entities.Workflow;
import uf.core.util.CustomWidgets;
import uf.ui.dialogs.OpenWorkflow;
import uf.ui.perspectives.explore.ExploreState;

public class WorkflowSelection extends ViewPart implements Observer {
    public static final String ID = "UF.exploreViews.WorkflowSelection";

    private Table workflows = null;
    
    /**
     * Replaced in update, so items from an earlier rebuild no longer resolve and their lookups
     * return null.
     */
    private HashMap<TableItem,Workflow> tableItemToWorkflow = null;
    
    //variable to preserve the Workflow this needs to be deleted from the table if
    //button in Popup-menu is pressed
    private static Workflow toDelete = null;
    
    @Override
    public void createPartControl(Composite parent) {
	ExploreState.getInstance().addObserver(this);
	String[] column = { "Program Graphs" };
	workflows = CustomWidgets.createTable(parent, column, false, false);
	workflows.addMouseListener(new MouseListener() {
	    @Override
	    public void mouseDoubleClick(MouseEvent e) {
	    }

	    @Override
	    public void mouseDown(MouseEvent e) {
		// Only button 1 changes the selection, so other buttons, such as the one that opens the
		// context menu, leave ExploreState untouched.
		if (e.button != 1) {
		    return;
		}
		ArrayList<Workflow> selectedWorkflows = new ArrayList<>();
		for (TableItem ti : workflows.getSelection()) {
		    selectedWorkflows.add(tableItemToWorkflow.get(ti));
		}
		// An empty selection sends nothing, so ExploreState keeps its previous workflow selection.
		if (workflows.getSelectionCount() > 0) {
		    ExploreState.getInstance().selectWorkflows(
			    selectedWorkflows);
		}

	    }

	    @Override
	    public void mouseUp(MouseEvent e) {
	    }
	});
	workflows.addListener(SWT.MenuDetect, new Listener() {
	    public void handleEvent(Event e) {
		rightClickListAction(e);
	    }
	});
	workflows.select(0);
	// Null arguments pass the code filter in update, so this does a full rebuild from the current
	// state.
	update(null, null);
    }

    /**
     * MenuDetect gives display coordinates, so they are converted to table coordinates before the
     * hit test. Over empty space getItem returns null, the map lookup then leaves toDelete null,
     * and the "Open" menu is built instead of "Close". A new Menu is set on each request.
     */
    private void rightClickListAction(Event e) {
	// get TableItem right clicked on
	Point temp = workflows.toControl(e.x, e.y);
	TableItem toDeleteTI = workflows.getItem(new Point(temp.x, temp.y));
	toDelete = tableItemToWorkflow.get(toDeleteTI);
	
	// open popupmenu with "close program graph" Button in Table
	Menu menu = new Menu(workflows);
	workflows.setMenu(menu);
	if(toDelete != null){
		MenuItem delete = new MenuItem(menu, SWT.NONE);
		delete.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent e) {
	        	// Reads the static toDelete when the item is chosen, not when the menu was built.
	        	ExploreState.getInstance().removeWorkflow(toDelete);	
	        }
		});
		delete.setText("Close Program Graph");
			
	}else{
		MenuItem item = new MenuItem (menu, SWT.NONE);
		item.setText ("Open Program Graph");
	    item.addSelectionListener(new SelectionListener() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
		    	OpenWorkflow dialog = new OpenWorkflow(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 0,false);
				int returnValue=dialog.open();
				// Only OK opens anything, and each workflow chosen in the dialog is opened
				// separately.
				if(returnValue==Window.OK){
					for(Workflow wf : dialog.getSelection()){
						ExploreState.getInstance().openWorkflow(wf);
					}
				}
				dialog.close();
		    }
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}
    }
    
    @Override
    public void setFocus() {
    }

    @Override
    public void dispose() {
	ExploreState.getInstance().deleteObserver(this);
	super.dispose();
    }

    @Override
    public void update(Observable o, Object arg) {
	// The Integer codes listed below leave the table as it is. Any other argument, including null,
	// rebuilds it.
	if (arg instanceof Integer) {
	    if ((Integer) arg == ExploreState.FILTER_SAVE) {
		return;
	    }
	    if ((Integer) arg == ExploreState.DATA_POINT_SELECTED) {
		return;
	    }
	    if ((Integer) arg == ExploreState.RESULT_COLUMN_SELECTED) {
		return;
	    }
	    if ((Integer) arg == ExploreState.RESULTS_ADDED_FROM_FILTER) {
		return;
	    }
	    if ((Integer) arg == ExploreState.RESULTS_ADDED_NORMALLY) {
		return;
	    }
	    if ((Integer) arg == ExploreState.RESULT_REMOVED) {
		return;
	    }
	}
	tableItemToWorkflow = new HashMap<>();
	workflows.removeAll();
	ArrayList<Workflow> selectedWf = ExploreState.getInstance()
		.getSelectedWorkflows();
	int toSelect = 0;
	int pos = 0;
	ArrayList<Workflow> openWorkflows = ExploreState.getInstance()
		.getOpenWorkflows();
	// Sorts the list from ExploreState in place, by Workflow's natural order.
	Collections.sort(openWorkflows);
	for (Workflow wf : openWorkflows) {
	    // Unopened workflows get no row and do not advance pos, so pos stays equal to the table
	    // index.
	    if (!wf.getOpened()) {
		continue;
	    }
	    TableItem temp = new TableItem(workflows, SWT.NONE);
	    temp.setText(wf.getName());
	    
	    tableItemToWorkflow.put(temp, wf);
	    // Needs at least one selected workflow, because get(0) on an empty list throws. Example:
	    // sorted open A, B, C with B selected gives toSelect 1. With no match, row 0 is selected.
	    if (wf.getId() == selectedWf.get(0).getId()) {
		toSelect = pos;
	    }
	    pos++;
	}
	if (workflows.getItemCount() > 0) {
	    workflows.setSelection(toSelect);
	}
    }

  

}
