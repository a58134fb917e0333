package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.explore.ExploreState;
import uf.ui.perspectives.setup.SetupState;

/**
 * A Dialog the returns a Result and a Set of Enumeration-instances based on
 * user selection.
 */
public class GetSpecificResult extends Dialog {

	/**
	 * Maps the GUI-elements, that are presenting Params, to the Process, that
	 * contains these parameter.
	 */
	private HashMap<uf.core.database.entities.Process, HashMap<Param, Label>> labels = new HashMap<uf.core.database.entities.Process, HashMap<Param, Label>>();

	/**
	 * Maps the GUI-elements, that represent Param-values to the Process, that
	 * contains these parameter.
	 */
	private HashMap<uf.core.database.entities.Process, HashMap<Param, Control>> combos = new HashMap<uf.core.database.entities.Process, HashMap<Param, Control>>();

	/**
	 * Maps the value of the Param, together with the ID of its Process and the
	 * ID of the Param itself, to the AllowedValue.
	 */
	private HashMap<String, AllowedValue> stringToAllowedValue = new HashMap<String, AllowedValue>();

	/**
	 * The GUI-element that is used to show the list of selectable and
	 * optimizable Objectives.
	 */
	private Combo objectiveCombo;

	/**
	 * Maps the indices of the objective-Combo to the IDs of the objectives.
	 */
	private HashMap<Integer, Integer> indexToObjectiveid = new HashMap<Integer, Integer>();

	/**
	 * Maps the indices of the objective-Combo to the IDs of their Processes.
	 */
	private HashMap<Integer, Integer> indexToProcessid = new HashMap<Integer, Integer>();

	/**
	 * A list of Objectives, that are located in the Processes of the currently
	 * selected Workflows.
	 */
	private ArrayList<AllowedValue> objectives = new ArrayList<AllowedValue>();

	/**
	 * The selected result and the values for all Params, due to user-reactions.
	 * This is set, if it is possible to construct these entities.
	 */
	TreeMap<Result, HashMap<Param, AllowedValue>> toAdd = null;

	/**
	 * The ID of the job of the previous process, or -1 if there is none.
	 */
	private int prevJobId = -1;

	/**
	 * null until okPressed passes its input checks; entries are ordered by the natural ordering of
	 * Result.
	 */
	public TreeMap<Result, HashMap<Param, AllowedValue>> getResult() {
		return toAdd;
	}

	/**
	 * The layout data of the most recently created value-element.
	 */
	private GridData gridData = null;

	/**
	 * True, if all workflows are used to show all objectives, false if only the
	 * Objective of the current Process is selectable.
	 */
	private boolean useExploreState;

	/**
	 * The only selectable Objective, to optimize in the current configuration.
	 */
	private AllowedValue objective = null;

	/**
	 * The previously selected parameters.
	 */
	private HashMap<Param, String> values = null;

	/**
	 * True, if only the parameters of the processes other than the currently
	 * selected one are to be specified.
	 */
	private boolean onlyPrevProcesses = false;

	/**
	 * Constructor for the {@code GetSpecificResult}-Dialog.
	 * 
	 * @param parentShell
	 *            the parent-composite where the body of this dialog will be
	 *            located
	 * @param values
	 *            the preset values
	 * @param objective
	 *            The only selectable Objective
	 */
	public GetSpecificResult(Shell parentShell, HashMap<Param, String> values,
			AllowedValue objective) {
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.CLOSE | SWT.TITLE
				| SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.values = values;
		// A null objective selects explore mode, in which every objective of the first selected
		// workflow is offered.
		this.useExploreState = (objective == null) ? true : false;
		this.objective = objective;
	}

	public GetSpecificResult(Shell parentShell, HashMap<Param, String> values,
			AllowedValue objective, boolean onlyPrevProcesses) {
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.CLOSE | SWT.TITLE
				| SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.values = values;
		this.useExploreState = (objective == null) ? true : false;
		this.objective = objective;
		this.onlyPrevProcesses = onlyPrevProcesses;
	}

