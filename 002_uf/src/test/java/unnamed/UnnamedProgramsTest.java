/*
 * Runs the example programs of package unnamed and checks their printed output or result file. The
 * clustering and classifier tests copy the iris data set from a classpath resource into the
 * per-test temp dir, sometimes altered, and pass that folder, a data set name and a number. The
 * printed helper reads numbers back out of the text output by their labels. Failing runs are
 * checked by calling main directly and expecting a RuntimeException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.ProgramRun;

class UnnamedProgramsTest {

	@TempDir
	Path dir;

	@Test
	void simpleProgramStoresOutputValue() throws Exception {
		Path result = dir.resolve("wf_simple_1_result.csv");
		// Builds the run's parameters from the temp dir, the result file and the named values x
		// and y, and passes them as one string.
		ProgramRun.run("unnamed.SimpleProgram", ProgramRun.parameters(dir, "", result, "x", "0.7", "y", "0.3").toString());

		assertEquals("@result;outputValue;2.8577380332\n", Files.readString(result));
	}

	@Test
	void kMeansClusteringPrintsItsClustersAndMetrics() throws Exception {
		String output = ProgramRun.run("unnamed.KMeansClustering", iris(), "iris", "3");

		assertTrue(output.contains("Clusters:") && output.contains("F1 based on trusted positives"), output);
		assertFalse(output.contains("orin"), output);
		// clustered on the measurements alone, iris's versicolor and virginica overlap: the label is no feature
		double accuracy = printed(output, "Accuracy: ");
		// Printed as a percentage, so the bounds are 80 and 100; precision below is a fraction
		// between 0.8 and 1.
		assertTrue(accuracy > 80 && accuracy < 100, output);
		double precision = printed(output, "Overall precision aggregate from tp is ");
		assertTrue(precision > 0.8 && precision < 1, output);
		// three clusters leave less squared error than one
		double difference = printed(output, "The difference between the full SSE and the sub-SSE is: ");
		assertTrue(difference > 0 && difference < printed(output, "The total sum of squared error for the full data set is "), output);
	}

	@Test
	void kMeansClusteringLabelsFewerClustersThanClasses() throws Exception {
		// setosa, the label of one of the two clusters, is the third of the class's values
		Path iris = Path.of(iris(), "iris.arff");
		// Declares the same three class values in reverse order, so setosa comes last in the
		// header.
		Files.writeString(iris, Files.readString(iris).replace("{Iris-setosa,Iris-versicolor,Iris-virginica}", "{Iris-virginica,Iris-versicolor,Iris-setosa}"));

		String output = ProgramRun.run("unnamed.KMeansClustering", dir + "/", "iris", "2");

		assertTrue(output.contains("Clusters:") && output.contains("F1 based on trusted positives"), output);
		assertFalse(output.contains("orin"), output);
	}

	@Test
	void kMeansClusteringFailsOnAMissingDataSet() {
		// Called in this JVM so that the exception reaches assertThrows.
		assertThrows(RuntimeException.class, () -> KMeansClustering.main(new String[] { dir + "/", "missing", "3" }));
	}

	@Test
	void knnClassifierPrintsItsAccuracy() throws Exception {
		String output = ProgramRun.run("unnamed.KnnClassifier", iris(), "iris", "3");

		assertTrue(output.contains("Accuracy: ") && !output.contains("Accuracy: 0.0%"), output);
	}

	@Test
	void knnClassifierTestsItsModelOnTheTestSplitOfASmallDataSet() throws Exception {
		// every other row of iris: 75 rows, a test split of 7
		List<String> lines = Files.readAllLines(Path.of(iris(), "iris.arff"));
		// Rows after the exact @DATA line are the data.
		int data = lines.indexOf("@DATA") + 1;
		for (int i = data; i < lines.size(); i++) {
			// Each removal shifts the next row into index i, which i++ then skips, so every other
			// data row stays, starting with the first.
			lines.remove(i);
		}
		Files.write(dir.resolve("half.arff"), lines);

		String output = ProgramRun.run("unnamed.KnnClassifier", dir + "/", "half", "3");

		assertTrue(output.contains("Accuracy: ") && !output.contains("Accuracy: 0.0%"), output);
	}

	@Test
	void knnClassifierFailsOnADataSetItCannotClassify() throws Exception {
		// Three rows whose last attribute is a string; the classifier's main is expected to throw
		// a RuntimeException.
		Files.writeString(dir.resolve("notes.arff"), "@relation notes\n@attribute x numeric\n@attribute note string\n@data\n1,a\n2,b\n3,c\n");

		assertThrows(RuntimeException.class, () -> KnnClassifier.main(new String[] { dir + "/", "notes", "3" }));
	}

	private static double printed(String output, String label) {
		// Matches the label, then the shortest run of non-space characters, an optional percent
		// sign and whitespace; "Accuracy: 96.0% " yields 96.0. A value at the very end with no
		// whitespace after it fails the assertion.
		Matcher number = Pattern.compile(Pattern.quote(label) + "(\\S+?)%?\\s").matcher(output);
		assertTrue(number.find(), output);
		return Double.parseDouble(number.group(1));
	}

	/**
	 * Copies the iris resource into the temp dir and returns the dir with a trailing slash;
	 * Files.copy fails if the target exists, so each test calls this at most once.
	 */
	private String iris() throws Exception {
		try (InputStream iris = getClass().getResourceAsStream("/weka/gui/beans/templates/iris.arff")) {
			Files.copy(iris, dir.resolve("iris.arff"));
		}
		return dir + "/";
	}
}
