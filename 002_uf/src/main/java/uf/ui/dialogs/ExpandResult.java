/*
 * Shows a modal dialog where the user picks one parameter of a workflow result, previews which
 * values of that parameter have stored results, and gets those results back. createDialogArea
 * builds one radio button per parameter in oldResult, plus the objective parameter of process_id.
 * Selecting a button calls fillPreview, which queries the workflow, fills the preview table and
 * refills the shared result map. okPressed records the selected parameter and closes. Because the
 * dialog blocks on open, callers read getParam and getResults after open returns.
 */
package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.explore.ExploreState;

public class ExpandResult extends Dialog {

	private GridData gridData = null;

	/**
	 * Maps each radio button back to its parameter; the selection listener and okPressed both look
	 * buttons up here.
	 */
	private HashMap<Button, Param> paramButtons = new HashMap<Button, Param>();
	/**
	 * Set only in okPressed; it stays null if the dialog is cancelled or OK is pressed with no
	 * button selected.
	 */
	private Param resultParam = null;

	/**
	 * Results for values that differ from the current setting, ordered by AllowedValue's natural
	 * ordering; each fillPreview call rebuilds it, and getResults returns it.
	 */
	private TreeMap<AllowedValue, Result> result = new TreeMap<AllowedValue, Result>();

	private Workflow wf = null;
	/**
	 * The current value of each parameter; its keys become the non-objective radio buttons, and
	 * its values fill their labels.
	 */
	private HashMap<Param, AllowedValue> oldResult = null;

	/**
	 * Allowed-value id of the current objective; fillPreview also uses it as the key into the
	 * per-process result map.
	 */
	private int objective_id = -1;
	private int process_id = -1;

	private Table previewTable = null;

	public ExpandResult(Shell parentShell, Workflow wf,
			HashMap<Param, AllowedValue> oldResult, int objective_id,
			int process_id) {

		super(parentShell);
		// Application-modal with a title and close box; blockOnOpen makes open() return only after
		// the dialog has closed.
		setShellStyle(parentShell.getStyle() | SWT.CLOSE
				| SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.wf = wf;
		this.oldResult = oldResult;
		this.objective_id = objective_id;
		this.process_id = process_id;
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

		List<uf.core.database.entities.Process> processes;

		processes = new ArrayList<uf.core.database.entities.Process>();
		
		for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows()) {
			processes = wf.getProcesses();
		}

		Group newGroup = new Group(composite, SWT.NONE);
		newGroup.setText("Parameters: ");
		newGroup.setLayout(groupLayout);
		// The group already holds this layout object, so switching to two columns still takes
		// effect: each row is a radio button followed by its value label. The preview group later
		// reuses this same two-column layout.
		groupLayout.numColumns = 2;
		refreshLayoutData();
		newGroup.setLayoutData(gridData);

		ArrayList<Param> parameter = new ArrayList<Param>();
		parameter.addAll(oldResult.keySet());
		parameter.add(uf.core.database.entities.Process
				.selectObjectiveParameter(process_id));

		for (Param param : parameter) {

			Button paramButton;
			if (param.getParam_name().equals(Param.OBJECTIVE)) {
				// An objective parameter that belongs to another process gets no button.
				if (process_id != param.getProcess_id())
					continue;
				paramButton = new Button(newGroup, SWT.RADIO);
				paramButton.setText(param.getParam_name());
				paramButton.setText("Objective");
			} else {
				paramButton = new Button(newGroup, SWT.RADIO);
				paramButton.setText(param.getParam_name());
			}

			// Each button gets its own GridData, left-aligned and not stretched.
			refreshLayoutData();
			gridData.horizontalAlignment = SWT.BEGINNING;
			gridData.grabExcessHorizontalSpace = false;
			paramButton.setLayoutData(gridData);
			paramButtons.put(paramButton, param);

			paramButton.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent e) {

					// The clicked button is the event source, so the map lookup finds the
					// parameter whose preview should be shown.
					Param param = paramButtons.get(e.getSource());
					fillPreview(param);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			Label valueLabel = new Label(newGroup, SWT.NONE);
			// The objective has no old value to show, so its label is empty; other parameters show
			// their current value from oldResult.
			if (param.getParam_name().equals(Param.OBJECTIVE))
				valueLabel.setText("");
			else
				valueLabel.setText(oldResult.get(param).getValue());

		}

		Group previewGroup = new Group(composite, SWT.NONE);
		previewGroup.setText("Preview: ");

		previewGroup.setLayout(groupLayout);
		refreshLayoutData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		previewGroup.setLayoutData(gridData);

		previewTable = new Table(previewGroup, SWT.H_SCROLL | SWT.V_SCROLL);
		previewTable.setLayout(new GridLayout(1, false));
		// This local GridData shadows the field, so the field keeps the preview group's data.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 100;
		previewTable.setLayoutData(gridData);
		previewTable.setHeaderVisible(true);

		TableColumn value = new TableColumn(previewTable, SWT.NONE);
		value.setWidth(170);
		value.setText("Value");
		value.pack();

		TableColumn available = new TableColumn(previewTable, SWT.NONE);
		available.setText("Availability");
		available.pack();

		return composite;
	}

