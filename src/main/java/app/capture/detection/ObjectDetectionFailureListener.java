package app.capture.detection;

import br.com.evladex.sdk.captura.CapturaActivity;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A failed detection on the saved photo keeps the file uncropped and goes on as when nothing is
 * found.
 */
public class ObjectDetectionFailureListener implements OnFailureListener {
    public final CapturaActivity activity;

    public ObjectDetectionFailureListener(CapturaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        // With validation on, the uncropped photo still goes to the type check; otherwise the
        // result goes back at once.
        if (activity.validateDocument) {
            CapturaActivity.uploadDocument(activity);
        } else {
            CapturaActivity.finishWithResult(activity);
        }
    }
}
