/*
 * Writes a one-line marker result to testJobResult.csv in the directory given as the first
 * argument, printing the stack trace of any failure.
 */
import java.io.File;
import java.io.FileWriter;

public class ClusterTest {
	
	private static final char OS_DELIMITER = ClusterTest.isLinux() ? '/' : '\\';
	
	public static void main(String[] args) {
		String resultPath = args[0];

		try {
			// A separator is added only when missing, so "/out" and "/out/" both give
			// "/out/testJobResult"; storeAnalysis then appends ".csv".
			resultPath = (resultPath.endsWith(Character.toString(OS_DELIMITER))) ? resultPath
					+ "testJobResult" : resultPath + OS_DELIMITER + "testJobResult";
			ClusterTest.storeAnalysis(resultPath, "Yay it works");
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private static void storeAnalysis(String fileName, String result) throws Exception{
		try {
			File myFile = new File(fileName + ".csv");
			FileWriter outputFile = new FileWriter(myFile);

			String line = "@result: " + result;

			outputFile.write(line + "\n");

			outputFile.flush();
			outputFile.close();
			System.out.println("Results stored to " + fileName);
		} catch (Exception e) {
			throw e;
		}
	}
	
	private static boolean isLinux(){
		// The whole name must equal "linux" after lowercasing; any other value selects a
		// backslash.
		return "linux".equals(System.getProperty("os.name").toLowerCase());
	}
}
