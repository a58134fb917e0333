package uf.ui.dialogs.heuristicWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HeuristicWizardDialog extends WizardDialog {

	
	public HeuristicWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	/**
	 * Only direct Button children of the bar are counted, in creation order; the first one found
	 * is relabelled "Start Heuristic".
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		int countButtons = 0;
		for (Control c : parent.getChildren()) {
			if (c instanceof Button) {
				if (countButtons == 0) {
					((Button) c).setText("Start Heuristic");
				}
				countButtons++;
			}
		} 
	}
	

}
