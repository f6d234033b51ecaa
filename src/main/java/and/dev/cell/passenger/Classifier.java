package and.dev.cell.passenger;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Image classifier used by TensorSurface.
 */
public interface Classifier {

    /**
     * One class of the model with the confidence the image got for it. The id is the class's
     * output index as a string, which the model's meta file maps to the passenger categories.
     */
    class Recognition {
        private final String id;
        private final float confidence;

        public Recognition(String id, float confidence) {
            this.id = id;
            this.confidence = confidence;
        }

        public String getId() {
            return id;
        }

        public float getConfidence() {
            return confidence;
        }
    }

    List<Recognition> recognizeImage(Bitmap bitmap);
}
