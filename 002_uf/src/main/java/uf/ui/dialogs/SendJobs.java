/*
 * Shows a blocking modal dialog that states how many jobs are being sent to localhost. The count
 * is passed to the constructor as text and is only displayed. OK closes the dialog.
 */
package uf.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SendJobs extends Dialog {

	private Label regExp;

	private String nrOfJobs;

	Shell parentShell;

	public SendJobs(Shell parentShell, String nrOfJobs) {
		super(parentShell);
		this.parentShell = parentShell;
		this.nrOfJobs = nrOfJobs;
		setShellStyle(parentShell.getStyle() |
		SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		GridData gridData = new GridData();
		gridData.widthHint = 250;

		regExp = new Label(composite, SWT.NONE);
		// The count is inserted as given, so "3" reads "Sending 3 Jobs to localhost." and a null
		// count shows the word null.
		regExp.setText("Sending " + nrOfJobs + " Jobs to localhost.");

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Sending Jobs");
	}

	/**
	 * Closes directly instead of going through the default OK handling.
	 */
	public void okPressed()	{
		this.close();
	}
}
