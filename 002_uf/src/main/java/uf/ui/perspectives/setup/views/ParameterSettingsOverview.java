/*
 * An Eclipse view that shows job counters for the process and workflow selected in the SetupState
 * singleton, and offers three actions: deleting finished results, executing undone jobs and
 * starting a heuristic search for the best setting. It registers itself as an Observer of
 * SetupState in createPartControl and deregisters in dispose. Notifications make
 * refreshNrOfJobsLabels rebuild the PrevHeuristic and OwnHeuristic job sets, store them back into
 * SetupState and rewrite the counters. The button listeners read those stored heuristics, so every
 * action works on the counts from the most recent refresh.
 */
package uf.ui.perspectives.setup.views;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.CommitThread;
import uf.core.jobManagement.heuristics.GeneticHeuristic;
import uf.core.jobManagement.heuristics.GibbsSamplingHeuristic;
import uf.core.jobManagement.heuristics.Heuristic;
import uf.core.jobManagement.heuristics.HeuristicManager;
import uf.core.jobManagement.heuristics.IterativeHeuristic;
import uf.core.jobManagement.heuristics.NewtonHeuristic;
import uf.core.jobManagement.heuristics.OwnHeuristic;
import uf.core.jobManagement.heuristics.PrevHeuristic;
import uf.core.util.Icons;
import uf.core.util.Options;
import uf.core.util.Tools;
import uf.ui.dialogs.Credentials;
import uf.ui.dialogs.SendJobs;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitor;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitorThread;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.dialogs.heuristicWizard.HeuristicWizardDialog;
import uf.ui.perspectives.setup.SetupState;

/**
 * Overview providing user with statistics on the number of jobs
 * to be run.
 */
public class ParameterSettingsOverview extends ViewPart implements Observer {
	/**
	 * Identifier under which this view part is registered with the workbench.
	 */
	public static final String ID = "UF.setupViews.Execution";

	private Composite parent = null;

	/**
	 * The widgets are static so the static refreshNrOfJobsLabels and checkLabels can reach them.
	 * They stay null until createPartControl has run, so a refresh before that fails with a
	 * NullPointerException. A second instance of the view would overwrite them.
	 */
	private static Text inputText = null;
	private static Text ownParameterizationsText = null;
	private static Text experimentsText = null;
	private static Text doneText = null;
	private static Text toDoText = null;
	private static Text overallText = null;

	/**
	 * Enabled state of all three buttons is decided by refreshNrOfJobsLabels, not by their
	 * listeners alone.
	 */
	private static Button deleteFinished;
	private static Button sendButton;
	private static Button sendHeuristicButton;

	public ParameterSettingsOverview() {
	}

