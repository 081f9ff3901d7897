package br.com.evladex.sdk.captura;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.CameraStub;
import stubs.CaptureServiceStub;

/**
 * Does the host app's part for the tests: the stand-in service, pointed at by the setting, the
 * camera, ML Kit's start and the Intent.
 */
public abstract class Tela {
    private static boolean mlKitIniciado;
    HttpServer servico;

    @Before
    public void iniciarServico() throws Exception {
        // Port 0 gives a free port. The property is set before any activity opens, so each one
        // talks to this server.
        servico = CaptureServiceStub.start(0);
        System.setProperty("captura.servidor", "http://127.0.0.1:" + servico.getAddress().getPort());
    }

    /** Stops the stand-in service and CameraX, which keeps the cameras it found for the process. */
    @After
    public void fechar() throws Exception {
        servico.stop(0);
        // Waits at most 5 s; a slower shutdown fails the test here.
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS);
    }

    static void camera(boolean hasFlash) {
        Application app = RuntimeEnvironment.getApplication();
        CameraStub.install(app, hasFlash);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // ML Kit starts once a process, as its provider does in the host app.
        if (!mlKitIniciado) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
            mlKitIniciado = true;
        }
    }

    static Intent intent(String chave) {
        return new Intent(RuntimeEnvironment.getApplication(), CapturaActivity.class).putExtra("chave", chave);
    }

    static CapturaActivity abrir(Intent intent) {
        // setup() runs create, start, resume and visible, so the layout is built and the licence
        // request is already sent.
        return Robolectric.buildActivity(CapturaActivity.class, intent).setup().get();
    }

    static void jpeg(String path, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 100 keeps JPEG blur within the small edge widening the crop tests allow.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * Polls up to 500 times every 10 ms, about 5 s, running main-looper tasks in between because
     * the HTTP replies arrive on other threads. On timeout it returns quietly and leaves the
     * caller's assert to fail.
     */
    static void aguardar(BooleanSupplier feito) throws InterruptedException {
        for (int i = 0; i < 500 && !feito.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted just before the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen with a key, lets the stand-in's refusal land and the camera bind; the tests
     * then go on behind the licence.
     */
    static CapturaActivity atrasDaLicenca(Intent intent) throws InterruptedException {
        CapturaActivity activity = abrir(intent);
        // Both the refusal and the bound camera are needed before a test takes over.
        aguardar(() -> shadowOf(activity).getResultCode() == CapturaActivity.ERRO_CHAVE_INVALIDA
                && activity.camera != null);
        return activity;
    }
}
