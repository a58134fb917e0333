package SimpleProgram;

import common.UFioHandler;

import java.io.IOException;
import java.util.HashMap;

public class SimpleProgram_2 {
	
	/**
	 * We want to impact the reliability by two variables x and y. Each of them follows a normal distribution.
	 * The joint pdf for both of them is the sum of two uncorrelated normal distributions:
	 * 
	 * f_{x,y}(x,y) = f_x(x)+f_y(y)
	 * 
	 * with the means x*=0.7 and y*=0.3.
	 */
	
	public static void main(String args[]) {
				
		try {
			// A load failure is only printed, and the parameters are still read below.
			UFioHandler.loadParamValuesFromXML(args);			
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		double x = Double.parseDouble(UFioHandler.getParameterValue("x"));
		double y = Double.parseDouble(UFioHandler.getParameterValue("y"));
		
		double result = compute(x, y);
		
		try {
	    	HashMap<String, Double> objFctNameValuePairs = new HashMap<String, Double>();
	    	objFctNameValuePairs.put("outputValue", result);
	    	UFioHandler.storeResults(objFctNameValuePairs, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private static double compute (double x, double y) {
		double mux = 0.7;
		double sigmx = 0.1;
		double muy = 0.3;
		double sigmy = 0.25;
		
		double result = 0;
		// Each term peaks at its mean and is weighted by 0.5; at x=0.7 this one is
		// 0.5/(0.1*sqrt(6)) ≈ 2.04.
		result +=  0.5 / (sigmx * Math.sqrt(6.0)) * Math.exp (- 0.5 * ((x - mux) / sigmx) * ((x - mux) / sigmx));
		// At y=0.3 this adds ≈ 0.82, so the largest result is about 2.86.
		result += 0.5 / (sigmy * Math.sqrt(6.0)) * Math.exp (- 0.5 * ((y - muy) / sigmy) * ((y - muy) / sigmy));

		return result;
	}

}
