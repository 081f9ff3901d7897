package app.capture.detection;

import app.capture.detection.processing.BaseFrameProcessor;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.util.List;

/**
 * Finds the document in the camera frames with ML Kit's object detector in stream mode and tells
 * the listener what each frame holds.
 */
public class DocumentDetector extends BaseFrameProcessor<List<DetectedObject>> {
    /** Receives the objects found in each frame, on the main thread. */
    public interface DetectionListener {
        void onObjectsDetected(List<DetectedObject> objetos);
    }

    public final DetectionListener listener;
    public final ObjectDetector objectDetector;

    public DocumentDetector(DetectionListener listener) {
        this.listener = listener;
        // Stream mode tunes the detector for consecutive camera frames with low latency. The other
        // options keep ML Kit's defaults: one prominent object at most, with no classification.
        ObjectDetectorOptions options =
                new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
                        .build();
        this.objectDetector = ObjectDetection.getClient(options);
    }

    /**
     * Closes the ML Kit client this detector holds, so the frame processor is not meant to run
     * after this.
     */
    public void stop() {
        objectDetector.close();
    }

    @Override
    protected Task<List<DetectedObject>> detectInImage(InputImage image) {
        return objectDetector.process(image);
    }

    /**
     * Task listeners added without an executor run on the main thread, which is where the listener
     * is called.
     */
    @Override
    protected void onSuccess(List<DetectedObject> results) {
        listener.onObjectsDetected(results);
    }
}
