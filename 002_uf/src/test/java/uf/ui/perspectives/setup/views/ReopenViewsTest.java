package uf.ui.perspectives.setup.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.find;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.values;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.setup.SetupState;

/**
 * The filter views of the Setup perspective closed while the setup state goes on, and opened
 * again: a program p after a program a, with p's param c showing one of its two values.
 */
class ReopenViewsTest {

	@TempDir
	static Path dir;

	/** The Parameterization Filter, the Execution view, OwnParams and PrevParams. */
	static List<ViewPart> open(Shell shell) {
		List<ViewPart> views = List.of(new ParameterizationFilter(), new ParameterSettingsOverview(), new ParamsOwn(), new ParamsPrev());
		for (ViewPart view : views)
			view.createPartControl(new Composite(shell, SWT.NONE));
		return views;
	}

	/** As the workbench closes a view: the part, then its widgets. */
	static void close(List<ViewPart> views, Shell shell) {
		for (ViewPart view : views)
			view.dispose();
		shell.dispose();
	}

	@Test
	void closedViewsHearNoMoreOfTheSetupAndOpenAgainWithTheSelection() throws Exception {
		TestDatabase.connect(dir);
		Process a = ParamsPrevTest.program("a", "u");
		Process p = ParameterizationFilterTest.program("p");
		Param c = Process.selectParams(p.getId(), new ArrayList<>()).get(0);
		FilterValues cValues = FilterValues.SelectByFilterIdAndParamId(p.getId(), 1, c.getId(), new FilterValues());
		cValues.setAv_id_list(new ArrayList<>(List.of(values(c).get(0).getId())));
		cValues.save();
		Workflow wf = ParamsPrevTest.graph("chain", a, p);
		SetupState.getInstance().selectProcess(p, wf);
		Shell first = ParameterizationFilterTest.shell();
		close(open(first), first);

		SetupState.getInstance().selectProcess(a, wf);
		SetupState.getInstance().selectProcess(p, wf);

		Shell second = ParameterizationFilterTest.shell();
		List<ViewPart> views = open(second);
		try {
			Composite own = (Composite) second.getChildren()[2];
			Composite prev = (Composite) second.getChildren()[3];
			assertEquals(List.of("u"), ParamsPrevTest.params(prev));
			Table values = find(own, Table.class).get(1);
			assertEquals(List.of("a"), ParamsOwnTest.checked(values));
			// Use? with some values checked unchecks them all the first time
			values.getColumn(0).notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of(), ParamsOwnTest.checked(values));
		} finally {
			for (ViewPart view : views)
				SetupState.getInstance().deleteObserver((Observer) view);
			second.dispose();
		}
	}
}
