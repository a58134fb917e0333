/*
 * Shows a modal dialog that turns a min, a max and a step width into a list of integers or of
 * doubles; the constructor chooses which. The Preview button and OK both run createValues, which
 * validates the three fields, builds the list into intValues or doubleValues and shows it in the
 * read-only preview text. okPressed first checks that no field is empty, then closes only when
 * createValues produced values. Callers read the getter for the chosen mode after open returns.
 */
package uf.ui.dialogs;

import java.math.BigInteger;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.core.util.Tools;

/**
 * Dialog to fill parameter values from a min value, a max value and a step
 * width. Inherits from org.eclipse.jface.dialogs.Dialog.
 */
public class FillParamValues extends Dialog {

	private Label min;
	private Text minText;
	private Label max;
	private Text maxText;
	private Label steps;
	private Text stepsText;
	private Group preview;
	private Text previewText;

	/**
	 * createDialogArea creates only the list for the chosen mode; the other stays null, and so
	 * does its getter's result.
	 */
	private ArrayList<Integer> intValues;
	private ArrayList<Double> doubleValues;

	private GridData gridData;

	/**
	 * Fixed by the constructor; it chooses integer or real parsing, validation and preview
	 * formatting throughout.
	 */
	private boolean integers = false;

	public FillParamValues(Shell parentShell, boolean integers) {
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.CLOSE
				| SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.integers = integers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	protected Control createDialogArea(Composite parent) {

		if (integers)
			intValues = new ArrayList<Integer>();
		else
			doubleValues = new ArrayList<Double>();

		final Composite composite = (Composite) super.createDialogArea(parent);

		// create a GridLayout for the window
		GridLayout layout = new GridLayout(2, false);

		// set the layout on the dialog window
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		// This one GridData object is set on all three text fields.
		gridData = new GridData();
		gridData.widthHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;

		min = new Label(composite, SWT.NONE);
		min.setText("Min: ");
		minText = new Text(composite, SWT.BORDER);
		minText.setLayoutData(gridData);

		max = new Label(composite, SWT.NONE);
		max.setText("Max: ");
		maxText = new Text(composite, SWT.BORDER);
		maxText.setLayoutData(gridData);

		steps = new Label(composite, SWT.NONE);
		steps.setText("Step width: ");
		stepsText = new Text(composite, SWT.BORDER);
		stepsText.setLayoutData(gridData);

		GridLayout groupLayout = new GridLayout(1, false);
		groupLayout.marginHeight = 5;
		groupLayout.marginWidth = 10;

		preview = new Group(composite, SWT.NONE);
		preview.setText("Preview: ");

		// From here on, each control gets a fresh GridData, so the span and the height hint stay
		// with the control they were set for.
		refreshLayoutData();
		gridData.horizontalSpan = 2;
		preview.setLayout(groupLayout);
		preview.setLayoutData(gridData);

		previewText = new Text(preview, SWT.MULTI | SWT.BORDER | SWT.WRAP
				| SWT.V_SCROLL);
		refreshLayoutData();
		gridData.heightHint = 100;
		previewText.setLayoutData(gridData);
		previewText.setEditable(false);

		Button previewButton = new Button(composite, SWT.PUSH);
		previewButton.setText("Preview");

		previewButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				createValues();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		return composite;
	}

	private void refreshLayoutData() {
		gridData = new GridData();
		gridData.widthHint = 350;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Fill parameter values");
	}

	/**
	 * Accepts anything Double.parseDouble accepts, including forms such as "1e3" and text with
	 * surrounding whitespace.
	 */
	private boolean isReal(String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException exception) {
			return false;
		}
	}

	/**
	 * Alternation binds loosely: the input is either a signed number without leading zeros or one
	 * or more unsigned zeros. "-12" and "000" match; "007" and "-0" do not, nor a number beyond
	 * the range of int.
	 */
	private boolean isInteger(String text) {
		return text.matches("[+-]?([1-9][0-9]*)|0+") && new BigInteger(text).bitLength() < 32;
	}

