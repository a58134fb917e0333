/*
 * Shows a modal dialog for choosing stored workflows to open. createDialogArea loads every
 * workflow from the database and drops those already open in the setup state or the explore state,
 * depending on setupView. It then shows one checkbox row per remaining workflow. okPressed narrows
 * the list to the checked rows, cancelPressed empties it, and getSelection returns the list
 * afterwards.
 */
package uf.ui.dialogs;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import uf.core.database.DB;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.explore.ExploreState;
import uf.ui.perspectives.setup.SetupState;

public class OpenWorkflow extends Dialog {
	private Table workflowTable;
	private Label lbWorkflows;
	/**
	 * While the dialog is up, this holds the not-yet-open workflows in table-row order. After OK
	 * it holds only the checked ones, and after Cancel it is empty.
	 */
	private ArrayList<Workflow> workflows = null;
	private boolean setupView;
	private Composite composite=null;

	public OpenWorkflow(Shell parent, int style, boolean setupView) {
		super(parent);;
		this.setupView = setupView;
	}

	/**
	 * Clearing the list rather than nulling it lets getSelection report a cancel as an empty
	 * selection.
	 */
	protected void cancelPressed() {
		workflows.clear();
		close();
	}

	protected void okPressed() {
		ArrayList<Workflow> temp = new ArrayList<Workflow>();
		// Row i matches workflows.get(i) because createDialogArea adds exactly one row per
		// workflow, in list order.
		for(int i=0; i<workflows.size();i++) {
			if (workflowTable.getItem(i).getChecked()) temp.add(workflows.get(i));
		}
		workflows = temp;
		
		close();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Open Program Graphs");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new FormLayout());
		
		workflows = DB.getWorkflows();
		ArrayList<Workflow> cleanUp = new ArrayList<Workflow>();
		// Keeps only workflows whose id matches none of those already open in the chosen
		// perspective. Ids are compared with ==, not the objects themselves.
		if (setupView) {
			for(Workflow wf : workflows) {
				boolean isOpen = false;
				for(Workflow wf2 : SetupState.getInstance().getOpenWorkflows()) {
					if (wf.getId()==wf2.getId()) isOpen = true;
				}
				if (!isOpen) cleanUp.add(wf);
			}
		} else {
			for(Workflow wf : workflows) {
				boolean isOpen = false;
				for(Workflow wf2 : ExploreState.getInstance().getOpenWorkflows()) {
					if (wf.getId()==wf2.getId()) isOpen = true;
				}
				if (!isOpen) cleanUp.add(wf);
			}
		}
		workflows = cleanUp;

		lbWorkflows = new Label(composite, SWT.NONE);
		FormData lbRessourcenLData = new FormData();
		lbRessourcenLData.left =  new FormAttachment(0, 1000, 20);
		lbRessourcenLData.top =  new FormAttachment(0, 1000, 5);
		lbRessourcenLData.width = 60;
		lbRessourcenLData.height = 15;
		lbWorkflows.setLayoutData(lbRessourcenLData);
		lbWorkflows.setText("Workflows");

		
		FormData treeRessourcenLData = new FormData();
		treeRessourcenLData.left =  new FormAttachment(0, 1000, 20);
		treeRessourcenLData.top =  new FormAttachment(0, 1000, 30);
		treeRessourcenLData.width = 127;
		treeRessourcenLData.height = 164;
		workflowTable = new Table(composite, SWT.BORDER | SWT.CHECK );
		workflowTable.setLayoutData(treeRessourcenLData);
		
		for(Workflow wf: workflows) {
			TableItem item = new TableItem(workflowTable,SWT.NONE);
			item.setText(wf.getName());
		}

		return composite;
	}
	
	public ArrayList<Workflow> getSelection() {
		return workflows;
	}
	
}
