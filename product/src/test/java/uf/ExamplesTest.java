/*
 * Sets up a product folder under the working directory, once for all tests, and the tests then
 * depend on that state. The setup copies the built samplePrograms.zip and example database into
 * plugins/UF_1.0.0 and writes an empty settings.xml. It then starts the Activator with proxy OSGi
 * objects that resolve entries in that folder, loads the options and finishes the StartupWizard
 * with the examples chosen. One test checks where example processes 1 to 5 point. The other builds
 * a single-process workflow for an example, runs one job locally and checks its status and result
 * count.
 */
package uf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.PreparedJob;
import uf.core.jobManagement.heuristics.Common;
import uf.core.util.Options;
import uf.ui.dialogs.startupWizard.StartupWizard;
import uf.ui.perspectives.setup.SetupState;

/**
 * The first run with examples on the built samplePrograms.zip and example database, in a product
 * folder of its own (the working directory), as the start script runs the program.
 */
class ExamplesTest {

	static Path bundle = Path.of("plugins", "UF_1.0.0").toAbsolutePath();

	@BeforeAll
	static void chooseTheExamplesInTheStartupWizard() throws Exception {
		// Creates the default SWT display on the test thread before any UI class, such as the
		// wizard, is built.
		Display.getDefault();
		// The built files come from ../product/plugins/UF_1.0.0, while the bundle copy lies under
		// the working directory itself.
		Path built = Path.of("..", "product", "plugins", "UF_1.0.0");
		Files.createDirectories(bundle);
		// REPLACE_EXISTING lets a repeated run overwrite the copies left by an earlier one.
		for (String file : new String[] { "samplePrograms.zip", "UltimateFrameworkSqliteExamples.db" })
			Files.copy(built.resolve(file), bundle.resolve(file), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(bundle.resolve("settings.xml"), "<settings></settings>");
		startBundle(bundle.toFile());
		Options.loadXML(bundle.resolve("settings.xml").toString());

		StartupWizard wizard = new StartupWizard();
		// The examples are chosen through the wizard's dialog settings, which are set before
		// performFinish runs.
		wizard.getDialogSettings().put("useExamples", true);
		wizard.performFinish();
	}

	@Test
	void everyExampleProgramPointsIntoTheExtractedSamplePrograms() {
		String samples = bundle.resolve("samplePrograms").toString();
		// For a process named N, the executable must be samplePrograms/N.jar and exist as a file,
		// and the result path must be samplePrograms/N.
		for (int processId = 1; processId <= 5; processId++) {
			Process process = Process.get(processId);
			assertEquals(samples + File.separator + process.getName() + ".jar", process.getExecutable());
			assertTrue(new File(process.getExecutable()).isFile());
			assertEquals(samples + File.separator + process.getName(), process.getResultPath());
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 4, 5 })
	void aJobOfAnExampleProgramEndsFinishedWithItsResults(int processId) {
		Process process = Process.get(processId);
		// the program graph of the process, as the graph editor makes it on a drop
		Workflow wf = new Workflow();
		wf.setName(process.getName());
		wf.setOpened(true);
		wf.save();
		WfToProcess wtp = new WfToProcess();
		wtp.setWf_id(wf.getId());
		wtp.setProcess_id(process.getId());
		wtp.setX_coord(0);
		wtp.setY_coord(0);
		// A previous and next process of -1 leave this process alone in its workflow.
		wtp.setPrevious_process_id(-1);
		wtp.setNext_process_id(-1);
		wtp.setFilter_id(1);
		wtp.save();
		// The process is selected first, because getParamsForSelectedProcess reads the selection.
		SetupState.getInstance().selectProcess(process, wf);

		// the first allowed value of each param
		PreparedJob prepared = new PreparedJob();
		prepared.setPrevJob(-1);
		prepared.setPrevProcess(-1);
		for (Param param : SetupState.getInstance().getParamsForSelectedProcess())
			prepared.addParamToValue(param, Param.selectAllowedValues(param.getId(), processId, new ArrayList<AllowedValue>()).get(0));
		// The hash value is set after all params have their values and before the job is sent.
		Common.setHashValue(prepared);
		// One prepared job goes in, and the first returned Job is checked.
		Job job = Common.sendJobLocally(null, List.of(prepared)).get(0);

		assertEquals("FINISHED", job.getStatus());
		// Each objective of the process must yield exactly one stored result for the job.
		assertEquals(Process.selectObjectives(processId).size(), Job.selectResults(job.getId(), processId, new ArrayList<>()).size());
	}

	/** The bundle UF as the framework would hand it to its activator: its files lie in dir. */
	static void startBundle(File dir) throws Exception {
		// getEntry gives a file URL under dir, or null when the file is missing. hashCode and
		// equals make the proxy usable in hash collections, and any other method returns null.
		InvocationHandler bundle = (proxy, method, args) -> switch (method.getName()) {
			case "getEntry" -> new File(dir, (String) args[0]).exists() ? new File(dir, (String) args[0]).toURI().toURL() : null;
			case "getSymbolicName" -> "UF";
			case "hashCode" -> 0;
			case "equals" -> proxy == args[0];
			default -> null;
		};
		Bundle uf = (Bundle) Proxy.newProxyInstance(ExamplesTest.class.getClassLoader(), new Class[] { Bundle.class }, bundle);
		// The context answers only getBundle, returning the UF proxy, and returns null for every
		// other call.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(ExamplesTest.class.getClassLoader(),
				new Class[] { BundleContext.class }, (proxy, method, args) -> method.getName().equals("getBundle") ? uf : null);
		new Activator().start(context);
	}
}
