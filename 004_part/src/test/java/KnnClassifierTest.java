/*
 * Runs KnnClassifier's main on an XML parameter file that names the data folder, the data set, k,
 * the folds and the seed, along with the result file path. On iris it checks the stored train
 * time, test time and accuracy lines; with a missing data set it checks that the run throws and
 * writes no result file.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnnClassifierTest {

	@TempDir
	Path dir;

	@Test
	void crossValidatesAnArffDataSetAndStoresAccuracyAndTimes() throws Exception {
		try (InputStream iris = getClass().getResourceAsStream("/weka/gui/beans/templates/iris.arff")) {
			Files.copy(iris, dir.resolve("iris.arff"));
		}
		Path result = dir.resolve("wf_knn_1_result.csv");
		// The result path goes in resultFilePrefix, and dataPath ends with a slash so the data set
		// name can be appended to it.
		Path xml = Files.writeString(dir.resolve("params.xml"), "<parameter><prevJobResult></prevJobResult><resultFilePrefix>" + result
				+ "</resultFilePrefix><dataPath>" + dir + "/</dataPath><dataSet>iris.arff</dataSet><k>3</k><folds>10</folds><randomSeed>1</randomSeed></parameter>");

		KnnClassifier.main(new String[] { xml.toString() });

		String stored = Files.readString(result);
		assertTrue(stored.contains("@result;trainTime;") && stored.contains("@result;testTime;"), stored);
		// The first @result;accuracy; line, split on semicolons, holds the value in its third
		// field.
		double accuracy = Double.parseDouble(stored.lines().filter(l -> l.startsWith("@result;accuracy;")).findFirst().get().split(";")[2]);
		assertTrue(accuracy > 0.9 && accuracy <= 1.0, stored);
	}

	@Test
	void aMissingDataSetFailsTheRunAndStoresNoResults() throws Exception {
		Path result = dir.resolve("wf_knn_2_result.csv");
		Path xml = Files.writeString(dir.resolve("missing.xml"), "<parameter><prevJobResult></prevJobResult><resultFilePrefix>" + result
				+ "</resultFilePrefix><dataPath>" + dir + "/</dataPath><dataSet>missing.arff</dataSet><k>3</k><folds>10</folds><randomSeed>1</randomSeed></parameter>");

		assertThrows(RuntimeException.class, () -> KnnClassifier.main(new String[] { xml.toString() }));
		// The failure comes before anything is stored, so no partial result file is left.
		assertFalse(Files.exists(result));
	}
}
