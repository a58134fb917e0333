package uf.core.jobManagement;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is used for parsing result files
 * 
 *
 */
public class ResultsParser {

	/**
	 * Parses the given result file for results and returns them as HashMap
	 */
	
	public static HashMap<String, String> parseResults(String filename) {
		HashMap<String, String> results = new HashMap<String, String>();
		String value = "";
		String fctName = "";
		results.clear();
		value = "";
		fctName = "";

		try {
			ArrayList<String> all = new ArrayList<String>();

			String strLine = "";
			FileInputStream fstream = new FileInputStream(filename);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while ((strLine = br.readLine()) != null) {
				all.add(strLine);
			}

			for (int i = 0; i < all.size(); i++) {

				// Only lines starting with "@result" count. Fields are split on ';', so
				// "@result;f1;0,25" stores key "f1" with value "0.25".
				if (all.get(i).startsWith("@result")) {

					fctName = getFctName(all.get(i));
					value = getValue(all.get(i));
					// A later line with the same function name overwrites the earlier value.
					results.put(fctName, value);
				}
			}
			in.close();
		} catch (Exception e) {
			// Catch exception if any
			e.printStackTrace();
			System.err.println("Error: " + e.getMessage());
		}
		// On any error the message is printed and the results gathered so far are returned. Errors
		// include a missing file or a result line with fewer than three fields.
		return results;
	}

	/**
	 * Retrieves the value string from a result line
	 */	
	public static String getValue(String line) {
		String temp = "";
		String[] parts = line.split(";");
		temp = parts[2];
		// Every comma becomes a point, so a decimal comma reads as a decimal point.
		temp = temp.replace(",", ".");
		return temp;
	}

	
	/**
	 * Retrieves the function name from a result line
	 */	
	public static String getFctName(String line) {
		String temp = "";
		String[] parts = line.split(";");
		temp = parts[1];

		temp = temp.replace(",", ".");
		return temp;
	}

}
