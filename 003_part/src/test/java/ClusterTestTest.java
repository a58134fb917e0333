/*
 * Runs ClusterTest's main with a temp folder and checks the exact line it writes to
 * testJobResult.csv in that folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterTestTest {

	@TempDir
	Path dir;

	@Test
	void writesTestJobResultIntoTheGivenFolder() throws Exception {
		ClusterTest.main(new String[] { dir.toString() });

		assertEquals("@result: Yay it works\n", Files.readString(dir.resolve("testJobResult.csv")));
	}
}
