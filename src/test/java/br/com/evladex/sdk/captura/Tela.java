package br.com.evladex.sdk.captura;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.CameraStub;
import stubs.CaptureServiceStub;

/** Does the host app's part for the tests: the stand-ins, ML Kit's start and the Intent. */
final class Tela {
    static HttpServer servico() throws Exception {
        HttpServer server = CaptureServiceStub.start(0);
        System.setProperty("captura.servidor", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    static void camera(boolean hasFlash) {
        Application app = RuntimeEnvironment.getApplication();
        CameraStub.install(app, hasFlash);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
    }

    static Intent intent(String chave) {
        return new Intent(RuntimeEnvironment.getApplication(), CapturaActivity.class).putExtra("chave", chave);
    }

    static CapturaActivity abrir(Intent intent) {
        return Robolectric.buildActivity(CapturaActivity.class, intent).setup().get();
    }

    static void aguardar(BooleanSupplier feito) throws InterruptedException {
        for (int i = 0; i < 500 && !feito.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen with a key and lets the stand-in's refusal land, then tests go on behind it. */
    static CapturaActivity atrasDaLicenca(Intent intent) throws InterruptedException {
        CapturaActivity activity = abrir(intent);
        aguardar(() -> shadowOf(activity).getResultCode() == CapturaActivity.ERRO_CHAVE_INVALIDA
                && activity.camera != null);
        return activity;
    }
}
