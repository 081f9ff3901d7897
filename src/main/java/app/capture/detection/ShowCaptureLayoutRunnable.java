/*
 * Runs on the UI thread after a valid license reply. It hides the progress overlay and shows the
 * capture layout. When the activity has a nonzero manual capture timeout, it schedules
 * ShowManualButtonRunnable on the main looper after that many milliseconds.
 */
package app.capture.detection;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.evladex.sdk.captura.R;

public class ShowCaptureLayoutRunnable implements Runnable {
    public final LicenseCallback licenseCallback;
    public ShowCaptureLayoutRunnable(LicenseCallback licenseCallback) {
        this.licenseCallback = licenseCallback;
    }

    @Override
    public void run() {
        licenseCallback.progressOverlay.setVisibility(View.GONE);
        ConstraintLayout layoutCaptura = licenseCallback.activity.findViewById(R.id.layoutCaptura);
        FrameLayout layoutProgresso = licenseCallback.activity.findViewById(R.id.progress_overlay);
        layoutCaptura.setVisibility(View.VISIBLE);
        layoutProgresso.setVisibility(View.GONE);
        // A timeout of 0, the default when the intent carries none, leaves the manual button
        // hidden for the whole session.
        if (licenseCallback.activity.manualCaptureTimeout != 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new ShowManualButtonRunnable(this), licenseCallback.activity.manualCaptureTimeout);

        }
    }
}
