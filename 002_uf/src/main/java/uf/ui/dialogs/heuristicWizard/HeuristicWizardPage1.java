/*
 * A JFace wizard page for choosing a search heuristic and tuning its parameters, with every choice
 * written straight into the page's dialog settings. The wizard's categoricalParams and
 * minValuesNumerical maps decide which heuristics the combo offers. Picking an entry stores two
 * flags, useNumericalHeuristic and useCategoricalHeuristic (1 for genetic, 2 for Gibbs sampling,
 * -1 for none). It then rebuilds this page in place, so only the parameter groups for those flags
 * appear, and asks the page two steps further on to rebuild as well. heursticIndex carries the
 * combo choice across rebuilds, and refreshIt keeps a rebuild from starting before a build has
 * finished.
 */
package uf.ui.dialogs.heuristicWizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

import uf.Activator;

/**
 * Every scale maps its integer position to a stored value. Fractional settings are the position
 * divided by 1000, so 500 becomes 0.5. The retry count is stored as the raw integer.
 */
public class HeuristicWizardPage1 extends WizardPage{

	Composite dialogComp;
	
	/**
	 * Its entries and their order depend on which parameter kinds the wizard holds, so the same
	 * index can name different heuristics in different setups.
	 */
	Combo heuristicSelect = null;
	Text initRangeDisplay = null;
	Text stopRangeDisplay = null;	
	Text genPDisplay= null;
	Text genNoUselessDisplay= null;
	
	/**
	 * Separate checkboxes for the numerical and categorical groups, each saved under its own
	 * settings key.
	 */
	Button onlyFreshResultsNum = null;
	Button onlyFreshResultsCat = null;
	
	Scale genPScale = null;
	Scale genNoUselessScale = null;
	Scale initRangeScale = null;
	Scale stopRangeScale = null;
	
	/**
	 * These groups are recreated on every rebuild; refreshControls only acts on them when they are
	 * non-null and not disposed.
	 */
	Group newtonHeuristicParams = null;
	Group geneticHeuristicParams = null;
	
	/**
	 * Returned by isPageComplete; nothing in this page's code changes it from true.
	 */
	boolean complete = true;
	/**
	 * False while createControl is building widgets and true once it finishes; refreshThisPage
	 * only rebuilds when it is true.
	 */
	boolean refreshIt = false;
	
	/**
	 * Combo index restored by createControl after each rebuild, since the new combo starts with no
	 * selection.
	 */
	int heursticIndex = 0;
	
	protected HeuristicWizardPage1 () { 
		super("asdfxxx");
		setTitle("Heuristic Wizard. Step 1/3");
		setMessage("Select and configure heuristic");
		setImageDescriptor(Activator.getImageDescriptor("icons/pref_icon.gif"));
	}
	
