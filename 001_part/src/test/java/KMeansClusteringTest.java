/*
 * Runs KMeansClustering.main end to end, each time on a parameters XML written into a JUnit
 * temporary directory. The first test copies iris.arff from the classpath and asks for k = 3. It
 * then expects the result file to hold exactly one "@result;<objective>;" line for each of four
 * objectives. The second test names a data set that does not exist and expects a RuntimeException
 * with no result file left behind.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KMeansClusteringTest {

	@TempDir
	Path dir;

	@Test
	void clustersAnArffDataSetAndStoresItsObjectivesUnderTheUfResultFile() throws Exception {
		// try-with-resources closes the classpath stream once the copy into the temporary
		// directory is done.
		try (InputStream iris = getClass().getResourceAsStream("/weka/gui/beans/templates/iris.arff")) {
			Files.copy(iris, dir.resolve("iris.arff"));
		}
		Path result = dir.resolve("wf_kmeans_1_result.csv");
		// resultFilePrefix holds the full result path, and the test reads the stored objectives
		// back from exactly that path.
		Path xml = Files.writeString(dir.resolve("params.xml"), "<parameter><prevJobResult></prevJobResult><resultFilePrefix>"
				+ result + "</resultFilePrefix><dataPath>" + dir + "/</dataPath><dataSet>iris.arff</dataSet><k>3</k></parameter>");

		KMeansClustering.main(new String[] { xml.toString() });

		String stored = Files.readString(result);
		for (String objective : new String[] { "td", "precision", "recall", "f1" }) {
			assertTrue(stored.contains("@result;" + objective + ";"), stored);
		}
		// Four lines, one per objective checked above, so nothing else is stored in the file.
		assertEquals(4, stored.lines().count());
		// clustered on the measurements alone, iris's versicolor and virginica overlap: the label is no feature
		double precision = Double.parseDouble(stored.lines().filter(l -> l.startsWith("@result;precision;")).findFirst().get().split(";")[2]);
		// split(";") on "@result;precision;<value>" gives three parts, so index 2 is the number;
		// it must lie strictly between 0.8 and 1.0.
		assertTrue(precision > 0.8 && precision < 1.0, stored);
	}

	@Test
	void aMissingDataSetFailsTheRunAndStoresNoResults() throws Exception {
		Path result = dir.resolve("wf_kmeans_2_result.csv");
		Path xml = Files.writeString(dir.resolve("missing.xml"), "<parameter><prevJobResult></prevJobResult><resultFilePrefix>"
				+ result + "</resultFilePrefix><dataPath>" + dir + "/</dataPath><dataSet>missing.arff</dataSet><k>3</k></parameter>");

		// The data set is named in the XML but never copied into the directory.
		assertThrows(RuntimeException.class, () -> KMeansClustering.main(new String[] { xml.toString() }));
		// The failed run must not have created the result file.
		assertFalse(Files.exists(result));
	}
}
