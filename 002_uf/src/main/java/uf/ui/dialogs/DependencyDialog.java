/*
 * Shows a modal dialog where the user defines how one parameter depends on another, and returns
 * the choice as a DependencyHelper. The constructor takes the parameter being edited, a map from
 * each candidate parameter to its allowed values, and an optional earlier dependency to prefill.
 * createDialogArea fills the "depends on" combo and adds listeners that switch between two modes:
 * min-max mode, which uses two combos over the chosen parameter's values, and value-list mode,
 * which uses a read-only text filled through AllowedValueSelector. okPressed checks the active
 * mode's inputs, builds the result and closes the dialog, and getDependencyHelper then returns
 * that result.
 */
package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;

public class DependencyDialog extends Dialog {
	/**
	 * Shared with the listeners. Each key's value list is the source for the min/max combos, so a
	 * combo index maps straight into that list.
	 */
	private HashMap <Param, ArrayList<AllowedValue>> paramToValues = null;
	private Param curParam = null;
	/**
	 * The parameter currently chosen as the one depended on. createDialogArea's loop sets it, and
	 * the combo listener updates it.
	 */
	private Param selParam = null;
	private DependencyHelper oldDep = null; 
	
	/**
	 * Runs parallel to dependsOnParamCombo, so combo item i is list entry i. Every listener that
	 * turns a combo index into a Param relies on this.
	 */
	private ArrayList<Param> dependsOnParamList = null;
	private Label dependsOnParam = null;
	private Combo dependsOnParamCombo = null; 
	
	private Label positiveDependency = null;
	private Button positiveDependencyButton = null;
	
	private Label minMaxDependency = null;
	private Button minMaxDependencyButton = null;
	
	private Label minValue = null;
	private Combo minValueCombo = null;
	/**
	 * Set from a combo index into paramToValues.get(selParam), so the min combo's items must be in
	 * the same order as that list.
	 */
	private AllowedValue minAllowedValue = null;
	private Label maxValue = null;
	private Combo maxValueCombo = null;
	private AllowedValue maxAllowedValue = null;
	
	private Label values = null;
	private Text valuesText = null;
	private Button valuesButton = null;
	/**
	 * Holds the values for value-list mode. It starts from oldDep and is replaced only when the
	 * selector returns a non-empty selection.
	 */
	private ArrayList<AllowedValue> curAVs = null;
	
	private DependencyHelper dependency = null;
	