	/**
	 * Sets the title depending on the mode of the dialog.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (useExploreState)
			newShell.setText("Add specific result");
		else
			newShell.setText("Specify starting point for heuristic");
		// This check comes last, so its title overrides the one set above.
		if (onlyPrevProcesses)
			newShell.setText("Specify previous processes parameter setting");
	}

	/**
	 * Creates the GUI-components and initializes the text-fields with the given
	 * values.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		List<Process> processes = new ArrayList<Process>();
		if (useExploreState)
			processes = ExploreState.getInstance().getSelectedWorkflows().get(0)
					.getProcesses();
		else
			processes = SetupState.getInstance().getSelectedWorkflow()
					.getProcesses();
		for (Process pr : processes) {
			objectives.addAll(Process.selectObjectives(pr.getId()));
		}

		// Objective selection:
		Label label = new Label(composite, SWT.NONE);
		label.setText("Objective");
		objectiveCombo = new Combo(composite, SWT.READ_ONLY);
		// gridData is still null here because refreshLayoutData has not run yet, so the objective
		// combo gets no layout data of its own.
		objectiveCombo.setLayoutData(gridData);
		if (useExploreState)
			for (AllowedValue av : objectives) {
				objectiveCombo.add(av.getValue());
				// itemCount - 1 is the index of the item just added, e.g. the third objective gets
				// 2. okPressed maps the selected index back to objective and process IDs through
				// these maps.
				indexToObjectiveid.put(objectiveCombo.getItemCount() - 1,
						av.getId());
				indexToProcessid.put(objectiveCombo.getItemCount() - 1,
						av.getProcess_id());
			}
		else {
			// There is exactly one fixed item, so the selection index is always 0.
			objectiveCombo.add(objective.getValue());
			indexToObjectiveid.put(objectiveCombo.getItemCount() - 1,
					objective.getId());
			indexToProcessid.put(objectiveCombo.getItemCount() - 1,
					objective.getProcess_id());
			objectiveCombo.select(0);
			objectiveCombo.setEnabled(false);
		}

		if (onlyPrevProcesses) {
			label.setVisible(false);
			objectiveCombo.setVisible(false);
		}

		for (Process pr : processes) {
			// A process gets a group in explore mode, or when it is the objective's process or
			// precedes it in the selected workflow. In previous-process mode the currently
			// selected process is left out.
			if ((objective == null || Process.get(objective.getProcess_id())
					.belongsProcessIdToProcessOrPreviousProcess(
							SetupState.getInstance().getSelectedWorkflow()
									.getId(), pr.getId()))
					&& (!onlyPrevProcesses || !pr.getId().equals(SetupState
							.getInstance().getSelectedProcess().getId()))) {
				GridLayout groupLayout = new GridLayout(2, false);
				groupLayout.marginHeight = 5;
				groupLayout.marginWidth = 10;

				GridData gridDataGroup = new GridData();
				gridDataGroup.widthHint = 450;
				gridDataGroup.grabExcessHorizontalSpace = true;
				gridDataGroup.horizontalAlignment = GridData.FILL;
				gridDataGroup.horizontalSpan = 2;

				// Add one group per process.
				HashMap<Param, Label> newLabels = new HashMap<Param, Label>();
				HashMap<Param, Control> newCombos = new HashMap<Param, Control>();
				Group newGroup = new Group(composite, SWT.NONE);
				newGroup.setText(pr.getName() + ": ");
				newGroup.setLayout(groupLayout);
				newGroup.setLayoutData(gridDataGroup);

				// Add labels and combo-boxes for all params,
				// as well as allowed values for enums.
				for (Param param : Process.selectParams(pr.getId(),
						new ArrayList<>())) {
					label = new Label(newGroup, SWT.NONE);
					label.setText(param.getParam_name());
					newLabels.put(param, label);
					// A Combo is used in explore mode, in previous-process mode, for processes
					// other than the objective's and for type-2 params; otherwise a Text is used.
					// getParamValues casts each control to Combo or Text under a similar
					// condition, so both must choose the same widget for a param or the cast
					// fails.
					if ((!useExploreState && !pr.getId().equals(objective.getProcess_id()))
							|| onlyPrevProcesses || useExploreState
							|| param.getType() == Param.PARAM_TYPE_CATEGORICAL) {
						int row = 0;
						Combo combo = new Combo(newGroup, SWT.READ_ONLY);
						// Add allowed Values for enums.
						List<AllowedValue> avs = Param.selectAllowedValues(
								param.getId(), pr.getId(),
								new ArrayList<>());
						Collections.sort(avs);
						for (AllowedValue av : avs) {
							// The key is process ID, param ID and value joined by underscores,
							// e.g. process 3, param 7 and value "fast" give "3_7_fast".
							// getParamValues rebuilds the key from the combo text. Equal values of
							// one param overwrite each other.
							stringToAllowedValue.put(
									pr.getId() + "_" + param.getId() + "_"
											+ av.getValue(), av);
							combo.add(av.getValue());
							// Select the first value, or the preset one
							// if there is any.
							if (row == 0)
								combo.select(row);
							if (values != null && values.get(param) != null
									&& values.get(param).equals(av.getValue()))
								combo.select(row);
							row++;
						}
						// Each control gets a fresh GridData, because GridLayout does not support
						// sharing one instance among controls.
						refreshLayoutData();
						combo.setLayoutData(gridData);

						newCombos.put(param, combo);
						// Only the parameters of the objective's own
						// process stay editable.
						if (!useExploreState
								&& !pr.getId().equals(objective.getProcess_id())
								&& !onlyPrevProcesses)
							combo.setEnabled(false);
					} else {
						// All other types are
						// represented by a text-element.
						Text text = new Text(newGroup, SWT.BORDER);
						if (values != null && values.get(param) != null)
							text.setText(values.get(param));
						refreshLayoutData();
						text.setLayoutData(gridData);
						// Add a verify-listener for text-fields
						// enforcing the text-field-input to be
						// non-negative integers.
						if (param.getType() == Param.PARAM_TYPE_NUMERIC)
							text.addListener(SWT.Verify, new Listener() {
								public void handleEvent(Event e) {
									String string = e.text;
									char[] chars = new char[string.length()];
									string.getChars(0, chars.length, chars, 0);
									for (int i = 0; i < chars.length; i++) {
										if (!('0' <= chars[i]
												&& chars[i] <= '9')) {
											e.doit = false;
											return;
										}
									}
								}
							});

						// Add a verify-listener for text-fields
						// enforcing the text-field-input to be
						// real-numbers.
						else
							text.addListener(SWT.Verify, new Listener() {
								public void handleEvent(Event e) {
									String string = e.text;
									// A point is accepted only if the field has none yet and the
									// inserted text holds no earlier one. Typing "." into "1.5" is
									// rejected, while pasting "2.5" into an empty field is
									// accepted. No sign is allowed, so only non-negative values
									// can be entered.
									boolean pointSeen = ((Text) e.widget)
											.getText().contains(".");

									char[] chars = new char[string.length()];
									string.getChars(0, chars.length, chars, 0);

									for (int i = 0; i < chars.length; i++) {
										// a point is allowed only once
										if (!(('0' <= chars[i] && chars[i] <= '9') || (String
												.valueOf(chars[i]).equals(".") && !pointSeen))) {
											e.doit = false;
											return;
										}
										if (String.valueOf(chars[i]).equals(
												".")) {
											pointSeen = true;
										}
									}
								}
							});
						newCombos.put(param, text);
					}
				}
				// getParamValues reads only processes registered here, so processes without a
				// group contribute no values.
				labels.put(pr, newLabels);
				combos.put(pr, newCombos);
			}
		}
		return composite;
	}

	private void refreshLayoutData() {
		gridData = new GridData();
		gridData.widthHint = 350;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
	}

	/**
	 * Collects all Params and its values and packs them into a HashMap.
	 * 
	 * @return all Params with chosen values
	 */
	private HashMap<Param, AllowedValue> getParamValues() {
		HashMap<Param, AllowedValue> result = new HashMap<Param, AllowedValue>();
		for (Process pr : labels.keySet()) {
			for (Param param : Process.selectParams(pr.getId(),
					new ArrayList<>()))
				if ((useExploreState || param.getType() == Param.PARAM_TYPE_CATEGORICAL || onlyPrevProcesses)
						|| !param.getProcess_id().equals(objective.getProcess_id())) {

					String key = pr.getId() + "_" + param.getId() + "_"
							+ ((Combo) combos.get(pr).get(param)).getText();

					AllowedValue av = stringToAllowedValue.get(key);
					// A combo text with no mapped AllowedValue, such as from an empty combo,
					// aborts the whole collection. okPressed then asks for a value for each
					// parameter.
					if (av == null)
						return null;
					result.put(param, av);

				} else {
					// Typed text is resolved through the database by param, process and text, not
					// through stringToAllowedValue.
					AllowedValue av = Param
							.selectAllowedValueWithValue(param.getId(),
									param.getProcess_id(), ((Text) combos.get(pr)
											.get(param)).getText());
					result.put(param, av);
				}
		}
		return result;
	}

