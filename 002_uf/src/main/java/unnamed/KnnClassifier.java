package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import weka.classifiers.Evaluation;
import weka.classifiers.lazy.IBk;
import weka.core.Instances;
import weka.core.converters.ArffLoader;

/**
 * Implements a K-Nearest Neighbour classifier using
 * the built-in classifiers in WEKA. Built to run from
 * the command line.
 */
public class KnnClassifier {

	private String dataPath;
	private String dataSet;
	private int k;
	private IBk ibk;
	private Instances data;
	private Instances testData;
	private Instances trainData;
	private long trainTime;
	private long testTime;
	private double accuracy;
	
	/**
	 * Creates a K-Nearest Neighbour classifier object.
	 * @param dataPath - the absolute path of the ARFF data set.
	 * @param dataSet - the name of the ARFF data set.
	 * 	Example: diabetes.
	 * @param k - the number K in K-Nearest Neighbour.
	 */
	public KnnClassifier(String dataPath, String dataSet, int k) {
		this.dataPath = dataPath;
		this.dataSet = dataSet;
		this.k = k;
		// k sets how many neighbours IBk consults.
		ibk = new IBk(k);
		data = getData(dataPath, dataSet);	// Retrieve the data
		data.setClassIndex(data.numAttributes() - 1);
		
		try {
				// This model is built on the full data; classify rebuilds it on the training
				// split.
				ibk.buildClassifier(data);	// Build the model
			} catch (Exception e) {
				System.out.println("orin");
		 }
	}
	
	/**
	 * Applies the classifier to the data set with the ratio of training instances to testing
	 * instances split to 90/10.
	 * @param folds - not used: the model is tested on the held-out 10%.
	 * @param seed - the randomness seed.
	 */
	public void classify(int folds, long seed) {
		// Randomize the data to get rid of ordering bias and split based on a fixed seed.
		Random rand = new Random(seed);
		Evaluation eval;
		
		try {
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(dataPath + dataSet + ".arff"));
			data = loader.getDataSet();
			data.setClassIndex(data.numAttributes() - 1);	// Last attribute is the class attribute.
			// Shuffling with the given seed makes the split repeatable for the same seed.
			data.randomize(rand);
			// Integer division: 768 instances give 76 for testing and 692 for training.
			int testSplit = data.numInstances() / 10;				// Split the testing data to 10% of the size of the original data.
			int trainSplit = data.numInstances() - testSplit;
			trainData = new Instances(data, 0, trainSplit);		// Split based on training and testing set sizes.
			// The test set is the last testSplit rows after shuffling.
			testData = new Instances(data, trainSplit, testSplit);		
			// The evaluation takes its header and class priors from the training split.
			eval = new Evaluation(trainData);	
			
			// Train the model.
			double methodTimeS = System.currentTimeMillis();
			this.ibk.buildClassifier(trainData);
			double methodTimeF = System.currentTimeMillis();
			trainTime = (long) (methodTimeF - methodTimeS);
			
			// Test the trained model on the test split and compute the accuracy.
			methodTimeS = System.currentTimeMillis();
			eval.evaluateModel(this.ibk, testData);
			methodTimeF = System.currentTimeMillis();
			testTime = (long) (methodTimeF - methodTimeS);
			accuracy = eval.pctCorrect();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Returns the calculated accuracy in percentage.
	 * @return - accuracy of the K-Nearest Neighbour model in percentage.
	 */
	public double getAccuracy() {
		return accuracy;
	}
	
	/**
	 * Returns the amount of time it took to train the model.
	 * @return - training time.
	 */
	public long getTrainTime() {
		return trainTime;
	}
	
	/**
	 * Returns the amount of time it took to test the model.
	 * @return - testing time.
	 */
	public long getTestTime() {
		return testTime;
	}
	
	/**
	 * Retrieves the set of instances that k-nearest neighbour will be used on.
	 * @param dataPath - the path of the arff file.
	 * @param dataSet - the name of the arff file. Example: diabetes.
	 * @return - the instances that k-nearest neighbour will be used on.
	 */
	private Instances getData(String dataPath, String dataSet) {
		try{
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(dataPath + dataSet + ".arff"));
			return loader.getDataSet();
		} catch(IOException e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	public static void main(String[] args) {
		if(args.length != 3) {
			System.err.println("Invalid number of arguments");
			return;
		}
		
		// Initialize a new KnnClassifier model with the specified arguments.
		KnnClassifier model = new KnnClassifier(args[0], args[1], Integer.parseInt(args[2]));
		long start = System.currentTimeMillis();
		// Runs with seed 1 (the 10 folds are not used).
		model.classify(10, 1);
		long stop = System.currentTimeMillis();
		
		// Integer division truncates to whole seconds: 1999 ms prints 1.
		System.out.println("\nTrue time exactly is " + ((stop - start) / 1000));
		System.out.println("\nTraining time(ms): " + model.getTrainTime());
		System.out.println("Testing time(ms): " + model.getTestTime());
		System.out.println("\nAccuracy: " + model.getAccuracy() + "%");
	}
	
}
