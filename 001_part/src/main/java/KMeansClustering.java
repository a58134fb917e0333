/*
 * Loads an ARFF data set, groups it into k clusters with Weka's SimpleKMeans while leaving out the
 * last attribute, then scores the clustering against that last attribute as the class label.
 * cluster() must run first: it fills data and builds kmeans, and every scoring method reads both.
 * Each cluster is labelled with the most frequent class among its members. Precision and recall
 * compare each instance's label with its cluster's label, and F1 combines the two. main reads the
 * parameters, runs these steps and stores td, precision, recall and f1 as results.
 */
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import common.UFioHandler;

import weka.clusterers.SimpleKMeans;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ArffLoader;

public class KMeansClustering {
	private String dataPath;
	private String dataSet;
	private int k;
	private SimpleKMeans kmeans;
	private Instances data;
		
	public KMeansClustering(String dataPath, String dataSet, int k) {
		this.dataPath = dataPath;
		this.dataSet = dataSet;
		this.k = k;
		this.kmeans = new SimpleKMeans();
	}

	public void cluster() {
		ArffLoader arffReader = new ArffLoader();
		try {
			// The path is plain string concatenation, so dataPath must end with a separator for
			// the file to be found.
			arffReader.setFile(new File(this.dataPath + this.dataSet));
			this.data = arffReader.getDataSet();
			this.kmeans.setPreserveInstancesOrder(true);//afterwards it is possible to create a mapping from data to the clusters
			this.kmeans.setNumClusters(this.k);
			// The distances leave out the last attribute, the class label, so it does not steer the clustering.
			this.kmeans.getDistanceFunction().setAttributeIndices("first-" + (this.data.numAttributes()-1));
			this.kmeans.buildClusterer(this.data);
			// The class index is set only after building, as SimpleKMeans refuses data with a class
			// attribute; the later methods read the last attribute as the label.
			this.data.setClassIndex(this.data.numAttributes()-1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
	public double[] getClusterClasses() {	
		// The array has one entry per centroid, and its index is the cluster number.
		double[] clusterClasses = new double[this.kmeans.getClusterCentroids().size()];
		for(int i=0; i <clusterClasses.length; i++) {
			clusterClasses[i] = getClusterClass(i);
		}
		return clusterClasses;		
	}

	public double getClusterClass(int i) { //returns the most frequent class label of the cluster
		int[] clusterAssignments;
		try {
			Instances centroids = this.kmeans.getClusterCentroids();
			// get(i) throws for an index outside the clusters, which sends control to the -1.0
			// return.
			centroids.get(i);
			clusterAssignments = this.kmeans.getAssignments();
			HashMap<Double,Integer> classLabels = new HashMap<Double,Integer>();
			// Counting works only because instance order is preserved, so assignments[j] belongs
			// to data.get(j).
			for(int j=0; j<this.data.size();j++) {
				if(clusterAssignments[j]==i) {
					Instance instance = this.data.get(j);
					double classValue = instance.value(instance.classAttribute());
					if(!classLabels.containsKey(classValue)) {
						classLabels.put(classValue, 0);
					}
					classLabels.put(classValue, classLabels.get(classValue)+1);
				}
			}
			//select the max
			int max = 0;
			double maxClass = 0.0;
			// For counts {0.0:3, 1.0:5} the result is 1.0. On a tie, the first key met in HashMap
			// order wins. A cluster with no members yields 0.0.
			for(Double classLabel:classLabels.keySet()) {
				if(classLabels.get(classLabel)>max){
					maxClass = classLabel;
					max = classLabels.get(classLabel);
				}
			}

			return maxClass;
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return -1.0;
	}
	
	public double getTD() {
		double td = 0.0;
		
		try {
			Instances clusterCentroids = this.kmeans.getClusterCentroids();
			int[] clusterAssignments = this.kmeans.getAssignments();
			
			for(int i=0;i<this.data.size();i++) {
				Instance instance = this.data.get(i);
				Instance clusterCentroid = clusterCentroids.get(clusterAssignments[i]);			
				// td is the summed distance of each instance to its own centroid, using the same
				// distance function, so the label attribute is ignored here too.
				td += (this.kmeans.getDistanceFunction().distance(instance,clusterCentroid));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return td;
		
	}
	
	/*	for every cluster
	 * 	 for every data item
	 * 	  compute if is correct based on class label of cluster
	 * false positive -> data item has different class label than cluster
	 * true positive -> label is the same
	 */
	public double getPrecision() {
		int tp = 0, fp = 0;
		
		try {

			double[] clusterClasses = this.getClusterClasses();
			int[] clusterAssignments = this.kmeans.getAssignments();
			for(int c = 0; c<clusterClasses.length; c++) {
				for(int i =0; i<this.data.size(); i++) {
					Instance instance = this.data.get(i);
					if(clusterAssignments[i]==c) {
						// For a cluster labelled 1.0 whose 8 members include 5 labelled 1.0, this
						// adds 5 to tp and 3 to fp.
						if(instance.value(instance.classAttribute())==clusterClasses[c]) {
							//is correct
							tp++;
						}
						else {
							fp++;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		
		
		
		// Each assigned instance is counted once as tp or fp. With no instances the result is
		// 0.0/0, which is NaN.
		return (double)tp/(tp+fp);
	}
	
	public double getRecall() {
		int tp = 0, fp = 0, fn = 0;
		
		try {
			// The class value is used as an array index, so this needs a nominal class attribute
			// whose values are 0 to numClasses-1.
			int[] correctClasses = new int[this.data.numClasses()];
			double[] clusterClasses = this.getClusterClasses();
			int[] clusterAssignments = this.kmeans.getAssignments();

			for(int i = 0; i<this.data.size();i++) {
				correctClasses[(int)this.data.get(i).value(this.data.get(i).classAttribute())]++;
			}
			
			for(int c = 0; c<clusterClasses.length; c++) {
				int correct = 0;
				for(int i =0; i<this.data.size(); i++) {
					Instance instance = this.data.get(i);
					if(clusterAssignments[i]==c) {
						if(instance.value(instance.classAttribute())==clusterClasses[c]) {
							//is correct
							tp++;
							correct++;
						}
						else {
							fp++;
						}
					}
				}
				int numCorrect = correctClasses[(int)clusterClasses[c]];
				// If class 1 has 10 instances and this cluster labelled 1 holds 6 of them, fn
				// grows by 4.
				fn += numCorrect - correct;
			}
			

		}catch(Exception e) {
			e.printStackTrace();
		}
		return (double)tp/(tp+fn);
	}
	
	public double getF1() {
		double precision = this.getPrecision();
		double recall = this.getRecall();
		
		// This is the harmonic mean: precision 0.8 and recall 0.5 give 0.8/1.3, about 0.615. If
		// both are zero, the result is NaN.
		return 2*(precision*recall)/(precision+recall);
	}
	
	public static void main(String[] args) {
		
		
		try {
			UFioHandler.loadParamValuesFromXML(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String dataPath = UFioHandler.getParameterValue("dataPath");
		String dataSet = UFioHandler.getParameterValue("dataSet");
		// A value that is not an integer makes parseInt throw, and this is not caught.
		int k = Integer.parseInt(UFioHandler.getParameterValue("k"));
		
		KMeansClustering clustering = new KMeansClustering(dataPath, dataSet,k);
		clustering.cluster();
		double td = clustering.getTD();
		double precision = clustering.getPrecision();
		double recall = clustering.getRecall();
		double f1 = clustering.getF1();
		HashMap<String, Double> results = new HashMap<String, Double>();
		results.put("td", td);
		results.put("precision", precision);
		results.put("recall", recall);
		results.put("f1",f1);
		
		try {
			// Passing null as the second argument stores no extra data beside the four results.
			UFioHandler.storeResults(results, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
