/*
 * Shows a blocking modal dialog in which the user picks one of four heuristic entries from a
 * read-only drop-down and edits numeric options for it. createDialogArea fills the combo,
 * preselects the entry passed to the constructor and calls fillComponent. The combo's listener
 * calls fillComponent again on each selection to swap the option panel. The panel's Text fields
 * are kept in fields so that okPressed can parse them after the user confirms. okPressed then sets
 * the Heuristic that callers read through getHeuristic once the dialog has closed.
 */
package uf.ui.dialogs;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.jobManagement.heuristics.Heuristic;
import uf.core.jobManagement.heuristics.NewtonHeuristic;
import uf.core.jobManagement.heuristics.OwnHeuristic;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.perspectives.setup.SetupState;

public class SelectHeuristic extends Dialog {

	private GridLayout layout;
	private GridData gridData;

	private Label regExp;

	private String nrOfJobs;

	private Combo heuristicSelection;
	
	/**
	 * Result read by getHeuristic; it starts as an OwnHeuristic, so cancelling the dialog leaves
	 * that value in place.
	 */
	private Heuristic heur = new OwnHeuristic();
	
	private Composite optionPanel;
	private Composite composite;

	private Label roiInitOptionLabel;
	private Text roiInitOption;
	private Label roiFactorOptionLabel;
	private Text roiFactorOption;
	private Label relevanceThresholdOptionLabel;
	private Text relevanceThresholdOption;
	private Label minRelevantParamOptionLabel;
	private Text minRelevantParamOption;
	private Label fixThresholdOptionLabel;
	private Text fixThresholdOption;
	
	/**
	 * Combo index seen by the previous fillComponent call. The start value 0 matches "All", so a
	 * dialog opened on "All" keeps the empty panel built in createDialogArea.
	 */
	private int lastOption = 0;
	/**
	 * Label of the previously chosen heuristic; it must not be null, because createDialogArea
	 * calls equals on it.
	 */
	private String oldHeuristic = null;

	Shell parentShell;

	public SelectHeuristic(Shell parentShell, String oldHeuristic) {
		super(parentShell);
		this.parentShell = parentShell;
		// Adds a close button, a title, a border and application modality to the parent's style;
		// with blocking enabled, open() returns only after the dialog closes.
		setShellStyle(parentShell.getStyle() |
		SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.oldHeuristic = oldHeuristic;
	}

	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);

		//Define the layout
		layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 250;
		
		composite.setLayout(layout);
				
		regExp = new Label(composite, SWT.NONE);
		regExp.setText("Select heuristic:");

		heuristicSelection = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		
		// These margins change the same GridLayout object the dialog area already uses, so they
		// apply there as well as to every option panel.
		layout.marginBottom = 1;
		layout.marginTop = 1;
		
		// Placeholder so that fillComponent always has a panel to dispose; it stays on screen when
		// the initial entry is "All".
		optionPanel = new Composite(composite, SWT.NONE);
		optionPanel.setLayout(layout);
		
		
		heuristicSelection.add("All");
		heuristicSelection.add("Newton");
		heuristicSelection.add("Combinatorial Newton");
		heuristicSelection.add("Extended Combinatorial Newton");
		
		// Maps the previous label to its combo index, for example "Combinatorial Newton" to 2; any
		// unknown label falls back to "All" at index 0.
		if (oldHeuristic.equals("All")) {
			heuristicSelection.select(0);
		} else if (oldHeuristic.equals("Newton")) {
			heuristicSelection.select(1);
		} else if (oldHeuristic.equals("Combinatorial Newton")) {
			heuristicSelection.select(2);
		} else if (oldHeuristic.equals("Extended Combinatorial Newton")) {
			heuristicSelection.select(3);
		} else {
			heuristicSelection.select(0);
		}

		// Called once before the listener is attached, so the panel matches the preselected entry.
		fillComponent();
		