	public DependencyDialog (Shell parentShell, Param curParam, HashMap <Param, ArrayList<AllowedValue>> paramToValues, DependencyHelper oldDep) {
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.paramToValues = paramToValues;
		this.curParam = curParam;
		this.oldDep = oldDep;
		// Preloads the stored values so that okPressed can reuse them in value-list mode even if
		// the user never opens the selector.
		if (oldDep != null)
			this.curAVs = oldDep.getValues();
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// Two columns, so every label and its control make one row, and the widgets below must be
		// created in row order.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		
		this.dependsOnParamList = new ArrayList<Param>();
		this.dependsOnParam = new Label(composite, SWT.NULL);
		this.dependsOnParam.setText("Depends on: ");
		this.dependsOnParamCombo = new Combo(composite, SWT.READ_ONLY);
		this.dependsOnParamCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		
		boolean first = true;
		int counter = 0;
		// Parameters with no allowed values are skipped. The parameter being edited is excluded
		// only when both its name and its process id match, so the same name under another process
		// still appears.
		for (Param param : this.paramToValues.keySet()) {
			if (this.paramToValues.get(param).size() < 1)
				continue;
			if (!param.getParam_name().equals(curParam.getParam_name()) || (param.getProcess_id() != curParam.getProcess_id())) {
				this.dependsOnParamCombo.add(param.getParam_name());
				this.dependsOnParamList.add(param);
				// The first eligible parameter is the default. An entry whose name matches the old
				// dependency overrides it, and a later match wins over an earlier one.
				if (first) {
					this.dependsOnParamCombo.select(counter);
					this.selParam = param;
				}
				if (this.oldDep != null) {
					if (param.getParam_name().equals(this.oldDep.getDependsOnParam().getParam_name())) {
						this.dependsOnParamCombo.select(counter);
						this.selParam = param;
					}
				}
				counter++;
				first = false;
			}
		}
		
		// Picking a categorical parameter forces value-list mode and locks the min-max toggle. Any
		// other type forces min-max mode and refills the combos.
		this.dependsOnParamCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index into the parallel list, not into the map.
				int selection = dependsOnParamCombo.getSelectionIndex();
				selParam = dependsOnParamList.get(selection);
				
				if (selParam.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL) {
					minMaxDependencyButton.setSelection(false);
					minMaxDependencyButton.setEnabled(false);
					minMaxDependency.setEnabled(false);
					
					minValue.setEnabled(false);
					minValueCombo.setEnabled(false);
					maxValue.setEnabled(false);
					maxValueCombo.setEnabled(false);
					
					values.setEnabled(true);
					valuesText.setText("");
					valuesText.setEnabled(true);
					valuesButton.setEnabled(true);
					// The combos are emptied so that stale values of the previous parameter cannot
					// be picked.
					emptyMinMaxCombo();
				} else {
					minMaxDependencyButton.setSelection(true);
					minMaxDependencyButton.setEnabled(true);
					minMaxDependency.setEnabled(true);
					
					minValue.setEnabled(true);
					minValueCombo.setEnabled(true);
					maxValue.setEnabled(true);
					maxValueCombo.setEnabled(true);
					
					values.setEnabled(false);
					valuesText.setText("");
					valuesText.setEnabled(false);
					valuesButton.setEnabled(false);
					// fillMinMaxCombo appends, so the combos are emptied first to avoid duplicate
					// entries.
					emptyMinMaxCombo();
					fillMinMaxCombo();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
		
		this.positiveDependency = new Label(composite, SWT.NULL);
		this.positiveDependency.setText("Positive: ");
		this.positiveDependency.setToolTipText("Is the dependency positive?");
		this.positiveDependencyButton = new Button(composite, SWT.CHECK);
		// Defaults to positive unless an old dependency says otherwise.
		this.positiveDependencyButton.setSelection(true);
		if (this.oldDep != null)
			this.positiveDependencyButton.setSelection(this.oldDep.getPositiveDep());
		
		this.minMaxDependency = new Label(composite, SWT.NULL);
		this.minMaxDependency.setText("Min-Max: ");
		this.minMaxDependency.setToolTipText("Is the dependency a min-max dependency or a value dependency?");
		this.minMaxDependencyButton = new Button(composite, SWT.CHECK);
		this.minMaxDependencyButton.setSelection(true);
		if (oldDep != null)
			this.minMaxDependencyButton.setSelection(this.oldDep.getMinMaxDep());
		// When checked, the value list is cleared and the combos are refilled. When unchecked, the
		// combos are emptied and the Select button is enabled.
		this.minMaxDependencyButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (minMaxDependencyButton.getSelection()) {
					values.setEnabled(false);
					valuesText.setText("");
					valuesText.setEnabled(false);
					valuesButton.setEnabled(false);
					
					minValue.setEnabled(true);
					minValueCombo.setEnabled(true);
					maxValue.setEnabled(true);
					maxValueCombo.setEnabled(true);
					fillMinMaxCombo();
				} else {
					minValue.setEnabled(false);
					minValueCombo.setEnabled(false);
					maxValue.setEnabled(false);
					maxValueCombo.setEnabled(false);
					
					values.setEnabled(true);
					valuesText.setText("");
					valuesText.setEnabled(true);
					valuesButton.setEnabled(true);
					emptyMinMaxCombo();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
		
		this.minValue = new Label(composite, SWT.NULL);
		this.minValue.setText("Min value: ");
		this.minValueCombo = new Combo(composite, SWT.READ_ONLY);
		this.minValueCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		this.minValueCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = minValueCombo.getSelectionIndex();
				// The index is valid only because the combo was filled from this same list in the
				// same order.
				minAllowedValue = paramToValues.get(selParam).get(selection);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
		
		this.maxValue = new Label(composite, SWT.NULL);
		this.maxValue.setText("Max value: ");
		this.maxValueCombo = new Combo(composite, SWT.READ_ONLY);
		this.maxValueCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		this.maxValueCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = maxValueCombo.getSelectionIndex();
				maxAllowedValue = paramToValues.get(selParam).get(selection);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
		
		this.values = new Label(composite, SWT.NULL);
		this.values.setText("Values: ");
		this.values.setEnabled(false);
		// Read-only, so only the selector's result can fill this text.
		this.valuesText = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 50;
		this.valuesText.setLayoutData(gridData);
		this.valuesText.setEnabled(false);
		// The empty label fills the first column so that the Select button lines up under the
		// text.
		new Label(composite, SWT.NULL);
		this.valuesButton = new Button(composite, SWT.PUSH);
		this.valuesButton.setText("Select");
		this.valuesButton.setEnabled(false);
		this.valuesButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the combo's index rather than selParam to find the parameter whose values
				// are offered.
				int selection = dependsOnParamCombo.getSelectionIndex();
				if (selection < 0) {
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					messageBox.setMessage("Parameter not set.");
					messageBox.setText("Error");
					messageBox.open();
					return;
				}
				Param selectedParam = dependsOnParamList.get(selection);
				
				AllowedValueSelector selector = new AllowedValueSelector(getShell(), paramToValues.get(selectedParam));
				int result = selector.open();
				if (result == Dialog.OK) {
					ArrayList<AllowedValue> selectedValues = selector.getSelectedValues();
						
					valuesText.setText("");
					// An empty selection leaves the text blank, which okPressed rejects in
					// value-list mode, while curAVs keeps its previous list.
					if (selectedValues.size() < 1)
						return;
					// Joins the values with ';' and then drops the last separator, so values a and
					// b give "a;b;" and then "a;b".
					String toSet = "";
					for (AllowedValue av : selectedValues) {
						toSet += av.getValue() + ";";
					}
					curAVs = selectedValues;
					valuesText.setText(toSet.substring(0, toSet.length() - 1));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
		// Rebuilds the UI from the old dependency. In min-max mode its values hold the min at
		// index 0 and the max at index 1, the order in which okPressed stores them. Combo entries
		// are matched to those values by their value text.
		if (this.oldDep != null) {
			ArrayList<AllowedValue> avs = this.oldDep.getValues();
			if (this.oldDep.getMinMaxDep()) {
				int counter2 = 0;
				for (AllowedValue av : this.paramToValues.get(this.oldDep.getDependsOnParam())) {
					this.minValueCombo.add(av.getValue());
					this.maxValueCombo.add(av.getValue());
					if (av.getValue().equals(avs.get(0).getValue())) {
						this.minValueCombo.select(counter2);
						this.minAllowedValue = av;
					}
					if (av.getValue().equals(avs.get(1).getValue())) {
						this.maxValueCombo.select(counter2);
						this.maxAllowedValue = av;
					}
					counter2++;
				}
			} else {
				this.minValue.setEnabled(false);
				this.minValueCombo.setEnabled(false);
				this.maxValue.setEnabled(false);
				this.maxValueCombo.setEnabled(false);
				this.values.setEnabled(true);
				this.valuesText.setText("");
				this.valuesText.setEnabled(true);
				this.valuesButton.setEnabled(true);
				String text = "";
				for (AllowedValue av : avs) {
					text += av.getValue() + ";";
				}
				this.valuesText.setText(text.substring(0, text.length()-1));
			}
		} else {
			// A new dependency starts with its combos filled for the default parameter.
			this.fillMinMaxCombo();
		}
		// Only a new dependency is switched to value-list mode for a categorical default; a
		// prefilled one keeps its stored mode.
		if ((this.selParam != null) && (this.oldDep == null)) {
			if (this.selParam.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL) {
				this.minMaxDependencyButton.setSelection(false);
				this.minMaxDependencyButton.setEnabled(false);
				this.minMaxDependency.setEnabled(false);
				
				this.minValue.setEnabled(false);
				this.minValueCombo.setEnabled(false);
				this.maxValue.setEnabled(false);
				this.maxValueCombo.setEnabled(false);
				
				this.values.setEnabled(true);
				this.valuesText.setText("");
				this.valuesText.setEnabled(true);
				this.valuesButton.setEnabled(true);
				emptyMinMaxCombo();
			}
		}
		return composite;
	}
	
	private void fillMinMaxCombo() {
		// Reads the combo's index rather than the selParam field. It returns when nothing is
		// selected, for example when no parameter is eligible. It appends items, so callers empty
		// the combos first when needed.
		int selection = this.dependsOnParamCombo.getSelectionIndex();
		if ((selection < 0) || (selection >= this.dependsOnParamList.size())) 
			return;
		Param selParam = this.dependsOnParamList.get(selection);
		for (AllowedValue av : this.paramToValues.get(selParam)) {
			this.minValueCombo.add(av.getValue());
			this.maxValueCombo.add(av.getValue());
		}
		this.minValueCombo.select(0);
		this.maxValueCombo.select(0);
		// Preselects the first value as both min and max, so okPressed passes its check without
		// the user touching the combos.
		if ((this.paramToValues.get(selParam) != null) && ( this.paramToValues.get(selParam).size() > 0)) {
			this.minAllowedValue = this.paramToValues.get(selParam).get(0);
			this.maxAllowedValue = this.paramToValues.get(selParam).get(0);
		}
	}
	
	private void emptyMinMaxCombo() {
		this.minValueCombo.removeAll();
		this.maxValueCombo.removeAll();
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Set dependency");
	}

	/**
	 * Each failed check returns without close(), which keeps the dialog open for correction. The
	 * mode inputs are checked before the parameter.
	 */
	public void okPressed() {
		
		if (this.minMaxDependencyButton.getSelection()) {
			if ((this.minAllowedValue == null) || (this.maxAllowedValue == null) ) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Min or max value not set.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
		} else {
			if (this.valuesText.getText().equals("")) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Dependency values are not set.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
		}
		
		if (this.selParam == null) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Parameter not set.");
			messageBox.setText("Error");
			messageBox.open();
			return;
		}
		
		this.dependency = new DependencyHelper();
		this.dependency.setDepdendentParam(this.curParam);
		this.dependency.setDependsOnParam(this.selParam);
		this.dependency.setMinMaxDep(this.minMaxDependencyButton.getSelection());
		this.dependency.setPositiveDep(this.positiveDependencyButton.getSelection());
		// Stores min then max; createDialogArea reads them back by index 0 and 1 when prefilling.
		if (this.minMaxDependencyButton.getSelection()) {
			ArrayList<AllowedValue> values = new ArrayList<AllowedValue>();
			values.add(this.minAllowedValue);
			values.add(this.maxAllowedValue);
			this.dependency.setValues(values);
		} else {
			// Passes the curAVs list itself rather than a copy.
			this.dependency.setValues(this.curAVs);
		}
		
		close();
	}
	
	/**
	 * Stays null unless okPressed got through all of its checks.
	 */
	public DependencyHelper getDependencyHelper() {
		return this.dependency;
	}
	
}
