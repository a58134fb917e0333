/*
 * Collects the parameters of every process in the workflow selected in SetupState and sorts them.
 * Categorical parameters keep their list of allowed values. All others get a numeric range from
 * their smallest and largest allowed value. The three pages and callers share these public maps,
 * and the constructor also seeds the dialog settings with default heuristic options.
 */
package uf.ui.dialogs.heuristicWizard;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.wizard.Wizard;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.ui.perspectives.setup.SetupState;

public class HeuristicWizard extends Wizard {
	public HashMap<Param, AllowedValue> startingPoint = new HashMap<Param, AllowedValue>();
	public HashMap<Param, ArrayList<AllowedValue>> categoricalParams = new HashMap<Param, ArrayList<AllowedValue>>();

	public HashMap<Param, Double> minValuesNumerical = new HashMap<Param, Double>();
	public HashMap<Param, Double> maxValuesNumerical = new HashMap<Param, Double>();

	public AllowedValue selectedObjective = null;

	public int prevJobId = -2;

	public HeuristicWizard() {
		setForcePreviousAndNextButtons(false);
		setWindowTitle("Ultimate Framework");
		addPage(new HeuristicWizardPage1());
		addPage(new HeuristicWizardPage2());
		addPage(new HeuristicWizardPage3());
		// The ranges are read while the wizard is being constructed, so a workflow must already be
		// selected in SetupState when the wizard is created.
		initParamRanges();
		this.setDialogSettings(new DialogSettings("heuristic"));
		this.getDialogSettings().put("useRandom", false);
		this.getDialogSettings().put("randomK", -1);
		this.getDialogSettings().put("initRangeNewton", 0);
		this.getDialogSettings().put("stopRangeNewton", 0);
		this.getDialogSettings().put("genP", 0);
		this.getDialogSettings().put("onlyFreshResultsNum", true);
		this.getDialogSettings().put("onlyFreshResultsCat", true);
		this.getDialogSettings().put("useNumericalHeuristic", true);
		this.getDialogSettings().put("useCategoricalHeuristic", 1);
		this.getDialogSettings().put("genUselessMax", 3);
	}
	private void initParamRanges() {
		minValuesNumerical = new HashMap<Param, Double>();
		maxValuesNumerical = new HashMap<Param, Double>();
		categoricalParams = new HashMap<Param, ArrayList<AllowedValue>>();

		// The raw cast requires the list returned by getProcesses() to be an ArrayList at runtime;
		// any other List type throws ClassCastException.
		ArrayList<Process> processes = (ArrayList)SetupState.getInstance().getSelectedWorkflow().getProcesses();
		ArrayList<Param> parameters = new ArrayList<Param>();
		for (Process p : processes) {
			parameters.addAll(Process.selectParams(p.getId().intValue(), new ArrayList<>()));
		}
		for (Param param : parameters) {
			// type 2: categorical parameter
			if (param.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL) {
				ArrayList<AllowedValue> values = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<>());
				categoricalParams.put(param, values);
			} else {
				// Starting at the extremes lets the first value set both bounds: values "0.5", "2"
				// and "1" give min 0.5 and max 2. A parameter with no allowed values keeps min
				// Double.MAX_VALUE above max -Double.MAX_VALUE.
				double minVal = Double.MAX_VALUE;
				double maxVal = -Double.MAX_VALUE;
				ArrayList<AllowedValue> values = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<>());
				for (AllowedValue value : values) {
					int valueId = value.getId();
					// Each value string must parse as a double, or a NumberFormatException ends
					// the scan and the wizard's construction.
					double curVal = Double.parseDouble(AllowedValue.get(valueId,param.getProcess_id()).getValue());
					if (curVal < minVal)
						minVal = curVal;
					if (curVal > maxVal)
						maxVal = curVal;
				}
				this.minValuesNumerical.put(param, minVal);
				this.maxValuesNumerical.put(param, maxVal);
			}
		}

	}
	/**
	 * Finish does no work of its own; returning true lets the dialog close and leaves the
	 * collected maps on the wizard for its caller.
	 */
	@Override
	public boolean performFinish() {
		return true;
	}

}