		heuristicSelection.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				// Every selection event, including reselecting the current entry, goes through
				// fillComponent, which filters out changes that need no rebuild.
				fillComponent();				
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {	
			}
		});
		return composite;
	}

	/**
	 * Rebuilds the option panel for the selected heuristic. Switching between
	 * the two combinatorial variants keeps the current panel.
	 */
	private void fillComponent() {
		
		// A rebuild is needed when the index differs from the last one and the two indices do not
		// sum to 5, which with four entries happens only for 2 and 3. For example, 2 to 3 gives 5,
		// so the combinatorial panel is kept; 1 to 2 gives 3, so it is rebuilt.
		boolean changedSelection = !(lastOption == heuristicSelection.getSelectionIndex()) 
		&& lastOption + heuristicSelection.getSelectionIndex()!=5;
		
		// Stored before the early return, so the next comparison uses the current index even when
		// nothing was rebuilt.
		lastOption = heuristicSelection.getSelectionIndex();
				
		if(changedSelection == false)
			return;
		
		String itemLabel = heuristicSelection.getItem(heuristicSelection.getSelectionIndex());
		
		if(itemLabel.equals("All")) {

			// Disposing and recreating the panel removes every control of the previous entry; the
			// option Text fields keep pointing at disposed widgets until a later panel reassigns
			// them.
			optionPanel.dispose();
			optionPanel = new Composite(composite, SWT.NONE);
			optionPanel.setLayout(layout);
			optionPanel.setLayoutData(gridData);
			
			// changedSelection is always true at this point. Packing the panel, the dialog area,
			// its parent and then the shell lets the window resize to fit the new controls.
			optionPanel.pack(changedSelection);
			composite.pack(changedSelection);
			composite.getParent().pack(changedSelection);
			composite.getShell().pack(changedSelection);
			
		}
		
		// Two fields with defaults 0.01 and 0.001; these are the only values that okPressed
		// parses.
		if(itemLabel.equals("Newton")) {
			
			optionPanel.dispose();
			optionPanel = new Composite(composite, SWT.NONE);
			optionPanel.setLayout(layout);
			optionPanel.setLayoutData(gridData);		
			
			roiInitOptionLabel = new Label(optionPanel, SWT.NONE);
			roiInitOptionLabel.setText("ROI initSize");
			
			roiInitOption = new Text(optionPanel, SWT.BORDER);
			roiInitOption.setText("0.01");
			roiInitOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			
			fixThresholdOptionLabel = new Label(optionPanel, SWT.NONE);
			fixThresholdOptionLabel.setText("roiSize Threshold");
			
			fixThresholdOption = new Text(optionPanel, SWT.BORDER);
			fixThresholdOption.setText("0.001");
			fixThresholdOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			
			optionPanel.pack(changedSelection);
			composite.pack(changedSelection);
			composite.getParent().pack(changedSelection);
			composite.getShell().pack(changedSelection);
			
		}
		
		// Adds factor, relevance threshold and minimum parameter fields to the Newton pair. This
		// panel also stays in place after a switch to "Extended Combinatorial Newton", because
		// fillComponent skips that change.
		if(itemLabel.equals("Combinatorial Newton")) {
			
			optionPanel.dispose();
			optionPanel = new Composite(composite, SWT.NONE);
			optionPanel.setLayout(layout);
			optionPanel.setLayoutData(gridData);		
			
			roiInitOptionLabel = new Label(optionPanel, SWT.NONE);
			roiInitOptionLabel.setText("ROI InitSize");
			
			roiInitOption = new Text(optionPanel, SWT.BORDER);
			roiInitOption.setText("0.01");
			roiInitOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			
			fixThresholdOptionLabel = new Label(optionPanel, SWT.NONE);
			fixThresholdOptionLabel.setText("roiSize Threshold");
			
			fixThresholdOption = new Text(optionPanel, SWT.BORDER);
			fixThresholdOption.setText("0.001");
			fixThresholdOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));			
			
			roiFactorOptionLabel = new Label(optionPanel, SWT.NONE);
			roiFactorOptionLabel.setText("ROI Factor");
			
			roiFactorOption = new Text(optionPanel, SWT.BORDER);
			roiFactorOption.setText("0.1");
			roiFactorOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			
			relevanceThresholdOptionLabel = new Label(optionPanel, SWT.NONE);
			relevanceThresholdOptionLabel.setText("Relevance Threshold");
			
			relevanceThresholdOption = new Text(optionPanel, SWT.BORDER);
			relevanceThresholdOption.setText("0.0");
			relevanceThresholdOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));			
			
			minRelevantParamOptionLabel = new Label(optionPanel, SWT.NONE);
			minRelevantParamOptionLabel.setText("Minimum Relevant Parameter");
			
			minRelevantParamOption = new Text(optionPanel, SWT.BORDER);
			minRelevantParamOption.setText("1");
			minRelevantParamOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));	
			
			optionPanel.pack(changedSelection);
			composite.pack(changedSelection);
			composite.getParent().pack(changedSelection);
			composite.getShell().pack(changedSelection);
			
		}
		
		// Same fields and defaults as the combinatorial panel, but the panel itself is created
		// with a border.
		if(itemLabel.equals("Extended Combinatorial Newton")) {
			
			optionPanel.dispose();
			optionPanel = new Composite(composite, SWT.BORDER);
			optionPanel.setLayout(layout);
			optionPanel.setLayoutData(gridData);		
			
			roiInitOptionLabel = new Label(optionPanel, SWT.NONE);
			roiInitOptionLabel.setText("ROI InitSize");
			
			roiInitOption = new Text(optionPanel, SWT.BORDER);
			roiInitOption.setText("0.01");
			roiInitOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			
			fixThresholdOptionLabel = new Label(optionPanel, SWT.NONE);
			fixThresholdOptionLabel.setText("roiSize Threshold");
			
			fixThresholdOption = new Text(optionPanel, SWT.BORDER);
			fixThresholdOption.setText("0.001");
			fixThresholdOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			
			roiFactorOptionLabel = new Label(optionPanel, SWT.NONE);
			roiFactorOptionLabel.setText("ROI Factor");
			
			roiFactorOption = new Text(optionPanel, SWT.BORDER);
			roiFactorOption.setText("0.1");
			roiFactorOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			
			relevanceThresholdOptionLabel = new Label(optionPanel, SWT.NONE);
			relevanceThresholdOptionLabel.setText("Relevance Threshold");
			
			relevanceThresholdOption = new Text(optionPanel, SWT.BORDER);
			relevanceThresholdOption.setText("0.0");
			relevanceThresholdOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));			
			
			minRelevantParamOptionLabel = new Label(optionPanel, SWT.NONE);
			minRelevantParamOptionLabel.setText("Minimum Relevant Parameter");
			
			minRelevantParamOption = new Text(optionPanel, SWT.BORDER);
			minRelevantParamOption.setText("1");
			minRelevantParamOption.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));			
			
			
			optionPanel.pack(changedSelection);
			composite.pack(changedSelection);
			composite.getParent().pack(changedSelection);
			composite.getShell().pack(changedSelection);
			
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select Heuristic");
		// Starting size only: fillComponent packs the shell whenever it rebuilds a panel, which
		// replaces this size.
		newShell.setSize(300, 200);
	}

	/**
	 * Sets heur from the current combo entry and then closes the dialog directly, without the
	 * default OK handling.
	 */
	public void okPressed()	{
		String itemLabel = heuristicSelection.getItem(heuristicSelection.getSelectionIndex());
		if(itemLabel.equals("All")) {
			heur = new OwnHeuristic();
		}
		
		if(itemLabel.equals("Newton")) {
			// Built as the heuristic wizard builds it, with the objective that its second page
			// preselects: the first of the selected process.
			HeuristicWizard hw = new HeuristicWizard();
			// Needs a process selected in SetupState. The objective is the first allowed value of
			// that process's objective parameter, so that list must not be empty.
			int processId = SetupState.getInstance().getSelectedProcess().getId();
			hw.selectedObjective = Param.selectAllowedValues(Process.selectObjectiveParameter(processId).getId(), processId, new ArrayList<AllowedValue>()).get(0);
			// Double.parseDouble throws NumberFormatException on text such as "abc" or an empty
			// field, which leaves okPressed before close is reached.
			hw.getDialogSettings().put("initRangeNewton", Double.parseDouble(roiInitOption.getText()));
			hw.getDialogSettings().put("stopRangeNewton", Double.parseDouble(fixThresholdOption.getText()));
			// The two values reach the heuristic twice: through the wizard's dialog settings and
			// through the setters below.
			heur = new NewtonHeuristic(null, "", "", "", hw);
			((NewtonHeuristic)heur).setRoiInitValue(Double.parseDouble(roiInitOption.getText()));
			((NewtonHeuristic)heur).setFixThreshold(Double.parseDouble(fixThresholdOption.getText()));
		}
		
		this.close();
	}
	
	/**
	 * Returns the OwnHeuristic from the field initializer unless OK was pressed with "Newton" or
	 * "All" selected.
	 */
	public Heuristic getHeuristic() {
		return heur;
	}
	
}
