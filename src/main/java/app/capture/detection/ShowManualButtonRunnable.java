/*
 * Makes the activity's manual capture button visible, reaching the activity through the runnable
 * and license callback that scheduled it.
 */
package app.capture.detection;

import android.view.View;

public class ShowManualButtonRunnable implements Runnable {
    public final ShowCaptureLayoutRunnable showCaptureLayoutRunnable;
    public ShowManualButtonRunnable(ShowCaptureLayoutRunnable showCaptureLayoutRunnable) {
        this.showCaptureLayoutRunnable = showCaptureLayoutRunnable;
    }

    @Override
    public void run() {
        this.showCaptureLayoutRunnable.licenseCallback.activity.manualCaptureButton.setVisibility(View.VISIBLE);

    }
}
