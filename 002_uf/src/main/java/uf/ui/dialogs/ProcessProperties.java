/*
 * Builds one modal dialog in three groups: program fields, a parameter table and a table of the
 * selected parameter's allowed values. Edited state lives in maps keyed by the rows of paramTable:
 * the Param, its values, its default text and its dependency. Selecting a row calls showParam,
 * which copies that row into the edit fields and rebuilds valueTable. Every add, change or remove
 * edits those maps and the row text, then sets paramsChanged. For an existing program loadProcess
 * first fills everything from the database, using fresh Param and AllowedValue objects when
 * copying. okPressed checks the name, runs SaveProcessPropertiesThread in the UI thread, and
 * refreshes SetupState for an edited program whose parameters changed.
 */
package uf.ui.dialogs;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.jobManagement.SaveProcessPropertiesThread;
import uf.core.util.CustomWidgets;
import uf.core.util.Icons;
import uf.core.util.Tools;
import uf.ui.perspectives.setup.SetupState;

/**
 * Dialog to create a program, or to edit or copy the given one: its name, executable, result path
 * and category, its parameters with their allowed values, default value and dependency.
 * SaveProcessPropertiesThread reads the public fields and widgets and writes them to the database,
 * so it runs in the UI thread and closes the dialog when it is done.
 */
public class ProcessProperties extends Dialog {

	/**
	 * Read by SaveProcessPropertiesThread; okPressed itself only checks that the name is not
	 * empty.
	 */
	public Text processNameText = null;
	public Text executableText = null;
	public Text result_pathText = null;
	public Text categoryText = null;
	/**
	 * Only created for a copy: copy the filters of the program too.
	 */
	public Button copyFilter = null;

	/**
	 * One row per parameter: column 0 priority, 1 name, 2 type image and name, 3 default value, 4
	 * depends image and the name of the parameter it depends on.
	 */
	public Table paramTable = null;
	/**
	 * Type images, the index is the parameter type: numeric, continuous, categorical.
	 */
	public Image type[] = { Icons.N_ICON, Icons.R_ICON, Icons.SEMI_ICON };

	/**
	 * Allowed values of each row in the order they were added; a row's list goes when the row is
	 * removed.
	 */
	public HashMap<TableItem, ArrayList<AllowedValue>> paramTableItemToValues = new HashMap<TableItem, ArrayList<AllowedValue>>();
	/**
	 * For an edited program these are its cached parameters; for a copy they are copies that
	 * still carry the ids of the original until the copy is saved.
	 */
	public HashMap<TableItem, Param> tableItemToParam = new HashMap<TableItem, Param>();
	/**
	 * Default value text per row, "" when there is none.
	 */
	public HashMap<TableItem, String> paramToDefault = new HashMap<TableItem, String>();
	/**
	 * At most one dependency per row: put replaces the previous one, and loadProcess keeps the
	 * last one read for a parameter.
	 */
	public HashMap<TableItem, DependencyHelper> tableItemToDependency = new HashMap<TableItem, DependencyHelper>();

	/**
	 * The edited or copied program, null for a new one.
	 */
	public Process editProc = null;
	public boolean copyProc = false;
	/**
	 * Set by any change to parameters, values, defaults or dependencies; okPressed refreshes
	 * SetupState only when it is true.
	 */
	public boolean paramsChanged = false;

	/**
	 * The same index addresses typeNames, type and typeRadios, and it is the stored parameter
	 * type.
	 */
	private String typeNames[] = { "Numeric", "Continuous", "Categorical" };
	private Button typeRadios[] = new Button[3];

	private Text paramNameText = null;
	private Text paramPriorityText = null;
	private Button changeParam = null;
	private Button removeParam = null;

	private Table valueTable = null;
	/**
	 * Maps only the rows of valueTable for the parameter shown last; showParam replaces it on each
	 * call.
	 */
	private HashMap<TableItem, AllowedValue> tableItemToValue = new HashMap<TableItem, AllowedValue>();
	private Text valueText = null;
	private Text valuePriorityText = null;
	private Button removeValue = null;
	private Button fillValues = null;

	public ProcessProperties(Shell parentShell) {
		this(parentShell, null, false);
	}