	/**
	 * Builds the widgets top to bottom, attaches the three listeners and ends with a refresh that
	 * fills the counters. Observer registration comes first, so SetupState changes reach this view
	 * from the start.
	 */
	public void createPartControl(Composite parent) {
		SetupState.getInstance().addObserver(this);

		this.parent = parent;
		// Two columns, but every widget spans both, so the controls stack in a single column.
		parent.setLayout(new GridLayout(2, false));

		Label label;
		GridData labelData;
		GridData textData;
		GridData buttonData;

		// input settings
		label = new Label(parent, SWT.NONE);
		labelData = new GridData();
		labelData.grabExcessHorizontalSpace = true;
		labelData.horizontalSpan = 2;
		label.setLayoutData(labelData);
		label.setText("#Selected input settings");

		inputText = new Text(parent, SWT.BORDER);
		textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalSpan = 2;
		textData.widthHint = 150;
		inputText.setText("0");
		// Disabled text fields act as read-only counters; "0" is shown only until the refresh at
		// the end of this method.
		inputText.setEnabled(false);
		inputText.setLayoutData(textData);

		// own parameterizations
		label = new Label(parent, SWT.NONE);
		labelData = new GridData();
		labelData.grabExcessHorizontalSpace = true;
		labelData.horizontalSpan = 2;
		label.setLayoutData(labelData);
		label.setText("#Own parameter settings");

		ownParameterizationsText = new Text(parent, SWT.BORDER);
		textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalSpan = 2;
		textData.widthHint = 150;
		ownParameterizationsText.setText("0");
		ownParameterizationsText.setEnabled(false);
		ownParameterizationsText.setLayoutData(textData);

		// number of experiments
		label = new Label(parent, SWT.NONE);
		labelData = new GridData();
		labelData.grabExcessHorizontalSpace = true;
		labelData.horizontalSpan = 2;
		label.setLayoutData(labelData);
		label.setText("#Resulting experminents");

		experimentsText = new Text(parent, SWT.BORDER);
		textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalSpan = 2;
		textData.widthHint = 150;
		experimentsText.setText("0");
		experimentsText.setEnabled(false);
		experimentsText.setLayoutData(textData);

		// label, finished jobs
		label = new Label(parent, SWT.NONE);
		labelData = new GridData();
		labelData.grabExcessHorizontalSpace = true;
		labelData.horizontalSpan = 2;
		// The 20-pixel indent nests the done and undone rows, and their buttons, under the
		// resulting experiments count.
		labelData.horizontalIndent = 20;
		label.setLayoutData(labelData);
		label.setText("#Done");

		doneText = new Text(parent, SWT.BORDER);
		textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalSpan = 2;
		textData.widthHint = 150;
		textData.horizontalIndent = 20;
		doneText.setText("0");
		doneText.setEnabled(false);
		doneText.setLayoutData(textData);

		// button to delete all finished jobs
		deleteFinished = new Button(parent, SWT.PUSH);
		deleteFinished.setText("Delete selected results");
		deleteFinished.setImage(Icons.DEL_ICON);
		buttonData = new GridData();
		buttonData.horizontalSpan = 2;
		buttonData.widthHint = 150;
		buttonData.horizontalIndent = 20;
		deleteFinished.setLayoutData(buttonData);
		// Starts disabled; refreshNrOfJobsLabels enables it once both a process and a workflow are
		// selected.
		deleteFinished.setEnabled(false);

		// label, scheduled jobs
		label = new Label(parent, SWT.NONE);
		labelData = new GridData();
		labelData.grabExcessHorizontalSpace = true;
		labelData.horizontalSpan = 2;
		labelData.horizontalIndent = 20;
		label.setLayoutData(labelData);
		label.setText("#Undone");

		toDoText = new Text(parent, SWT.BORDER);
		textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalSpan = 2;
		textData.widthHint = 150;
		textData.horizontalIndent = 20;
		toDoText.setText("0");
		toDoText.setEnabled(false);
		toDoText.setLayoutData(textData);

		// send button
		sendButton = new Button(parent, SWT.PUSH);
		sendButton.setText("Execute...");
		sendButton.setImage(Icons.SEND_ICON);
		buttonData = new GridData();
		buttonData.horizontalSpan = 2;
		buttonData.widthHint = 150;
		buttonData.horizontalIndent = 20;
		sendButton.setLayoutData(buttonData);
		sendButton.setEnabled(false);

		sendHeuristicButton = new Button(parent, SWT.PUSH);
		sendHeuristicButton.setText("Find best setting...");
		sendHeuristicButton.setImage(Icons.SEND_ICON);
		buttonData = new GridData();
		buttonData.horizontalSpan = 2;
		buttonData.widthHint = 150;
		// Vertical indent separates the heuristic search button from the execution controls above
		// it.
		buttonData.verticalIndent = 20;
		sendHeuristicButton.setLayoutData(buttonData);
		sendHeuristicButton.setEnabled(false);

		sendButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The check uses the displayed text, so "?", "0" or an empty counter block
				// execution. A capped ">=1000" passes, which is why the workload below is parsed
				// from the stored heuristic instead of from this field.
				if(toDoText.getText().equals("?") ||
						toDoText.getText().equals("0") ||
						toDoText.getText().equals("")) {
					MessageBox messageBox = new MessageBox(parent.getShell(),
							SWT.OK | SWT.ICON_ERROR);
					messageBox.setMessage("No jobs! Please change your value selection for this and the previous process.");
					messageBox.setText("Invalid number of jobs");
					messageBox.open();
				} else {
					// A fresh OwnHeuristic is handed to the CommitThread below; the one stored in
					// SetupState only supplies the undone count.
					OwnHeuristic heuristic = new OwnHeuristic();

					String nrOfJobs = toDoText.getText();
					String username = "";
					String password = "";
					String postfix = "";

					// stamp the selected process with the modification time of its executable
					uf.core.database.entities.Process curProcess =
						SetupState.getInstance().getSelectedProcess();
					// Without a selected process the click does nothing and shows no message.
					if (curProcess == null) return;
					File jarFile = new File(curProcess.getExecutable());
					// File.lastModified returns 0 when the executable does not exist, so the
					// version then becomes "0".
					String time = Long.toString(jarFile.lastModified());
					
					// change version of process
					curProcess.setVersion(time);
					curProcess.save(); // dont forget to save the changes to database!!!
					
					// get nr of experiments (the label may be capped at ">=1000", so use the raw count)
					int workload = Integer.parseInt(SetupState.getInstance().getOwnHeuristic().undone);
						
					// With MySQL the Credentials dialog supplies cluster username, password and
					// postfix. Otherwise the SendJobs dialog only confirms, and the CommitThread
					// gets the empty strings set above.
					if (Tools.isMySQL()) {
						Credentials mdCred = new Credentials(parent.getShell(),
								nrOfJobs);
	
						int responseCred = mdCred.open();
	
						if(responseCred == Window.OK) {
							username = mdCred.getClusterUsername();
							password = mdCred.getClusterPassword();
							postfix = mdCred.getClusterPostfix();
	
							mdCred.close();
							
							try {
								IRunnableWithProgress op = new CommitThread(username, password, postfix, workload*2, heuristic);
								// run(true, true, op) executes the commit in a forked thread with
								// a cancel button while the dialog blocks input. Exceptions are
								// only printed, so the button update and the recount below also
								// happen after a failed or cancelled commit.
								new ProgressMonitorDialog(parent.getShell()).run(true, true, op);
							} catch (InvocationTargetException e2) {
								e2.printStackTrace();
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}
	
							sendButton.setEnabled(false);
							
							// Recounts so that the committed jobs leave the undone counter.
							refreshNrOfJobsLabels();
						}
						
						mdCred.close();
					} else {
						SendJobs md = new SendJobs(parent.getShell(), nrOfJobs);
	
						int response = md.open();
	
						if(response == Window.OK) {
							md.close();
							
							try {
								IRunnableWithProgress op = new CommitThread(username, password, postfix, workload*2, heuristic);
								new ProgressMonitorDialog(parent.getShell()).run(true, true, op);
							} catch (InvocationTargetException e2) {
								e2.printStackTrace();
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}
			
							sendButton.setEnabled(false);
							
							refreshNrOfJobsLabels();
						}
	
						md.close();
					}
				}
			}
		});

		sendHeuristicButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// check whether there exists an objective
				// if not, display message and return
				Param objParam = uf.core.database.entities.Process.selectObjectiveParameter(SetupState.getInstance().getSelectedProcess().getId());
				// Asks for the objective parameter of the selected process and its allowed values.
				// This assumes a selected process, which refreshNrOfJobsLabels ensures before
				// enabling this button.
				ArrayList<AllowedValue> objectives = Param.selectAllowedValues(objParam.getId(), objParam.getProcess_id(), new ArrayList<>());
				// A new parentless Shell hosts the message box and the wizard dialog.
				Shell shell = new Shell();
				if (objectives.size() == 0) {
					MessageBox messageBox = new MessageBox(shell,
							SWT.OK | SWT.ICON_INFORMATION);
					messageBox.setText("No objective found");
					messageBox.setMessage("In order to use a heuristic, the framework needs to know at least one objective for this process in order to optimize it.\n" +
							"Please run an arbitrary job of this process to tell the Ultimate Framework what objectives this process has.");
					messageBox.open();
					return;
				}
				
				// wizard for heuristic
				HeuristicWizard hw = new HeuristicWizard();
				HeuristicWizardDialog wizard = new HeuristicWizardDialog(shell, hw);
				// Only an explicit cancel stops here; any other return code continues with the
				// wizard's choices.
				int r = wizard.open();
				
				// wizard canceled
				if (r == Window.CANCEL) {
					return;
				}
				
				// Cluster credentials come from the stored options, decrypted, not from a dialog;
				// the job postfix stays empty.
				String username = Options.decrypt(Options.getOption("clusterusername"));
				String password = Options.decrypt(Options.getOption("clusterpassword"));
				String jobPostfix = "";
				
				// Starts a progressmonitor thread that opens the progress dialog
				HeuristicProgressMonitorThread thread = new HeuristicProgressMonitorThread(new Shell(),
						hw.startingPoint, hw.categoricalParams, hw.minValuesNumerical, hw.maxValuesNumerical, hw.selectedObjective, hw.getDialogSettings().getBoolean("useNumericalHeuristic"),
						hw.getDialogSettings().getInt("useCategoricalHeuristic") != -1, Display.getCurrent());
				
				// Filled by the loop below once the monitor thread has built its monitor.
				HeuristicProgressMonitor pm = null;
				
				// start the thread for the progressmonitor
				thread.setPriority(org.eclipse.core.runtime.jobs.Job.SHORT);
				// The loop that follows keeps the UI thread dispatching events while waiting, so
				// the scheduled thread can open its dialog without a deadlock.
				thread.schedule();
				
				// wait until thread is initialized
				while (! thread.isReady() || pm == null) {
					// Dispatches the UI events, among them the thread's building of the monitor,
					// until the thread reports ready and hands out a monitor.
					Display.getCurrent().readAndDispatch();
					pm = thread.getMonitor();
				}
				
				// Either heuristic may stay null. The numerical one is driven by a boolean
				// setting. The categorical one uses an int setting: 1 selects the genetic
				// heuristic, 2 Gibbs sampling, and any other value, such as the -1 tested above,
				// leaves it null.
				IterativeHeuristic numericalHeuristic = null;
				IterativeHeuristic categoricalHeuristic = null;
				
				if (hw.getDialogSettings().getBoolean("useNumericalHeuristic")) {
					System.out.println("Starting num heuristic");
					numericalHeuristic = new NewtonHeuristic(pm, username, password, jobPostfix, hw);
				}
				
				if (hw.getDialogSettings().getInt("useCategoricalHeuristic") == 1) {
					System.out.println("Starting genetic heuristic");
					categoricalHeuristic = new GeneticHeuristic(pm, username, password, jobPostfix, hw);
				}
				
				if (hw.getDialogSettings().getInt("useCategoricalHeuristic") == 2) {
					System.out.println("Starting gibbs heuristic");
					categoricalHeuristic = new GibbsSamplingHeuristic(pm, username, password, jobPostfix, hw);
				}
				
				// The manager receives both heuristics and the shared progress monitor.
				HeuristicManager hm = new HeuristicManager(pm, hw, username, password, jobPostfix, numericalHeuristic, categoricalHeuristic, SetupState.getInstance());
				// Spins until the monitor accepts the manager; no UI events are dispatched during
				// this loop. The manager is only scheduled after the monitor holds it.
				while (! pm.setHm(hm)) {}
				
				hm.setPriority(org.eclipse.core.runtime.jobs.Job.SHORT);
				hm.schedule();
				
				System.out.println("hm started");
			}
		});

		// Deletes the results of the finished jobs counted by the last refresh, after a
		// confirmation.
		deleteFinished.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Show error message in case of no jobs
				
				if(SetupState.getInstance().getOwnHeuristic() == null) {
					MessageBox messageBox = new MessageBox(parent.getShell(),
							SWT.OK | SWT.ICON_INFORMATION);
					messageBox.setText("Error");
					messageBox.setMessage("There are no finished jobs to delete. Please change the filter according to your wishes and try again.");
					messageBox.open();

					return;
				}

				// Taken from the OwnHeuristic stored by the last refresh, so the ids match the
				// counters currently shown.
				final TreeSet<Integer>
				finishedJobIds = SetupState.getInstance().getOwnHeuristic().getFinishedJobIds();

				if(finishedJobIds.size() < 1) {
					MessageBox messageBox = new MessageBox(parent.getShell(),
							SWT.OK | SWT.ICON_INFORMATION);
					messageBox.setText("Error");
					messageBox.setMessage("There are no finished jobs to delete. Please change the filter according to your wishes and try again.");
					messageBox.open();

					return;
				}
				MessageBox messageBox = new MessageBox(parent.getShell(),
						SWT.YES | SWT.NO | SWT.ICON_QUESTION);
				messageBox.setText("Warning");
				messageBox.setMessage("Are you sure that you want to delete " + finishedJobIds.size() + " jobs?");
				// Only YES deletes. The deletion covers every id in the set for the selected
				// process and workflow, and then SetupState rebuilds its job sets.
				int result = messageBox.open();

				// Proceed with deletion
				if(result == SWT.YES) {
					// Delete everything belonging to the finished Job IDs.
					Job.removeEverythingWithJobId(SetupState.getInstance().getSelectedProcess().getId(), finishedJobIds, SetupState.getInstance().getSelectedWorkflow().getId());
					
					// refresh job sets
					SetupState.getInstance().updateOwnHeuristics();

					messageBox = new MessageBox(parent.getShell(),
							SWT.OK | SWT.ICON_INFORMATION);
					messageBox.setText("Deletion complete");
					messageBox.setMessage("Finished jobs were successfully deleted!");
					messageBox.open();
				}
			}
		});

		refreshNrOfJobsLabels();
	}

	public void setFocus() {

	}

	public void dispose() {
		// Stops SetupState from notifying this view after its widgets are disposed; the static
		// fields still refer to the disposed widgets.
		SetupState.getInstance().deleteObserver(this);
		super.dispose();
	}

	/**
	 * Recomputes the job sets and updates the counters and buttons.
	 */
	public static void refreshNrOfJobsLabels() {
		// Stays "0" when there is no previous process.
		String inputs = "0";
		
		// create job sets
		if (SetupState.getInstance().getPreviousProcess() != null) {
			// The job set of the previous process supplies the input count through its selected
			// field.
			PrevHeuristic heuristics = new PrevHeuristic();
			heuristics.createJobs(null, "", "", "");
			
			SetupState.getInstance().setPrevHeuristic(heuristics);
			
			inputs = heuristics.selected;
		}
		else {
			// Clears any job set left over from an earlier selection.
			SetupState.getInstance().setPrevHeuristic(null);
		}
			
		// Rebuilt on every refresh and stored in SetupState, where the send and delete listeners
		// read its undone count and finished job ids.
		OwnHeuristic heuristic = new OwnHeuristic();
		heuristic.createJobs(null, "who", "cares", "postfix");
		SetupState.getInstance().setOwnHeuristic(heuristic);
			
		uf.core.database.entities.Process curProcess =
			SetupState.getInstance().getSelectedProcess();
		Workflow curWorkflow = 
			SetupState.getInstance().getSelectedWorkflow();
	
		boolean showValues = true;
			
		// Without both a process and a workflow, all counters are blanked and every button is
		// disabled.
		if (curProcess == null || curWorkflow == null) {
			showValues = false;
		}
		
		if(showValues == true) { // current process / workflow not null
				
			deleteFinished.setEnabled(true);
			
			Heuristic prevHeuristic = SetupState.getInstance().getPrevHeuristic();
			
			inputText.setText(inputs);
	
			// ownParameterizations is numeric and needs converting; the other counters are already
			// strings.
			ownParameterizationsText.setText(String.valueOf(heuristic.ownParameterizations));
	
			experimentsText.setText(heuristic.selected);
		
			doneText.setText(heuristic.removed);
			
			toDoText.setText(heuristic.undone);
			
			/* make sure no large numbers cause any damage... */
			checkLabels();
			
			// a previous process exists but provides no job set
			if (prevHeuristic == null && SetupState.getInstance().getPreviousProcess() != null) {
				sendButton.setEnabled(false);
				sendHeuristicButton.setEnabled(false);
			} else {
				sendButton.setEnabled(true);
				sendHeuristicButton.setEnabled(true);
			}	
		} else {
			// Empty strings keep the execute check in the send listener failing as well.
			sendButton.setEnabled(false);
			sendHeuristicButton.setEnabled(false);
			deleteFinished.setEnabled(false);
			
			inputText.setText("");
			ownParameterizationsText.setText("");
			experimentsText.setText("");
			doneText.setText("");
			toDoText.setText("");
		}
	}
	
	/**
	 * Caps numeric counter texts at ">=1000".
	 */
	private static void checkLabels() {
		// Each field is parsed on its own. "1500" becomes ">=1000", "999" stays, and "", "?" or an
		// already capped ">=1000" fail to parse and are left unchanged.
		try {
			int no = Integer.parseInt(inputText.getText()); 
			if(no >= 1000) {
				inputText.setText(">=1000");
			}
		} catch(Exception e) { /* do nothing... no numbers */ }

		try {
			int no = Integer.parseInt(ownParameterizationsText.getText()); 
			if(no >= 1000) {
				ownParameterizationsText.setText(">=1000");
			}
		} catch(Exception e) { /* do nothing... no numbers */ }

		try {
			int no = Integer.parseInt(experimentsText.getText()); 
			if(no >= 1000) {
				experimentsText.setText(">=1000");
			}
		} catch(Exception e) { /* do nothing... no numbers */ }	
		
		try {
			int no = Integer.parseInt(doneText.getText()); 
			if(no >= 1000) {
				doneText.setText(">=1000");
			}
		} catch(Exception e) { /* do nothing... no numbers */ }	 	
		
		try {
			int no = Integer.parseInt(toDoText.getText()); 
			if(no >= 1000) {
				toDoText.setText(">=1000");
			}
		} catch(Exception e) { /* do nothing... no numbers */ }
	}

	/**
	 * Refreshes the job counters on every SetupState notification
	 * except the one signalling a finished heuristic.
	 */
	@Override
	public void update(Observable arg0, Object arg1) {
		// The argument is cast to Integer, so SetupState notifications are expected to carry an
		// Integer code. The counters are refreshed unless the code matches HEURISTIC_FINISHED.
		if ((Integer) arg1 != SetupState.HEURISTIC_FINISHED) refreshNrOfJobsLabels();
	}
}
