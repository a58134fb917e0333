/*
 * Runs the data generator and then QuaviLin, each in a JVM of its own through ProgramRun. The
 * generator's result file becomes QuaviLin's previous job result, and the test checks the figures
 * QuaviLin stores.
 */
package DataGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.ProgramRun;

class DataHandOverTest {

	@TempDir
	Path dir;

	@Test
	void quaviLinComputesFromTheDataThatTheGeneratorHandsOn() throws Exception {
		Path z1Result = dir.resolve("wf_Z1_1_result.csv");
		ProgramRun.run("DataGenerator.Z1_DataGenerator",
				ProgramRun.parameters(dir, "", z1Result, "dbSize", "1000", "dimensions", "4", "classes", "2").toString());
		// The generator's file holds one result line, then an empty line, then the data section.
		// This exact text is what QuaviLin is given as its input below.
		assertEquals("@result;complexity;4.5643481915\n\n@data\n3.0;4;2", Files.readString(z1Result));

		Path z2Result = dir.resolve("wf_Z2_1_result.csv");
		ProgramRun.run("QuaviLin.Z2_QuaviLin", ProgramRun.parameters(dir, z1Result.toString(), z2Result, "initialization", "none", "heuristic",
				"none", "k", "2").toString());

		String stored = Files.readString(z2Result);
		assertTrue(stored.contains("@result;space;0.7200000000"), stored);
		assertTrue(stored.contains("@result;precision;0.8363636364"), stored);
		assertTrue(stored.contains("@result;runtime;0.1500000000"), stored);
	}
}
