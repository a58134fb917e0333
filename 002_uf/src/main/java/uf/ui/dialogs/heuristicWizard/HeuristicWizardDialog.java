package uf.ui.dialogs.heuristicWizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class HeuristicWizardDialog extends WizardDialog {

	
	public HeuristicWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	/**
	 * The Finish button is relabelled "Start Heuristic". It is found by its id: the order of the
	 * bar's buttons differs between platforms (on GTK the first one is Cancel).
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.FINISH_ID).setText("Start Heuristic");
	}
	

}