	/**
	 * Is called, if the button for OKAY is pressed. In this case, all necessary
	 * entities for a specific Result for every Process in the active workflow
	 * are created.
	 */
	public void okPressed() {
		Workflow wf = null;
		if (useExploreState) {
			wf = ExploreState.getInstance().getSelectedWorkflows().get(0);
		} else {
			wf = SetupState.getInstance().getSelectedWorkflow();
		}
		// Parameter values are checked before the objective, so a missing value is reported first.
		HashMap<Param, AllowedValue> paramValues = getParamValues();
		if (paramValues == null) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Please select a value for each parameter.");
			messageBox.setText("Error");
			messageBox.open();
			return;
		} else if (objectiveCombo.getItemCount() == 0) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox
					.setMessage("No objective was found. Please check if there is at least one finished job for this workflow.");
			messageBox.setText("Error");
			messageBox.open();
			return;
		} else if (!onlyPrevProcesses && objectiveCombo.getSelectionIndex() == -1) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Please select an objective.");
			messageBox.setText("Error");
			messageBox.open();
			return;
		} else {
			toAdd = new TreeMap<Result, HashMap<Param, AllowedValue>>();
			if (!onlyPrevProcesses) {
				ArrayList<Result> results = Process.getSpecificResults(
						wf.getId(),
						paramValues,
						indexToProcessid.get(objectiveCombo
								.getSelectionIndex()),
						indexToObjectiveid.get(objectiveCombo
								.getSelectionIndex()));
				// Only the first matching result is used. Without a match, explore mode keeps the
				// dialog open, while starting-point mode proceeds with a new empty Result.
				if (results.size() < 1) { // Found no result with that setting.

					if (useExploreState) {
						MessageBox messageBox = new MessageBox(getShell(),
								SWT.ICON_ERROR | SWT.OK);
						messageBox
								.setMessage("No result was found for the specified parameter/value combination.\nTry again with a different setting.");
						messageBox.setText("No result found");
						messageBox.open();
						toAdd = null;
						return;
					} else {
						results.add(new Result());
						Result resultToAdd = results.get(0);
						resultToAdd.setIsIndividual();
						toAdd.put(resultToAdd, paramValues);
					}
				} else {
					Result resultToAdd = results.get(0);
					resultToAdd.setIsIndividual();
					toAdd.put(resultToAdd, paramValues);
				}
			}

			// Outside explore mode, the preceding process, if there is one, must have a job with
			// these values. Its ID is kept for getPrevJobId. A previous process ID of -1 means
			// there is none.
			if (!useExploreState) {
				int prevProcessId = WfToProcess
						.SelectByProcessAndWorkflow(
								SetupState.getInstance().getSelectedProcess()
										.getId(),
								SetupState.getInstance().getSelectedWorkflow()
										.getId()).getPrevious_process_id();
				if (prevProcessId > -1) {
					Job prevjob = Process.existsJobWithSetting(SetupState
							.getInstance().getSelectedWorkflow().getId(),
							paramValues, prevProcessId);

					if (prevjob == null) {
						MessageBox messageBox = new MessageBox(getShell(),
								SWT.ICON_ERROR | SWT.OK);
						messageBox
								.setMessage("No job was found for the preceeding processes with the specified parameter/value combination.\nTry again with a different setting.");
						messageBox.setText("No job found");
						messageBox.open();
						toAdd = null;
						return;
					} else {
						prevJobId = prevjob.getId();
					}
				}
				// No result search ran in this mode, so a new Result keys the chosen values.
				if (onlyPrevProcesses) {
					toAdd.put(new Result(), paramValues);
				}
			}

			close();
		}
	}

	/**
	 * -1 unless okPressed found a job for the preceding process.
	 */
	public int getPrevJobId() {
		return prevJobId;
	}
}
