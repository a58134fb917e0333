/*
 * Tests the database entities on a new SQLite file. The @BeforeAll method saves one process with a
 * continuous param x and three allowed values, and the tests read these back, build x's filter,
 * sort values and results, and relate workflows to the process. process, x and valueIds are static
 * and filled once, so every test shares them. Rows a test saves stay in the same file for the
 * tests after it.
 */
package uf.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.database.entities.comparators.AllowedValuePrioComparator;
import uf.core.database.entities.comparators.AllowedValueValueComparator;
import uf.ui.perspectives.explore.views.ExploreViewsTest;
import uf.ui.perspectives.setup.views.ParamsOwn;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

class EntitiesTest {

	@TempDir
	static Path dir;

	static Process process;
	static Param x;
	/**
	 * Ids of the values 0.1, 0.7 and 0.9 in the order they were saved. The filter test compares
	 * stored lists against this order.
	 */
	static ArrayList<Integer> valueIds = new ArrayList<>();

	@BeforeAll
	static void saveAProcessWithAParamAndItsValues() throws Exception {
		// Must come first, since every save below goes to the database this connects.
		TestDatabase.connect(dir);
		process = new Process();
		process.setName("simple");
		process.setExecutable("/tmp/simple.jar");
		process.setResultPath("/tmp/simple");
		process.setCategory("examples");
		process.setVersion("0");
		process.save();

		x = new Param();
		x.setParam_name("x");
		x.setProcess_id(process.getId());
		x.setType(Param.PARAM_TYPE_CONTINUOUS);
		x.setPriority(1);
		x.setDefaultValueId(-1);
		x.save();
		for (String value : new String[] { "0.1", "0.7", "0.9" }) {
			AllowedValue av = new AllowedValue();
			av.setParam_id(x.getId());
			av.setProcess_id(process.getId());
			av.setPriority(1);
			av.setValue(value);
			av.save();
			valueIds.add(av.getId());
		}
	}

	@Test
	void aProcessSavedWithParamsAndValuesReadsBackTheSame() {
		Process read = Process.get(process.getId());
		assertEquals("simple", read.getName());
		assertEquals("/tmp/simple.jar", read.getExecutable());
		assertEquals(List.of("examples"), Process.selectCategories(new ArrayList<>()));

		ArrayList<Param> params = Process.selectParams(process.getId(), new ArrayList<>());
		assertEquals(1, params.size());
		assertEquals("x", params.get(0).getParam_name());
		ArrayList<String> values = new ArrayList<>();
		for (AllowedValue av : Param.selectAllowedValues(x.getId(), process.getId(), new ArrayList<>()))
			values.add(av.getValue());
		// The saved order and the numeric order are the same here, so this check does not tell
		// them apart.
		assertEquals(List.of("0.1", "0.7", "0.9"), values);
	}

	@Test
	void aFilterKeepsItsSelectedValuesAsTextAndReadsThemBack() {
		// the process has no filter yet: initFilter makes "<name>_all" with every value of x
		x.initFilter();
		Filter all = Filter.selectFilterByName(process.getId(), "simple_all", new ArrayList<>()).get(0);
		FilterValues fv = FilterValues.SelectByFilterIdAndParamId(process.getId(), all.getId(), x.getId(), null);
		// The new filter starts with all three value ids, in saved order.
		assertEquals(valueIds, fv.getAv_id_list());

		FilterValues local = fv.getCopy();
		// getCopy gives the copy a list of its own, so removing from it leaves the original at
		// three entries.
		local.getAv_id_list().remove(0);
		assertEquals(3, fv.getAv_id_list().size());
		assertNotSame(fv.getAv_id_list(), local.getAv_id_list());

		// The third id now comes before the first, so the stored text shows whether this order is
		// kept.
		fv.setAv_id_list(new ArrayList<>(List.of(valueIds.get(2), valueIds.get(0))));
		fv.save();
		DatabaseResult row = Database.query("SELECT av_id_list FROM p" + process.getId() + "_filter_values");
		row.next();
		// Ids are joined by semicolons. For example, ids 3 and 1 give "3;1".
		assertEquals(valueIds.get(2) + ";" + valueIds.get(0), row.getString("av_id_list"));
		// save reloads the row: the list is the one parsed from that text
		assertEquals(List.of(valueIds.get(2), valueIds.get(0)), fv.getAv_id_list());
	}

