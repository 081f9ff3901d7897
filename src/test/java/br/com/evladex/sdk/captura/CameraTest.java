/*
 * Tests the capture screen after the licence answer has arrived and the camera is bound, calling
 * CapturaActivity directly and stepping Robolectric's main looper for anything timed. Each test
 * opens the screen through Tela.atrasDaLicenca. mostrarCaptura runs a ShowCaptureLayoutRunnable
 * built on a LicenseCallback for the activity and its progress overlay, to reach the capture
 * layout. caixa builds one-box detections that onObjectsDetected is fed to move the guidance from
 * state to state. The manual-button timeout and the delay before automatic capture are advanced
 * with idleFor, not real waiting.
 */
package br.com.evladex.sdk.captura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.capture.detection.DocumentDetector;
import app.capture.detection.LicenseCallback;
import app.capture.detection.ShowCaptureLayoutRunnable;

import com.google.mlkit.vision.objects.DetectedObject;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Behind the licence: camera binding, capture layout, guidance, torch and exit. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends Tela {
    /**
     * Always installs a camera with a flash, so callers can expect the torch button;
     * timeoutCapturaManual goes into the Intent as given, and the tests read it as milliseconds.
     */
    private static CapturaActivity abrir(int timeoutCapturaManual) throws Exception {
        Tela.camera(true);
        return Tela.atrasDaLicenca(Tela.intent("chave").putExtra("timeoutCapturaManual", timeoutCapturaManual));
    }

    private static void mostrarCaptura(CapturaActivity activity) {
        FrameLayout overlay = activity.findViewById(R.id.progress_overlay);
        new ShowCaptureLayoutRunnable(new LicenseCallback(activity, overlay)).run();
    }

    /**
     * The width is a fraction of the analysis surface's width, while the height is in pixels; on a
     * 640-wide surface, for example, 0.50 would give a 320-pixel-wide box.
     */
    private static List<DetectedObject> caixa(CapturaActivity activity, float larguraRelativa, int altura) {
        int largura = (int) (larguraRelativa * activity.imageAnalysis.getAttachedSurfaceResolution().getWidth());
        return Collections.singletonList(new DetectedObject(new Rect(0, 0, largura, altura), null, Collections.emptyList()));
    }

    /**
     * The icon is identified by the drawable resource it was created from, read through
     * Robolectric's shadow.
     */
    private static void assertEstado(CapturaActivity activity, String texto, int icone) {
        assertEquals(texto, ((TextView) activity.findViewById(R.id.textoDescricao)).getText().toString());
        ImageView iconeCaptura = activity.findViewById(R.id.iconeCaptura);
        assertEquals(icone, shadowOf(iconeCaptura.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void abrirLigaPreviewCapturaEAnalise() throws Exception {
        CapturaActivity activity = abrir(0);
        // Preview, still capture and frame analysis must all be bound to the same provider for
        // capture and guidance to work.
        assertTrue(activity.cameraProvider.isBound(activity.preview));
        assertTrue(activity.cameraProvider.isBound(activity.imageCapture));
        assertTrue(activity.cameraProvider.isBound(activity.imageAnalysis));
        assertTrue(activity.imageProcessor instanceof DocumentDetector);
        assertEquals(View.VISIBLE, activity.torchButton.getVisibility());
    }

    @Test
    public void semFlashEscondeALanterna() throws Exception {
        // Calls camera(false) itself because abrir always installs a camera with a flash.
        Tela.camera(false);
        CapturaActivity activity = Tela.atrasDaLicenca(Tela.intent("chave"));
        assertEquals(View.GONE, activity.torchButton.getVisibility());
    }

    @Test
    public void lanternaAlternaESairOuVoltarCancela() throws Exception {
        CapturaActivity activity = abrir(0);
        // Each click flips torchOn, so two clicks return it to off.
        activity.torchButton.performClick();
        assertTrue(activity.torchOn);
        activity.torchButton.performClick();
        assertFalse(activity.torchOn);

        activity.exitButton.performClick();
        assertEquals(CapturaActivity.ERRO_USUARIO_CANCELOU, shadowOf(activity).getResultCode());
        assertEquals("Usuário cancelou a ação", shadowOf(activity).getResultIntent().getStringExtra("erro"));

        // A second screen is opened for the back press because the first has already finished
        // through the exit button.
        CapturaActivity outra = Tela.atrasDaLicenca(Tela.intent("chave"));
        outra.onBackPressed();
        assertEquals(CapturaActivity.ERRO_USUARIO_CANCELOU, shadowOf(outra).getResultCode());
    }

    @Test
    public void layoutDeCapturaEBotaoManualAposOTimeout() throws Exception {
        CapturaActivity activity = abrir(2000);
        mostrarCaptura(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCaptura).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
        // Right after the capture layout shows, the manual button is still hidden; it appears once
        // the 2000 ms timeout has run on the looper.
        assertEquals(View.GONE, activity.manualCaptureButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, activity.manualCaptureButton.getVisibility());

        // With no timeoutCapturaManual extra, the button is still hidden after 60 s.
        CapturaActivity semTimeout = Tela.atrasDaLicenca(Tela.intent("chave"));
        mostrarCaptura(semTimeout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.GONE, semTimeout.manualCaptureButton.getVisibility());
    }

    @Test
    public void orientacaoAteACapturaAutomatica() throws Exception {
        CapturaActivity activity = abrir(0);
        activity.onObjectsDetected(Collections.emptyList());
        assertEstado(activity, "Encaixe o documento na moldura", R.drawable.icone_aguardando_documento);
        // A box 0.30 of the width is too small and asks for the document to come closer; 0.70 is
        // too large and asks for it to move away.
        activity.onObjectsDetected(caixa(activity, 0.30f, 400));
        assertEstado(activity, "Aproxime o documento", R.drawable.icone_aproxime_documento);
        activity.onObjectsDetected(caixa(activity, 0.70f, 600));
        assertEstado(activity, "Afaste o documento", R.drawable.icone_afaste_documento);

        // In range, then out of it before 3 s: the capture is called off.
        activity.onObjectsDetected(caixa(activity, 0.50f, 500));
        assertEstado(activity, "Aguarde, capturando…", R.drawable.icone_sucesso);
        // Leaving the range before 3 s have passed cancels the pending capture, so even 4 s later
        // captureState is still 1.
        activity.onObjectsDetected(caixa(activity, 0.30f, 400));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, activity.captureState);

        // A wide document just under the minimum counts as in range; 3 s later it is captured.
        activity.onObjectsDetected(caixa(activity, 0.40f, 100));
        assertEstado(activity, "Aguarde, capturando…", R.drawable.icone_sucesso);
        // Staying in range for 3 s starts the capture, which shows as captureState 2 with the
        // progress overlay visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, activity.captureState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_overlay).getVisibility());
    }
}