	/**
	 * Each call first empties the list, so a failed validation leaves it empty, and okPressed
	 * relies on that. The checks stop at the first failure, in the order min, max, step, then
	 * range, then sign.
	 */
	private void createValues() {

		// Calculate the values and fill in the preview.
		if (integers) {
			intValues.clear();
		} else {
			doubleValues.clear();
		}

		if (integers) {

			if (!isInteger(minText.getText())) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Min value is not of type integer.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
			// isInteger has already ensured that the text fits in an int, so parseInt does not
			// throw here.
			int min = Integer.parseInt(minText.getText());

			if (!isInteger(maxText.getText())) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Max value is not of type integer.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
			int max = Integer.parseInt(maxText.getText());

			if (!isInteger(stepsText.getText())) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Step value is not of type integer.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
			int step = Integer.parseInt(stepsText.getText());

			// Equal min and max are allowed and give a single value.
			if (max < min) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Min value cannot be larger than max value.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}

			if (step <= 0) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Step width has to be positive.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}

			// The sequence starts at min, adds step while the value stays below max, and always
			// ends with max. Example: min 2, max 10 and step 3 give 2, 5 and 8; then 11 is not
			// below 10, so 10 is appended, giving 2; 5; 8; 10.
			intValues.add(min);
			// min < cur stops the loop on overflow
			for (int cur = min + step; min < cur && cur < max; cur += step) {
				if (!intValues.contains(cur))
					intValues.add(cur);
			}
			// This check keeps max from appearing twice when it equals min.
			if (!intValues.contains(max))
				intValues.add(max);
			previewText.setText("");
			for (int i = 0; i < intValues.size(); i++) {
				// At most 50 values are written. With 120 values, the text ends with the 50th
				// value, its separator and " ... (+ 70 more)".
				if (i >= 50) {
					previewText.append(" ... (+ " + (intValues.size() - i)
							+ " more)");
					break;
				}
				previewText.append(Integer.toString(intValues.get(i)));
				if (i < intValues.size() - 1)
					previewText.append("; ");
			}

		} else {
			if (!isReal(minText.getText())) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Min value is not of type real.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
			double min = Double.parseDouble(minText.getText());

			if (!isReal(maxText.getText())) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Max value is not of type real.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}
			double max = Double.parseDouble(maxText.getText());

			if (!isReal(stepsText.getText())) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Step value is not of type real.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}

			// The step, and every candidate below, is formatted with Tools.getFormat() and parsed
			// back, so each value is rounded to that format's precision before use.
			double step = Double.parseDouble(Tools.getFormat().format(
					Double.parseDouble(stepsText.getText())));

			if (max < min) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Min value cannot be larger than max value.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}

			if (step <= 0) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Step width has to be positive.");
				messageBox.setText("Error");
				messageBox.open();
				return;
			}

			// Same shape as the integer case: min first, then rounded candidates strictly between
			// min and max, then max if it is not already present. With min 0, max 1 and step 0.25,
			// a format that keeps two decimals yields 0.0; 0.25; 0.5; 0.75; 1.0.
			doubleValues.add(min);
			for (double cur = Double.parseDouble(Tools.getFormat().format(min + step)); min < cur && cur < max; cur = Double
					.parseDouble(Tools.getFormat().format(cur + step))) {
				if (!doubleValues.contains(cur))
					doubleValues.add(cur);
			}
			if (!doubleValues.contains(max))
				doubleValues.add(max);
			previewText.setText("");
			// Unlike the integer preview, this lists every double value, with no limit.
			for (int i = 0; i < doubleValues.size(); i++) {
				previewText.append(Double.toString(doubleValues.get(i)));
				if (i < doubleValues.size() - 1)
					previewText.append("; ");
			}
		}
	
	}

	/**
	 * Only checks for empty fields; createValues validates their content.
	 */
	private boolean allSet() {
		if (minText.getText().equals("")) {
			MessageBox messageBox = new MessageBox(getShell(),
					SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Min value not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		if (maxText.getText().equals("")) {
			MessageBox messageBox = new MessageBox(getShell(),
					SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Max value not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		if (stepsText.getText().equals("")) {
			MessageBox messageBox = new MessageBox(getShell(),
					SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Step width not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}

		return true;
	}

	/**
	 * Executes when OK pressed.
	 */
	public void okPressed() {

		if (!allSet())
			return;
		
		createValues();
		// An invalid input leaves the list empty; the dialog stays open for a correction.
		if ((integers ? intValues : doubleValues).isEmpty())
			return;

		close();
	}

	/**
	 * Null when the dialog was built for doubles.
	 */
	public ArrayList<Integer> getIntValues() {
		return intValues;
	}

	/**
	 * Null when the dialog was built for integers.
	 */
	public ArrayList<Double> getDoubleValues() {
		return doubleValues;
	}

}
