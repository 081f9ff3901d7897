/*
 * Handles the result of a still capture written to the activity's image file. On success it marks
 * the capture saved and turns the torch off. It then picks one of three paths in this order: if
 * cropDocument is set, it runs ML Kit object detection on the saved photo so CropAndSaveListener
 * can crop it; otherwise, if validateDocument is set, it uploads the file; otherwise it returns
 * the file directly. A failed save turns the torch off and finishes the activity with the image
 * capture error.
 */
package app.capture.detection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import br.com.evladex.sdk.captura.CapturaActivity;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

public class ImageSavedCallback implements ImageCapture.OnImageSavedCallback {
    public final CapturaActivity activity;

    public ImageSavedCallback(CapturaActivity activity) {
        this.activity = activity;

    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        // State 3 ends the capture. Automatic capture only starts from state 1, so it stays off,
        // but the manual button, which only refuses state 2, can start a new capture.
        activity.captureState = 3;
        activity.camera.getCameraControl().enableTorch(false);
        if (activity.cropDocument) {

            // The photo is read back from the file the capture just wrote, so detection and
            // cropping work on the full saved image rather than on a preview frame.
            Bitmap bitmap = BitmapFactory.decodeFile(activity.imagePath);
            ObjectDetectorOptions options =
                    new ObjectDetectorOptions.Builder()
                            .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                            .build();
            ObjectDetector objectDetector =
                    ObjectDetection.getClient(options);
            // Rotation 0 is passed, so the detector's bounding box is in the same pixel
            // coordinates as the decoded bitmap that CropAndSaveListener later crops.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            // The detector is closed once the task completes, whether detection succeeded or
            // failed.
            objectDetector.process(image).addOnSuccessListener(new CropAndSaveListener(activity, bitmap)).addOnFailureListener(new ObjectDetectionFailureListener(activity))
                    .addOnCompleteListener(task -> objectDetector.close());
        } else if (activity.validateDocument) {
            CapturaActivity.uploadDocument(activity);
        } else {
            CapturaActivity.finishWithResult(activity);
        }

    }

    @Override
    public void onError(ImageCaptureException e) {
        activity.camera.getCameraControl().enableTorch(false);
        // Only a save error, or a failed rewrite of the cropped file, ends in an error result;
        // detection and upload failures still return the file.
        activity.finishWithError(CapturaActivity.ERRO_CAPTURAR_IAMGEM, "Erro ao salvar imagem de captura");
    }
}
