package uf.ui.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog asking for the name of a new filter. getName stays null unless OK is pressed.
 */
public class FilterProperties extends WorkflowProperties {

	public FilterProperties(Shell parentShell) {
		super(parentShell, "New Filter");
	}
}
