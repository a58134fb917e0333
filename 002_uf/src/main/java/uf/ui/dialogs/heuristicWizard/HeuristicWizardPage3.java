/*
 * Builds the third page of a heuristic wizard, where the user sets ranges for the parameters of
 * the currently selected process. It has two optional panels, chosen by dialog settings: a
 * numerical table where Min and Max cells are edited in place, and a categorical pair of tables
 * where picking a parameter lists its allowed values as checkable rows. Edits are validated and
 * then written straight into the wizard's shared maps (minValuesNumerical, maxValuesNumerical,
 * categoricalParams), which also hold the starting point used for checks and markings.
 * createControl must run first, because the populate methods and listeners read the tables and
 * maps it sets up.
 */
package uf.ui.dialogs.heuristicWizard;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import uf.Activator;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.util.CustomWidgets;
import uf.core.util.Icons;
import uf.core.util.Tools;
import uf.ui.perspectives.setup.SetupState;

public class HeuristicWizardPage3 extends WizardPage {
	Composite dialogComp;
	boolean complete = true;
	Table numericalValueTable = null;
	Table categoricalValueTable = null;
	Table categoricalParamTable = null;
	/**
	 * Display.getCurrent is only non-null on the UI thread, so the page must be constructed there
	 * or the color lookups below fail.
	 */
	Display display = Display.getCurrent();
	Color dark = display.getSystemColor(SWT.COLOR_GRAY);
	Color light = display.getSystemColor(SWT.COLOR_WHITE);
	
	TableEditor numericalEditor = null;
	/**
	 * Maps each numerical row back to its Param so that validation can find the parameter being
	 * edited.
	 */
	HashMap<TableItem,Param> tableItemToParamNum = new HashMap<TableItem,Param>();
	HashMap<TableItem,Param> tableItemToParamCat = new HashMap<TableItem,Param>();
	/**
	 * Maps each value row to its AllowedValue; a new map replaces it every time the value table is
	 * refilled for another parameter.
	 */
	HashMap<TableItem,AllowedValue> tableItemToValueCat = new HashMap<TableItem,AllowedValue>();
	
	protected HeuristicWizardPage3() {
		super("asdfxxx");
		setTitle("Heuristic Wizard. Step 3/3");
		setMessage("Select parameter ranges");
		setImageDescriptor(Activator.getImageDescriptor("icons/pref_icon.gif"));
	}

	@Override
	public void createControl(Composite parent) {
		// Calling createControl again disposes the old composite and builds a fresh one on the
		// same parent, so the page is rebuilt from the current dialog settings.
		if (dialogComp == null) {
			dialogComp = new Composite(parent, SWT.SINGLE);

		} else {
			Composite oldParent = dialogComp.getParent();
			dialogComp.dispose();
			dialogComp = new Composite(oldParent, SWT.SINGLE);
		}
		setControl(dialogComp);

		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;
		
		dialogComp.setLayout(layout);
		GridData threeData = new GridData();
		threeData.horizontalSpan = 3;
		threeData.grabExcessHorizontalSpace = true;
		threeData.horizontalAlignment = GridData.FILL;
		
		// The numerical panel is built only when this boolean setting is true; otherwise
		// numericalValueTable stays null.
		if (getDialogSettings().getBoolean("useNumericalHeuristic")) {
			Group temp = new Group(dialogComp, SWT.NONE);
			temp.setLayoutData(threeData);
			temp.setText("Ranges for Numerical Parameters");
			createNumericalPanel(temp);
		}
		
		threeData = new GridData();
		threeData.horizontalSpan = 3;
		threeData.grabExcessHorizontalSpace = true;
		threeData.horizontalAlignment = GridData.FILL;
		
		// A value of -1 turns the categorical panel off and leaves its tables null; any other
		// value shows it.
		if (getDialogSettings().getInt("useCategoricalHeuristic") != -1) {
			Group temp = new Group(dialogComp, SWT.NONE);
			temp.setLayoutData(threeData);
			temp.setText("Ranges for Categorical Parameters");
			createCategoricalPanel(temp);
		}
		
		// Both populate methods return early when their panel is switched off, so calling them
		// unconditionally never touches a null table.
		populateCategoricalParams();
		populateNumericalPanel();
		
		dialogComp.getParent().layout();		
	}

	

	
	//************************************************************************************************
	//                                 CATEGORICAL
	//************************************************************************************************
	
