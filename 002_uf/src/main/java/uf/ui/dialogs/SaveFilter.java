/*
 * Shows a modal dialog asking how to save the active filter: under its current name or as a new
 * filter with a typed name. The two radio buttons switch whether the name field is enabled.
 * okPressed checks a new name against existing filters of the same process and against empty input
 * before storing it. getFilterName returns that name, which stays null when saving to the active
 * filter is chosen. The two default bar buttons are relabelled.
 */
package uf.ui.dialogs;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.core.database.entities.Filter;

public class SaveFilter extends Dialog {
	private Label lbFilterName = null;
	private Filter activeFilter = null;
	/**
	 * radios[0] means save to the active filter and radios[1] means save under a new name.
	 * okPressed tests only radios[1].
	 */
	private Button radios[] = new Button[2];
	private Text newFilterName = null;
	private String filterName = null;
	Composite composite = null;
	public SaveFilter(Shell parent, Filter activeFilter) {
		super(parent);;
		setShellStyle(parent.getStyle() | SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		this.activeFilter = activeFilter;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);
		
		//layout
		GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		
		createFilterPart();
		return composite;
	}
	
	private void createFilterPart() {
		// One GridData instance is shared by all four controls, so each gets the 200x20 size
		// hints.
		GridData treeRessourcenLData = new GridData();
		treeRessourcenLData.widthHint = 200;
		treeRessourcenLData.heightHint = 20;
		radios[0] = new Button(composite, SWT.RADIO);
		radios[0].setText("Save changes to");
		radios[0].setLayoutData(treeRessourcenLData);
		radios[0].setSelection(true);
		radios[0].addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				newFilterName.setEnabled(false);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		lbFilterName = new Label(composite, SWT.BORDER);
		lbFilterName.setText(activeFilter.getName());
		lbFilterName.setLayoutData(treeRessourcenLData);
		
		radios[1] = new Button(composite, SWT.RADIO);
		radios[1].setText("Save as new filter");
		radios[1].setLayoutData(treeRessourcenLData);
		radios[1].addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				newFilterName.setEnabled(true);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		radios[0].setSelection(true);
		
		newFilterName = new Text(composite, SWT.BORDER);
		newFilterName.setLayoutData(treeRessourcenLData);
		newFilterName.setEnabled(false);

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		int countButtons = 0;
		// Relabels by position. The first Button child of the bar becomes "Save Filter" and the
		// second "Don't Save Filter", so their meaning depends on the order the base class created
		// them in.
		for (Control c : parent.getChildren()) {
			if (c instanceof Button) {
				if (countButtons == 0)
					((Button) c).setText("Save Filter");
				if (countButtons == 1)
					((Button) c).setText("Don't Save Filter");
				countButtons++;
			}
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Save Filter");
	}


	public void okPressed() {
		if (radios[1].getSelection()) {
			// Looks up filters with the typed name within the active filter's process. Any match
			// asks before going on, and answering No keeps the dialog open.
			ArrayList<Filter> filterWithSameName = Filter.selectFilterByName(activeFilter.getProcess_id(), newFilterName.getText(), new ArrayList<>());
			if (filterWithSameName.size()>0) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_ERROR);
				messageBox.setMessage("Filter with same name already exists.\nDo you want to overwrite it?");
				messageBox.setText("Warning");
				int result = messageBox.open();
				if (result != SWT.YES) {
					return;
				}
				
			}
			// The emptiness check runs after the duplicate lookup, so an empty name is still
			// looked up first.
			if (newFilterName.getText().equals("")) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
				messageBox.setMessage("Filter name not set.");
				messageBox.setText("Error");
				messageBox.open();
				return;				
			}
			// Only this branch sets filterName. With radios[0] chosen, the dialog closes and the
			// name stays null.
			filterName = newFilterName.getText();
			close();
		}		
		close();
	}
	
	public String getFilterName() {
		return filterName;
	}
	
}
