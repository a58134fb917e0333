/*
 * Runs SimpleProgram_2 on a parameter XML with an empty prevJobResult, x 0.7 and y 0.3. It checks
 * that the file named by resultFilePrefix then holds exactly one line.
 */
package SimpleProgram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleProgram_2Test {

	@TempDir
	Path dir;

	@Test
	void storesOutputValueOfXAndYAtItsOptimum() throws Exception {
		Path result = dir.resolve("wf_simple_1_result.csv");
		// The prefix is the full path of the result file, and the assertion reads exactly that
		// path.
		Path xml = Files.writeString(dir.resolve("params.xml"), "<parameter><prevJobResult></prevJobResult><resultFilePrefix>" + result
				+ "</resultFilePrefix><x>0.7</x><y>0.3</y></parameter>");

		SimpleProgram_2.main(new String[] { xml.toString() });

		assertEquals("@result;outputValue;2.8577380332\n", Files.readString(result));
	}
}
