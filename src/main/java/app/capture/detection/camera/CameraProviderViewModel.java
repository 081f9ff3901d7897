/*
 * Asks CameraX for its process-wide camera provider the first time getProcessCameraProvider is
 * called and publishes it through one LiveData that every later call returns, so an observer that
 * attaches late still receives the provider once it is set. The future's listener runs on the main
 * executor, which is what allows setValue instead of postValue.
 */
package app.capture.detection.camera;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Gets the ProcessCameraProvider once and hands it to the activity on the main thread.
 */
public class CameraProviderViewModel extends AndroidViewModel {
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraProviderViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        // The null check means the provider is requested once per view model; later calls get the
        // same LiveData even before its value has arrived.
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> future =
                    ProcessCameraProvider.getInstance(getApplication());
            future.addListener(
                    () -> {
                        try {
                            cameraProviderLiveData.setValue(future.get());
                        } catch (ExecutionException | InterruptedException e) {
                            Log.e("CameraProviderViewModel", "Camera provider unavailable", e);
                        }
                    },
                    ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProviderLiveData;
    }
}
