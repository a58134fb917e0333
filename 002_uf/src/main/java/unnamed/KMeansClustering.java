package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import weka.clusterers.ClusterEvaluation;
import weka.clusterers.SimpleKMeans;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ArffLoader;

/**
 * Implements a K-Means classifier using the built-in K-Means
 * class in WEKA. Built to run from the command line.
 */
public class KMeansClustering {
	
	private String dataPath;
	private String dataSet;
	private int k;
	private SimpleKMeans kmeans;
	private Instances data;
	
	/**
	 * Creates a K-Means Clustering object.
	 * @param dataPath - the absolute path to the arff data.
	 * @param dataSet - the name of the arff data set. 
	 * 	Example: diabetes.
	 * @param k - the desired number of clusters.
	 */
	public KMeansClustering(String dataPath, String dataSet, int k) {
		this.dataPath = dataPath;
		this.dataSet = dataSet;
		this.k = k;
		kmeans = new SimpleKMeans();
		// A fixed seed makes the initial centroids, and so every result below, repeat from run to
		// run.
		kmeans.setSeed(0);
		
		try {
			// Keeps the clusterer's assignment list in the same order as the input instances.
			kmeans.setPreserveInstancesOrder(true);
			kmeans.setNumClusters(this.k);
			kmeans.setDisplayStdDevs(true);
			data = getData(dataPath, dataSet);
			// The distances leave out the last attribute, the class label, so it does not steer the clustering.
			kmeans.getDistanceFunction().setAttributeIndices("first-" + (data.numAttributes() - 1));
			kmeans.buildClusterer(data);
			// The last attribute is taken as the class label; every later method reads the label
			// at numAttributes() - 1. SimpleKMeans refuses data that has a class attribute, so it
			// is set after building.
			data.setClassIndex(data.numAttributes() - 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Performs the clustering on the data set passed to
	 * this object's constructor.
	 */
	public void cluster() {
		try {
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(dataPath + dataSet + ".arff"));
			Instances data = loader.getDataSet();
			data.setClassIndex(data.numAttributes() - 1);	// Last attribute is the class attribute.
			kmeans.setNumClusters(k);
			kmeans.setDisplayStdDevs(true);
			// Prints one row per cluster: its index and the class value chosen for it by majority.
			double[] clusters = getClusterClasses();		// Print out the classes
			System.out.println("Clusters:\n===================\n");
			System.out.println("#\tClass");
			for(int x = 0; x < clusters.length; x++) {
				System.out.println(x + "\t" + clusters[x]);
			}
			System.out.println("\n");
			getTD();
			getAccuracy(data);
			getPrecision();
			getRecall();
			getF1();
		} catch (Exception e) {
			System.out.println("orin1");
		}
	}
	
	/**
	 * Aids in calculating various metrics by providing with
	 * a mapping of cluster to class.
	 * @return - an array of assigned classes for each cluster.
	 */
	public double[] getClusterClasses() {
		try {
			
			int clusterCount = 0;
			double[] clusterClasses = new double[kmeans.getClusterCentroids().numInstances()];
			
			// One pass over all instances for each centroid, so the work grows with clusters times
			// instances.
			while(clusterCount < kmeans.getClusterCentroids().numInstances()) {
				int[] count = new int[data.numClasses()];
				for(int x = 0; x < data.numInstances(); x++) {
					// Check if the instance belongs to the current cluster, and if so add it to the
					// corresponding array.
					Instance temp = data.instance(x);
					if(kmeans.clusterInstance(temp) == clusterCount) {
						// Tallies the class labels of the current cluster's members.
						count[(int) temp.value(data.numAttributes() - 1)]++;
					}
				}
				double currentClass = 0;
				// Figure out what class is the most frequent in this cluster.
				for(int x = 0; x < count.length; x++) {
					// Only a strictly larger count replaces the choice, so ties keep the lowest
					// index: counts {3, 5, 5} give 1.
					if(count[(int)currentClass] < count[x]) {	
						currentClass = (double)x;
					}
				}
				clusterClasses[clusterCount] = currentClass;
				clusterCount++;
			}
			
			return clusterClasses;
		} catch (Exception e) {
			System.out.println("orin4");
		}
		
		return null;
	}
	
	/**
	 * Specifies a function that will map an instance to a class.
	 * @param instance - the instance whose class is desired.
	 * @return - the class of the instance
	 */
	public double getClusterClass(int instance) {
		try {
			
			int clusterCount = 0;
			while(clusterCount < kmeans.getClusterCentroids().numInstances()) {
				Instance temp = data.instance(instance);
				if(kmeans.clusterInstance(temp) == clusterCount) {
					temp = kmeans.getClusterCentroids().instance(clusterCount);
					// The centroid also holds the class attribute, and its value there is used as
					// the cluster's label.
					return temp.value(data.numAttributes() - 1);
				}
				clusterCount++;
			}
			
			return -1;
		} catch (Exception e) {
			System.out.println("orin3");
		}
		
		return -1;
	}
	
	/**
	 * Calculates an approximation for the TD (total difference) of the cluster
	 * and prints the difference between the full data cluster and all sub clusters.
	 * @return - always 0.0.
	 */
	public double getTD() {
		try {
			// Cluster the full data set
			SimpleKMeans full = new SimpleKMeans();
			full.setPreserveInstancesOrder(true);
			// With one cluster the squared error is measured around the overall mean, which serves
			// as the baseline for the comparison printed below.
			full.setNumClusters(1);
			full.setDisplayStdDevs(true);
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(dataPath + dataSet + ".arff"));
			Instances data = loader.getDataSet();
			full.getDistanceFunction().setAttributeIndices("first-" + (data.numAttributes() - 1));
			full.buildClusterer(data);
			data.setClassIndex(data.numAttributes() - 1);
			
			double fullSSE = full.getSquaredError();	// Returns the total sum of squared error for the full data set.
			System.out.println("The total sum of squared error for the full data set is " + fullSSE);
			double subSSE = getSubSSE();
			System.out.println("\nThe difference between the full SSE and the sub-SSE is: " + (fullSSE - subSSE) + "\n\n======================================");
		} catch (Exception e) {
			System.out.println("orin2");
		}
		
		// Results are only printed, so the return value is 0.0 whether or not the steps succeed.
		return 0.0;
	}
	
	/**
	 * Helper method for getTD() that determines
	 * the total SSE of the clusters.
	 * @return - the sum of the sub SSE's of all clusters.
	 */
	private double getSubSSE() {
		try {
			ClusterEvaluation cluster = new ClusterEvaluation();
			cluster.setClusterer(kmeans);
			// The evaluation gets a copy of data rather than the field itself, without the class
			// index, which kmeans was built without; else every assignment is -1.
			Instances copy = new Instances(data);
			copy.setClassIndex(-1);
			cluster.evaluateClusterer(copy);
			double[] sse = cluster.getClusterAssignments();	// Returns the cluster assignment of each instance.
			double sum = 0 ;
			// Adds up each instance's squared distance to its cluster's centroid.
			for(int x = 0; x < sse.length; x++) {
				sum += Math.pow(kmeans.getDistanceFunction().distance(data.instance(x), kmeans.getClusterCentroids().instance((int) sse[x])), 2);
			}
			
			return sum;
		} catch (Exception e) {
			System.out.println("orin30");
		}
		
		return 0.0;
	}
	
	/**
	 * Calculates precision on the cluster set. 
	 */
	public double getPrecision() {
		
		HashMap<Double, Integer> tpCount = getTP();
		HashMap<Double, Integer> fpCount = getFP();
		
		double precision = 0.0;
		int divisor = 0;
		
		Set<Double> set = tpCount.keySet();
		Iterator<Double> itr = set.iterator();
		double currentClass = 0;
		int fp;
		while(itr.hasNext()) {
			currentClass = itr.next();
			// A class with no entry in the false-positive map counts as 0 false positives.
			fp = fpCount.get(currentClass) == null ? 0 : fpCount.get(currentClass);
			// Skips classes with no predictions so the ratio below never divides by zero.
			if(tpCount.get(currentClass) + fp < 1) {
				continue;
			}
			// Per-class precision is TP / (TP + FP); 8 true and 2 false positives give 0.8.
			precision += (double)(tpCount.get(currentClass)) / (double)(tpCount.get(currentClass) + fp);
			System.out.println("Precision from tp for class: " + currentClass + " is: " + (double)(tpCount.get(currentClass)) / (double)(tpCount.get(currentClass) + fp));
			divisor++;
		}
		System.out.println("Overall precision aggregate from tp is " + precision / divisor);
		System.out.println("\n=======================================");
		
		// Macro average over the classes counted; with none counted this is 0.0 / 0, which gives
		// NaN.
		return precision / divisor;
	}
	
	
	/**
	 * Calculates recall on the cluster set.
	 */
	public double getRecall() {
		
		HashMap<Double, Integer> values = getTP();
		// Number of instances per class value.
		HashMap<Double, Integer> grouped = new HashMap<Double, Integer>();
		// Counts how many instances carry each label value, to serve as the recall denominator.
		for(double value : data.attributeToDoubleArray(data.numAttributes() - 1)) {
			grouped.put(value, grouped.get(value) == null ? 1 : grouped.get(value) + 1);
		}
		Set<Double> set = values.keySet();
		Iterator<Double> itr = set.iterator();
				
		double recall = 0.0;
		
		double currentClass;
		int count;
		while(itr.hasNext()) {
			currentClass = itr.next();
			count = grouped.get(currentClass);
			if(count < 1) {
				continue;
			}
			// Per-class recall is TP / instances with that label; 6 of 10 gives 0.6.
			recall += (double)(values.get(currentClass)) / (double)(count);
			System.out.println("Recall from tp for class " + currentClass + " is: " + (double)(values.get(currentClass)) / (double)(count));
		}
		System.out.println("Overall Recall aggregate from tp is " + recall / values.size());
		
		// Averaged over classes that have at least one true positive; an empty map gives NaN.
		return recall/values.size();
	}
	
	
	/**
	 * Calculates F1 on the cluster set.
	 */
	public double getF1() {
		// getPrecision and getRecall each run twice here, so their per-class lines print twice; P
		// = 0.8 and R = 0.6 give 0.96 / 1.4, about 0.686.
		double f1 = ((2.0 * getPrecision() * getRecall()) / (getPrecision() + getRecall()));
		System.out.println("\nF1 based on trusted positives is " + f1);
		
		return f1;
	}
	
	
	/**
	 * The prediction of true positives for this model.
	 * @return - a mapping of positives on to classes.
	 */
	private HashMap<Double, Integer> getTP() {
		
		HashMap<Double, Integer> tpCount = new HashMap<Double, Integer>();
		double[] clusterClasses = getClusterClasses();
		int count;
		double currentClass = 0.0;
		
		Iterator<Instance> itr = data.iterator();
		Instance current;
		while(itr.hasNext()) {
			current = itr.next();
			int cluster = -1;
			try {
				cluster = kmeans.clusterInstance(current);
			} catch (Exception e){
				System.out.println("orin20");
			}
			// -1 is left in place only when clusterInstance threw; such instances are not counted.
			if(cluster == -1) {
				continue;
			}
			if(current.value(data.numAttributes() - 1) != clusterClasses[cluster]) {
				continue;
			}
			currentClass = clusterClasses[cluster];
			count = tpCount.get(currentClass) == null ? 0 : tpCount.get(currentClass);
			tpCount.put(currentClass, count + 1);
		}
		
		return tpCount;
	}
	
	
	/**
	 * Returns the mapping of classes to different false positive counts.
	 * @return - a mapping of false positives to classes.
	 */
	private HashMap<Double, Integer> getFP() {
		
		HashMap<Double, Integer> fpCount = new HashMap<Double, Integer>();
		double[] clusterClasses = getClusterClasses();
		
		int count;
		double currentClass = 0.0;
		Iterator<Instance> itr = data.iterator();
		Instance current;
		while(itr.hasNext()) {
			current = itr.next();
			int cluster = -1;
			try {
				cluster = kmeans.clusterInstance(current);
			} catch (Exception e) {
				System.out.println("orin15");
			}
			if(cluster == -1) {
				continue;
			}
			if(current.value(data.numAttributes() - 1) == clusterClasses[cluster]) {
				continue;
			}
			currentClass = clusterClasses[cluster];
			count = fpCount.get(currentClass) == null ? 0 : fpCount.get(currentClass);
			fpCount.put(currentClass, count + 1);
		}
		
		return fpCount;
	}
	
	
	/**
	 * Retrieves the set of instances that KMeans Clustering will be used on.
	 * @param dataPath - the path of the arff file.
	 * @param dataSet - the name of the arff file. Example: diabetes.
	 * @return - the instances that KMeans Clustering will be used on.
	 */
	private Instances getData(String dataPath, String dataSet) {
		try{
			
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(dataPath + dataSet + ".arff"));
			
			return loader.getDataSet();
		} catch(IOException e) {
			System.out.println("orin54");
		}
		
		return null;
	}
	
