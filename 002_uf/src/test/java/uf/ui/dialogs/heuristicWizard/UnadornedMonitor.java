package uf.ui.dialogs.heuristicWizard;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The HeuristicProgressMonitor as the Execution view opens it for a wizard, with its Play, Pause
 * and Stop buttons unadorned: their icons come from the bundle UF, which tests do not run in.
 */
public class UnadornedMonitor extends HeuristicProgressMonitor {

	public UnadornedMonitor(HeuristicWizard hw) {
		super(new Shell(), hw.startingPoint, hw.categoricalParams, hw.minValuesNumerical, hw.maxValuesNumerical,
				hw.selectedObjective, hw.getDialogSettings().getBoolean("useNumericalHeuristic"),
				hw.getDialogSettings().getInt("useCategoricalHeuristic") != -1);
		setBlockOnOpen(false);
		open();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		playButton = createButton(parent, 0, "Play", false);
		pauseButton = createButton(parent, 1, "Pause", false);
		stopButton = createButton(parent, 14, "Stop", false);
		playButton.setEnabled(false);
	}

	public void press(String button) {
		buttonPressed(button.equals("Play") ? 0 : button.equals("Pause") ? 1 : 14);
	}

	public boolean managerSet() {
		return hm != null;
	}

	/** The status the monitor shows for the numerical heuristic, or else the categorical one. */
	public String status() {
		return statusTextNum != null ? statusTextNum.getText() : statusTextCat.getText();
	}
}
