package unnamed;

import java.io.IOException;
import java.util.HashMap;

/**
 * This program has one or more parameters and produces one or more outputValues.
 */
public class SimpleProgram {
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// load parameters values from parameters.xml
	    try {
			// A failed load is only printed, and execution continues to the parameter reads.
			common.UFioHandler.loadParamValuesFromXML(args);
		} catch (Exception e) {
			e.printStackTrace();
		}  
	    
	    // get parameters from file
	    double x = Double.parseDouble(common.UFioHandler.getParameterValue("x"));
	    double y = Double.parseDouble(common.UFioHandler.getParameterValue("y"));
	    
	    // Now perform computation of the objective function
	    double result = compute(x, y);
	    
	    // give result
	    try {
	    	HashMap<String, Double> objFctNameValuePairs = new HashMap<String, Double>();
	    	// The result is stored under the name "outputValue".
	    	objFctNameValuePairs.put("outputValue", result);
	    	common.UFioHandler.storeResults(objFctNameValuePairs, null);
		} catch (IOException e) {
			e.printStackTrace();
		}  		
	}

	/**
	 * Sum of two normal-distribution-shaped terms, one for x and one for y.
	 */
	private static double compute (double x, double y){
		// The terms peak at x = 0.7 and y = 0.3; the smaller sigma makes the x peak narrower and
		// taller.
		double mux = 0.7;
		double sigmx = 0.1;
		double muy = 0.3;
		double sigmy = 0.25;
		
		double result = 0;
		
		// Each term peaks at 0.5 / (sigma * sqrt(6)): about 2.041 for x and 0.816 for y, so the
		// sum reaches about 2.857 at (0.7, 0.3).
		result += (0.5 / (sigmx * Math.sqrt(6))) * Math.exp(-0.5 * ((x-mux)/sigmx) * ((x-mux)/sigmx));
		result += (0.5 / (sigmy * Math.sqrt(6))) * Math.exp(-0.5 * ((y-muy)/sigmy) * ((y-muy)/sigmy));
		
		return result;
	}
}
