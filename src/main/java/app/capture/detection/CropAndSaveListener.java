package app.capture.detection;

import android.graphics.Bitmap;
import android.graphics.Rect;

import br.com.evladex.sdk.captura.CapturaActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.objects.DetectedObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Crops the saved photo to the first detected object and overwrites the same file.
 */
public class CropAndSaveListener implements OnSuccessListener<List<DetectedObject>> {
    public final CapturaActivity activity;
    public final Bitmap bitmap;
    public CropAndSaveListener(CapturaActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void onSuccess(List<DetectedObject> detectedObjects) {
        List<DetectedObject> listObjects = detectedObjects;
        // With no detected object the uncropped file is kept and the flow goes on.
        if (listObjects.size() > 0) {
            Rect boundingBox = listObjects.get(0).getBoundingBox();
            int x = boundingBox.left;
            int y = boundingBox.top;
            int width = boundingBox.width();
            int height = boundingBox.height();

            // The box comes from the same bitmap, but createBitmap throws if it reaches past the
            // bitmap edges.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
            try (FileOutputStream out = new FileOutputStream(this.activity.imagePath)) {
                // Quality 100 keeps the rewrite as close to the original as JPEG allows.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                // A write failure is only logged, and the flow goes on with whatever the file now
                // holds.
                e.printStackTrace();
            }

        }
        if (activity.validateDocument) {
            CapturaActivity.uploadDocument(activity);
        } else {
            CapturaActivity.finishWithResult(activity);
        }
    }
}
