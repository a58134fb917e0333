import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import common.UFioHandler;

import weka.classifiers.lazy.IBk;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ArffLoader;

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
     * Constructor KnnClassifier.java
     *
     * @param dataPath path to data set (.arff)
     * @param dataSet the data set upon which to work
     * @param k number of closest neighbours to use for classification
     */
    public KnnClassifier(String dataPath, String dataSet, int k) {
        this.dataPath = dataPath;
        this.dataSet = dataSet;
        this.k = k;
        ibk = new IBk(k);
    }

    /**
     * Classify the loaded data with k-NN (i.e. IBk of WEKA implementation)
     *
     * @param folds number of folds for cross-validation
     * @param randomSeed the random seed (needed for data set randomization)
     */
    public void classify(int folds, long randomSeed) {
        ArffLoader loader = new ArffLoader();
        try {
            // The two strings are joined directly, so dataPath must end with a separator.
            loader.setFile(new File(dataPath + dataSet));
            data = loader.getDataSet();
            // Shuffling before splitting makes the fold assignment depend on the seed, so the same
            // seed reproduces the same folds.
            data.randomize(new Random(randomSeed));
            // The class must be the last attribute and must be set before buildClassifier.
            data.setClassIndex(data.numAttributes() - 1);

            for(int n = 0; n < folds; n++) {
                trainData = data.trainCV(folds, n);
                testData = data.testCV(folds, n);

                //train
                long startTime = System.currentTimeMillis();
                // The same IBk is rebuilt on each fold's training set, replacing the previous
                // model.
                ibk.buildClassifier(trainData);
                long endTime = System.currentTimeMillis();
                // Train and test times are summed over all folds, in milliseconds.
                trainTime = trainTime + (endTime - startTime);

                startTime = System.currentTimeMillis();
                // An exception here stops scoring the rest of this fold only; later folds still
                // run.
                try {
                    for(int j = 0; j < testData.size(); j++) {
                        Instance inst = testData.get(j);
                        if(inst.value(inst.classAttribute()) == ibk.classifyInstance(inst))
                            accuracy++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                endTime = System.currentTimeMillis();
                testTime = testTime + (endTime - startTime);
            }
            // Each instance lands in exactly one test fold, so the summed correct count over the
            // data size is the fraction correct; e.g. 141 correct of 150 instances gives 0.94.
            accuracy = accuracy / data.size();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * @return the accuracy
     */
    public double getAccuracy() {
        return accuracy;
    }

    /**
     *
     * @return the train time
     */
    public long getTrainTime() {
        return trainTime;
    }

    /**
     *
     * @return the test time
     */
    public long getTestTime() {
        return testTime;
    }

    /**
     * Main function reads parameter values from the config XML file, runs k-NN
     * and stores the results of the execution.
     *
     * @param args args[0] is the path to the config XML file
     */
    public static void main(String args[]) {
        String dataPath;
        String dataSet;
        int k;
        int folds;
        long randomSeed;

        try {
            UFioHandler.loadParamValuesFromXML(args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dataPath = UFioHandler.getParameterValue("dataPath");
        dataSet = UFioHandler.getParameterValue("dataSet");
        k = Integer.parseInt(UFioHandler.getParameterValue("k"));
        folds = Integer.parseInt(UFioHandler.getParameterValue("folds"));
        randomSeed = Long.parseLong(UFioHandler.getParameterValue("randomSeed"));

        KnnClassifier kc = new KnnClassifier(dataPath, dataSet, k);
        kc.classify(folds, randomSeed);
        double accuracy = kc.getAccuracy();
        // in milliseconds
        long trainTime = kc.getTrainTime();
        long testTime = kc.getTestTime();
        HashMap<String, Double> results = new HashMap<String, Double>();
        results.put("accuracy", accuracy);
        // Times are widened to double so they fit the same result map.
        results.put("trainTime", trainTime * 1.0);
        results.put("testTime", testTime * 1.0);
        try {
            UFioHandler.storeResults(results, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