	/**
	 * Also serves as the rebuild routine: refreshThisPage and page 3 call it with a null parent. A
	 * null parent only works once dialogComp exists, because the rebuild reuses the old parent.
	 * The first call must pass a real parent.
	 */
	@Override
	public void createControl(Composite parent) {
		refreshIt = false;
		if (dialogComp == null) {
			dialogComp = new Composite(parent, SWT.SINGLE);
		} else {
			// rebuild the page in place under the previous parent
			Composite oldParent = dialogComp.getParent();
			dialogComp.dispose();
			dialogComp = new Composite(oldParent, SWT.SINGLE);
		}
		// The page's control is re-registered on each rebuild, because the previous composite has
		// just been disposed.
		setControl(dialogComp);
		// One three-column layout is used for the page and every group. Each parameter row is a
		// label spanning all three columns, followed by the info icon, the scale and the value
		// display.
		GridLayout layout = new GridLayout(3, false); 
		layout.marginLeft=25;
		layout.marginRight=20;
		layout.marginHeight=15;
		dialogComp.setLayout(layout);	
		
		GridData oneData = new GridData();
		oneData.horizontalSpan = 1;
		
		GridData oneDataI = new GridData();
		oneDataI.horizontalSpan = 1;
		oneDataI.horizontalIndent = 16;
		
		GridData oneDataInfo = new GridData();
		oneDataInfo.horizontalSpan = 1;
		oneDataInfo.widthHint = 16;
		
		GridData oneDataDisplay = new GridData();
		oneDataDisplay.horizontalSpan = 1;
		oneDataDisplay.widthHint = 30;
		
		GridData twoData = new GridData();
		twoData.horizontalSpan = 2;
		
		GridData threeData = new GridData();
		threeData.horizontalSpan = 3;
		threeData.widthHint = 287;
		
		GridData threeDataNewton = new GridData();
		threeDataNewton.horizontalSpan = 3;
		
		GridData threeDataGenetic = new GridData();
		threeDataGenetic.horizontalSpan = 3;
		
		// Label layout for parameter rows: indented 16 pixels and stretched across all three
		// columns.
		GridData threeDataI = new GridData();
		threeDataI.horizontalSpan = 3;
		threeDataI.horizontalIndent = 16;
		threeDataI.grabExcessHorizontalSpace = true;
		threeDataI.horizontalAlignment = SWT.FILL;
		
		Group selectionGroup = new Group(dialogComp, SWT.NONE);
		selectionGroup.setText("Heuristic Selection");
		selectionGroup.setLayoutData(threeData);
		selectionGroup.setLayout(layout);
		// A fresh GridData replaces the one just given to the selection group. The combo therefore
		// gets a three-column span without the 287-pixel width hint.
		threeData = new GridData();
		threeData.horizontalSpan = 3;

		// Create Selector
		heuristicSelect = new Combo (selectionGroup, SWT.READ_ONLY);
		// Both parameter kinds present: five choices, each setting both flags. Case 4 turns the
		// categorical heuristic off with -1.
		if (((HeuristicWizard) getWizard()).categoricalParams.keySet().size() > 0 && ((HeuristicWizard) getWizard()).minValuesNumerical.keySet().size() > 0 ) {
			heuristicSelect.add("Genetic Newton Heuristic");
			heuristicSelect.add("Gibbs Sampling Newton Heuristic");
			heuristicSelect.add("Genetic Heuristic");
			heuristicSelect.add("Gibbs Sampling Heuristic");
			heuristicSelect.add("Newton Heuristic");
			heuristicSelect.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// Each case follows the same order. It stores the flags, toggles the existing
					// groups, rebuilds this page from the new flags, then rebuilds page 3.
					switch(heuristicSelect.getSelectionIndex()) {
						case 0:
							// Genetic Newton Heuristic
							getDialogSettings().put("useNumericalHeuristic", true);
							getDialogSettings().put("useCategoricalHeuristic", 1);
							refreshControls(true, true);
							refreshThisPage();
							refreshLastPage();
						break;
						case 1:
							// Gibbs Sampling Newton Heuristic
							getDialogSettings().put("useNumericalHeuristic", true);
							getDialogSettings().put("useCategoricalHeuristic", 2);
							refreshControls(true, true);
							refreshThisPage();
							refreshLastPage();
						break;
						case 2:
							// Genetic Heuristic
							getDialogSettings().put("useNumericalHeuristic", false);
							getDialogSettings().put("useCategoricalHeuristic", 1);
							refreshControls(false, true);
							refreshThisPage();
							refreshLastPage();
						break;
						case 3:
							// Gibbs Sampling Heuristic
							getDialogSettings().put("useNumericalHeuristic", false);
							getDialogSettings().put("useCategoricalHeuristic", 2);
							refreshControls(false, true);
							refreshThisPage();
							refreshLastPage();
						break;
						case 4:
							// Newton Heuristic
							getDialogSettings().put("useNumericalHeuristic", true);
							getDialogSettings().put("useCategoricalHeuristic", -1);
							refreshControls(true, false);
							refreshThisPage();
							refreshLastPage();
						break;
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
		} else if(((HeuristicWizard) getWizard()).categoricalParams.keySet().size() > 0) {
			// Only categorical parameters: the numerical heuristic is forced off, and the combo
			// index maps to 1 for Genetic and 2 for Gibbs sampling.
			heuristicSelect.add("Genetic Heuristic");
			heuristicSelect.add("Gibbs Sampling Heuristic");
			
			getDialogSettings().put("useNumericalHeuristic", false);
			
			heuristicSelect.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					switch(heuristicSelect.getSelectionIndex()) {
						case 0:
							// Genetic Heuristic
							getDialogSettings().put("useNumericalHeuristic", false);
							getDialogSettings().put("useCategoricalHeuristic", 1);
							refreshControls(false, true);
							refreshThisPage();
							refreshLastPage();
						break;
						case 1:
							// Gibbs Sampling Heuristic
							getDialogSettings().put("useNumericalHeuristic", false);
							getDialogSettings().put("useCategoricalHeuristic", 2);
							refreshControls(false, true);
							refreshThisPage();
							refreshLastPage();
						break;
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
			
		} else {
			// Neither case above applies: Newton is the only choice. The flags are set here
			// directly and no listener is attached.
			heuristicSelect.add("Newton Heuristic");
			getDialogSettings().put("useNumericalHeuristic", true);
			getDialogSettings().put("useCategoricalHeuristic", -1);
		}
		
		// On a rebuild this restores the entry the user just picked. On the first build it selects
		// index 0.
		heuristicSelect.select(heursticIndex);
		heuristicSelect.setLayoutData(threeData);
		
		// Add Numerical Components
		if (getDialogSettings().getBoolean("useNumericalHeuristic")) {
			newtonHeuristicParams = new Group(dialogComp, SWT.NONE);
			newtonHeuristicParams.setText("Newton Heuristic Parameters");
			newtonHeuristicParams.setLayoutData(threeDataNewton);
			newtonHeuristicParams.setLayout(layout);
	
			// InitRange
			Label initRangeLabel = new Label(newtonHeuristicParams, SWT.NONE);
			initRangeLabel.setLayoutData(threeDataI);
			initRangeLabel.setText("Init Range");
			
			// InitRange Info
			Label initRangeInfo = new Label(newtonHeuristicParams, 5);
			initRangeInfo.setImage(Activator.getImageDescriptor("icons/question_icon.png").createImage());
			initRangeInfo.setToolTipText("This parameter determines the initial size of the ROI relatively to the range of each parameter.\nThe ROI (Region of interest) is the area in which experiments are run during an iteration.\nThe size of the ROI will be adjusted by the Newton Heuristic during runtime and serves as termination criterion.");
			initRangeInfo.setLayoutData(oneDataInfo);
			
			// InitRange Scale
			initRangeScale = new Scale(newtonHeuristicParams, SWT.NONE);
			// The range 1..1000 maps to 0.001..1.0. The default of 500 is reapplied and stored on
			// every build, so a rebuild resets any earlier value.
			initRangeScale.setMinimum(1);
			initRangeScale.setMaximum(1000);
			initRangeScale.setSelection(500);
			initRangeScale.setLayoutData(oneData);
			// The default is stored right away, so the setting holds a value even if the scale is
			// never moved.
			getDialogSettings().put("initRangeNewton", ((double) initRangeScale.getSelection())*1./1000.);
			initRangeScale.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					initRangeDisplay.setText(String.valueOf(((double) initRangeScale.getSelection())*1./1000.));
					getDialogSettings().put("initRangeNewton", ((double) initRangeScale.getSelection())*1./1000.);
					// Keeps the stop range no larger than the init range. For example, if init
					// moves to 80 while stop is at 100, stop becomes 80 and 0.08 is shown and
					// stored.
					if (stopRangeScale.getSelection() > initRangeScale.getSelection()) {
						stopRangeScale.setSelection(initRangeScale.getSelection());
						stopRangeDisplay.setText(String.valueOf(((double) initRangeScale.getSelection())*1./1000.));
						getDialogSettings().put("stopRangeNewton", ((double) initRangeScale.getSelection())*1./1000.);
					}
					// At the lowest init position, stop can only be 1. The scale is pinned there
					// and disabled until init moves up.
					if (initRangeScale.getSelection() == 1) {
						stopRangeScale.setEnabled(false);
						stopRangeScale.setSelection(1); 
					} else
						stopRangeScale.setEnabled(true);
					// Shrinks the stop scale's range to the current init position, so the user
					// cannot drag stop above init afterwards.
					stopRangeScale.setMaximum(initRangeScale.getSelection());
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
			
			// InitRange Display
			initRangeDisplay = new Text(newtonHeuristicParams, SWT.READ_ONLY);
			initRangeDisplay.setText(String.valueOf(((double) initRangeScale.getSelection())*1./1000.));
			initRangeDisplay.setLayoutData(oneDataDisplay);
			
			// StopRange
			Label stopRangeLabel = new Label(newtonHeuristicParams, SWT.NONE);
			stopRangeLabel.setLayoutData(threeDataI);
			stopRangeLabel.setText("Stop Range");
			
			// StopRange Info
			Label stopRangeInfo = new Label(newtonHeuristicParams, 5);
			stopRangeInfo.setImage(Activator.getImageDescriptor("icons/question_icon.png").createImage());
			stopRangeInfo.setToolTipText("This parameter determines the threshold of the ROI.\nThe size of the ROI will be adjusted by the Newton Heuristic during runtime.\nAs soon as the ROI size falls below this threshold, the heuristic terminates.");
			stopRangeInfo.setLayoutData(oneDataInfo);
			
			// StopRange Scale
			stopRangeScale = new Scale(newtonHeuristicParams, SWT.NONE);
			// Starts with a maximum of 500 (0.5), matching the default init position. The init
			// listener later narrows it. Its default of 100 is stored as 0.1.
			stopRangeScale.setMinimum(1);
			stopRangeScale.setMaximum(500);
			stopRangeScale.setLayoutData(oneData);
			stopRangeScale.setSelection(100);
			getDialogSettings().put("stopRangeNewton", ((double) stopRangeScale.getSelection())*1./1000.);
			stopRangeScale.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					stopRangeDisplay.setText(String.valueOf(((double) stopRangeScale.getSelection())*1./1000.));
					getDialogSettings().put("stopRangeNewton", ((double) stopRangeScale.getSelection())*1./1000.);
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
			
			// StopRange Display
			stopRangeDisplay = new Text(newtonHeuristicParams, SWT.READ_ONLY);
			stopRangeDisplay.setText(String.valueOf(((double) stopRangeScale.getSelection())*1./1000.));
			stopRangeDisplay.setLayoutData(oneDataDisplay);
			
			onlyFreshResultsNum = new Button (newtonHeuristicParams, SWT.CHECK);
			onlyFreshResultsNum.setText("only use results from this run");
			threeData = new GridData();
			threeData.horizontalSpan = 3;
			onlyFreshResultsNum.setLayoutData(threeData);
			// Unlike the scales, the checkbox is restored from the stored setting, so its state
			// survives rebuilds.
			onlyFreshResultsNum.setSelection(getDialogSettings().getBoolean("onlyFreshResultsNum"));
			onlyFreshResultsNum.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					getDialogSettings().put("onlyFreshResultsNum", onlyFreshResultsNum.getSelection());
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
		}
		
		// Genetic group, shown only when the categorical flag is 1. It holds the mutation
		// probability, the retry limit and its own fresh-results checkbox.
		if (getDialogSettings().getInt("useCategoricalHeuristic") == 1) {
			geneticHeuristicParams = new Group(dialogComp, SWT.NONE);
			geneticHeuristicParams.setText("Genetic Heuristic Parameters");
			geneticHeuristicParams.setLayoutData(threeDataGenetic);
			geneticHeuristicParams.setLayout(layout);
	
			// GenP
			Label genPLabel = new Label(geneticHeuristicParams, SWT.NONE);
			genPLabel.setLayoutData(threeDataI);
			genPLabel.setText("p");
			
			// GenP Info
			Label genPInfo = new Label(geneticHeuristicParams, 5);
			genPInfo.setImage(Activator.getImageDescriptor("icons/question_icon.png").createImage());
			genPInfo.setToolTipText("This parameter states the probability for a random mutation of a categorical parameter.");
			genPInfo.setLayoutData(oneDataInfo);
			
			// GenP Scale
			genPScale = new Scale(geneticHeuristicParams, SWT.NONE);
			// Probability range 0.001..1.0 in steps of 0.001, reset to 0.5 and stored on each
			// build.
			genPScale.setMinimum(1);
			genPScale.setMaximum(1000);
			genPScale.setLayoutData(oneData);
			genPScale.setSelection(500);
			getDialogSettings().put("genP", ((double) genPScale.getSelection())*1./1000.);
			genPScale.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					genPDisplay.setText(String.valueOf(((double) genPScale.getSelection())*1./1000.));
					getDialogSettings().put("genP", ((double) genPScale.getSelection())*1./1000.);
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
			
			// GenP Display
			genPDisplay = new Text(geneticHeuristicParams, SWT.READ_ONLY);
			genPDisplay.setText(String.valueOf(((double) genPScale.getSelection())*1./1000.));
			genPDisplay.setLayoutData(oneDataDisplay);
			
			// GenNoUseless
			Label genNoUselessLabel = new Label(geneticHeuristicParams, SWT.NONE);
			genNoUselessLabel.setLayoutData(threeDataI);
			genNoUselessLabel.setText("retries per run");
			
			// GenNoUseless Info
			Label genNoUselessInfo = new Label(geneticHeuristicParams, 5);
			genNoUselessInfo.setImage(Activator.getImageDescriptor("icons/question_icon.png").createImage());
			genNoUselessInfo.setToolTipText("This parameter states number of iterations allowed where no improvement occured.");
			genNoUselessInfo.setLayoutData(oneDataInfo);
			
			// GenNoUseless Scale
			genNoUselessScale = new Scale(geneticHeuristicParams, SWT.NONE);
			// Retries allowed without improvement, 1..15, default 3. The value is stored and shown
			// as a plain integer.
			genNoUselessScale.setMinimum(1);
			genNoUselessScale.setMaximum(15);
			genNoUselessScale.setLayoutData(oneData);
			genNoUselessScale.setSelection(3);
			getDialogSettings().put("genUselessMax", genNoUselessScale.getSelection());
			genNoUselessScale.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					genNoUselessDisplay.setText(String.valueOf(genNoUselessScale.getSelection()));
					getDialogSettings().put("genUselessMax", genNoUselessScale.getSelection());
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
			
			// GenNoUseless Display
			genNoUselessDisplay = new Text(geneticHeuristicParams, SWT.READ_ONLY);
			genNoUselessDisplay.setText(String.valueOf(genNoUselessScale.getSelection()));
			genNoUselessDisplay.setLayoutData(oneDataDisplay);
			
			onlyFreshResultsCat = new Button (geneticHeuristicParams, SWT.CHECK);
			onlyFreshResultsCat.setText("only use results from this run");
			threeData = new GridData();
			threeData.horizontalSpan = 3;
			onlyFreshResultsCat.setLayoutData(threeData);
			onlyFreshResultsCat.setSelection(getDialogSettings().getBoolean("onlyFreshResultsCat"));
			onlyFreshResultsCat.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					getDialogSettings().put("onlyFreshResultsCat", onlyFreshResultsCat.getSelection());
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
		}
		
		// For Gibbs sampling (flag 2), the group has only the fresh-results checkbox. It reuses
		// the geneticHeuristicParams field, so refreshControls treats it like the genetic group.
		if (getDialogSettings().getInt("useCategoricalHeuristic") == 2) {
			geneticHeuristicParams = new Group(dialogComp, SWT.NONE);
			geneticHeuristicParams.setText("Gibbs Sampling Heuristic Parameters");
			geneticHeuristicParams.setLayoutData(threeDataGenetic);
			geneticHeuristicParams.setLayout(layout);
			
			onlyFreshResultsCat = new Button (geneticHeuristicParams, SWT.CHECK);
			onlyFreshResultsCat.setText("only use results from this run");
			threeData = new GridData();
			threeData.horizontalSpan = 3;
			onlyFreshResultsCat.setLayoutData(threeData);
			onlyFreshResultsCat.setSelection(getDialogSettings().getBoolean("onlyFreshResultsCat"));
			onlyFreshResultsCat.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					getDialogSettings().put("onlyFreshResultsCat", onlyFreshResultsCat.getSelection());
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
		}
		// From this point, a combo selection may trigger a rebuild through refreshThisPage.
		refreshIt = true;
	}
	
	/**
	 * Enables or disables the children of whichever parameter groups currently exist. num drives
	 * the Newton group and cat drives the categorical group; disposed children are skipped.
	 */
	private void refreshControls(boolean num, boolean cat) {
		if (newtonHeuristicParams != null && !newtonHeuristicParams.isDisposed()){
			for (Control c : newtonHeuristicParams.getChildren()) {
				if (!c.isDisposed())
					c.setEnabled(num);
			}	
		}
		if (geneticHeuristicParams != null && !geneticHeuristicParams.isDisposed()){
			for (Control c : geneticHeuristicParams.getChildren()) {
				if (!c.isDisposed())
					c.setEnabled(cat);
			}	
		}
	}
	
	/**
	 * The index is saved before rebuilding, because createControl disposes the current combo and
	 * reselects from heursticIndex.
	 */
	private void refreshThisPage() {
		heursticIndex = heuristicSelect.getSelectionIndex();
		if (refreshIt)
			createControl(null);
	}
	
	/**
	 * Relies on the wizard order: the page two steps after this one must be a
	 * HeuristicWizardPage3. It rebuilds that page with a null parent, so the page must already
	 * have been built once.
	 */
	private void refreshLastPage() {
		((HeuristicWizardPage3) getNextPage().getNextPage()).createControl(null);
	}
	
	/**
	 * The wizard can always move past this page, since the returned flag stays true.
	 */
	@Override
	public boolean isPageComplete() {
		return complete;
	}
}