	@Test
	void queriesWithNoRowGiveNull() {
		// 999 is used as an id no saved filter has, so both lookups find no row.
		assertNull(FilterValues.SelectByFilterIdAndParamId(process.getId(), 999, x.getId(), null));
		assertNull(Filter.get(999, process.getId()));
		// A name with no filter gives an empty list, not null.
		assertEquals(0, Filter.selectFilterByName(process.getId(), "none", new ArrayList<>()).size());
	}

	/** A categorical param with numbers and a text among its values: numbers by size, text by text. */
	@Test
	void numbersAndTextsAmongAParamsValuesSortInEveryOrder() {
		// A process and param of their own, made with the helpers of the UI tests.
		Process modes = ConnectionValidityTest.process("modes");
		Param mode = ExploreViewsTest.param(modes, "mode", Param.PARAM_TYPE_CATEGORICAL, "auto", "10", "9");
		ArrayList<AllowedValue> values = Param.selectAllowedValues(mode.getId(), modes.getId(), new ArrayList<>());

		// 9 before 10 shows that numbers compare by size, since as text "10" would come first. The
		// text auto sorts after the numbers.
		Collections.sort(values);
		assertEquals("[9, 10, auto]", values.toString());
		// Reversed first, so a sort that left the list as it was would fail the next check.
		Collections.reverse(values);
		Collections.sort(values, new AllowedValuePrioComparator());
		assertEquals("[9, 10, auto]", values.toString());
		// The value comparator follows the static direction in ParamsOwn, so the direction is set
		// before each sort. Down gives the exact reverse of up.
		ParamsOwn.valueSortingDirection = ParamsOwn.VALUE_SORTING_DOWN;
		Collections.sort(values, new AllowedValueValueComparator());
		assertEquals("[auto, 10, 9]", values.toString());
		// Setting up last also leaves the shared static at up for any later code.
		ParamsOwn.valueSortingDirection = ParamsOwn.VALUE_SORTING_UP;
		Collections.sort(values, new AllowedValueValueComparator());
		assertEquals("[9, 10, auto]", values.toString());
	}

	/** Results in reverse order of their values; one without a value comes first, whichever side it is on. */
	@Test
	void aResultWithoutValueSortsFirst() {
		Job job = new Job();
		job.setProcessId(process.getId());
		job.setPrevProc(-1);
		job.setPrevJob(-1);
		job.setResultPath("/tmp/simple/1_simple_1_result.csv");
		job.setStatus(Job.STATUS_FINISHED);
		job.setHashValue("1");
		job.setClusterID(-1);
		job.setProcessVersion("0");
		job.save();
		// The value-less result is saved between the two numbers, so its place after sorting comes
		// from the comparison, not from the order of saving.
		for (String value : new String[] { "0.5", null, "0.9" }) {
			Result result = new Result();
			result.setProcessId(process.getId());
			result.setJob(job);
			result.setObjective_id(1);
			result.setValue(value);
			result.save();
		}
		ArrayList<Result> results = Job.selectResults(job.getId(), process.getId(), new ArrayList<Result>());

		Collections.sort(results);

		ArrayList<String> values = new ArrayList<>();
		for (Result result : results)
			values.add(result.getValue());
		// Descending by value, 0.9 before 0.5, with the result without a value first.
		assertEquals(Arrays.asList(null, "0.9", "0.5"), values);
	}

	@Test
	void theProcessesCommonToTheSelectedWorkflowsLeaveTheSelectionAsItIs() {
		// Two opened workflows, each with the same process placed in it.
		ArrayList<Workflow> selected = new ArrayList<>();
		for (String name : new String[] { "first", "second" }) {
			Workflow wf = new Workflow();
			wf.setName(name);
			wf.setOpened(true);
			wf.save();
			ConnectionValidityTest.place(wf, process, -1, -1);
			selected.add(wf);
		}

		// The process is in both workflows and is the only process common to them. The check after
		// it shows that the call leaves both workflows in the selection.
		assertEquals(List.of(process), DB.getCommonProcesses(selected));
		assertEquals(2, selected.size());
	}
}
