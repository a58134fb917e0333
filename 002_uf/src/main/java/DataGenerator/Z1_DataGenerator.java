package DataGenerator;

import common.UFioHandler;

import java.io.IOException;
import java.util.HashMap;

/**
 * This is an example data generator
 * 
 * It reads the parameters dbSize, dimensions and classes from the parameter.xml, computes a complexity value
 * and hands the data on to the following program
 */

public class Z1_DataGenerator {
	
	/**
	 * The three fields are parsed from parameter.xml. The values are not range-checked.
	 */
	private static int dbSize;
	private static int dimensions;
	private static int classes;

	public static void main(String[] args) {
		try {
			UFioHandler.loadParamValuesFromXML(args);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// If a parameter is missing, the getter returns null and parseInt throws
		// NumberFormatException.
		dbSize = Integer.parseInt(UFioHandler.getParameterValue("dbSize"));
		dimensions = Integer.parseInt(UFioHandler.getParameterValue("dimensions"));
		classes = Integer.parseInt(UFioHandler.getParameterValue("classes"));
		
		// This string is split on ';' by the next program in this order. For example, dbSize 1000,
		// dimensions 4 and classes 2 give "3.0;4;2".
		String data = Math.log10(dbSize) + ";" + dimensions + ";" + classes;
		// With the numbers above this is ln(3*4*4*2) = ln(96), about 4.56. A dbSize of 1 makes the
		// product 0 and the result -Infinity.
		double complexity = Math.log(Math.log10(dbSize)*dimensions*dimensions*classes);
		
		try {
			HashMap<String, Double> objFctNameValuePairs = new HashMap<>();
			objFctNameValuePairs.put("complexity", complexity);
			UFioHandler.storeResults(objFctNameValuePairs, data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
