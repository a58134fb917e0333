package common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an example program's main in a JVM of its own, as the UF does: UFioHandler keeps its state
 * in statics and stores results only once per run.
 */
public class ProgramRun {

	public static String run(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	/** Writes the parameters XML the way ParameterXML does: root, prevJobResult, resultFilePrefix, one element a parameter. */
	public static Path parameters(Path dir, String prevJobResult, Path resultFile, String... nameValuePairs) throws Exception {
		StringBuilder xml = new StringBuilder("<parameter><prevJobResult>" + prevJobResult + "</prevJobResult><resultFilePrefix>" + resultFile
				+ "</resultFilePrefix>");
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			xml.append('<').append(nameValuePairs[i]).append('>').append(nameValuePairs[i + 1]).append("</").append(nameValuePairs[i]).append('>');
		}
		return Files.writeString(Files.createTempFile(dir, "params", ".xml"), xml.append("</parameter>"));
	}
}
