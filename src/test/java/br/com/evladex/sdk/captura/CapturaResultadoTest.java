/*
 * Tests what happens after the photo is saved. fotografar writes a JPEG at imagePath. Each test
 * then calls ImageSavedCallback, CropAndSaveListener or ObjectDetectionFailureListener directly
 * and checks the result Intent and the size of the file left at imagePath. With cropDocumento, the
 * file is replaced by the region of the box found. With validaDocumento, it is also sent to the
 * type-document endpoint, and tipo and score are added. With neither, the file is returned as
 * saved.
 */
package br.com.evladex.sdk.captura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import app.capture.detection.CropAndSaveListener;
import app.capture.detection.ImageSavedCallback;
import app.capture.detection.ObjectDetectionFailureListener;

import com.google.mlkit.vision.objects.DetectedObject;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Capture, crop, validation and result: the camera stand-in delivers no picture, so each test
 * writes the JPEG where ImageCapture would and goes on from ImageSavedCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class CapturaResultadoTest extends Tela {
    @Before
    public void setUp() {
        // Every test needs the camera, its permission and ML Kit started before fotografar opens
        // the screen.
        Tela.camera(true);
    }

    /** Opens the screen with those flags and saves a 400x300 photo, with a 272x176 document when asked. */
    private static CapturaActivity fotografar(boolean cropDocumento, boolean validaDocumento, boolean comDocumento)
            throws Exception {
        // cropDocumento and validaDocumento are the two flags whose four combinations these tests
        // cover.
        Intent intent = Tela.intent("chave").putExtra("cropDocumento", cropDocumento)
                .putExtra("validaDocumento", validaDocumento);
        CapturaActivity activity = Tela.atrasDaLicenca(intent);
        Bitmap foto = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.WHITE);
        // The dark rectangle from (64,48) to (336,224) is 272x176, the size the cropping tests
        // expect to get back. Without it the photo is plain white, and the tests expect nothing to
        // be found.
        if (comDocumento) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(20, 40, 120));
            new Canvas(foto).drawRect(64, 48, 336, 224, paint);
        }
        Tela.jpeg(activity.imagePath, foto);
        return activity;
    }

    private static Intent salvarEAguardar(CapturaActivity activity) throws Exception {
        // The saved Uri passed is null; the assertions only look at the file at
        // activity.imagePath.
        new ImageSavedCallback(activity).onImageSaved(new ImageCapture.OutputFileResults(null));
        // Waits up to about 5 s of looper rounds for the asynchronous crop and upload to set the
        // result.
        Tela.aguardar(() -> shadowOf(activity).getResultCode() == CapturaActivity.SUCESSO_CAPTURA_IMAGEM);
        assertEquals(CapturaActivity.SUCESSO_CAPTURA_IMAGEM, shadowOf(activity).getResultCode());
        Intent resultado = shadowOf(activity).getResultIntent();
        assertEquals(activity.imagePath, resultado.getStringExtra("arquivo"));
        return resultado;
    }

    /** JPEG's blur at the document's edges may widen the box found by a pixel or two. */
    private static void assertTamanho(CapturaActivity activity, int largura, int altura) {
        Bitmap arquivo = BitmapFactory.decodeFile(activity.imagePath);
        // A tolerance of 2 pixels on each side absorbs that widening.
        assertEquals(largura, arquivo.getWidth(), 2);
        assertEquals(altura, arquivo.getHeight(), 2);
    }

    @Test
    public void cortaValidaEDevolveTipoEScore() throws Exception {
        CapturaActivity activity = fotografar(true, true, true);
        Intent resultado = salvarEAguardar(activity);
        // With validation on, a finished capture leaves captureState at 3, not the 2 set when
        // capture starts.
        assertEquals(3, activity.captureState);
        assertTamanho(activity, 272, 176);
        // 272/176 ≈ 1.545 against 85.6/54 ≈ 1.585 differs by about 0.040, which is 2.5% of the
        // card ratio, giving 0.975; that is at least 0.9, so the type is cartao.
        assertEquals("cartao", resultado.getStringExtra("tipo"));
        // 272:176 is 0.975 of the way to an ID-1 card's shape.
        assertEquals(0.975, Double.parseDouble(resultado.getStringExtra("score")), 0.02);
    }

    @Test
    public void semValidacaoDevolveSoOArquivoCortadoOuComoSalvo() throws Exception {
        CapturaActivity cortada = fotografar(true, false, true);
        assertNull(salvarEAguardar(cortada).getStringExtra("tipo"));
        assertTamanho(cortada, 272, 176);

        // A box reaching past the photo's edges is cut to the photo.
        CapturaActivity alemDaBorda = fotografar(true, false, true);
        // Clipped to the 400x300 photo, x runs from 0 to 336 and y from 48 to 300, so the file
        // becomes 336x252.
        DetectedObject caixa = new DetectedObject(new Rect(-20, 48, 336, 320), null, Collections.emptyList());
        // The listener is given the decoded photo and a chosen box, and the result is checked
        // straight away without aguardar.
        new CropAndSaveListener(alemDaBorda, BitmapFactory.decodeFile(alemDaBorda.imagePath))
                .onSuccess(Collections.singletonList(caixa));
        assertEquals(CapturaActivity.SUCESSO_CAPTURA_IMAGEM, shadowOf(alemDaBorda).getResultCode());
        assertTamanho(alemDaBorda, 336, 252);

        // Without cropDocumento the drawn document is not cut out, and the file stays 400x300.
        CapturaActivity comoSalva = fotografar(false, false, true);
        assertNull(salvarEAguardar(comoSalva).getStringExtra("tipo"));
        assertTamanho(comoSalva, 400, 300);
    }

    @Test
    public void nadaEncontradoOuDeteccaoFalhaSeguemSemCorte() throws Exception {
        // A plain white photo yields no box, so the file is returned uncropped.
        CapturaActivity nada = fotografar(true, false, false);
        salvarEAguardar(nada);
        assertTamanho(nada, 400, 300);

        CapturaActivity falha = fotografar(true, true, true);
        // Validation is on, so the failure uploads the uncropped photo: 400/300 ≈ 1.333 is about
        // 16% off 1.585, a score of about 0.84, below 0.9, hence outro.
        new ObjectDetectionFailureListener(falha).onFailure(new Exception("detecção falhou"));
        Tela.aguardar(() -> shadowOf(falha).getResultCode() == CapturaActivity.SUCESSO_CAPTURA_IMAGEM);
        assertEquals("outro", shadowOf(falha).getResultIntent().getStringExtra("tipo"));
        assertTamanho(falha, 400, 300);
    }

    @Test
    public void erroAoSalvarDevolve103() throws Exception {
        CapturaActivity activity = fotografar(true, true, true);
        // A save error ends at once with ERRO_CAPTURAR_IAMGEM and its message, with no wait
        // needed.
        new ImageSavedCallback(activity).onError(
                new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "sem espaço", null));
        assertEquals(CapturaActivity.ERRO_CAPTURAR_IAMGEM, shadowOf(activity).getResultCode());
        assertEquals("Erro ao salvar imagem de captura", shadowOf(activity).getResultIntent().getStringExtra("erro"));
    }

    @Test
    public void botaoManualApagaAFotoAnteriorECapturaUmaVez() throws Exception {
        CapturaActivity activity = fotografar(true, true, true);
        File foto = new File(activity.imagePath);
        View overlay = activity.findViewById(R.id.progress_overlay);
        // The overlay is hidden first so the test can see the touch make it visible again.
        overlay.setVisibility(View.GONE);
        MotionEvent toque = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A single ACTION_DOWN is enough to start a capture: the photo from fotografar is deleted
        // and captureState moves to 2.
        activity.manualCaptureButton.dispatchTouchEvent(toque);
        assertFalse(foto.exists());
        assertEquals(2, activity.captureState);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // While capturing, a second touch starts nothing, so a new file stays.
        assertTrue(foto.createNewFile());
        activity.manualCaptureButton.dispatchTouchEvent(toque);
        assertTrue(foto.exists());
    }
}
