package and.dev.cell.passenger;

import and.dev.cell.ExceptionTracker;
import and.dev.cell.GeneralInfo;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Classifies a square bitmap with a frozen TensorFlow graph (TensorFlow Mobile). Every output of
 * the graph becomes one Recognition whose id is the output's index.
 */
public class TensorFlowImageClassifier implements Classifier {

    private TensorFlowInferenceInterface inferenceInterface;
    private String inputName;
    private String outputName;
    private int inputSize;
    private int imageMean;
    private float imageStd;
    private int[] intValues;
    private float[] floatValues;
    private float[] outputs;

    private TensorFlowImageClassifier() {
    }

    /**
     * Loads the graph from modelFilename, an asset path or a file path. The graph's own output
     * size gives the number of classes; result ids are the output indices, so the label file's
     * names are not needed to classify. Throws when the graph or TensorFlow's native library
     * cannot be loaded.
     */
    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename,
                                    int inputSize, int imageMean, float imageStd,
                                    String inputName, String outputName) {
        TensorFlowImageClassifier c = new TensorFlowImageClassifier();
        c.inputName = inputName;
        c.outputName = outputName;
        c.inputSize = inputSize;
        c.imageMean = imageMean;
        c.imageStd = imageStd;
        c.inferenceInterface = new TensorFlowInferenceInterface(assetManager, modelFilename);
        int numClasses = (int) c.inferenceInterface.graphOperation(outputName).output(0).shape().size(1);
        GeneralInfo.log("loaded " + modelFilename + " with " + numClasses + " classes (labels " + labelFilename + ")");
        c.intValues = new int[inputSize * inputSize];
        c.floatValues = new float[inputSize * inputSize * 3];
        c.outputs = new float[numClasses];
        return c;
    }

    /**
     * Returns one Recognition per class, or an empty list when inference fails, which the caller
     * treats as a frame without results.
     */
    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        List<Recognition> results = new ArrayList<>();
        try {
            // Each RGB channel becomes (value - mean) / std, the input the graph was trained on.
            bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);
            for (int i = 0; i < intValues.length; i++) {
                int val = intValues[i];
                floatValues[i * 3] = (((val >> 16) & 0xFF) - imageMean) / imageStd;
                floatValues[i * 3 + 1] = (((val >> 8) & 0xFF) - imageMean) / imageStd;
                floatValues[i * 3 + 2] = ((val & 0xFF) - imageMean) / imageStd;
            }

            inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);
            inferenceInterface.run(new String[] {outputName}, false);
            inferenceInterface.fetch(outputName, outputs);

            for (int i = 0; i < outputs.length; i++) {
                results.add(new Recognition(String.valueOf(i), outputs[i]));
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return results;
    }
}
