/*
 * Receives the license check reply to the request posted in the activity's onCreate. A successful
 * status with a JSON body holding a "res" object reveals the capture layout on the UI thread. A
 * network failure hides the progress overlay and finishes with the invalid-key code. Any other
 * outcome, such as a bad status, an unparsable body or a missing "res", finishes with the same
 * code and a different message.
 */
package app.capture.detection;

import android.view.View;
import android.widget.FrameLayout;

import br.com.evladex.sdk.captura.CapturaActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class LicenseCallback implements Callback {
    public final FrameLayout progressOverlay;
    public final CapturaActivity activity;

    public LicenseCallback(CapturaActivity activity, FrameLayout progressOverlay) {
        this.activity = activity;
        this.progressOverlay = progressOverlay;

    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls back on a background thread, so the view change is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressOverlay.setVisibility(View.GONE);
            }

        });

        activity.finishWithError(CapturaActivity.ERRO_CHAVE_INVALIDA, "Erro ao iniciar a aplicação, verifique a internet e tente novamente");
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                // Thrown only to reach the catch below, which turns a non-success status into the
                // invalid-key result.
                throw new IOException("Unexpected code " + response);
            }
            JSONObject json = new JSONObject(response.body().string());
            // getJSONObject throws when "res" is absent or not an object, which also lands in the
            // catch below.
            JSONObject jsonRes = json.getJSONObject("res");
            if (jsonRes != null) {
                activity.runOnUiThread(new ShowCaptureLayoutRunnable(this));

            }
        } catch (Exception e) {
            activity.finishWithError(CapturaActivity.ERRO_CHAVE_INVALIDA, "Chave inválida");

        }
    }
}