	/**
	 * Rebuilds the preview for one parameter: one row per allowed value in sorted order, marked
	 * Available when the chosen process has a stored result for it. It also refills result with
	 * the available values that differ from the current setting.
	 */
	private void fillPreview(Param param) {

		
		HashMap<Integer, TreeMap<AllowedValue, Result>> availableResults = new HashMap<Integer, TreeMap<AllowedValue, Result>>();
		TreeMap<uf.core.database.entities.Process, HashMap<Integer, TreeMap<AllowedValue, Result>>> results = wf
				.getResultsWithVariingParameter(param, oldResult, false);

		// Only the nested map of the process this dialog was opened for is kept; results of other
		// processes are ignored.
		for (uf.core.database.entities.Process p : results.keySet()) {
			if (p.getId() != process_id)
				continue;

			availableResults.putAll(results.get(p));
		}

		
		TreeMap<AllowedValue, Result> temp = wf
				.getResultsWithVariingParameter(param, oldResult, false).get(
						uf.core.database.entities.Process.get(param
								.getProcess_id())).get(6);
		
		// All allowed values of the parameter, sorted so that rows appear in AllowedValue order.
		List<AllowedValue> avs = Param.selectAllowedValues(
				param.getId(),
				uf.core.database.entities.Process.get(param.getProcess_id())
						.getId(), new ArrayList<>());
		Collections.sort(avs);

		// The objective is compared by its allowed-value id; other parameters are compared by the
		// id of their current value.
		int oldAllowedValueId;
		if(param.getParam_name().equals(Param.OBJECTIVE))
				oldAllowedValueId = objective_id;
		else 
			oldAllowedValueId = oldResult.get(param).getId();

		// Both are cleared so that switching between radio buttons starts from an empty preview
		// and an empty result.
		result.clear();
		previewTable.removeAll();
		// Only values that differ from the current setting are offered as results
		for (AllowedValue av : avs) {
			// The inner map under objective_id decides availability. Example: with current value
			// id 4 and allowed values 3, 4 and 5 all present, the table gets three Available rows,
			// while result gets only 3 and 5.
			if (availableResults.get(objective_id).containsKey(av)) {
				
				TableItem newTI = new TableItem(previewTable, SWT.NONE);
				newTI.setText(0, av.getValue());
				newTI.setText(1, "Available");
				if (param.getParam_name().equals(Param.OBJECTIVE)) {
					if(av.getId() != oldAllowedValueId)
					result.put(av, availableResults.get(objective_id).get(av));
				} else {
					// For a non-objective parameter, the check reads the parameter's value from
					// the stored result's own settings rather than from the allowed value.
					if(availableResults.get(objective_id).get(av).getParamValueSettings().get(param).getId()!= oldAllowedValueId)
						result.put(av, availableResults.get(objective_id).get(av));
				}
			} else {
				TableItem newTI = new TableItem(previewTable, SWT.NONE);
				newTI.setText(0, av.getValue());
				newTI.setText(1, "Not available");
			}
		}
		// Columns are packed after filling so that their widths fit the new rows.
		for (TableColumn tc : previewTable.getColumns())
			tc.pack();
	}

	/**
	 * A fresh GridData per call keeps changes made for one control from reaching a control that
	 * already holds the previous object.
	 */
	private void refreshLayoutData() {
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select parameter");
	}

	@Override
	public void okPressed() {

		// Radio buttons in one group allow at most one selection; the first selected button found
		// is taken.
		for (Button bt : paramButtons.keySet()) {
			if (bt.getSelection()) {
				resultParam = paramButtons.get(bt);
				break;
			}
		}
		
		int columnCount =  previewTable.getColumnCount();
		for(int i = 1; i < columnCount -1;i++){
			previewTable.getColumns()[1].dispose();
		}
		
		close();
	}

	public Param getParam() {
		return resultParam;
	}

	/**
	 * Holds the entries from the last preview; it is empty if no parameter was ever selected.
	 */
	public TreeMap<AllowedValue, Result> getResults() {
		return result;
	}
}
