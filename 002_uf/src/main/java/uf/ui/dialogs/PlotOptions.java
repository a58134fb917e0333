/*
 * Shows a modal dialog for plot display options: highlight color, shape size, legend, grid lines
 * and a logarithmic y axis. The constructor seeds the RETURN fields from the caller's current
 * values. createClusterPart builds widgets that show those values. Every widget listener writes
 * its change straight back to its field, so the getters return the edited values after the
 * blocking open returns. Edits reach the fields as they happen, whichever button closes the
 * dialog. okPressed therefore only closes.
 */
package uf.ui.dialogs;

import java.awt.Color;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

import uf.core.util.Tools;

public class PlotOptions extends Dialog {
	private Button colorChooser = null;
	private Scale shapeSize = null;
	private Button showLegend = null;
	private Button showGridLines;
	private Button logarithmicYAxis = null;
	private Label text = null;

	private float shapeSizeRETURN = 5;
	private boolean showLegendRETURN = true;
	private boolean showGridLinesRETURN = true;
	private boolean logarithmicRETURN = false;
	private Color highlightColorRETURN;
	/**
	 * Static, so it holds the color last converted by any PlotOptions instance. The static getter
	 * can read it without an instance.
	 */
	private static org.eclipse.swt.graphics.Color highlightColorSWTRETURN;
	private Composite composite;

	public PlotOptions(Shell parentShell, boolean showLegend,
			boolean showGridLines, boolean logarithmic,
			Color highlightColor, float usedShapeSize) {
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		setBlockOnOpen(true);

		highlightColorRETURN = highlightColor;
		// Keeps both the AWT form, for the caller, and the SWT form, for the swatch. The SWT form
		// is converted again when the dialog area is built and on every color choice.
		highlightColorSWTRETURN = Tools.convertToSWTColor(highlightColor);
		showGridLinesRETURN = showGridLines;
		logarithmicRETURN = logarithmic;
		showLegendRETURN = showLegend;

		shapeSizeRETURN = usedShapeSize;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		composite = (Composite) super.createDialogArea(parent);

		// layout
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		createClusterPart();
		return composite;
	}

	private void createClusterPart() {
		GridData gridData = new GridData();
		gridData.widthHint = 200;

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;

		// Highlight color group
		Group color = new Group(composite, SWT.NONE);
		color.setText("Highlight color: ");
		color.setLayout(new GridLayout(2, false));
		color.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true, 2, 1));

		text = new Label(color, SWT.BORDER);
		colorChooser = new Button(color, SWT.PUSH);
		colorChooser.setText("Choose");
		colorChooser.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));
		colorChooser.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				Shell shell = getShell();
				ColorDialog cd = new ColorDialog(shell);
				cd.setText("Choose highlight color");
				// The chooser always opens on white, not on the current highlight color.
				cd.setRGB(new RGB(255, 255, 255));
				RGB newColor = cd.open();
				// open() returns null when the color dialog is cancelled, which leaves the current
				// color untouched.
				if (newColor == null) {
					return;
				}
				// Stores the AWT color as the value the caller reads, then repaints the swatch
				// from its SWT form.
				highlightColorRETURN = Tools.convertToColor(newColor);
				highlightColorSWTRETURN = Tools.convertToSWTColor(highlightColorRETURN);
				text.setBackground(highlightColorSWTRETURN);
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		gridData = new GridData();
		gridData.widthHint = 15;
		gridData.heightHint = 15;
		// The bordered 15x15 label acts as a swatch that shows the current highlight color.
		text.setLayoutData(gridData);

		highlightColorSWTRETURN = Tools.convertToSWTColor(highlightColorRETURN);
		text.setBackground(highlightColorSWTRETURN);

		Group size = new Group(composite, SWT.NONE);
		size.setText("Shape size: ");
		size.setLayout(new GridLayout(3, false));
		size.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true, 1, 1));
		
		Label minValue = new Label(size, SWT.NONE);
		minValue.setText("2");

		shapeSize = new Scale(size, SWT.HORIZONTAL);
		// The 2..10 range with step 1 matches the "2" and "10" labels on either side of the scale.
		shapeSize.setMaximum(10);
		shapeSize.setMinimum(2);
		shapeSize.setIncrement(1);
		shapeSize.setPageIncrement(1);
		// The float size is cast to int for the scale, so 5.7 shows as 5. Once the scale moves,
		// the field holds a whole number.
		shapeSize.setSelection((int)shapeSizeRETURN);
		Label maxValue = new Label(size, SWT.NONE);
		maxValue.setText("10");
		shapeSize.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,true, 1, 1));

		shapeSize.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Writes on every move, so the field keeps the new size even if the dialog is then
				// cancelled.
				shapeSizeRETURN = shapeSize.getSelection();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// misc options

		Group misc = new Group(composite, SWT.NONE);
		misc.setText("Misc.: ");
		misc.setLayout(new GridLayout());
		misc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true, 1, 1));

		showLegend = new Button(misc, SWT.CHECK);
		showLegend.setText("show legend");
		showLegend.setSelection(showLegendRETURN);
		showLegend.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true, 1, 1));
		showLegend.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				showLegendRETURN = showLegend.getSelection();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		showGridLines = new Button(misc, SWT.CHECK);
		showGridLines.setText("grid lines");
		showGridLines.setSelection(showGridLinesRETURN);
		showGridLines.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				showGridLinesRETURN = showGridLines.getSelection();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		logarithmicYAxis = new Button(misc, SWT.CHECK);
		logarithmicYAxis.setText("logarithmic");
		logarithmicYAxis.setSelection(logarithmicRETURN);
		logarithmicYAxis.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				logarithmicRETURN = logarithmicYAxis.getSelection();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Cluster credentials");
	}

	/**
	 * There is nothing to collect here, because each listener has already stored its value.
	 */
	public void okPressed() {
		close();
	}

	public float getShapeSizeRETURN() {
		return shapeSizeRETURN;
	}

	/**
	 * Changes only the value returned. A scale that is already built does not move.
	 */
	public void setShapeSizeRETURN(float shapeSizeRETURN) {
		this.shapeSizeRETURN = shapeSizeRETURN;
	}

	public boolean isShowLegendRETURN() {
		return showLegendRETURN;
	}

	public boolean isShowGridLinesRETURN() {
		return showGridLinesRETURN;
	}

	public boolean isLogarithmicRETURN() {
		return logarithmicRETURN;
	}

	public Color getHighlightColorRETURN() {
		return highlightColorRETURN;
	}

	/**
	 * Returns the SWT color from whichever instance last converted one.
	 */
	public static org.eclipse.swt.graphics.Color getHighlightColorSWTRETURN() {
		return highlightColorSWTRETURN;
	}

}
