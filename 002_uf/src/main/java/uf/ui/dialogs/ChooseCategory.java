/*
 * Modal dialog that offers every stored category as a radio button and returns the one chosen. The
 * buttons are built from Process.selectCategories when the dialog area is created, and the one
 * equal to the previous selection starts checked. okPressed reads the checked button's label
 * before closing, and getSelection hands it to the caller.
 */
package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ChooseCategory extends Dialog {
	private Group					categoriesGroup;

	private Button[]				radios;

	private List<String>	categories			= null;
	private String					selectedCategory	= null;

	private String					oldSelection		= null;

	private Composite				composite;

	public ChooseCategory(Shell parentShell, String oldSelection) {
		super(parentShell);
		this.oldSelection = oldSelection;
		
		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.BORDER);
		setBlockOnOpen(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);
		FillLayout layout = new FillLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		createClusterPart();

		return composite;
	}

	private void createClusterPart() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		categoriesGroup = new Group(composite, SWT.NONE);
		categoriesGroup.setLayout(layout);
		categoriesGroup.setText("Categories: ");

		// Categories and radios are filled in parallel, so radios[i] always carries the label of
		// categories.get(i); okPressed walks both with the same index.
		categories = uf.core.database.entities.Process.selectCategories(new ArrayList<String>());
		radios = new Button[categories.size()];
		for (int cat = 0; cat < categories.size(); cat++) {
			radios[cat] = new Button(categoriesGroup, SWT.RADIO);
			radios[cat].setText(categories.get(cat));
			// If oldSelection is null or is not among the categories, no button starts checked.
			if (categories.get(cat).equals(oldSelection))
				radios[cat].setSelection(true);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Choose Category");
	}

	public void okPressed() {
		// Radio buttons in one group allow a single check, so at most one match sets
		// selectedCategory. With none checked it stays null, as it does when the dialog is
		// cancelled.
		for (int cat = 0; cat < categories.size(); cat++) {
			if (radios[cat].getSelection())
				selectedCategory = radios[cat].getText();
		}

		close();
	}

	public String getSelection() {
		return selectedCategory;
	}
}
