/*
 * Shows the startup wizard's welcome page: a single label of introductory text inside a padded
 * one-column grid.
 */
package uf.ui.dialogs.startupWizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import uf.Activator;

public class StartupWizardPage1 extends WizardPage {

	Composite dialogComp;

	protected StartupWizardPage1() {
		super("Welcome to the Ultimate Framework");
		setTitle("Welcome");
		setMessage("You chose the Ultimate Framework for extensive parameter testing.\n");
		setImageDescriptor(Activator.getImageDescriptor("icons/product_lg_small.gif"));
	}

	public void createControl(Composite parent) {
		dialogComp = new Composite(parent, SWT.SINGLE);

		setControl(dialogComp);

		Label label = new Label(dialogComp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;
		dialogComp.setLayout(layout);

		// The text carries its own line breaks, since the label is created without SWT.WRAP.
		String text = "This wizard will help you with the initial configuration that allows you to execute programs"
				+ "\non your own localhost using a sqlite database. If you want to run your programs on a cluster"
				+ "\nand/or want to use a mysql database, please use the preferences wizard afterwards."
				+ "\n\nCompleting this wizard is necessary for using the Ultimate Framework"
				+ "\nContinue with 'Next>'";
		label.setText(text);
	}

	/**
	 * Always true, so Next is available as soon as the page shows; this page collects no input.
	 */
	public boolean isPageComplete() {
		return true;
	}
}
