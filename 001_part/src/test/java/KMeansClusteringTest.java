import static org.junit.jupiter.api.Assertions.assertEquals;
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
		try (InputStream iris = getClass().getResourceAsStream("/weka/gui/beans/templates/iris.arff")) {
			Files.copy(iris, dir.resolve("iris.arff"));
		}
		Path result = dir.resolve("wf_kmeans_1_result.csv");
		Path xml = Files.writeString(dir.resolve("params.xml"), "<parameter><prevJobResult></prevJobResult><resultFilePrefix>"
				+ result + "</resultFilePrefix><dataPath>" + dir + "/</dataPath><dataSet>iris.arff</dataSet><k>3</k></parameter>");

		KMeansClustering.main(new String[] { xml.toString() });

		String stored = Files.readString(result);
		for (String objective : new String[] { "td", "precision", "recall", "f1" }) {
			assertTrue(stored.contains("@result;" + objective + ";"), stored);
		}
		assertEquals(4, stored.lines().count());
	}
}
