/*
 * Stand-in for the camera device, which these machines lack: one back camera registered through
 * Robolectric's ShadowCameraManager, so that CameraX's camera2 code binds to it for real. No frame
 * or picture ever arrives from it.
 */
package stubs;

import static android.hardware.camera2.CameraCharacteristics.*;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class CameraStub {
    /** Registers the back camera "0", with or without a flash unit. */
    public static void install(Context context, boolean hasFlash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(LENS_FACING, LENS_FACING_BACK);
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(FLASH_INFO_AVAILABLE, hasFlash);
        shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadow.set(REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // HAL formats: 0x21 blob (JPEG), 0x22 private, 0x23 YUV_420_888.
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            streams.addOutputSize(format, new Size(1920, 1080)).addOutputSize(format, new Size(1280, 720))
                    .addOutputSize(format, new Size(640, 480));
        }
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        ShadowCameraManager cameraManager = Shadow.extract(context.getSystemService(CameraManager.class));
        cameraManager.addCamera("0", characteristics);
    }
}
