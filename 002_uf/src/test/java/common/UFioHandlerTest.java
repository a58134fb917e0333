/*
 * Checks how UFioHandler reads a parameters XML. The file path arrives split at a space into two
 * arguments, names match without regard to case, the last repeated element wins and a missing name
 * gives null.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UFioHandlerTest {

	@TempDir
	Path dir;

	@Test
	void readsTheLastOfRepeatedParametersAndNullForMissingOnes() throws Exception {
		Path xml = Files.writeString(dir.resolve("with space.xml"),
				"<parameter><prevJobResult></prevJobResult><Alpha>1</Alpha><beta>b</beta><alpha>3</alpha></parameter>");

		// a path with a space arrives split into two arguments
		UFioHandler.loadParamValuesFromXML(xml.toString().split(" "));

		// Alpha and alpha count as one name, so the later value 3 replaces 1.
		assertEquals("3", UFioHandler.getParameterValue("ALPHA"));
		assertEquals("b", UFioHandler.getParameterValue("beta"));
		assertNull(UFioHandler.getParameterValue("gamma"));
	}
}
