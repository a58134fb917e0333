package QuaviLin;

import common.UFioHandler;

import java.io.IOException;
import java.util.HashMap;

/**
 * this is the most extreme overfitting algorithm ever
 * it also heavily demonstrates how to hand the Framework your data and use it again later
 *
 */
public class Z2_QuaviLin {
	
	private static String initialization;
	private static String heuristic;
	private static int k;

	public static void main(String[] args) {

		try {
			UFioHandler.loadParamValuesFromXML(args);
		} catch (Exception e1) {
			e1.printStackTrace();
		}	
		initialization = UFioHandler.getParameterValue("initialization");
		heuristic = UFioHandler.getParameterValue("heuristic");
		k = Integer.parseInt(UFioHandler.getParameterValue("k"));
		
		String previousData = UFioHandler.getPreceedingProgramData();
		// The fields are read in the order the generator writes them. If the preceding data is
		// empty, the first parse throws NumberFormatException.
		double logDbSize = Double.parseDouble(previousData.split(";")[0]);
		double dimensions = Double.parseDouble(previousData.split(";")[1]);
		double classes = Double.parseDouble(previousData.split(";")[2]);

		//prepare results with good values for overfitting algorithm
		double runtime = 1;
		double space = 1;
		double precision = 1;
		double recall = 1;
		
		//dimensionality weakens precision a bit (but not too much!)
		dimensions = Math.min(dimensions, 20);
		// The cap at 20 limits the loss to 0.4 for precision and 0.5 for recall. For example,
		// dimensions 4 give precision 0.92, recall 0.9, runtime 0.1 and space 0.08.
		precision -= dimensions/50.;
		recall -= dimensions/40.;
		runtime *= dimensions/40.;
		space *= dimensions/50.;
				
		//k increases precision (finds the best), but higher k also worsens recall (too many matches)
		k = Math.min(k, 20);
		precision *= k/2.;
		// Recall falls with k. k=4 gives 1/1.2, and the cap at k=20 halves recall at most.
		recall *= 1/(1+ k/20.);
		runtime *= k/4.;

		//db size increases runtime and space quadratially, but not precision nor recall
		runtime *= logDbSize;
		// Space grows with the square of log10(dbSize). A value of 3 multiplies space by 9.
		space *= logDbSize*logDbSize;

		//lots of classes reduce precision
		classes = Math.min(classes, 20);
		// At the cap of 20 classes, precision is halved.
		precision *= 1 / (1 + classes/20.);
		
		//finally some meta parameters for the interested scientist
		//hyperparameterization and repetitions done via LOOCV can increase precision (but not recall)
		if(initialization.equalsIgnoreCase("LOOCV")){
			// This bonus never lifts precision above 1.
			precision = Math.min(precision*1.1, 1);
		}

		//SA = Simulated Annealing: like a random walk in the hyperparameter space, controlled by the saTemperature
		//Higher temperatures increase runtime and slightly raise precision and recall
		//No matter how bad a random walk is done, it will not improve precision nor recall beyond a certain bound
		if(heuristic.equalsIgnoreCase("SA")){
			// saTemperature is only read when the heuristic is SA.
			double temperature = Double.parseDouble(UFioHandler.getParameterValue("saTemperature"));
			//safety switch: keep the temperature within 0.0 - 0.5
			if(temperature < 0) temperature = 0.;
			if(temperature > 0.5) temperature = 0.5;
			runtime *= 1 + temperature;
			// Halving the temperature means precision and recall rise by at most 25%, while
			// runtime rises by at most 50%.
			temperature /= 2.;
			precision = Math.min(precision*(1+temperature), 1);
			recall = Math.min(recall*(1+temperature), 1);
		}

		// This is the harmonic mean. If precision and recall are both 0, it is NaN.
		double f1 = 2*precision*recall / (precision + recall);
		
		HashMap<String, Double> resultMap = new HashMap<String, Double>();
		resultMap.put("runtime", runtime);
		resultMap.put("space", space);
		resultMap.put("recall", recall);
		resultMap.put("precision", precision);
		resultMap.put("f1", f1);
		
		try {
			// A null data argument writes no @data section for a following program.
			UFioHandler.storeResults(resultMap, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
