/*
 * Tests how CapturaActivity starts. A missing or empty key finishes the screen at once. With a
 * key, the screen waits behind the progress overlay while the licence request runs against the
 * HTTP service Tela starts. That service's 401 answer and an unreachable service both end with
 * ERRO_CHAVE_INVALIDA, each with a different message. The last test calls uploadDocument directly
 * on a screen past the licence and checks what the result Intent carries.
 */
package br.com.evladex.sdk.captura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;


import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key, the licence request and the type validation, on the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class CapturaActivityTest extends Tela {
    @Before
    public void setUp() {
        // Each test needs the camera, the camera permission and ML Kit in place before the
        // activity is created.
        Tela.camera(true);
    }

    private static String erro(CapturaActivity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra("erro");
    }

    @Test
    public void semChaveOuComChaveVaziaDevolve101() {
        Intent semChave = new Intent(RuntimeEnvironment.getApplication(), CapturaActivity.class);
        // An Intent without the chave extra and one with an empty chave must give the same error
        // code and message.
        for (Intent intent : new Intent[] {semChave, Tela.intent("")}) {
            CapturaActivity activity = Tela.abrir(intent);
            assertTrue(activity.isFinishing());
            assertEquals(CapturaActivity.ERRO_CHAVE_INVALIDA, shadowOf(activity).getResultCode());
            assertEquals("Chave e/ou arquivo inválido ou não fornecido", erro(activity));
        }
    }

    @Test
    public void comChaveMontaATelaEAChaveRecusadaDevolveChaveInvalida() throws Exception {
        CapturaActivity activity = Tela.abrir(Tela.intent("chave-de-teste"));
        TextView texto = activity.findViewById(R.id.textoDescricao);
        // Before the licence answer arrives, the screen shows the waiting text with the capture
        // layout and manual button hidden and only the progress overlay visible.
        assertEquals("Aguardando documento", texto.getText().toString());
        assertEquals(View.GONE, activity.manualCaptureButton.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutCaptura).getVisibility());

        // aguardar idles the main looper every 10 ms for up to 500 rounds, about 5 s, until the
        // refusal finishes the activity.
        Tela.aguardar(activity::isFinishing);
        assertEquals(CapturaActivity.ERRO_CHAVE_INVALIDA, shadowOf(activity).getResultCode());
        assertEquals("Chave inválida", erro(activity));
        // A refused key never reveals the capture layout.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutCaptura).getVisibility());
    }

    @Test
    public void servicoInacessivelDevolveErroAoIniciar() throws Exception {
        // Stopping the server before opening makes the licence request fail to connect, which
        // gives the connection message instead of "Chave inválida" and hides the overlay.
        servico.stop(0);
        CapturaActivity activity = Tela.abrir(Tela.intent("chave-de-teste"));
        Tela.aguardar(activity::isFinishing);
        assertEquals(CapturaActivity.ERRO_CHAVE_INVALIDA, shadowOf(activity).getResultCode());
        assertEquals("Erro ao iniciar a aplicação, verifique a internet e tente novamente", erro(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void uploadDocumentDevolveOTipoCalculadoOuSoOArquivo() throws Exception {
        CapturaActivity activity = Tela.atrasDaLicenca(Tela.intent("chave-de-teste"));
        // These bytes are not an image, so the type-document endpoint answers with an error; the
        // result is still success, with the file path and no tipo.
        try (FileOutputStream out = new FileOutputStream(activity.imagePath)) {
            out.write("isto não é um JPEG".getBytes("UTF-8"));
        }
        CapturaActivity.uploadDocument(activity);
        Tela.aguardar(() -> shadowOf(activity).getResultCode() == CapturaActivity.SUCESSO_CAPTURA_IMAGEM);
        Intent resultado = shadowOf(activity).getResultIntent();
        assertEquals(CapturaActivity.SUCESSO_CAPTURA_IMAGEM, shadowOf(activity).getResultCode());
        assertEquals(activity.imagePath, resultado.getStringExtra("arquivo"));
        assertNull(resultado.getStringExtra("tipo"));

        // 856x540 has exactly the 85.6:54 shape, so the score is 1 - 0/card = 1.00 and the type is
        // cartao.
        Tela.jpeg(activity.imagePath, Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888));
        CapturaActivity.uploadDocument(activity);
        // The result code is already SUCESSO_CAPTURA_IMAGEM from the first upload, so this wait is
        // on tipo appearing instead.
        Tela.aguardar(() -> shadowOf(activity).getResultIntent().getStringExtra("tipo") != null);
        resultado = shadowOf(activity).getResultIntent();
        assertEquals(activity.imagePath, resultado.getStringExtra("arquivo"));
        assertEquals("cartao", resultado.getStringExtra("tipo"));
        assertEquals("1.00", resultado.getStringExtra("score"));
    }
}
