/*
 * Shows a modal dialog where the user picks one job from a chain of predecessors. The constructor
 * loads the given process and job. createDialogArea asks getProcessToJob for that pair plus every
 * ancestor it can reach, and adds one radio button per process. okPressed stores the job behind
 * the checked button, and getJobFromSelectedProcess returns it once the blocking open returns.
 * okPressed depends on the button map that createDialogArea fills.
 */
package uf.ui.dialogs;

import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.entities.Job;

public class OpenResultFile extends Dialog {
	
	private GridData gridData = null;
	private uf.core.database.entities.Process process = null;
	private Job job = null;
	/**
	 * Maps each radio button to the job it stands for. It stays null until createDialogArea runs,
	 * and okPressed reads it.
	 */
	private HashMap<Button, Job> buttons = null;
	/**
	 * Job of the checked button, set only in okPressed. It stays null on Cancel or when no button
	 * is checked.
	 */
	private Job result = null;
	
	public OpenResultFile(Shell parentShell, int pr, int job) {
		super(parentShell);

		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		setBlockOnOpen(true);
		
		this.process = uf.core.database.entities.Process.get(pr);
		this.job = Job.get(job, pr);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		buttons = new HashMap<Button, Job>();
		// Layout
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		GridLayout groupLayout = new GridLayout(1, false);
		groupLayout.marginHeight = 5;
		groupLayout.marginWidth = 10;
		composite.setLayout(layout);

		// Group
		Group newGroup = new Group(composite, SWT.NONE);
		newGroup.setText("Result file: ");
		newGroup.setLayout(groupLayout);
		
		refreshLayoutData();
		newGroup.setLayoutData(gridData);
		
		// HashMap iteration does not follow insertion order, so the buttons need not appear in
		// chain order.
		HashMap<uf.core.database.entities.Process, Job> all = getProcessToJob();
		for(uf.core.database.entities.Process pr : all.keySet()) {
			Button newButton = new Button(newGroup, SWT.RADIO);
			newButton.setText(pr.getName());
			buttons.put(newButton, all.get(pr));
		}
		
		return composite;
	}
	
	/**
	 * Initiate the list with all processes and jobs which result in the result file.
	 */
	private HashMap<uf.core.database.entities.Process, Job> getProcessToJob(){
		HashMap<uf.core.database.entities.Process, Job> result = new HashMap<uf.core.database.entities.Process, Job>();
		result.put(process, job);
		// Walks back through the chain. Each step needs a prevProc other than -1, a process that
		// loads, a prevJob other than -1 and a job that loads. The first failed check returns what
		// has been gathered so far. For example, if the job has prevProc 2 and prevJob 5, and job
		// 5 of process 2 has prevProc -1, the result is {given process→given job, process 2→job
		// 5}.
		int prevProcID = job.getPrevProc();
		if (prevProcID == -1)
			return result;
		uf.core.database.entities.Process prevProcess = uf.core.database.entities.Process.get(prevProcID);
		if (prevProcess == null)
			return result;
		int prevJobID = job.getPrevJob();
		if (prevJobID == -1)
			return result;
		Job prevJob = Job.get(prevJobID,prevProcID);
		if (prevJob == null) {
			return result;
		}
		result.put(prevProcess, prevJob);
		// Repeats the same four checks for each further ancestor, now reading the links from
		// prevJob. A process put again replaces its earlier job.
		while (true) {
			prevProcID = prevJob.getPrevProc();
			if (prevProcID == -1)
				break;
			prevProcess = uf.core.database.entities.Process.get(prevJob.getPrevProc());
			if (prevProcess == null)
				break;
			prevJobID = prevJob.getPrevJob();
			if (prevJobID == -1)
				break;
			prevJob = Job.get(prevJobID,prevProcID);
			if (prevJob == null)
				break;
			result.put(prevProcess, prevJob);
		}
		return result;
	}
	
	private void refreshLayoutData() {
		this.gridData = new GridData();
		
		this.gridData.grabExcessHorizontalSpace = true;
		this.gridData.horizontalAlignment = GridData.FILL;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select result file");
	}

	public void okPressed() {
		for (Button bt : buttons.keySet()) {
			if (bt.getSelection()) {
				result = buttons.get(bt);
				break;
			}
		}
		close();
	}
	
	public Job getJobFromSelectedProcess() {
		return result;
	}
}
