package uf.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog asking for the name of a new program graph (or, as FilterProperties, of a new filter). getName stays null unless OK is pressed.
 */
public class WorkflowProperties extends Dialog {
	private Text nameText;

	private String name = null;
	private final String title;

	public WorkflowProperties(Shell parentShell) {
		this(parentShell, "New Program Graph");
	}

	protected WorkflowProperties(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.BORDER);
		setBlockOnOpen(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		GridData gridData = new GridData();
		gridData.widthHint = 250;

		new Label(composite, SWT.NONE).setText("Name: ");
		nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(gridData);

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected void okPressed() {
		// the text field is disposed once the dialog closes
		name = nameText.getText();
		super.okPressed();
	}

	public String getName() {
		return name;
	}
}
