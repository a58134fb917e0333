/*
 * Tests ParamsOwn, sometimes together with ParameterSettingsOverview, using the shell and graph
 * helpers of ParameterizationFilterTest. The first test unchecks every value of c through the Use?
 * column. It then saves the result as a new filter by answering the Save Filter dialog from a
 * queued runnable, and compares the stored value ids for each param. The second test starts from a
 * filter that was saved before the program had any params, and checks that both ParamsOwn and
 * ParameterizationFilter still hold every value. The ids helper reads the value ids a filter
 * stores for one param, found by name.
 */
package uf.ui.perspectives.setup.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.find;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.param;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

/**
 * The OwnParams view in a shell, with the Execution view its clicks refresh, on programs with a
 * categorical param c (a, b), a numeric param x (1, 2) and an objective.
 */
class ParamsOwnTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void connect() throws Exception {
		TestDatabase.connect(dir);
	}

	/** The checked values of OwnParams' value table. */
	static List<String> checked(Table table) {
		List<String> texts = new ArrayList<>();
		for (TableItem item : table.getItems())
			if (item.getChecked())
				texts.add(item.getText(2));
		return texts;
	}

	@Test
	void aFilterSavedUnderANewNameHoldsAParamLeftWithoutValues() {
		Process p = ParameterizationFilterTest.program("renamed");
		Workflow wf = ParameterizationFilterTest.graph("renamed", p);
		SetupState.getInstance().selectProcess(p, wf);
		Shell shell = ParameterizationFilterTest.shell();
		ParameterSettingsOverview overview = new ParameterSettingsOverview();
		overview.createPartControl(new Composite(shell, SWT.NONE));
		ParamsOwn own = new ParamsOwn();
		Composite ownArea = new Composite(shell, SWT.NONE);
		own.createPartControl(ownArea);
		try {
			Table values = find(ownArea, Table.class).get(1);
			assertEquals(List.of("a", "b"), checked(values));
			// Use? with all values checked unchecks them
			values.getColumn(0).notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of(), checked(values));

			// The program's first filter, renamed_all, is fetched now so it can be loaded again
			// after the save.
			Filter all = Filter.selectFilterByName(p.getId(), "renamed_all", new ArrayList<>()).get(0);
			// The answer must be queued before loadFilter, because the dialog it waits for opens
			// inside that call and blocks this thread.
			saveAsNewFilter(shell.getDisplay(), "mine");
			SetupState.getInstance().loadFilter(all);

			Filter mine = Filter.selectFilterByName(p.getId(), "mine", new ArrayList<>()).get(0);
			// c lost every value, so the filter mine stores an empty id list for it, while x
			// matches the untouched filter all.
			assertEquals(List.of(), ids(p, mine, "c"));
			assertEquals(ids(p, all, "x"), ids(p, mine, "x"));
		} finally {
			SetupState.getInstance().deleteObserver(overview);
			SetupState.getInstance().deleteObserver(own);
			shell.dispose();
		}
	}

	@Test
	void aFilterWithoutValuesForTheParamsGivesThemAllTheirValues() {
		Process p = ConnectionValidityTest.process("bare");
		// the program's first filter, which holds no values
		Filter bare = new Filter();
		bare.setName("bare");
		bare.setProcess_id(p.getId());
		bare.save();
		// param is called here without initFilter, so the filter bare stores no values for these
		// params.
		param(p, "c", Param.PARAM_TYPE_CATEGORICAL, "a", "b");
		Param x = param(p, "x", Param.PARAM_TYPE_NUMERIC, "1", "2");
		param(p, Param.OBJECTIVE, Param.PARAM_TYPE_CATEGORICAL);
		Workflow wf = ParameterizationFilterTest.graph("bare", p);
		SetupState.getInstance().selectProcess(p, wf);
		Shell shell = ParameterizationFilterTest.shell();
		ParamsOwn own = new ParamsOwn();
		Composite ownArea = new Composite(shell, SWT.NONE);
		ParameterizationFilter filter = new ParameterizationFilter();
		try {
			own.createPartControl(ownArea);
			filter.createPartControl(new Composite(shell, SWT.NONE));

			assertEquals(List.of("a", "b"), checked(find(ownArea, Table.class).get(1)));
			// The static filter map holds both values of x even though bare stores none.
			assertEquals(2, ParameterizationFilter.getFilter().get(x).getAv_id_list().size());
		} finally {
			SetupState.getInstance().deleteObserver(own);
			SetupState.getInstance().deleteObserver(filter);
			shell.dispose();
		}
	}

	/**
	 * The param is matched by name among the program's params, and an AssertionError is thrown
	 * when none matches, so a wrong name fails the test instead of returning null.
	 */
	static List<Integer> ids(Process p, Filter filter, String param) {
		for (Param par : Process.selectParams(p.getId(), new ArrayList<>()))
			if (par.getParam_name().equals(param))
				return FilterValues.SelectByFilterIdAndParamId(p.getId(), filter.getId(), par.getId(), new FilterValues()).getAv_id_list();
		throw new AssertionError(param);
	}

	/** Answers the Save Filter dialog, once it is open, with Save as new filter under this name. */
	static void saveAsNewFilter(Display display, String name) {
		// The runnable runs on the UI thread from the event loop. While no visible Save Filter
		// shell exists it queues itself again, so it keeps polling until the dialog appears.
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if ("Save Filter".equals(s.getText()) && s.isVisible()) {
						for (Button radio : find(s, Button.class))
							if ((radio.getStyle() & SWT.RADIO) != 0)
								radio.setSelection(radio.getText().equals("Save as new filter"));
						find(s, Text.class).get(0).setText(name);
						// Firing Selection on the default button confirms the dialog with the name
						// just typed into its first text field.
						s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						return;
					}
				display.asyncExec(this);
			}
		});
	}
}
