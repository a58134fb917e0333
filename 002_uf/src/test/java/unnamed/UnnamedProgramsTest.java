package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.ProgramRun;

class UnnamedProgramsTest {

	@TempDir
	Path dir;

	@Test
	void simpleProgramStoresOutputValue() throws Exception {
		Path result = dir.resolve("wf_simple_1_result.csv");
		ProgramRun.run("unnamed.SimpleProgram", ProgramRun.parameters(dir, "", result, "x", "0.7", "y", "0.3").toString());

		assertEquals("@result;outputValue;2.8577380332\n", Files.readString(result));
	}

	@Test
	void kMeansClusteringPrintsItsClustersAndMetrics() throws Exception {
		String output = ProgramRun.run("unnamed.KMeansClustering", iris(), "iris", "3");

		assertTrue(output.contains("Clusters:") && output.contains("F1 based on trusted positives"), output);
		assertFalse(output.contains("orin"), output);
	}

	@Test
	void knnClassifierPrintsItsAccuracy() throws Exception {
		String output = ProgramRun.run("unnamed.KnnClassifier", iris(), "iris", "3");

		assertTrue(output.contains("Accuracy: ") && !output.contains("Accuracy: 0.0%"), output);
	}

	private String iris() throws Exception {
		try (InputStream iris = getClass().getResourceAsStream("/weka/gui/beans/templates/iris.arff")) {
			Files.copy(iris, dir.resolve("iris.arff"));
		}
		return dir + "/";
	}
}
