/*
 * Modal dialog that lets the user rename a category: the text field starts with the old name, and
 * on OK the typed name is checked against the stored categories before it is accepted. The caller
 * reads the result with getNewCatName after open() returns; it is null unless OK got past the
 * check.
 */
package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangeCatName extends Dialog {
	private Label	cat;
	private Text catText;

	private String oldName = null;
	private String newName = null;

	public ChangeCatName(Shell parentShell, String oldName) {
		super(parentShell);
		this.oldName = oldName;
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
		
		cat = new Label(composite, SWT.NONE);
		cat.setText("Category: ");
		catText = new Text(composite, SWT.BORDER);
		catText.setLayoutData(gridData);
		// SWT rejects a null string here, so oldName must not be null.
		catText.setText(oldName);
		

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Change Category");
	}

	public void okPressed() {
		// check if the category name already exists
		boolean merge = false;
		
		List<String> cats = uf.core.database.entities.Process.selectCategories(new ArrayList<String>());
		// Matching is exact and case-sensitive. A name already present asks whether to merge, and
		// answering no returns without closing, so the user can edit the name and try again.
		for (String cat: cats)
			if (cat.equals(catText.getText())) {
				merge = MessageDialog.openQuestion(getShell(), "Category merge", "Category name already exists. Do you want to merge categories?");
				if (!merge) return;
				
				break;
			}
		
		// Reached when there is no match or the merge was confirmed; the text is stored as typed,
		// without trimming.
		newName = catText.getText();
		
		close();
	}

	public String getNewCatName() {
		return newName;
	}
}
