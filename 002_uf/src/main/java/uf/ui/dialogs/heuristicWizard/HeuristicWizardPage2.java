/*
 * Second step of the heuristic wizard: the user picks an objective value, optionally a parameter
 * setting from earlier processes, and a starting point taken from the best stored result, left to
 * random, or chosen manually. Results go into fields of the owning HeuristicWizard
 * (selectedObjective, startingPoint, prevJobId and the categorical and numerical value ranges),
 * and the dialog settings keys "randomK" and "useRandom". The start-method controls and preview
 * table begin disabled and are switched on by activateCurrentSetting. That happens at once when
 * the selected process has no previous processes, and otherwise after the user picks a previous
 * setting. Every start-method change runs getStartingPoint, then fillPreview, then
 * refreshNextPage, so the third page sees the updated ranges.
 */
package uf.ui.dialogs.heuristicWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import uf.Activator;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.util.CustomWidgets;
import uf.ui.dialogs.GetSpecificResult;
import uf.ui.perspectives.setup.SetupState;

public class HeuristicWizardPage2 extends WizardPage {
	
	/**
	 * Root of the page; its shell also parents the GetSpecificResult dialogs.
	 */
	Composite dialogComp;
	/**
	 * Answer of isPageComplete; only ever set to true here, once some start method has produced a
	 * starting point.
	 */
	boolean complete = false;
	Button random = null;
	Text randomNo = null;
	Button best = null;
	Button chooseMan = null;
	Button chooseManRadio = null;
	Combo objectiveSelect = null;
	Table previewTable = null;
	Table previousTable = null;
	Label infoPreviousFirst = null;
	/**
	 * Last start method that succeeded: -1 none yet, 0 best, 1 random, 2 manual; used to restore
	 * the radios when the manual dialog is not confirmed.
	 */
	int previousSelectedStartMethod = -1;
	/**
	 * Same order as the combo items, so a combo selection index picks the matching AllowedValue.
	 */
	AllowedValue [] objectives = null;
	/**
	 * Values chosen for earlier processes in selectPrevious; shown in previousTable and merged
	 * into the manual dialog's initial values.
	 */
	HashMap<Param, AllowedValue> previousSetting = new HashMap<Param, AllowedValue>();

	
	protected HeuristicWizardPage2() {
		super("asdfxxx");
        setTitle("Heuristic Wizard. Step 2/3");
        setMessage("Select Objective and starting point");
        setImageDescriptor(Activator.getImageDescriptor("icons/pref_icon.gif"));
	}