	public ProcessProperties(Shell parentShell, Process process, boolean copy) {
		super(parentShell);
		// The parent's style plus modal, title, close, border and resize.
		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.RESIZE);
		// With blocking on, open returns only after the dialog has closed, so callers can read the
		// outcome right after it.
		setBlockOnOpen(true);
		this.editProc = process;
		this.copyProc = copy;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		createProgramPart(composite);
		createParamPart(composite);
		createValuePart(composite);

		// All three parts must exist first: loadProcess fills their widgets, and updateButtons
		// dereferences the buttons of the parameter and value parts.
		if (editProc != null)
			loadProcess();
		updateButtons();

		return composite;
	}

	private void createProgramPart(Composite composite) {
		Group program = new Group(composite, SWT.NONE);
		program.setText("Program: ");
		program.setLayout(new GridLayout(3, false));
		program.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Only the name field has a width hint; the other texts fill the middle column.
		gridData.widthHint = 350;

		new Label(program, SWT.NONE).setText("Name: ");
		processNameText = new Text(program, SWT.BORDER);
		processNameText.setLayoutData(gridData);
		// The empty label fills the third grid column so that the next label starts a new row.
		new Label(program, SWT.NONE);

		new Label(program, SWT.NONE).setText("Executable: ");
		executableText = new Text(program, SWT.BORDER);
		executableText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseExecutable = new Button(program, SWT.PUSH);
		browseExecutable.setText("Browse...");
		browseExecutable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				// The file dialog starts at whatever path is typed already.
				fd.setFileName(executableText.getText());
				String path = fd.open();
				if (path != null)
					executableText.setText(path);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		new Label(program, SWT.NONE).setText("Result path: ");
		result_pathText = new Text(program, SWT.BORDER);
		result_pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseResultPath = new Button(program, SWT.PUSH);
		browseResultPath.setText("Browse...");
		browseResultPath.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(getShell());
				dd.setFilterPath(result_pathText.getText());
				String path = dd.open();
				if (path != null)
					result_pathText.setText(path);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		new Label(program, SWT.NONE).setText("Category: ");
		categoryText = new Text(program, SWT.BORDER);
		categoryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button chooseCategory = new Button(program, SWT.PUSH);
		chooseCategory.setText("Choose...");
		chooseCategory.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				ChooseCategory cc = new ChooseCategory(getShell(), categoryText.getText());
				// The category changes only on OK with a non-null selection.
				if (cc.open() == Window.OK && cc.getSelection() != null)
					categoryText.setText(cc.getSelection());
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// copyFilter exists only for a copy and is null otherwise, so its readers must check for
		// null.
		if (copyProc) {
			copyFilter = new Button(program, SWT.CHECK);
			copyFilter.setText("Copy the filters of the program");
			copyFilter.setSelection(true);
			// Spans all three columns on its own row.
			copyFilter.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		}
	}

	private void createParamPart(Composite composite) {
		Group params = new Group(composite, SWT.NONE);
		params.setText("Parameters: ");
		params.setLayout(new GridLayout(1, false));
		params.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		paramTable = CustomWidgets.createTable(params, new String[] { "Priority", "Name", "Type", "Default", "Depends" }, false);
		((GridData) paramTable.getParent().getLayoutData()).heightHint = 120;
		paramTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				showParam(paramTable.getSelection()[0]);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Composite edit = new Composite(params, SWT.NONE);
		// Ten columns hold the edit row on one line: two labels, two texts, three type radios and
		// the three buttons.
		edit.setLayout(new GridLayout(10, false));
		new Label(edit, SWT.NONE).setText("Name: ");
		paramNameText = new Text(edit, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		paramNameText.setLayoutData(gridData);
		new Label(edit, SWT.NONE).setText("Priority: ");
		paramPriorityText = new Text(edit, SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 30;
		paramPriorityText.setLayoutData(gridData);
		paramPriorityText.setText("1");
		for (int i = 0; i < 3; i++) {
			typeRadios[i] = new Button(edit, SWT.RADIO);
			typeRadios[i].setImage(type[i]);
			typeRadios[i].setText(typeNames[i]);
		}
		// Numeric is preselected, which is also what typeOf falls back to.
		typeRadios[0].setSelection(true);

		Button addParam = new Button(edit, SWT.PUSH);
		addParam.setText("Add");
		addParam.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Add needs the same valid name and integer priority as Change.
				if (!paramInputValid())
					return;
				TableItem item = new TableItem(paramTable, SWT.NONE);
				// A new Param has a null id, so setParamRow writes name and type into it at once,
				// and Remove stays enabled for it.
				tableItemToParam.put(item, new Param());
				paramTableItemToValues.put(item, new ArrayList<AllowedValue>());
				paramToDefault.put(item, "");
				setParamRow(item);
				// The new row is selected and shown, so values can be added to it straight away.
				paramTable.setSelection(item);
				showParam(item);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		changeParam = new Button(edit, SWT.PUSH);
		changeParam.setText("Change");
		changeParam.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Change rewrites the selected row only; the maps keep the same Param object.
				if (selectedParamItem() == null || !paramInputValid())
					return;
				setParamRow(selectedParamItem());
				updateButtons();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		removeParam = new Button(edit, SWT.PUSH);
		removeParam.setText("Remove");
		removeParam.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				TableItem item = selectedParamItem();
				if (item == null)
					return;
				// A Param is compared by identity, the same object that DependencyHelper holds.
				Param param = tableItemToParam.get(item);
				// Dependencies on the removed parameter go with it.
				for (TableItem other : paramTable.getItems()) {
					DependencyHelper dh = tableItemToDependency.get(other);
					// This clears the removed row's own dependency and that of every row depending
					// on it.
					if (other == item || (dh != null && dh.getDependsOnParam() == param)) {
						tableItemToDependency.remove(other);
						other.setImage(4, null);
						other.setText(4, "");
					}
				}
				// Map entries go before dispose, since a disposed item stays a key otherwise.
				tableItemToParam.remove(item);
				paramTableItemToValues.remove(item);
				paramToDefault.remove(item);
				item.dispose();
				// No parameter row is selected after the removal, so its values are cleared from
				// view.
				valueTable.removeAll();
				paramsChanged = true;
				updateButtons();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}

	private void createValuePart(Composite composite) {
		Group values = new Group(composite, SWT.NONE);
		values.setText("Values of the selected parameter: ");
		values.setLayout(new GridLayout(1, false));
		values.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		valueTable = CustomWidgets.createTable(values, new String[] { "Priority", "Value" }, false);
		((GridData) valueTable.getParent().getLayoutData()).heightHint = 100;
		valueTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Composite edit = new Composite(values, SWT.NONE);
		// Nine columns: two labels, two texts and five buttons.
		edit.setLayout(new GridLayout(9, false));
		new Label(edit, SWT.NONE).setText("Value: ");
		valueText = new Text(edit, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		valueText.setLayoutData(gridData);
		new Label(edit, SWT.NONE).setText("Priority: ");
		valuePriorityText = new Text(edit, SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 30;
		valuePriorityText.setLayoutData(gridData);
		valuePriorityText.setText("1");

		Button addValue = new Button(edit, SWT.PUSH);
		addValue.setText("Add");
		addValue.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				TableItem item = selectedParamItem();
				if (item == null)
					return;
				String value = valueText.getText();
				// Checks run in order: text present, a real number unless categorical, then an
				// integer priority.
				if (value.equals("")) {
					showError("Value not set.");
					return;
				}
				if (typeOf(item) != Param.PARAM_TYPE_CATEGORICAL && !Tools.isReal(value)) {
					showError("Value is not a number.");
					return;
				}
				// An optional sign and digits only, so "+3" passes and "3.0" fails; the pattern
				// sets no length limit, so digits beyond the int range reach parseInt, which
				// throws NumberFormatException.
				if (!valuePriorityText.getText().matches("[+-]?[0-9]+")) {
					showError("Priority is not of type integer.");
					return;
				}
				// addValue skips a text the parameter already has, so a repeated value keeps its
				// first priority.
				addValue(item, value, Integer.parseInt(valuePriorityText.getText()));
				showParam(item);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		removeValue = new Button(edit, SWT.PUSH);
		removeValue.setText("Remove");
		removeValue.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				TableItem item = selectedParamItem();
				if (item == null || valueTable.getSelectionCount() < 1)
					return;
				// The first selected value row; the same AllowedValue object is removed from the
				// parameter's list.
				AllowedValue av = tableItemToValue.get(valueTable.getSelection()[0]);
				paramTableItemToValues.get(item).remove(av);
				// The default is kept as text, so it is cleared when it equals the removed value's
				// text.
				if (paramToDefault.get(item).equals(av.getValue())) {
					paramToDefault.put(item, "");
					item.setText(3, "");
				}
				// Dependencies on the removed value go with it.
				for (TableItem other : paramTable.getItems()) {
					DependencyHelper dh = tableItemToDependency.get(other);
					// A dependency lists value objects, so contains matches the removed
					// AllowedValue itself.
					if (dh != null && dh.getValues().contains(av)) {
						tableItemToDependency.remove(other);
						other.setImage(4, null);
						other.setText(4, "");
					}
				}
				paramsChanged = true;
				showParam(item);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		fillValues = new Button(edit, SWT.PUSH);
		fillValues.setText("Fill...");
		fillValues.setToolTipText("Fill values from a min value, a max value and a step width");
		fillValues.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				TableItem item = selectedParamItem();
				if (item == null)
					return;
				// Integer values are asked for when the parameter is numeric, matching the
				// getIntValues branch below.
				FillParamValues fill = new FillParamValues(getShell(), typeOf(item) == Param.PARAM_TYPE_NUMERIC);
				if (fill.open() != Window.OK)
					return;
				ArrayList<? extends Number> numbers = typeOf(item) == Param.PARAM_TYPE_NUMERIC ? fill.getIntValues() : fill.getDoubleValues();
				// Each number goes in with priority 1 as Number.toString text; a Double 2.0 gives
				// "2.0", so it does not count as a duplicate of a typed "2".
				for (Number n : numbers)
					addValue(item, n.toString(), 1);
				showParam(item);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button setDefault = new Button(edit, SWT.PUSH);
		setDefault.setText("Default");
		setDefault.setToolTipText("Make the selected value the default value");
		setDefault.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				TableItem item = selectedParamItem();
				if (item == null || valueTable.getSelectionCount() < 1)
					return;
				// The default is taken from the selected value's text, not its id.
				String value = tableItemToValue.get(valueTable.getSelection()[0]).getValue();
				paramToDefault.put(item, value);
				item.setText(3, value);
				paramsChanged = true;
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button dependency = new Button(edit, SWT.PUSH);
		dependency.setText("Dependency...");
		dependency.setToolTipText("Make the selected parameter depend on another one");
		dependency.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				TableItem item = selectedParamItem();
				if (item == null)
					return;
				// Every parameter in the table is offered with its current, unsaved value list.
				HashMap<Param, ArrayList<AllowedValue>> paramToValues = new HashMap<Param, ArrayList<AllowedValue>>();
				for (TableItem row : paramTable.getItems())
					paramToValues.put(tableItemToParam.get(row), paramTableItemToValues.get(row));
				// The row's current dependency, or null, is passed so the dialog can start from
				// it.
				DependencyDialog dd = new DependencyDialog(getShell(), tableItemToParam.get(item), paramToValues, tableItemToDependency.get(item));
				dd.open();
				// Only a non-null result replaces the dependency; otherwise the old one stays as
				// it was.
				if (dd.getDependencyHelper() != null) {
					tableItemToDependency.put(item, dd.getDependencyHelper());
					item.setImage(4, Icons.DEPENDS_ICON);
					item.setText(4, dd.getDependencyHelper().getDependsOnParam().getParam_name());
					paramsChanged = true;
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}

	/**
	 * Fills the widgets with the edited or copied program, its parameters, values, defaults and
	 * dependencies.
	 */
	private void loadProcess() {
		processNameText.setText(editProc.getName());
		executableText.setText(editProc.getExecutable());
		result_pathText.setText(editProc.getResultPath());
		categoryText.setText(editProc.getCategory());

		HashMap<Integer, Param> idToParam = new HashMap<Integer, Param>();
		HashMap<Integer, AllowedValue> idToValue = new HashMap<Integer, AllowedValue>();
		// The Param objects come from the database; for a copy, fresh objects take over their id,
		// name, type and priority.
		for (Param p : Process.selectParams(editProc.getId(), new ArrayList<Param>())) {
			Param param = p;
			if (copyProc) {
				param = new Param();
				param.setId(p.getId());
				param.setParam_name(p.getParam_name());
				param.setType(p.getType());
				param.setPriority(p.getPriority());
			}
			ArrayList<AllowedValue> values = new ArrayList<AllowedValue>();
			String defaultValue = "";
			// Values are read with the original Param's id, also for a copy.
			for (AllowedValue av : Param.selectAllowedValues(p.getId(), editProc.getId(), new ArrayList<AllowedValue>())) {
				AllowedValue value = av;
				if (copyProc) {
					value = new AllowedValue();
					value.setId(av.getId());
					value.setValue(av.getValue());
					value.setPriority(av.getPriority());
				}
				values.add(value);
				// Keyed by the original id but pointing at the displayed object, copy or cached,
				// so the dependencies built below hold the same objects that Remove compares.
				idToValue.put(av.getId(), value);
				// The stored default is a value id; it is shown as that value's text.
				if (av.getId().equals(p.getDefaultValueId()))
					defaultValue = av.getValue();
			}
			TableItem item = new TableItem(paramTable, SWT.NONE);
			item.setText(0, p.getPriority().toString());
			item.setText(1, p.getParam_name());
			// The stored type indexes the type and typeNames arrays directly, so it must be 0, 1
			// or 2.
			item.setImage(2, type[p.getType()]);
			item.setText(2, typeNames[p.getType()]);
			item.setText(3, defaultValue);
			tableItemToParam.put(item, param);
			paramTableItemToValues.put(item, values);
			paramToDefault.put(item, defaultValue);
			idToParam.put(p.getId(), param);
		}
		// Read after all parameters, since a dependency refers to another parameter and its values.
		for (TableItem item : paramTable.getItems()) {
			// Dependencies are read from the database by the program id and each row's Param.
			for (Dependency dep : Dependency.getDependenciesForParam(editProc.getId(), tableItemToParam.get(item), new ArrayList<Dependency>())) {
				ArrayList<AllowedValue> values = new ArrayList<AllowedValue>();
				for (Integer id : dep.getValueList())
					values.add(idToValue.get(id));
				tableItemToDependency.put(item, new DependencyHelper(tableItemToParam.get(item), idToParam.get(dep.getDependsOnParam_id()),
						dep.getPositiveDependency(), dep.getMinMaxDependency(), values));
				item.setImage(4, Icons.DEPENDS_ICON);
				// The depended-on parameter is found through idToParam by its original id.
				item.setText(4, idToParam.get(dep.getDependsOnParam_id()).getParam_name());
			}
		}
	}

	private boolean paramInputValid() {
		if (paramNameText.getText().equals("")) {
			showError("Parameter name not set.");
			return false;
		}
		// Optional sign and digits only; an empty text fails.
		if (!paramPriorityText.getText().matches("[+-]?[0-9]+")) {
			showError("Priority is not of type integer.");
			return false;
		}
		return true;
	}

	/**
	 * Writes name, priority and type from the fields to the row. A parameter that is not yet
	 * stored takes name and type at once, as DependencyDialog reads them; a stored one only when
	 * the program is saved.
	 */
	private void setParamRow(TableItem item) {
		// The radios are exclusive, so at most one is selected; with none selected the type stays
		// 0.
		int selectedType = 0;
		for (int i = 0; i < 3; i++)
			if (typeRadios[i].getSelection())
				selectedType = i;
		item.setText(0, paramPriorityText.getText());
		item.setText(1, paramNameText.getText());
		item.setImage(2, type[selectedType]);
		item.setText(2, typeNames[selectedType]);
		Param param = tableItemToParam.get(item);
		// For a copy the Param objects are fresh, so writing to them at once leaves the cached
		// originals untouched.
		if (param.getId() == null || copyProc) {
			param.setParam_name(paramNameText.getText());
			param.setType(selectedType);
		}
		paramsChanged = true;
	}

	/**
	 * Shows the parameter of the row in the fields and its values in the value table.
	 */
	private void showParam(TableItem item) {
		paramNameText.setText(item.getText(1));
		paramPriorityText.setText(item.getText(0));
		for (int i = 0; i < 3; i++)
			typeRadios[i].setSelection(i == typeOf(item));

		valueTable.removeAll();
		// The map is replaced, so only rows of the parameter shown now map to values.
		tableItemToValue = new HashMap<TableItem, AllowedValue>();
		for (AllowedValue av : paramTableItemToValues.get(item)) {
			TableItem temp = new TableItem(valueTable, SWT.NONE);
			temp.setText(0, av.getPriority().toString());
			temp.setText(1, av.getValue());
			tableItemToValue.put(temp, av);
		}
		updateButtons();
	}

	/**
	 * Adds a new allowed value to the parameter of the row unless it has that value already.
	 */
	private void addValue(TableItem item, String value, int priority) {
		// Duplicates are found by exact text, so "1" and "1.0" count as two values.
		for (AllowedValue av : paramTableItemToValues.get(item))
			if (av.getValue().equals(value))
				return;
		AllowedValue av = new AllowedValue();
		av.setValue(value);
		av.setPriority(priority);
		paramTableItemToValues.get(item).add(av);
		paramsChanged = true;
	}

	private TableItem selectedParamItem() {
		// Null when no row is selected; every caller returns early on null.
		if (paramTable.getSelectionCount() < 1)
			return null;
		return paramTable.getSelection()[0];
	}

	private int typeOf(TableItem item) {
		// This compares image identity with the type array, so a row must carry one of those
		// instances; any other image counts as type 0.
		for (int i = 0; i < 3; i++)
			if (item.getImage(2) == type[i])
				return i;
		return 0;
	}

	/**
	 * Stored parameters and values of an edited program cannot be removed, since the database
	 * keeps them.
	 */
	private void updateButtons() {
		TableItem item = selectedParamItem();
		// For a new program or a copy nothing in the dialog is stored yet, so everything can be
		// removed.
		boolean removable = copyProc || editProc == null;
		changeParam.setEnabled(item != null);
		// For an edited program only rows added in this dialog, with a null id, can be removed.
		removeParam.setEnabled(item != null && (removable || tableItemToParam.get(item).getId() == null));
		fillValues.setEnabled(item != null && typeOf(item) != Param.PARAM_TYPE_CATEGORICAL);
		// The same rule applies to values, looked up through the selected value row.
		removeValue.setEnabled(valueTable.getSelectionCount() > 0
				&& (removable || tableItemToValue.get(valueTable.getSelection()[0]).getId() == null));
	}

	private void showError(String message) {
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		messageBox.setMessage(message);
		messageBox.setText("Error");
		messageBox.open();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Null editProc means a new program; otherwise copyProc chooses between Copy and Edit.
		if (editProc == null)
			newShell.setText("New Program");
		else if (copyProc)
			newShell.setText("Copy Program");
		else
			newShell.setText("Edit Program");
	}

	/**
	 * Shows a message when another program has the name. The edited program keeps its own name.
	 */
	public boolean processNameExists() {
		for (Process p : Process.selectByName(processNameText.getText(), new ArrayList<Process>())) {
			// For a new program or a copy any match is a conflict; when editing, only a program
			// with a different id is.
			if (copyProc || editProc == null || !p.getId().equals(editProc.getId())) {
				showError("A program with this name already exists.");
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the old program's value ids to the ids of the copied values with the same text.
	 */
	public ArrayList<Integer> getAVIDListForNewProcess(ArrayList<Integer> oldAvIds, Param newParam,
			HashMap<String, AllowedValue> valueToNewAV, Process oldProc) {
		ArrayList<Integer> newIds = new ArrayList<Integer>();
		for (Integer id : oldAvIds) {
			// Each old id is turned into its value text in the old program, then mapped by that
			// text; e.g. old ids [4, 7] with texts "a" and "b", and only "a" mapped to new id 12,
			// give [12].
			AllowedValue newAv = valueToNewAV.get(AllowedValue.get(id, oldProc.getId()).getValue());
			if (newAv != null)
				newIds.add(newAv.getId());
		}
		return newIds;
	}

	/**
	 * Saves the program; SaveProcessPropertiesThread closes the dialog. An empty or existing name
	 * keeps it open.
	 */
	public void okPressed() {
		// The empty-name check comes first and shows its own message.
		if (processNameText.getText().equals("")) {
			showError("Program name not set.");
			return;
		}
		// SaveProcessPropertiesThread checks the name of a copy itself.
		if (!copyProc && processNameExists())
			return;
		try {
			// not forked: the thread reads the widgets of this dialog
			new ProgressMonitorDialog(getShell()).run(false, false, new SaveProcessPropertiesThread(this));
		} catch (InvocationTargetException e) {
			// A failure is only printed, and control continues to the refresh check below.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Only an edited program is refreshed; a new program or a copy is not.
		if (editProc != null && !copyProc && paramsChanged)
			SetupState.getInstance().refreshOwnParams(editProc);
	}
}
