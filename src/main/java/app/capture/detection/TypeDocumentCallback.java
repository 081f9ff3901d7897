/*
 * Handles the reply to the upload made by uploadDocument, and every path ends in a success result
 * carrying the image path. Only a successful status with a JSON "type" of "success" first stores
 * the returned document type and score on the activity, so they appear in the result. Network,
 * status or parsing failures leave both unset.
 */
package app.capture.detection;

import br.com.evladex.sdk.captura.CapturaActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class TypeDocumentCallback implements Callback {

    public final CapturaActivity activity;



    public TypeDocumentCallback(CapturaActivity activity) {

        this.activity = activity;
    }



    @Override
    public void onFailure(Call call, IOException e) {

        CapturaActivity.finishWithResult(activity);
    }



    @Override
    public void onResponse(Call call, Response response) {

        try {
        if (!response.isSuccessful()) {

            response.close();
            // Thrown only to reach the catch below, which still returns the captured image, only
            // without type or score.
            throw new IOException("Unexpected code " + response);
        }
            JSONObject json = new JSONObject(response.body().string());
            if (json.getString("type").equals("success")) {
                JSONObject data = json.getJSONObject("data");
                activity.documentType = data.getString("type");
                activity.score = data.getString("score");
                CapturaActivity.finishWithResult(activity);

            } else {
                CapturaActivity.finishWithResult(activity);
            }

                } catch (Exception e) {
            CapturaActivity.finishWithResult(activity);
        }
    }
}