	/**
	 * Builds the groups top to bottom, then picks the first objective and computes a starting
	 * point with all start controls disabled. The preview table must exist before fillPreview
	 * runs.
	 */
	@Override
	public void createControl(Composite parent) {
		dialogComp = new Composite(parent, SWT.DROP_DOWN);
		setControl(dialogComp);
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;
		dialogComp.setLayout(layout);
		GridData oneDataInfo = new GridData();
		oneDataInfo.horizontalSpan = 1;
		oneDataInfo.widthHint = 16;
		
		GridData oneData = new GridData();
		oneData.horizontalSpan = 1;
		
		GridData twoData = new GridData();
		twoData.horizontalSpan = 2;
		twoData.grabExcessHorizontalSpace = true;
		
		GridData threeDataI = new GridData();
		threeDataI.horizontalSpan = 3;
		threeDataI.horizontalIndent = 16;
		threeDataI.grabExcessHorizontalSpace = true;
		threeDataI.horizontalAlignment = GridData.FILL;
		
		GridData threeData = new GridData();
		threeData.horizontalSpan = 3;
		threeData.grabExcessHorizontalSpace = true;
		threeData.horizontalAlignment = GridData.FILL;
		
		GridData threeDataStart = new GridData();
		threeDataStart.horizontalSpan = 3;
		threeDataStart.horizontalIndent = 16;
		threeDataStart.grabExcessHorizontalSpace = true;
		threeDataStart.horizontalAlignment = GridData.FILL;
		
		GridData threeDataPrevious = new GridData();
		threeDataPrevious.horizontalSpan = 3;
		threeDataPrevious.horizontalIndent = 16;
		threeDataPrevious.grabExcessHorizontalSpace = true;
		threeDataPrevious.horizontalAlignment = GridData.FILL;
		
		Group objectiveSelectGroup = new Group(dialogComp, SWT.NONE);
		objectiveSelectGroup.setText("Objective Selection");
		objectiveSelectGroup.setLayoutData(threeDataI);
		objectiveSelectGroup.setLayout(layout);
		
		Label objectiveInfo = new Label(objectiveSelectGroup, 5);
		objectiveInfo.setImage(Activator.getImageDescriptor("icons/question_icon.png").createImage());
		objectiveInfo.setToolTipText("This objective is going to be maximized by the heuristics.");
		objectiveInfo.setLayoutData(oneDataInfo);
		
		objectiveSelect = new Combo(objectiveSelectGroup, SWT.READ_ONLY);
		// Must run before objectives is indexed by the listener below and by the initial
		// selection.
		fillInObjectives();
		objectiveSelect.setLayoutData(twoData);
		objectiveSelect.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				((HeuristicWizard)getWizard()).selectedObjective = objectives[objectiveSelect.getSelectionIndex()];
				refreshNextPage();
				getStartingPoint();
				fillPreview();
				// Runs again after getStartingPoint, because that call may have widened the
				// wizard's value ranges.
				refreshNextPage();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// A fresh GridData is used for the random count field and the choose button, since the
		// earlier one is attached to the combo.
		twoData = new GridData();
		twoData.horizontalSpan = 2;
		twoData.grabExcessHorizontalSpace = true;
		// The previous-settings group, its table and the hint label exist only when the selected
		// process has predecessors in the workflow, so previousTable and infoPreviousFirst stay
		// null otherwise.
		if(uf.core.database.entities.Process.getPrevProcesses(SetupState.getInstance().getSelectedWorkflow().getId(), SetupState.getInstance().getSelectedProcess(), new ArrayList<>()).size() > 0) {
			Group previousSelectGroup = new Group(dialogComp, SWT.NONE);
			previousSelectGroup.setText("Previous Processes' Parameter Settings");
			previousSelectGroup.setLayoutData(threeDataPrevious);
			previousSelectGroup.setLayout(layout);
			threeDataI = new GridData();
			threeDataI.horizontalSpan = 3;
			threeDataI.horizontalIndent = 16;
			Button selectPreviousSetting = new Button(previousSelectGroup, SWT.NONE);
			selectPreviousSetting.setText("Select");
			selectPreviousSetting.setLayoutData(threeDataI);
			selectPreviousSetting.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					selectPrevious();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			createPreviousSettingTable(previousSelectGroup);
			
			// Hint stays visible until activateCurrentSetting hides it.
			infoPreviousFirst = new Label(dialogComp, SWT.BORDER);
			infoPreviousFirst.setText("You have to select a previous setting before defining the current process's \n"
					+ "parameter setting");
			infoPreviousFirst.setLayoutData(threeData);
			Color fore = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
			Color back = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
			infoPreviousFirst.setForeground(fore);
			infoPreviousFirst.setBackground(back);
		}
		
		Group startingPointGroup = new Group(dialogComp, SWT.NONE);
		startingPointGroup.setText("Objective Process' Parameter Setting");
		startingPointGroup.setLayoutData(threeDataStart);
		startingPointGroup.setLayout(layout);
		
		best = new Button(startingPointGroup, SWT.RADIO);
		best.setLayoutData(threeData);
		best.setText("best");
		best.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT radios fire a selection event on the button losing selection as well; this
				// guard skips that event so the work runs once.
				if(!best.getSelection())
					return;
				getStartingPoint();
				fillPreview();
				refreshNextPage();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		random = new Button(startingPointGroup, SWT.RADIO);
		random.setLayoutData(oneData);
		random.setText("random");
		random.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!random.getSelection())
					return;
				getStartingPoint();
				fillPreview();
				refreshNextPage();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		randomNo = new Text(startingPointGroup, SWT.BORDER);
		randomNo.setLayoutData(twoData);
		randomNo.setText("10");
		// Seeds "randomK" with the default 10, so the setting exists even if the field is never
		// edited.
		getDialogSettings().put("randomK", Integer.parseInt(randomNo.getText()));
		randomNo.addKeyListener(new KeyListener() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				// An emptied field is reset to "1" so parseInt never sees an empty string;
				// deleting all of "10" leaves "1" stored.
				if(randomNo.getText().isEmpty())
					randomNo.setText("1");
				getDialogSettings().put("randomK", Integer.parseInt(randomNo.getText()));
			}
		});
		
		// only digits may be entered
		randomNo.addListener(SWT.Verify, new Listener() {
			  // e.text is the text about to be inserted, so a deletion (empty text) passes, while
			  // a paste such as "1a" is rejected as a whole.
			  public void handleEvent(Event e) {
			    String string = e.text;
			    char[] chars = new char[string.length()];
			    string.getChars(0, chars.length, chars, 0);
			    for (int i = 0; i < chars.length; i++) {
			      if (!('0' <= chars[i] && chars[i] <= '9')) {
			        e.doit = false;
			        return;
			      }
			    }
			  }
		});
		
		chooseManRadio = new Button(startingPointGroup, SWT.RADIO);
		chooseManRadio.setLayoutData(oneData);
		chooseManRadio.setText("manually");
		chooseManRadio.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!chooseManRadio.getSelection())
					return;
				getStartingPoint();
				fillPreview();
				refreshNextPage();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		chooseMan = new Button(startingPointGroup, SWT.PUSH);
		chooseMan.setLayoutData(twoData);
		chooseMan.setText("choose");
		chooseMan.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Calling setSelection on a radio does not clear its siblings or fire an event, so
				// the radios are set by hand before getStartingPoint opens the manual dialog.
				chooseManRadio.setSelection(true);
				random.setSelection(false);
				best.setSelection(false);
				getStartingPoint();
				fillPreview();
				refreshNextPage();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Replaces any default objective from fillInObjectives with the first combo entry.
		objectiveSelect.select(0);
		((HeuristicWizard)getWizard()).selectedObjective = objectives[objectiveSelect.getSelectionIndex()];
		best.setEnabled(false);
		random.setEnabled(false);
		randomNo.setEnabled(false); 
		chooseMan.setEnabled(false);
		chooseManRadio.setEnabled(false);
		// No radio is selected yet, so none of the method branches run; this only widens ranges
		// for an existing starting point and keeps best disabled.
		getStartingPoint();
		createStartingPointTable(startingPointGroup);
		fillPreview();
		fillPrevious();
		
		// With no predecessors there is no previous job to build on, so prevJobId is -1 and the
		// start controls are enabled straight away.
		if(uf.core.database.entities.Process.getPrevProcesses(SetupState.getInstance().getSelectedWorkflow().getId(), SetupState.getInstance().getSelectedProcess(), new ArrayList<>()).size() == 0) {
			((HeuristicWizard)getWizard()).prevJobId = -1;
			activateCurrentSetting();
		}
	}

	/**
	 * Opens the result dialog seeded with the current previous setting. A returned result replaces
	 * previousSetting and prevJobId, and then either recomputes the starting point or performs the
	 * first activation. The enabled state of previewTable shows whether activation has already
	 * happened.
	 */
	private void selectPrevious() {
		
		HashMap<Param, String> initValues = new HashMap<>();
		for(Param p : previousSetting.keySet())
			initValues.put(p, previousSetting.get(p).getValue());
		GetSpecificResult md = new GetSpecificResult(dialogComp.getShell(), initValues, ((HeuristicWizard)getWizard()).selectedObjective, true);
		md.open();

		if(md.getResult() != null) {
			// Each entry overwrites the previous one, so the last map returned wins; after a first
			// activation the table is enabled, so later entries only recompute.
			for(HashMap<Param, AllowedValue> start : md.getResult().values()) {
				previousSetting = start;
				((HeuristicWizard)getWizard()).prevJobId = md.getPrevJobId();
				if(previewTable.getEnabled()) {
					getStartingPoint();
				} else
					activateCurrentSetting();
			}
		}
		// Refreshes the table even when the dialog produced no result.
		fillPrevious();
	}
	
	/**
	 * Enables the start controls and preselects best when the objective has a global result under
	 * the current prevJobId, otherwise random with "useRandom" set to true. It then recomputes and
	 * previews the starting point and hides the hint.
	 */
	private void activateCurrentSetting() {
		System.out.println(((HeuristicWizard)getWizard()).selectedObjective.getValue());
		List<Result> processResults = uf.core.database.entities.Process.get(((HeuristicWizard)getWizard()).selectedObjective.getProcess_id()).getGlobalResults(SetupState.getInstance().getSelectedWorkflow().getId(), 1, ((HeuristicWizard)getWizard()).selectedObjective, ((HeuristicWizard)getWizard()).prevJobId);
		if(processResults.size() > 0) {
			best.setEnabled(true);
			best.setSelection(true);
			previousSelectedStartMethod = 0;
		} else {
			random.setSelection(true);
			getDialogSettings().put("useRandom", true);
			previousSelectedStartMethod = 1;
			best.setEnabled(false);
		}
		random.setEnabled(true);
		randomNo.setEnabled(true);
		chooseMan.setEnabled(true);
		chooseManRadio.setEnabled(true);
		previewTable.setEnabled(true);
		getStartingPoint();
		fillPreview();
		if(infoPreviousFirst != null)
			infoPreviousFirst.setVisible(false);
	}
	
	/**
	 * Recomputes the starting point from whichever start radio is selected and records the method
	 * for a later cancel. The "best" branch takes the top global result, so "best" is first checked
	 * again for the current objective and prevJobId. It also replaces prevJobId with that result's
	 * previous job.
	 */
	private void getStartingPoint() {
		List<Result> bestResults = uf.core.database.entities.Process.get(((HeuristicWizard)getWizard()).selectedObjective.getProcess_id()).getGlobalResults(SetupState.getInstance().getSelectedWorkflow().getId(), 1, ((HeuristicWizard)getWizard()).selectedObjective, ((HeuristicWizard)getWizard()).prevJobId);
		// "best" is offered while the objective has a global result under the current prevJobId
		// and the start methods are enabled; without one, random takes its place.
		if(bestResults.size() == 0 && best.getSelection()) {
			best.setSelection(false);
			random.setSelection(true);
		}
		// random.getEnabled() serves as the marker that activation has run, so best cannot be
		// enabled before then.
		best.setEnabled(bestResults.size() > 0 && random.getEnabled());
		// A random start has no fixed values, so the starting point becomes empty and the range
		// widening below does nothing.
		if(random.getSelection()) {
			((HeuristicWizard)getWizard()).startingPoint = new HashMap<>();
			complete = true;
			setPageComplete(true);
			getDialogSettings().put("useRandom", true);
			previousSelectedStartMethod = 1;
		}
		if(best.getSelection()) {
			// This local shadows the best button inside the block. The starting point is the top
			// result's parameter values, and prevJobId moves to that result's job's previous job.
			Result best = bestResults.get(0);
			((HeuristicWizard)getWizard()).prevJobId = best.getJob().getPrevJob();
			((HeuristicWizard)getWizard()).startingPoint = best.getParamValueSettings();
			previousSelectedStartMethod = 0;
			complete = true;
			getDialogSettings().put("useRandom", false);
			setPageComplete(true);
		}
		if(chooseManRadio.getSelection()) {
			// Starting point values are entered first, and previousSetting overwrites them for the
			// same Param.
			HashMap<Param, String> initValues = new HashMap<>();
			for(Param p : ((HeuristicWizard)getWizard()).startingPoint.keySet())
				initValues.put(p, ((HeuristicWizard)getWizard()).startingPoint.get(p).getValue());
			for(Param p : previousSetting.keySet())
				initValues.put(p, previousSetting.get(p).getValue());
			GetSpecificResult md = new GetSpecificResult(dialogComp.getShell(), initValues, ((HeuristicWizard)getWizard()).selectedObjective);
			int ret = md.open();
			// dialog not confirmed: restore the previously selected start method
			if(ret != Window.OK) {
				// When the previous method was manual (2), no case matches, so the manual radio
				// stays selected and the earlier starting point is kept.
				switch(previousSelectedStartMethod) {
				case -1:
					chooseMan.setSelection(false);
					break;
				case 0:
					best.setSelection(true);
					chooseManRadio.setSelection(false);
					break;
				case 1:
					random.setSelection(true);
					chooseManRadio.setSelection(false);
					break;
				}
			}
			// As in selectPrevious, the last returned map becomes the starting point, and its job
			// id becomes prevJobId.
			if(md.getResult() != null) {
				for(HashMap<Param, AllowedValue> start : md.getResult().values()) {
					((HeuristicWizard)getWizard()).startingPoint = start;
					((HeuristicWizard)getWizard()).prevJobId = md.getPrevJobId();
				}
				getDialogSettings().put("useRandom", false);
				previousSelectedStartMethod = 2;
				complete = true;
				setPageComplete(true);
			}
		}
		// widen the heuristic's value ranges so they contain the starting point
		for(Param param : ((HeuristicWizard)getWizard()).startingPoint.keySet()) {
			// Every Param in the starting point needs an entry in categoricalParams or in both
			// numerical range maps, otherwise the lookup or unboxing fails. For example, min 0,
			// max 5 and start 7.5 leave min at 0 and raise max to 7.5.
			if(param.getType() == Param.PARAM_TYPE_CATEGORICAL) {
				if(!((HeuristicWizard)getWizard()).categoricalParams.get(param).contains(((HeuristicWizard)getWizard()).startingPoint.get(param))) {
					((HeuristicWizard)getWizard()).categoricalParams.get(param).add(((HeuristicWizard)getWizard()).startingPoint.get(param));
				}
			} else {
				double minVal = ((HeuristicWizard)getWizard()).minValuesNumerical.get(param);
				double maxVal = ((HeuristicWizard)getWizard()).maxValuesNumerical.get(param);
				double start = Double.parseDouble(((HeuristicWizard)getWizard()).startingPoint.get(param).getValue());
				if(minVal > start)
					((HeuristicWizard)getWizard()).minValuesNumerical.put(param, start);
				if(maxVal < start)
					((HeuristicWizard)getWizard()).maxValuesNumerical.put(param, start);
			}
		}
	}
	
	/**
	 * The preview table starts disabled; activateCurrentSetting enables it, and selectPrevious
	 * reads that state.
	 */
	private void createStartingPointTable(Group startingPointGroup) {
		GridLayout layout = new GridLayout(3, false);
		GridData threeDataStart = new GridData();
		threeDataStart.horizontalSpan = 3;
		threeDataStart.heightHint = 150;
		threeDataStart.verticalSpan = 6;
		threeDataStart.horizontalIndent = 16;
		threeDataStart.grabExcessHorizontalSpace = true;
		threeDataStart.horizontalAlignment = GridData.FILL;
		Composite contentTab = new Composite(startingPointGroup, SWT.NONE);
		contentTab.setLayoutData(threeDataStart);
		contentTab.setLayout(layout);
		String [] column = new String[2];
		column[0] = "Param";
		column[1] = "Value";
		previewTable = CustomWidgets.createTable(contentTab, column, false);
		previewTable.setEnabled(false);
	}
	
	/**
	 * Same fixed 150-pixel layout as the preview table, but left enabled.
	 */
	private void createPreviousSettingTable(Group previousSelectGroup) {
		GridLayout layout = new GridLayout(3, false);
		GridData threeDataStart = new GridData();
		threeDataStart.horizontalSpan = 3;
		threeDataStart.heightHint = 150;
		threeDataStart.verticalSpan = 6;
		threeDataStart.horizontalIndent = 16;
		threeDataStart.grabExcessHorizontalSpace = true;
		threeDataStart.horizontalAlignment = GridData.FILL;
		Composite contentTab = new Composite(previousSelectGroup, SWT.NONE);
		contentTab.setLayoutData(threeDataStart);
		contentTab.setLayout(layout);
		String [] column = new String[2];
		column[0] = "Param";
		column[1] = "Value";
		previousTable = CustomWidgets.createTable(contentTab, column, false);
	}
	
	/**
	 * Lists the parameters of every workflow process accepted by
	 * belongsProcessIdToProcessOrPreviousProcess for the objective's process, except that process
	 * itself. Parameters without a chosen value show "?". The early return matches the condition
	 * under which previousTable was created.
	 */
	private void fillPrevious() {
		if(uf.core.database.entities.Process.getPrevProcesses(SetupState.getInstance().getSelectedWorkflow().getId(), SetupState.getInstance().getSelectedProcess(), new ArrayList<>()).size() == 0)
			return;
		previousTable.removeAll();
		Workflow wf = SetupState.getInstance().getSelectedWorkflow();
		List<uf.core.database.entities.Process> processes = wf.getProcesses();
		for (uf.core.database.entities.Process process : processes) {
			if(!uf.core.database.entities.Process.get(((HeuristicWizard)getWizard()).selectedObjective.getProcess_id()).belongsProcessIdToProcessOrPreviousProcess(wf.getId(), process.getId()))
				continue;
			if(process.getId().equals(((HeuristicWizard)getWizard()).selectedObjective.getProcess_id()))
				continue;
			for(Param p : uf.core.database.entities.Process.selectParams(process.getId(), new ArrayList<>())) {
				TableItem ti = new TableItem(previousTable, SWT.NONE);
				ti.setText(0, p.getParam_name());
				if(previousSetting.get(p) != null) {
					ti.setText(1, previousSetting.get(p).getValue());
				} else
					ti.setText(1, "?");
			}
		}
	}
	
	/**
	 * Lists the selected process's parameters with their starting point values, or "-" for
	 * parameters missing from the starting point, such as every parameter after a random start.
	 */
	private void fillPreview() {
		Display display = Display.getCurrent();
		Color dark = display.getSystemColor(SWT.COLOR_GRAY);
		Color light = display.getSystemColor(SWT.COLOR_WHITE);

		previewTable.removeAll();
		boolean useLightColor = true;
		{
			uf.core.database.entities.Process process = SetupState.getInstance().getSelectedProcess();
			// The process compared here is the selected process itself, so every row gets the
			// white background.
			useLightColor = process == SetupState.getInstance().getSelectedProcess();
			for(Param p : uf.core.database.entities.Process.selectParams(process.getId(), new ArrayList<>())) {
				TableItem ti = new TableItem(previewTable, SWT.NONE);
				ti.setText(0, p.getParam_name());
				if(((HeuristicWizard)getWizard()).startingPoint.get(p) != null)
					ti.setText(1, ((HeuristicWizard)getWizard()).startingPoint.get(p).getValue());
				else
					ti.setText(1, "-");
				if(useLightColor)
					ti.setBackground(light);
				else
					ti.setBackground(dark);
			}
		}
	}
	
	/**
	 * Fills the combo with the allowed values of the selected process's objective parameter. The
	 * first value becomes the wizard's objective if none is set yet, and the same values are
	 * copied into objectives in combo order.
	 */
	private void fillInObjectives() {
		ArrayList<AllowedValue> allObjectives = new ArrayList<AllowedValue>();
		uf.core.database.entities.Process process = SetupState.getInstance().getSelectedProcess();
		List<AllowedValue> objectives = Param.selectAllowedValues(uf.core.database.entities.Process.selectObjectiveParameter(process.getId()).getId(), process.getId(), new ArrayList<>());
		for(AllowedValue av : objectives) {
			objectiveSelect.add(av.getValue());
			if(((HeuristicWizard)getWizard()).selectedObjective == null) {
				((HeuristicWizard)getWizard()).selectedObjective = av;
			}
			allObjectives.add(av);
		}
		this.objectives = new AllowedValue[allObjectives.size()];
		int pos = 0;
		for(AllowedValue av : allObjectives) {
			this.objectives[pos++] = av;
		}
	}
	
	/**
	 * Answers from the complete flag rather than WizardPage's own state; the setPageComplete calls
	 * above mostly serve to make the container update its buttons.
	 */
	@Override
	public boolean isPageComplete() {
		return this.complete;
	}
	
	/**
	 * Assumes the next page is HeuristicWizardPage3 and has it repopulate both panels from the
	 * wizard state changed on this page.
	 */
	private void refreshNextPage() {
		((HeuristicWizardPage3)getNextPage()).populateNumericalPanel();
		((HeuristicWizardPage3)getNextPage()).populateCategoricalParams();
	}
	
}
