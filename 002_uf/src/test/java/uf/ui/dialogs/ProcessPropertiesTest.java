/*
 * Drives the program dialog and its Fill and dependency sub-dialogs through their real SWT widgets
 * against a temporary database, then reads the saved entities back to check them. Setup builds the
 * program "simple" once; the tests share it and run in method-name order, so later tests see what
 * earlier ones added. A modal sub-dialog is answered by a runnable queued with asyncExec before
 * the click that opens it, because that click returns only after the sub-dialog closes and the
 * sub-dialog's own event loop runs the queued work. Private widgets are reached by reflection on
 * their field names, and buttons by their label next to a known widget.
 */
package uf.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.ParameterizationFilter;

/**
 * The program dialog as the Programs view opens it, filled through its widgets and saved with its
 * OK button (SaveProcessPropertiesThread); the sub-dialogs are answered once they are open.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class ProcessPropertiesTest {

	/**
	 * Static, so there is one database folder for the whole class: the program saved in setup must
	 * outlive each single test.
	 */
	@TempDir
	static Path dir;

	/**
	 * Shared by all tests: the parent shell of every dialog, and the program "simple" as read back
	 * from the database after setup.
	 */
	static Display display;
	static Shell shell;
	static Process simple;

	/**
	 * Creates "simple" with y (continuous), x (numeric, filled 1..3, default 2) and c (categorical),
	 * y depending on x, in that order, so its param ids are not in name order.
	 */
	@BeforeAll
	static void createAProgramThroughTheDialog() throws Exception {
		TestDatabase.connect(dir);
		display = Display.getDefault();
		shell = new Shell(display);

		ProcessProperties pp = open(new ProcessProperties(shell));
		pp.processNameText.setText("simple");
		pp.executableText.setText("/tmp/simple.jar");
		pp.result_pathText.setText("/tmp/simple");
		pp.categoryText.setText("examples");
		// y gets its values typed in one by one; x gets its values from the Fill dialog below.
		addParam(pp, "y", Param.PARAM_TYPE_CONTINUOUS, "0.5", "0.7");
		addParam(pp, "x", Param.PARAM_TYPE_NUMERIC);
		// Queued before the click on Fill..., which returns only once that dialog has closed. The
		// first three Text fields in widget order are min, max and step, so 1, 3 and 1 fill x with
		// the values 1, 2 and 3.
		whenOpen("Fill parameter values", fill -> {
			List<Text> minMaxStep = texts(fill, new ArrayList<>());
			minMaxStep.get(0).setText("1");
			minMaxStep.get(1).setText("3");
			minMaxStep.get(2).setText("1");
			click(fill.getDefaultButton());
		});
		click(pp, "valueText", "Fill...");
		Table values = (Table) field(pp, "valueTable");
		// Row 1 is the value "2", since the rows follow the fill 1, 2, 3. In SWT, setSelection
		// sends no Selection event, so the listener is called by hand before Default takes the
		// selected row.
		values.setSelection(1);
		values.notifyListeners(SWT.Selection, new Event());
		click(pp, "valueText", "Default");
		addParam(pp, "c", Param.PARAM_TYPE_CATEGORICAL, "a", "b");
		// y depends on x; dependOnX sets the range min and max to x's first value.
		dependOnX(pp, "y");
		// OK saves and closes the dialog, after which getShell returns null.
		click(pp.getShell().getDefaultButton());

		assertNull(pp.getShell(), "saved and closed");
		// Takes the first program named "simple"; the database is new, so it is the one just
		// saved.
		simple = Process.selectByName("simple", new ArrayList<>()).get(0);
	}

	/**
	 * Runs third in name order, after the copy and Fill tests and before the edit test that adds
	 * param a, so only c, x and y are expected.
	 */
	@Test
	void aNewProgramReadsBackWithItsParamsValuesDefaultAndDependency() {
		assertEquals("/tmp/simple.jar", simple.getExecutable());
		assertEquals("examples", simple.getCategory());
		ArrayList<Param> params = Process.selectParams(simple.getId(), new ArrayList<>());
		// The params come back sorted by name, although they were added as y, x and c; toString
		// gives the name.
		assertEquals("[c, x, y]", params.toString());
		// The types follow the radio index that addParam chose: c categorical is 2, x numeric is
		// 0, and y continuous is 1.
		assertEquals(List.of(2, 0, 1), List.of(params.get(0).getType(), params.get(1).getType(), params.get(2).getType()));
		Param x = params.get(1);
		// x's values as Fill made them, in their order.
		assertEquals(List.of("1", "2", "3"), texts(Param.selectAllowedValues(x.getId(), simple.getId(), new ArrayList<>())));
		assertEquals("2", AllowedValue.get(x.getDefaultValueId(), simple.getId()).getValue());
		// The objective parameter is not among the three that selectParams returns, but it exists
		// on its own.
		assertNotNull(Process.selectObjectiveParameter(simple.getId()));

		// params.get(2) is y. Its single dependency points at x, with min and max both equal to
		// x's first value, "1".
		Dependency dep = Dependency.getDependenciesForParam(simple.getId(), params.get(2), new ArrayList<>()).get(0);
		assertEquals(x.getId(), dep.getDependsOnParam_id());
		assertEquals(List.of("1", "1"), texts(dep.getValueList(), simple.getId()));
	}

	/**
	 * Runs last (the tests run in name order): it adds a param. The program is in the selected
	 * graph, with the Parameterization Filter showing it.
	 */
	@Test
	void anEditedProgramKeepsItsNewParamAndADependencyAddedInTheDialog() throws Exception {
		// A saved workflow "graph" is made the open one in the setup state, so the edit happens
		// with the program inside a graph.
		Workflow wf = new Workflow();
		wf.setName("graph");
		wf.setOpened(true);
		wf.save();
		SetupState.getInstance().openWorkflow(wf);
		// Built on a shell of its own before ProcessAddedToWorkflow is sent, so the view already
		// exists when the state reports the program.
		new ParameterizationFilter().createPartControl(new Shell(display));
		WfToProcess wtp = new WfToProcess();
		wtp.setWf_id(wf.getId());
		wtp.setProcess_id(simple.getId());
		wtp.setX_coord(0);
		wtp.setY_coord(0);
		// -1 for both neighbours: the program stands alone in the graph.
		wtp.setPrevious_process_id(-1);
		wtp.setNext_process_id(-1);
		wtp.setFilter_id(1);
		wtp.save();
		SetupState.getInstance().ProcessAddedToWorkflow(wtp, simple);

		// false opens the existing program for editing; the copy test passes true.
		ProcessProperties pp = open(new ProcessProperties(shell, simple, false));
		addParam(pp, "a", Param.PARAM_TYPE_CATEGORICAL, "u");
		// c now depends on x as well, next to y's dependency from setup.
		dependOnX(pp, "c");
		click(pp.getShell().getDefaultButton());

		assertNull(pp.getShell(), "saved and closed");
		ArrayList<Param> params = Process.selectParams(simple.getId(), new ArrayList<>());
		assertEquals("[a, c, x, y]", params.toString());
		// In the name order [a, c, x, y], index 1 is c and index 3 is y. Each has exactly one
		// dependency, so the edit neither lost y's dependency nor doubled it.
		assertEquals(1, Dependency.getDependenciesForParam(simple.getId(), params.get(1), new ArrayList<>()).size(), "c");
		assertEquals(1, Dependency.getDependenciesForParam(simple.getId(), params.get(3), new ArrayList<>()).size(), "y");
	}

	@Test
	void aCopyTakesTheFiltersWithItsOwnFilterParamAndValueIds() throws Exception {
		// Runs first in name order, on the program exactly as setup left it. Every param, the
		// objective included, gets its filter initialized before the custom filter is saved.
		for (Param p : Process.selectParamsInclusiveObjectiveParameter(simple.getId(), new ArrayList<>()))
			p.initFilter();
		Filter small = new Filter();
		small.setName("small");
		small.setProcess_id(simple.getId());
		small.save();
		for (Param p : Process.selectParamsInclusiveObjectiveParameter(simple.getId(), new ArrayList<>())) {
			FilterValues fv = new FilterValues();
			fv.setFilter_id(small.getId());
			fv.setParam_id(p.getId());
			fv.setProcess_id(simple.getId());
			ArrayList<Integer> ids = new ArrayList<>();
			// Only the values among "2", "0.5" and "b" are kept: x gets 2, y gets 0.5 and c gets
			// b. The objective has none of these values, so its list stays empty.
			for (AllowedValue av : Param.selectAllowedValues(p.getId(), simple.getId(), new ArrayList<>()))
				if (List.of("2", "0.5", "b").contains(av.getValue()))
					ids.add(av.getId());
			fv.setAv_id_list(ids);
			fv.save();
		}

		// true opens the dialog as a copy; the new name and the extra param z go only to the copy.
		ProcessProperties pp = open(new ProcessProperties(shell, simple, true));
		pp.processNameText.setText("simple copy");
		addParam(pp, "z", Param.PARAM_TYPE_CATEGORICAL, "u");
		click(pp.getShell().getDefaultButton());

		int copy = Process.selectByName("simple copy", new ArrayList<>()).get(0).getId();
		// The copy's filter is looked up by its name within the copy.
		Filter copied = Filter.selectFilterByName(copy, "small", new ArrayList<>()).get(0);
		ArrayList<String> selected = new ArrayList<>();
		for (Param p : Process.selectParamsInclusiveObjectiveParameter(copy, new ArrayList<>())) {
			// Each name is followed by its filter values looked up in the copy's process, or by
			// "-" when the param has no filter values.
			FilterValues fv = FilterValues.SelectByFilterIdAndParamId(copy, copied.getId(), p.getId(), null);
			selected.add(p.getParam_name() + (fv == null ? "-" : texts(fv.getAv_id_list(), copy)));
		}
		// Sorted so that the query order does not matter. "_" sorts before lowercase letters, so
		// __OBJECTIVE comes first. z, added only in the dialog, shows its single value u.
		selected.sort(null);
		assertEquals("[__OBJECTIVE[], c[b], x[2], y[0.5], z[u]]", selected.toString());
	}

	/** Fill... refuses min above max, then a max beyond int, and stays open until they are right. */
	@Test
	void aFillDialogStaysOpenOnAWrongInputUntilItIsCorrected() {
		// Opened without blocking, so the test can type into the fields and press OK itself.
		FillParamValues fill = new FillParamValues(shell, true);
		fill.setBlockOnOpen(false);
		fill.open();
		List<Text> minMaxStep = texts(fill.getShell(), new ArrayList<>());
		minMaxStep.get(0).setText("5");
		minMaxStep.get(1).setText("1");
		minMaxStep.get(2).setText("1");
		// Queued before each click that fails. OK opens an error box, whose loop posts the Escape
		// that closes it; the click then returns with Fill still open.
		answerTheErrorBox();
		click(fill.getShell().getDefaultButton());
		assertNotNull(fill.getShell(), "min above max");
		// 99999999999 is above Integer.MAX_VALUE (2147483647), so the max cannot be an int, while
		// min 5 and step 1 stay as they were.
		minMaxStep.get(1).setText("99999999999");
		answerTheErrorBox();
		click(fill.getShell().getDefaultButton());
		assertNotNull(fill.getShell(), "max beyond int");
		minMaxStep.get(1).setText("7");
		// Min 5, max 7 and step 1 give 5, 6 and 7.
		click(fill.getShell().getDefaultButton());

		assertNull(fill.getShell(), "closed");
		assertEquals(List.of(5, 6, 7), fill.getIntValues());
	}

	/**
	 * Answers the error box that the next click opens with Escape: the box runs the event loop
	 * while it is open.
	 */
	static void answerTheErrorBox() {
		// The keys go into the OS event queue through post, so they reach the focused window,
		// which is the open box.
		display.asyncExec(() -> {
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event key = new Event();
				key.type = type;
				key.keyCode = SWT.ESC;
				key.character = SWT.ESC;
				display.post(key);
			}
		});
	}

	/**
	 * Returns at once instead of running the dialog's event loop, so the caller can fill the
	 * widgets; the dialog stays open until its OK closes it.
	 */
	public static ProcessProperties open(ProcessProperties pp) {
		pp.setBlockOnOpen(false);
		pp.open();
		return pp;
	}

	/**
	 * Sets the name and picks the radio whose index equals the type constant; the loop assumes
	 * three radios, indices 0 to 2. It then presses the Add next to the name field, and after that
	 * the Add next to the value field once for each value.
	 */
	public static void addParam(ProcessProperties pp, String name, int type, String... values) throws Exception {
		((Text) field(pp, "paramNameText")).setText(name);
		Button[] radios = (Button[]) field(pp, "typeRadios");
		for (int i = 0; i < 3; i++)
			radios[i].setSelection(i == type);
		click(pp, "paramNameText", "Add");
		for (String value : values) {
			((Text) field(pp, "valueText")).setText(value);
			click(pp, "valueText", "Add");
		}
	}

	/**
	 * Selects the parameter's row and answers the dependency dialog with "depends on x", min and
	 * max its first value.
	 */
	static void dependOnX(ProcessProperties pp, String param) throws Exception {
		Table params = (Table) field(pp, "paramTable");
		// Selects the row whose second column holds the name, leaving the selection as it was when
		// no row matches. setSelection fires nothing, so the Selection listener is called by hand.
		for (int i = 0; i < params.getItemCount(); i++)
			if (params.getItem(i).getText(1).equals(param))
				params.setSelection(i);
		params.notifyListeners(SWT.Selection, new Event());
		// Queued before the click on Dependency..., which blocks in the dependency dialog's loop.
		// The first Combo there is the parameter depended on.
		whenOpen("Set dependency", dd -> {
			Combo dependsOn = combos(dd, new ArrayList<>()).get(0);
			dependsOn.select(dependsOn.indexOf("x"));
			// select sends no event either, so the combo's listener is called by hand.
			dependsOn.notifyListeners(SWT.Selection, new Event());
			click(dd.getDefaultButton());
		});
		click(pp, "valueText", "Dependency...");
	}

	/**
	 * Runs the answer once a dialog with this title is open.
	 */
	static void whenOpen(String title, Consumer<Shell> answer) {
		// Looks through the shells on each pass of the event loop and requeues itself until a
		// visible shell with exactly this title exists; the answer then runs once, on the UI
		// thread. If no such dialog ever opens, it keeps requeueing for as long as the loop runs.
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (title.equals(s.getText()) && s.isVisible()) {
						answer.accept(s);
						return;
					}
				display.asyncExec(this);
			}
		});
	}

	/**
	 * Buttons are matched among the siblings of the named field, which tells apart the several
	 * buttons labelled "Add". With no match, an AssertionError naming the label fails the test.
	 */
	static void click(ProcessProperties pp, String nextTo, String text) throws Exception {
		for (Control c : ((Control) field(pp, nextTo)).getParent().getChildren())
			if (c instanceof Button && ((Button) c).getText().equals(text)) {
				click((Button) c);
				return;
			}
		throw new AssertionError(text);
	}

	public static void click(Button button) {
		// Calls the Selection listeners directly, as a user click would; the button's enabled
		// state is not checked.
		button.notifyListeners(SWT.Selection, new Event());
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the runtime class itself, so the field must be declared
		// there and not in a superclass. setAccessible opens private fields.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Collects the Text fields depth first in child order, which is the order of creation, so in
	 * Fill they come out as min, max and step.
	 */
	static List<Text> texts(Composite c, List<Text> found) {
		for (Control child : c.getChildren()) {
			if (child instanceof Text)
				found.add((Text) child);
			if (child instanceof Composite)
				texts((Composite) child, found);
		}
		return found;
	}

	/**
	 * In SWT, Combo is itself a Composite, so the else keeps the search from descending into a
	 * Combo it has found.
	 */
	static List<Combo> combos(Composite c, List<Combo> found) {
		for (Control child : c.getChildren()) {
			if (child instanceof Combo)
				found.add((Combo) child);
			else if (child instanceof Composite)
				combos((Composite) child, found);
		}
		return found;
	}

	/**
	 * The values in list order, for comparison with the expected strings.
	 */
	static List<String> texts(List<AllowedValue> values) {
		List<String> result = new ArrayList<>();
		for (AllowedValue av : values)
			result.add(av.getValue());
		return result;
	}

	/**
	 * Looks up each id within the given process and keeps the order of the ids; for a dependency,
	 * ["1", "1"] is its min and max.
	 */
	static List<String> texts(ArrayList<Integer> ids, int process) {
		List<String> result = new ArrayList<>();
		for (Integer id : ids)
			result.add(AllowedValue.get(id, process).getValue());
		return result;
	}
}
