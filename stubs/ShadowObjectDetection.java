/*
 * Stand-in for ML Kit's object detector, whose native code can't load here: a Robolectric shadow of
 * ObjectDetection.getClient that returns a detector finding the document as the box of the pixels
 * that differ clearly from the image's corner colour. It reads images made from a Bitmap; camera
 * frames never arrive here.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ObjectDetection.class)
public class ShadowObjectDetection {
    /**
     * The options are ignored, so stream mode has no effect here; ML Kit's detector follows them.
     */
    @Implementation
    public static ObjectDetector getClient(ObjectDetectorOptionsBase options) {
        return new CornerColourDetector();
    }

    static class CornerColourDetector implements ObjectDetector {
        @Override
        public Task<List<DetectedObject>> process(InputImage image) {
            Bitmap bitmap = image.getBitmapInternal();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int corner = pixels[0];
            Rect box = null;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    int difference = Math.abs(Color.red(pixel) - Color.red(corner))
                            + Math.abs(Color.green(pixel) - Color.green(corner))
                            + Math.abs(Color.blue(pixel) - Color.blue(corner));
                    if (difference > 96) {
                        if (box == null) {
                            box = new Rect(x, y, x + 1, y + 1);
                        } else {
                            box.union(x, y, x + 1, y + 1);
                        }
                    }
                }
            }
            List<DetectedObject> found = new ArrayList<>();
            if (box != null) {
                found.add(new DetectedObject(box, null, Collections.emptyList()));
            }
            return Tasks.forResult(found);
        }

        /**
         * This does nothing, while ML Kit's close releases the detector.
         */
        @Override
        public void close() {
        }
    }
}
