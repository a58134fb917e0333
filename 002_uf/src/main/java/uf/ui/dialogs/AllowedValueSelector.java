/*
 * Shows a modal, blocking dialog that lists the value text of each given AllowedValue in a
 * multi-select list. On OK, the selected list positions are mapped back to the same AllowedValue
 * objects, which the caller fetches after open() returns.
 */
package uf.ui.dialogs;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.entities.AllowedValue;

public class AllowedValueSelector extends Dialog {
	private List				values				= null;

	private ArrayList<AllowedValue>	selectedValues	= null;
	private ArrayList<AllowedValue>		avs					= null;

	public AllowedValueSelector(Shell parentShell, ArrayList<AllowedValue> avs) {
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL
				| SWT.TITLE | SWT.CLOSE | SWT.BORDER);
		setBlockOnOpen(true);
		
		this.avs = avs;
		
		// The list is created here rather than on OK, so getSelectedValues returns an empty list,
		// not null, when the dialog is cancelled or closed.
		selectedValues = new ArrayList<AllowedValue>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		
		values = new List(composite, SWT.MULTI | SWT.BORDER);
		values.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Items are added in avs order, so a list index equals the index of its AllowedValue in
		// avs; okPressed relies on this when it maps selection indices back.
		for (AllowedValue av : avs)
			values.add(av.getValue());

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select values");
	}

	public void okPressed() {
		for (int index: values.getSelectionIndices())
				selectedValues.add(avs.get(index));
				
		close();
	}

	public ArrayList<AllowedValue> getSelectedValues() {
		return selectedValues;
	}
}