	public void populateCategoricalParams(){
		if (getDialogSettings().getInt("useCategoricalHeuristic") == -1) {
			return;
		}
		categoricalParamTable.removeAll();
		boolean useLightColor = false;
		Process process = SetupState.getInstance().getSelectedProcess();
		useLightColor = process == SetupState.getInstance().getSelectedProcess();
		ArrayList<Param> params = Process.selectParams(process.getId(), new ArrayList<Param>());
		for (Param param : params) {
			// Skips every parameter whose type is below PARAM_TYPE_CATEGORICAL, so only
			// categorical-or-higher types are listed here.
			if (param.getType() < Param.PARAM_TYPE_CATEGORICAL) {
				continue;
			}
			TableItem ti = new TableItem(categoricalParamTable, SWT.NONE);
			ti.setText(0, param.getParam_name());
			if (useLightColor) {
				ti.setBackground(light);
			} else {
				ti.setBackground(dark);
			}
			
			tableItemToParamCat.put(ti, param);
		}
		
		// Selecting row 0 before filling the values matters, because populateCategoricalValues
		// reads getSelection()[0] and would fail with no selection.
		if (categoricalParamTable.getItemCount() > 0) {
			categoricalParamTable.select(0);
			populateCategoricalValues();
		}
	}

	
	private void populateCategoricalValues() {
		if (getDialogSettings().getInt("useCategoricalHeuristic") == -1) {
			return;
		}
		categoricalValueTable.removeAll();
		tableItemToValueCat = new HashMap<TableItem,AllowedValue>();
		
		// Needs a selected parameter row, which the caller or the parameter table's selection
		// listener provides.
		Param param = tableItemToParamCat.get(categoricalParamTable.getSelection()[0]);
		// The wizard must already hold a list for this parameter, or the contains call below
		// throws.
		ArrayList<AllowedValue> checkedValues = ((HeuristicWizard)getWizard()).categoricalParams.get(param);
		ArrayList<AllowedValue> values = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<AllowedValue>());
		for (AllowedValue value : values) {
			TableItem ti = new TableItem(categoricalValueTable, SWT.NONE);
			ti.setText(0, value.getValue());
			// Compares by identity, so the start marker and grey text appear only when the
			// starting point is the very same AllowedValue object as the one loaded here.
			if (((HeuristicWizard)getWizard()).startingPoint.get(param) == value) {
				ti.setImage(1, Icons.DEPENDS_ICON);
				ti.setForeground(Tools.convertToSWTColor(Tools.getColor(SWT.COLOR_GRAY)));
			}
			ti.setChecked(checkedValues.contains(value));
			tableItemToValueCat.put(ti, value);
		}
	}

	//************************************************************************************************
	//                                 NUMERICAL
	//************************************************************************************************
	
	public void populateNumericalPanel(){
		if (!getDialogSettings().getBoolean("useNumericalHeuristic")) {
			return;
		}
		// Rows are rebuilt in the same parameter order each time, so a row index stays valid
		// across a refresh.
		numericalValueTable.removeAll();
		boolean useLightColor = false;
		Process process = SetupState.getInstance().getSelectedProcess();
		useLightColor = process == SetupState.getInstance().getSelectedProcess();
		ArrayList<Param> params = Process.selectParams(process.getId(), new ArrayList<Param>());
		for (Param param : params) {
			// Leaves out exactly the categorical type; every other type gets a row with Min, Max
			// and an optional start value.
			if (param.getType() == Param.PARAM_TYPE_CATEGORICAL) {
				continue;
			}
			TableItem ti = new TableItem(numericalValueTable, SWT.NONE);
			ti.setText(0, param.getParam_name());
			if (param.getType() == Param.PARAM_TYPE_NUMERIC) {
				// For integer parameters the stored double is cut to an int for display, e.g. 3.7
				// shows as "3"; the map must hold an entry for every such parameter.
				ti.setText(1, String.valueOf((int)((HeuristicWizard)getWizard()).minValuesNumerical.get(param).doubleValue()));
				ti.setText(2, String.valueOf((int)((HeuristicWizard)getWizard()).maxValuesNumerical.get(param).doubleValue()));
			} else {
				// Other numeric types show the Double as is, e.g. 2.5 as "2.5".
				ti.setText(1, String.valueOf(((HeuristicWizard)getWizard()).minValuesNumerical.get(param)));
				ti.setText(2, String.valueOf(((HeuristicWizard)getWizard()).maxValuesNumerical.get(param)));
			}
			if (((HeuristicWizard)getWizard()).startingPoint.get(param) != null) {
				ti.setText(3, ((HeuristicWizard)getWizard()).startingPoint.get(param).getValue());
			}
			
			if (useLightColor) {
				ti.setBackground(light);
			} else {
				ti.setBackground(dark);
			}
			
			tableItemToParamNum.put(ti, param);
		}
		
	}
	
	
	private void createNumericalPanel(Group group) {
		GridLayout layout = new GridLayout(3, false);
		GridData threeDataStart = new GridData();
		threeDataStart.horizontalSpan = 3;
		threeDataStart.heightHint = 150;
		threeDataStart.grabExcessHorizontalSpace = true;
		threeDataStart.horizontalAlignment = GridData.FILL;
		group.setLayout(layout);
		
		String[] column = new String[4];
		column[0] = "Param";
		column[1] = "Min";
		column[2] = "Max";
		column[3] = "Start Value";
		
		Listener numericalListener = null;
		numericalValueTable = CustomWidgets.createTable(group, column, false);
		// A single editor is shared; each double click places a new Text control in the cell it
		// hits.
		numericalEditor = new TableEditor(numericalValueTable);
		numericalEditor.horizontalAlignment = SWT.LEFT;
		numericalEditor.grabHorizontal = true;

		numericalListener = new Listener() {
			public void handleEvent(Event event) {
				// Identify the selected row
				Rectangle clientArea = numericalValueTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				// Hit-testing starts at the first visible row and scans down to find the cell
				// under the click.
				int index = numericalValueTable.getTopIndex();
				while (index < numericalValueTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = numericalValueTable.getItem(index);
					final int row = index;
					// The loop runs from column 1 to two before the column count, so with the four
					// columns here only Min and Max can be edited and Start Value is read-only.
					for (int i = 1; i < numericalValueTable.getColumnCount() - 1; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
									
							final int column = i;
							final Text text = new Text(numericalValueTable,SWT.NONE);
						
							Listener textListener = new Listener() {
								public void handleEvent(final Event e) {
									switch (e.type) {
									// Losing focus validates the text, storing it only when valid,
									// then removes the editor.
									case SWT.FocusOut:
										validateParamContent(text,column,row,item);
										text.dispose();
										break;
									case SWT.Traverse:
										switch (e.detail) {
										case SWT.TRAVERSE_TAB_NEXT:
											boolean allOk = validateParamContent(text,column,row,item);
											text.dispose();
											// Clearing doit keeps the Tab key from moving focus
											// out of the table; the next cell is opened instead,
											// but only when the value passed validation.
											e.doit = false;
											if (allOk) {
												notifyNextTableEntry(numericalValueTable,true,column,row,true);
											}
											break;
										// Escape discards the typed text without validating or
										// storing it.
										case SWT.TRAVERSE_ESCAPE:
											text.dispose();
											e.doit = false;
											break;
										case SWT.TRAVERSE_TAB_PREVIOUS:
											boolean allOk2 = validateParamContent(text,column,row,item);
											text.dispose();
											e.doit = false;
											if (allOk2) {
												notifyNextTableEntry(numericalValueTable,false,column,row,false);
											}
											break;
										case SWT.TRAVERSE_RETURN:
											validateParamContent(text,column,row,item);
											text.dispose();
											e.doit = false;
											break;
										}
										break;
									}
								}
							};
							text.addListener(SWT.FocusOut, textListener);
							text.addListener(SWT.Traverse, textListener);
							numericalEditor.setEditor(text, item, i);
							text.setText(item.getText(i));
							text.selectAll();
							text.setFocus();
							return;
						}
						// Remembers whether any cell of this row lies in the client area; when
						// none does, the scan has passed the visible rows and stops.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}
			}
		};

		// Double clicks open the editor, and notifyNextTableEntry fires synthetic double clicks to
		// move the editor between cells.
		numericalValueTable.addListener(SWT.MouseDoubleClick, numericalListener);
	}

	private boolean validateParamContent(Text text, int column, int row, TableItem item) {
		boolean correct = true;
		Param param = tableItemToParamNum.get(item);
		String s = text.getText();
		// An empty string is marked invalid here, and the integer or decimal parse below also
		// rejects it and shows the format message.
		if (s.isEmpty()) {
			correct = false;
		}
		if (param.getType() == Param.PARAM_TYPE_NUMERIC) {
			try {
				Integer.parseInt(s);
			} catch (Exception e) {
				correct = false;
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			    messageBox.setText("Invalid format");
			    messageBox.setMessage("Value must be an integer");
			    messageBox.open();
			}
		}
		if (param.getType() == Param.PARAM_TYPE_CONTINUOUS) {
			try {
				Double.parseDouble(s);
			} catch (Exception e) {
				correct = false;
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			    messageBox.setText("Invalid format");
			    messageBox.setMessage("Value must have decimal format");
			    messageBox.open();
			} 
		}
		if (correct) {
			// A new Min must not exceed the current Max or the start value; e.g. with Max 10 and
			// start 4, entering 5 fails because 5 > 4.
			if (column == 1 && param.getType() < Param.PARAM_TYPE_CATEGORICAL) {
				correct &= Double.parseDouble(s) <= ((HeuristicWizard)getWizard()).maxValuesNumerical.get(param);
				if (((HeuristicWizard)getWizard()).startingPoint.get(param) != null) {
					correct &= Double.parseDouble(s) <= Double.parseDouble(((HeuristicWizard)getWizard()).startingPoint.get(param).getValue());
				}
				if (!correct) {
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				    messageBox.setText("Invalid minimum value");
				    messageBox.setMessage("The value must be less or equal the max and start value");
				    messageBox.open();
				}
			} 
			// A new Max must be at least the current Min and the start value; e.g. with Min 2 and
			// start 6, entering 5 fails.
			if (column == 2 && param.getType() < Param.PARAM_TYPE_CATEGORICAL) {
				correct &= Double.parseDouble(s) >= ((HeuristicWizard)getWizard()).minValuesNumerical.get(param);
				if (((HeuristicWizard)getWizard()).startingPoint.get(param) != null) {
					correct &= Double.parseDouble(s) >= Double.parseDouble(((HeuristicWizard)getWizard()).startingPoint.get(param).getValue());
				}
				if (!correct) {
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				    messageBox.setText("Invalid maximum value");
				    messageBox.setMessage("The value must be greater or equal the min and start value");
				    messageBox.open();
				}
			} 
			// Only a fully valid entry is stored, as a double, in the wizard's min or max map.
			if (correct) {
				if (column == 1) {
					((HeuristicWizard)getWizard()).minValuesNumerical.put(param,Double.parseDouble(s));
				}
				if (column == 2) {
					((HeuristicWizard)getWizard()).maxValuesNumerical.put(param,Double.parseDouble(s));
				}
				// Refreshing disposes every row, including the item just edited; later code finds
				// rows again by index, which stays valid because the order does not change.
				populateNumericalPanel();
			} 
		}
		return correct;
		
	}
	
	
	
	/**
	 * Moves the editor by sending a synthetic double click just inside the target cell's text
	 * bounds, which the table listener hit-tests like a real click.
	 */
	private void notifyNextTableEntry(Table numericalValueTable,
			boolean next, int column, int row, boolean c) {
		numericalValueTable.setSelection(row);
		numericalValueTable.showItem(numericalValueTable.getItem(row));
		
		if (next) {
			// Going forward, Min moves to Max on the same row.
			if (column == 1) {
				Event newEvent = new Event();
				newEvent.type = SWT.MouseDoubleClick;
				newEvent.button = 1;
				newEvent.x = numericalValueTable.getItem(row).getTextBounds(column+1).x+1;
				newEvent.y = numericalValueTable.getItem(row).getTextBounds(column+1).y+1;
				numericalValueTable.notifyListeners( SWT.MouseDoubleClick, newEvent );
			} else {
				// From Max, forward moves to Min on the next row, wrapping to row 0 after the last
				// row; e.g. with 3 rows, Tab on row 2's Max opens row 0's Min.
				if (row < numericalValueTable.getItemCount()-1) {
					Event newEvent = new Event();
					newEvent.type = SWT.MouseDoubleClick;
					newEvent.button = 1;
					newEvent.x = numericalValueTable.getItem(row+1).getTextBounds(column-1).x+1;
					newEvent.y = numericalValueTable.getItem(row+1).getTextBounds(column-1).y+1;
					numericalValueTable.notifyListeners( SWT.MouseDoubleClick, newEvent );
				} else {
					Event newEvent = new Event();
					newEvent.type = SWT.MouseDoubleClick;
					newEvent.button = 1;
					newEvent.x = numericalValueTable.getItem(0).getTextBounds(column-1).x+1;
					newEvent.y = numericalValueTable.getItem(0).getTextBounds(column-1).y+1;
					numericalValueTable.notifyListeners( SWT.MouseDoubleClick, newEvent );
				}
			}
		} else {
			// Going backward, Max moves to Min on the same row.
			if (column == 2) {
				Event newEvent = new Event();
				newEvent.type = SWT.MouseDoubleClick;
				newEvent.button = 1;
				newEvent.x = numericalValueTable.getItem(row).getTextBounds(column-1).x+1;
				newEvent.y = numericalValueTable.getItem(row).getTextBounds(column-1).y+1;
				numericalValueTable.notifyListeners( SWT.MouseDoubleClick, newEvent );
			} else {
				// From Min, backward moves to Max on the previous row, wrapping from row 0 to the
				// last row.
				if (row > 0) {
					Event newEvent = new Event();
					newEvent.type = SWT.MouseDoubleClick;
					newEvent.button = 1;
					newEvent.x = numericalValueTable.getItem(row - 1).getTextBounds(column+1).x+1;
					newEvent.y = numericalValueTable.getItem(row - 1).getTextBounds(column+1).y+1;
					numericalValueTable.notifyListeners( SWT.MouseDoubleClick, newEvent );
				} else {
					Event newEvent = new Event();
					newEvent.type = SWT.MouseDoubleClick;
					newEvent.button = 1;
					newEvent.x = numericalValueTable.getItem(numericalValueTable.getItemCount()-1).getTextBounds(column+1).x+1;
					newEvent.y = numericalValueTable.getItem(numericalValueTable.getItemCount()-1).getTextBounds(column+1).y+1;
					numericalValueTable.notifyListeners( SWT.MouseDoubleClick, newEvent );
				}
			}
		}
	}
	
	
	

	private void createCategoricalPanel(Group group) {
		// Two columns place the parameter list beside the values list.
		GridLayout layout = new GridLayout(2, false);
		GridData threeDataStart = new GridData();
		threeDataStart.horizontalSpan = 3;
		threeDataStart.heightHint = 150;
		threeDataStart.grabExcessHorizontalSpace = true;
		threeDataStart.horizontalAlignment = GridData.FILL;
		group.setLayout(layout);
		
		String[] column = new String[1];
		column[0] = "Param";

		categoricalParamTable = CustomWidgets.createTable(group, column, false);
		// Choosing another parameter refills the value table with that parameter's allowed values
		// and check marks.
		categoricalParamTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				populateCategoricalValues();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		
		column = new String[2];
		column[0] = "Values";
		column[1] = "Start";
		
		// Its rows carry check boxes, read through getChecked and setChecked in the listeners
		// below.
		categoricalValueTable = CustomWidgets.createTable(group, column, true);
		categoricalValueTable.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Param param = tableItemToParamCat.get(categoricalParamTable.getSelection()[0]);
				// Toggling the starting value's check box is undone at once and the user is told
				// to change the start point instead; any other selection resyncs the wizard's
				// list.
				if (((HeuristicWizard)getWizard()).startingPoint.get(param) == tableItemToValueCat.get(e.item)) {
					((TableItem)e.item).setChecked(true);
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				    messageBox.setText("Change starting point first");
				    messageBox.setMessage("You cannot uncheck the starting value from here.\nPlease select a different starting point in the previous step if you don't want this value to be tested.");
				    messageBox.open();
				} else {
					valueChecked();
				}			
			}


			

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Clicking the Values header toggles all values except the start value: if any of them is
		// unchecked, all are checked, otherwise all are unchecked. E.g. start A, B checked, C
		// unchecked gives B and C checked, and clicking again clears both.
		categoricalValueTable.getColumn(0).addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean atLeastOneIsNotChecked = false;
				Param param = tableItemToParamCat.get(categoricalParamTable.getSelection()[0]);
				for (TableItem ti:tableItemToValueCat.keySet()) {
					// The start value is skipped in both passes, so its check state never changes
					// here.
					if (((HeuristicWizard)getWizard()).startingPoint.get(param) == tableItemToValueCat.get(ti)) {
						continue;
					}
					atLeastOneIsNotChecked |= !ti.getChecked();
				}
				for (TableItem ti:tableItemToValueCat.keySet()) {
					if (((HeuristicWizard)getWizard()).startingPoint.get(param) == tableItemToValueCat.get(ti)) {
						continue;
					}
					ti.setChecked(atLeastOneIsNotChecked);
				}
				valueChecked();
			}


			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
		});
		
	}

	/**
	 * Rebuilds the wizard's list for the selected parameter from the checked rows; the list is
	 * cleared and refilled in place, and entries follow the map's iteration order, not the table
	 * order.
	 */
	private void valueChecked() {
		Param param = tableItemToParamCat.get(categoricalParamTable.getSelection()[0]);
		((HeuristicWizard)getWizard()).categoricalParams.get(param).clear();
		for (TableItem ti: tableItemToValueCat.keySet()) {
			if (ti.getChecked()) {
				((HeuristicWizard)getWizard()).categoricalParams.get(param).add(tableItemToValueCat.get(ti));
			} 
		}
	}
	
	/**
	 * Returns the complete field, which starts true and is never changed in this class, so this
	 * page never blocks finishing the wizard.
	 */
	public boolean isPageComplete() {
		return complete;
	}

}
