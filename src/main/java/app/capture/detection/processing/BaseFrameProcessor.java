package app.capture.detection.processing;

import androidx.camera.core.ImageProxy;

import br.com.evladex.sdk.captura.vision.GraphicOverlay;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

/**
 * Turns each CameraX frame into an ML Kit image, runs the subclass's detection on it and hands the
 * results on.
 */
public abstract class BaseFrameProcessor<T> implements FrameProcessor {

    public void processImage(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        // The rotation is passed along, not applied to the pixels, so ML Kit reports boxes in the
        // upright frame.
        InputImage inputImage =
                InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());
        // The analysis sends no new frame until this one is closed, so it is closed however the
        // detection ends.
        detectInImage(inputImage)
                .addOnSuccessListener(this::onSuccess)
                .addOnCompleteListener(task -> image.close());
    }

    /**
     * The task must always complete, or the frame is never closed and the analysis stops.
     */
    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results);
}
