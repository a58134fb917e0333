/*
 * Modal dialog that collects cluster login data before jobs are sent, showing the job count given
 * by the caller. Stored credentials are read from Options, decrypted and shown in the fields, and
 * the save checkbox starts checked when a username was stored. Edits set needToSave. On OK, the
 * checkbox decides whether the encrypted values are written to Options or cleared, the settings
 * are saved, and the username, password and job postfix become readable through the getters.
 */
package uf.ui.dialogs;

import java.io.FileNotFoundException;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.core.util.Options;

public class Credentials extends Dialog {
	private Group					clusterGroup;
	private Label					clusterUsernameLabel;
	private Text					clusterUsernameText;
	private Label					clusterPasswordLabel;
	private Text					clusterPasswordText;

	private Group                   optionalGroup;
	private Label					clusterPostfixLabel;
	private Text					clusterPostfixText;

	private String					clusterUsername;
	private String					clusterPassword;
	private String					clusterPostfix;

	private Button					clusterSaveLocally;
	private Composite composite;
	/**
	 * Set by any edit of the username or password field and when the save checkbox gains focus;
	 * okPressed writes or clears the stored credentials only when it is true.
	 */
	private boolean needToSave = false;
	
	/**
	 * Used only as text in the header label, so it is taken as a String.
	 */
	private String nrOfJobs = "";

	public Credentials(Shell parentShell, String nrOfJobs) {
		super(parentShell);
		this.nrOfJobs = nrOfJobs;
		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL
				| SWT.TITLE | SWT.CLOSE | SWT.BORDER);
		setBlockOnOpen(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		createClusterPart();

		return composite;
	}

	private void createClusterPart() {
		boolean isSavedLocally = false;
		
		// Shared by the username and password fields, so both stretch to fill the second column
		// with a preferred width of 200 pixels.
		GridData gridData = new GridData();
		gridData.widthHint = 200;
		gridData.horizontalAlignment = SWT.FILL;
	    gridData.grabExcessHorizontalSpace = true;
	    GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;

		Label nrOfJobsLabel = new Label(composite, SWT.NONE);
		nrOfJobsLabel.setText("Sending " + nrOfJobs + " Jobs to cluster.");
		clusterGroup = new Group(composite, SWT.NONE);
		clusterGroup.setLayout(layout);
		clusterGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 1, 1));
		clusterGroup.setText("Cluster: ");
		
		clusterUsernameLabel = new Label(clusterGroup, SWT.NONE);
		clusterUsernameLabel.setText("Username: ");
		clusterUsernameText = new Text(clusterGroup, SWT.BORDER);
		clusterUsernameText.setLayoutData(gridData);
		clusterUsernameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				needToSave = true;
			}
		});
		// The checkbox default depends on the username alone: a stored password without a stored
		// username leaves it unchecked.
		if(Options.getOption("clusterUsername") != null && !Options.getOption("clusterUsername").equals("")) {
			clusterUsernameText.setText(Options.decrypt(Options.getOption("clusterUsername")));
			isSavedLocally = true;
		}

		clusterPasswordLabel = new Label(clusterGroup, SWT.NONE);
		clusterPasswordLabel.setText("Password: ");
		clusterPasswordText = new Text(clusterGroup, SWT.BORDER | SWT.PASSWORD);
		clusterPasswordText.setLayoutData(gridData);
		clusterPasswordText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				needToSave = true;
			}
		});
		if(Options.getOption("clusterPassword") != null && !Options.getOption("clusterPassword").equals(""))
			clusterPasswordText.setText(Options.decrypt(Options.getOption("clusterPassword")));

		clusterSaveLocally = new Button(clusterGroup, SWT.CHECK);
		clusterSaveLocally.setText("Save locally?");
		clusterSaveLocally.setSelection(isSavedLocally);
		// This is a focus listener rather than a selection listener, so merely focusing the
		// checkbox, even without toggling it, marks the data for saving.
		clusterSaveLocally.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				needToSave = true;
			}
		});
		
		optionalGroup = new Group(composite, SWT.NONE);
		optionalGroup.setLayout(layout);
		optionalGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 1, 1));
		optionalGroup.setText("Optional: ");
		
		GridData gridData2 = new GridData();
		gridData2.widthHint = 200;
		gridData2.horizontalAlignment = SWT.FILL;
	    gridData2.grabExcessHorizontalSpace = true;
		
		clusterPostfixLabel = new Label(optionalGroup, SWT.NONE);
		clusterPostfixLabel.setText("Job-Postfix: ");
		clusterPostfixText = new Text(optionalGroup, SWT.BORDER);
		clusterPostfixText.setLayoutData(gridData2);
		// The postfix starts empty every time and is never stored in Options.
		clusterPostfixText.setText("");
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Cluster credentials");
	}

	public void okPressed() {
		// Retrieve credentials and store if needed
		clusterUsername = null;
		clusterPassword = null;

		// Checked: the values are encrypted and stored, but only after an edit, and the getters
		// later return the stored values. Unchecked: the stored values are blanked after an edit,
		// and the plain field text is returned directly.
		if (clusterSaveLocally.getSelection()) {
			if(needToSave) {
				Options.setOption("clusterUsername",
						Options.encrypt(clusterUsernameText.getText()), true);
				Options.setOption("clusterPassword",
						Options.encrypt(clusterPasswordText.getText()), true);
			}
		} else {
			if(needToSave) {
				Options.setOption("clusterUsername", "", true);
				Options.setOption("clusterPassword", "", true);
			}

			clusterUsername = clusterUsernameText.getText();
			clusterPassword = clusterPasswordText.getText();
		}

		clusterPostfix = clusterPostfixText.getText();
		
		try {
			// This runs on every OK, even when nothing changed; a failure is only printed and the
			// dialog still closes.
			Options.saveXml("settings");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}

		// Both fields were reset to null at the start of this method, so this is true only on the
		// save-locally path, where the returned credentials are read back from Options and
		// decrypted instead of taken from the fields.
		if (clusterUsername == null || clusterPassword == null) {
			clusterUsername = Options.decrypt(Options
					.getOption("clusterusername"));
			clusterPassword = Options.decrypt(Options
					.getOption("clusterpassword"));
		}

		close();
	}

	public String getClusterUsername() {
		return clusterUsername;
	}

	public String getClusterPassword() {
		return clusterPassword;
	}

	public String getClusterPostfix() {
		return clusterPostfix;
	}

}