	/**
	 * Prints the accuracy of this K-Means model in percent.
	 * This is done in a supervised manner as the data set we have provides
	 * labels for our expected results.
	 * @param instances - the passed in data set.
	 */
	private void getAccuracy(Instances instances) {
		double correct = 0.0;
		
		Instance test;
		try {
			double[] clusterClasses = getClusterClasses();
			Iterator<Instance> itr = instances.iterator();
			while(itr.hasNext()) {
				test = itr.next();
				int cluster = kmeans.clusterInstance(test);
				// An instance counts as correct when its label equals its cluster's label.
				if(test.value(instances.numAttributes() - 1) == clusterClasses[cluster]) {
					correct++;
				}
			}
		} catch (Exception e) {
			System.out.println("orin27");
		}
		
		// 120 correct out of 150 gives 80.0; an empty set gives NaN.
		double accuracy = (correct / instances.numInstances()) * 100.0;
		System.out.println("\nAccuracy: " + accuracy);
	}
	
	public static void main(String[] args) {
		if(args.length != 3) {
			System.err.println("Invalid Number of arguments");
			return;
		}
		// Arguments are the path prefix, the set name and k. The path is joined directly to the
		// name, so it must end with a separator: "/data/" and "diabetes" give
		// "/data/diabetes.arff".
		KMeansClustering model = new KMeansClustering(args[0], args[1], Integer.parseInt(args[2]));
		model.cluster();
	}
	
}
