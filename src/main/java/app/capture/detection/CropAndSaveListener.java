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
        // With no detected object the uncropped file is kept and the flow goes on.
        if (detectedObjects.size() > 0) {
            Rect boundingBox = new Rect(detectedObjects.get(0).getBoundingBox());
            // The detector may report a box reaching past the photo's edges; createBitmap throws
            // on such a box, so it is cut to the photo.
            boundingBox.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            int x = boundingBox.left;
            int y = boundingBox.top;
            int width = boundingBox.width();
            int height = boundingBox.height();

            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
            try (FileOutputStream out = new FileOutputStream(this.activity.imagePath)) {
                // Quality 100 keeps the rewrite as close to the original as JPEG allows.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                // The file was already truncated, so a write failure ends in an error result.
                e.printStackTrace();
                activity.finishWithError(CapturaActivity.ERRO_CAPTURAR_IAMGEM, "Erro ao salvar imagem de captura");
                return;
            }

        }
        if (activity.validateDocument) {
            CapturaActivity.uploadDocument(activity);
        } else {
            CapturaActivity.finishWithResult(activity);
        }
    }
}
