/*
 * Runs the document capture screen. It reads the key and option flags from the launching intent,
 * checks the key with a license server before showing the capture layout, and binds a CameraX
 * preview, still capture and frame analysis to the activity lifecycle. Each analyzed frame goes to
 * a DocumentDetector, which reports back through onObjectsDetected. There the first object's width
 * relative to the frame tells the user to come closer or move back, and a document held in range
 * for three seconds triggers capturePhoto. The saved photo then passes through ImageSavedCallback,
 * optional cropping and optional upload, each ending in finishWithResult or finishWithError.
 */
package br.com.evladex.sdk.captura;

import app.capture.detection.DocumentDetector;
import app.capture.detection.ImageSavedCallback;
import app.capture.detection.LicenseCallback;
import app.capture.detection.TypeDocumentCallback;
import app.capture.detection.camera.CameraProviderViewModel;
import app.capture.detection.processing.BaseFrameProcessor;
import app.capture.detection.processing.FrameProcessor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import br.com.evladex.sdk.captura.vision.GraphicOverlay;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.objects.DetectedObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CapturaActivity
        extends AppCompatActivity
        implements DocumentDetector.DetectionListener {
    /** Erro agregado ao resultado quando chave ou imagem de estão inválidas. */
    @Keep public static final int ERRO_CHAVE_INVALIDA = 101;

    /** Erro agregado ao result quando usuário cancelou. */
    @Keep public static final int ERRO_USUARIO_CANCELOU = 102;

    /** Erro agregado ao resultado quando não foi possível capturar a imagem. */
    @Keep public static final int ERRO_CAPTURAR_IAMGEM = 103;

    /** Sucesso agregado ao resultado quando a imagem foi capturada. */
    @Keep public static final int SUCESSO_CAPTURA_IMAGEM = 110;

    public static final boolean DEBUG = false;
    private static final String TAG = "DocCaptureKit";

    /**
     * Single background thread that runs ImageCapture's save callback, so decoding and detection
     * setup in ImageSavedCallback happen off the UI thread. It is shut down in onDestroy.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    @Nullable
    public ProcessCameraProvider cameraProvider;
    @Nullable
    public Preview preview;

    @Nullable
    public ImageCapture imageCapture;

    public CameraSelector cameraSelector;
    /**
     * Back camera by default. The analyzer compares this with the front lens to tell the overlay
     * whether frames are mirrored.
     */
    public int lensFacing = CameraSelector.LENS_FACING_BACK;

    public PreviewView previewView;
    public GraphicOverlay graphicOverlay;
    /**
     * Reset to true on each analysis rebind, so only the first frame after a rebind sizes the
     * overlay.
     */
    public boolean firstFrame;
    @Nullable
    public ImageAnalysis imageAnalysis;
    @Nullable
    public FrameProcessor imageProcessor;
    public Camera camera;
    public ImageView torchButton;
    public boolean torchOn = false;
    public ImageView exitButton;
    /** botao de captura manual*/
    public ImageView manualCaptureButton;
    /** milisegundos usados para exibir o botao de captura manual*/
    public int manualCaptureTimeout = 0;
    /**
     * Accepted range for the first object's width as a fraction of the analysis frame width. For
     * example, a 540 px box in a 1080 px frame gives 0.5, which is inside the range.
     */
    public float minRatio = 0.45f;
    public float maxRatio = 0.55f;
    /**
     * 1 while waiting for a document, 2 once capturePhoto starts, and 3 after ImageSavedCallback
     * reports the file saved. Auto-capture acts only in state 1, and both capture triggers skip
     * state 2.
     */
    public int captureState = 1;

    /**
     * Both flags default to true when the intent omits them. ImageSavedCallback reads cropDocument
     * first, and CropAndSaveListener then reads validateDocument.
     */
    public boolean validateDocument = true;
    public boolean cropDocument = true;

    /**
     * Stays null when the key check fails. Otherwise it is one fixed file in app-private storage
     * that every capture overwrites.
     */
    public String imagePath = null;
    public String key;
    public String documentType = null;
    public String score = null;
    /**
     * Pending auto-capture timer. It is non-null only while a countdown runs and is cleared
     * whenever the document leaves the accepted range or disappears.
     */
    public Handler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura);

        // Without extras the key stays null, and the check below finishes the activity with the
        // invalid-key error.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.key = bundle.getString("chave");
            this.cropDocument = bundle.getBoolean("cropDocumento", true);
            this.validateDocument = bundle.getBoolean("validaDocumento", true);
            // An absent timeout keeps the default of 0, which leaves the manual button hidden.
            if (bundle.containsKey("timeoutCapturaManual")){
                this.manualCaptureTimeout = bundle.getInt("timeoutCapturaManual");

            }
        }
        // An empty or missing key ends the activity before any camera, view or network setup.
        if ("".equals(this.key) || this.key == null) {
            this.finishWithError(
                    CapturaActivity.ERRO_CHAVE_INVALIDA, "Chave e/ou arquivo inválido ou não fornecido");
        } else {
            this.imagePath = this.getFilesDir() + "/doc.jpg";
            cameraSelector = new CameraSelector.Builder().requireLensFacing(this.lensFacing).build();
            previewView = findViewById(R.id.preview_view);
            graphicOverlay = findViewById(R.id.graphic_overlay);
            torchButton = findViewById(R.id.torchImg);
            exitButton = findViewById(R.id.sairImg);
            manualCaptureButton = findViewById(R.id.botaoCapturaManual);
            // Stays hidden until ShowManualButtonRunnable reveals it after the timeout.
            manualCaptureButton.setVisibility(View.GONE);

            TextView textoDescricao = findViewById(R.id.textoDescricao);
            textoDescricao.setText(R.string.captura_estado_aguardando_documento);
            previewView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Tap to focus: only the initial touch point starts focus and
                            // metering. Returning false leaves the event unconsumed.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                MeteringPoint point =
                                        previewView.getMeteringPointFactory().createPoint(event.getX(), event.getY());
                                FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                                camera.getCameraControl().startFocusAndMetering(action);
                            }
                            return false;
                        }
                    });

            manualCaptureButton.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Every touch event reaches here, not just clicks. capturePhoto sets
                            // state 2 at once, so the rest of the same gesture is ignored.
                            if (captureState != 2) {
                                capturePhoto(CapturaActivity.this);
                            }
                            return false;
                        }
                    });

            torchButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            torchOn = !torchOn;
                            camera.getCameraControl().enableTorch(torchOn);
                        }
                    });

            exitButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finishWithError(CapturaActivity.ERRO_USUARIO_CANCELOU, "Usuário cancelou a ação");
                        }
                    });

            ViewModelProvider viewModelProvider =
                    new ViewModelProvider(
                            this,
                            ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication()));
            // The view model delivers the camera provider asynchronously, and each delivery
            // rebinds the camera, because bindCamera from onResume does nothing while the provider
            // is still null.
            CameraProviderViewModel vmodel = viewModelProvider.get(CameraProviderViewModel.class);
            vmodel
                    .getProcessCameraProvider()
                    .observe(this,
                            new Observer<ProcessCameraProvider>() {
                                @Override
                                public void onChanged(ProcessCameraProvider processCameraProvider) {
                                    cameraProvider = processCameraProvider;
                                    bindCamera();
                                }
                            });

            final FrameLayout progressOverlay = findViewById(R.id.progress_overlay);
            // The overlay stays visible until LicenseCallback gets an answer, which keeps the
            // capture layout unusable before the key is accepted.
            progressOverlay.setVisibility(View.VISIBLE);

            OkHttpClient client = new OkHttpClient();

            // The license form sends the key with fixed version, model and os values and the
            // device's SDK level.
            RequestBody formBody = new FormBody.Builder()
                    .add("key", this.key).add("version", "1")
                    .add("api_level", Build.VERSION.SDK)
                    .add("model", "android")
                    .add("os", "android")
                    .build();

            // The server base can be replaced through the captura.servidor system property. The
            // same property is read for the upload in uploadDocument.
            Request request = new Request.Builder()
                    .post(formBody)
                    .url(System.getProperty("captura.servidor", "https://www.capture-service.example") + "/ws/mobile/sdk-licenca")
                    .build();

            try {
                // enqueue runs the call off the UI thread. This catch only covers failures to
                // enqueue, while network errors arrive in LicenseCallback.onFailure.
                client.newCall(request).enqueue(
                        new LicenseCallback(this, progressOverlay)
                );
            } catch (Exception ex) {
                this.finishWithError(CapturaActivity.ERRO_CHAVE_INVALIDA, "Erro ao iniciar a aplicação, verifique a internet e tente novamente");

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds on every resume, because onPause stopped the detector. Before the provider has
        // arrived this does nothing.
        bindCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the detector on pause ends frame processing. bindImageAnalysis builds a fresh
        // detector when the camera is bound again.
        if (this.imageProcessor != null) {
            ((DocumentDetector) this.imageProcessor).stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new captures but lets a save already queued on the executor run to
        // completion.
        this.executor.shutdown();

        if (this.imageProcessor != null) {
            ((DocumentDetector) this.imageProcessor).stop();
        }
    }

    public void onBackPressed() {
        this.finishWithError(CapturaActivity.ERRO_USUARIO_CANCELOU, "Usuário cancelou a ação");
    }

    /**
     * Rebinds preview and still capture from scratch. unbindAll drops every use case, including
     * analysis, so bindImageAnalysis must run afterwards to attach a new analyzer and detector.
     * The camera field is replaced on each call, so the torch, focus and save callbacks always use
     * the latest binding.
     */
    public final void bindCamera() {
        if (this.cameraProvider != null) {
            this.cameraProvider.unbindAll();
            if (this.cameraProvider != null) {
                if (this.preview != null) {
                    this.cameraProvider.unbind(this.preview);
                }

                Preview.Builder builder = new Preview.Builder();
                builder.setTargetAspectRatio(AspectRatio.RATIO_16_9);

                this.preview = builder.build();
                this.preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // Quality is favoured over latency because the saved photo is the returned
                // document image.
                this.imageCapture =
                        new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();

                this.camera =
                        this.cameraProvider.bindToLifecycle(
                                this, this.cameraSelector, this.preview, this.imageCapture);

                // Devices without a flash hide the torch button, so the user cannot toggle a torch
                // that is absent.
                boolean hasFlash = camera.getCameraInfo().hasFlashUnit();
                if (!hasFlash) {
                    this.torchButton = findViewById(R.id.torchImg);
                    this.torchButton.setVisibility(View.GONE);
                }
            }
        }

        this.bindImageAnalysis();
    }

    /**
     * Replaces the analysis use case and its DocumentDetector. The old ones are unbound and
     * stopped before a new detector is built from this activity. If construction throws, a toast
     * is shown and no analysis is bound, so the user gets no guidance and no automatic capture,
     * leaving only the manual button if a timeout was set.
     */
    public final void bindImageAnalysis() {
        if (this.cameraProvider != null) {
            if (this.imageAnalysis != null) {
                this.cameraProvider.unbind(this.imageAnalysis);
            }

            if (this.imageProcessor != null) {
                ((DocumentDetector) this.imageProcessor).stop();
            }

            try {
                this.imageProcessor = new DocumentDetector(this);
            } catch (Exception e) {
                Toast.makeText(
                        this.getApplicationContext(),
                        "Can not create image processor: " + e.getLocalizedMessage(),
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }

            ImageAnalysis.Builder builder = new ImageAnalysis.Builder();

            // KEEP_ONLY_LATEST drops frames that arrive while the detector is busy, so guidance
            // follows the current view rather than a backlog.
            this.imageAnalysis =
                    builder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            this.firstFrame = true;
            // The analyzer runs on the main executor, so overlay updates here happen on the UI
            // thread.
            this.imageAnalysis.setAnalyzer(
                    ContextCompat.getMainExecutor(this),
                    (image) -> {
                        if (this.firstFrame) {
                            boolean isImageFlipped = this.lensFacing == CameraSelector.LENS_FACING_FRONT;
                            int rotationDegrees = image.getImageInfo().getRotationDegrees();
                            // At 90 or 270 degrees the frame is sideways relative to the display,
                            // so width and height are swapped for the overlay. For example, a
                            // 640x480 frame rotated 90 degrees gives the overlay a 480x640 source.
                            if (rotationDegrees != 0 && rotationDegrees != 180) {
                                this.graphicOverlay.setImageSourceInfo(
                                        image.getHeight(), image.getWidth(), isImageFlipped);
                            } else {
                                this.graphicOverlay.setImageSourceInfo(
                                        image.getWidth(), image.getHeight(), isImageFlipped);
                            }

                            this.firstFrame = false;
                        }

                        try {
                            ((BaseFrameProcessor) this.imageProcessor).processImage(image, this.graphicOverlay);
                        } catch (MlKitException e) {
                            Log.e(
                                    CapturaActivity.TAG,
                                    "Failed to process image. Error: " + e.getLocalizedMessage());
                            Toast.makeText(
                                    this.getApplicationContext(),
                                    e.getLocalizedMessage(),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });

            // Bound in its own call, so analysis joins the preview and capture already bound to
            // this lifecycle.
            this.cameraProvider.bindToLifecycle(this, this.cameraSelector, this.imageAnalysis);


        }
    }

    /**
     * Puts the given code in the activity result with the message under the "erro" extra. No file
     * path is included, so callers learn only why capture ended.
     */
    public final void finishWithError(int result, String erro) {
        Intent data = new Intent();
        data.putExtra("erro", erro);
        this.setResult(result, data);
        this.finish();
    }

    /**
     * Returns SUCESSO_CAPTURA_IMAGEM with the image path, document type and score. Type and score
     * stay null unless TypeDocumentCallback set them from a successful reply.
     */
    public static void finishWithResult(CapturaActivity activity) {
        Intent data = new Intent();
        data.putExtra("arquivo", activity.imagePath);
        data.putExtra("tipo", activity.documentType);
        data.putExtra("score", activity.score);

        activity.setResult(CapturaActivity.SUCESSO_CAPTURA_IMAGEM, data);
        activity.finish();
    }

    /**
     * Turns each detection report into user guidance and drives the auto-capture countdown. Only
     * the first object is measured: its width over the analysis frame width must fall between
     * minRatio and maxRatio. Anything outside that range, or no object at all, cancels a running
     * countdown. The frame border is reset to white on each call and tinted green only while in
     * range.
     */
    @Override
    public void onObjectsDetected(List<DetectedObject> objetos) {
        TextView textoDescricao = findViewById(R.id.textoDescricao);
        ImageView docFitImg = findViewById(R.id.docFit);
        docFitImg.setColorFilter(Color.parseColor("#FFFFFF"));

        // With nothing detected, the user is asked to fit the document, and any countdown is
        // cancelled so a capture cannot fire on an empty view.
        if (objetos.size() == 0) {
            ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
            iconeCaptura.setImageResource(R.drawable.icone_aguardando_documento);
            textoDescricao.setText(R.string.captura_estado_encaixe_documento);
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
        } else {
            // Once a capture has started or finished, guidance stops and any pending countdown is
            // dropped.
            if (captureState != 1) {
                if (this.handler != null) {
                    this.handler.removeCallbacksAndMessages(null);
                    this.handler = null;
                }
                return;
            }

            Rect box = objetos.get(0).getBoundingBox();
            // Aspect ratio of the box. Only a wide box, meaning a document seen lengthwise,
            // changes the fit test below.
            float ratioH = (float) box.width() / (float) box.height();
            float ratio = (float) box.width() / (float) imageAnalysis.getAttachedSurfaceResolution().getWidth();

            // Boxes more than 1.6 times as wide as tall get 0.07 added, so they count as closer.
            // For example, a 500x250 box in a 1080 px frame gives 0.463, plus 0.07 makes 0.533,
            // which is inside the range.
            if (ratioH > 1.6) {
                ratio += 0.07;
            }
            Log.d("doc-capture-kit", "ratio : " + Float.toString(ratio));
            if (ratio < this.minRatio) {
                textoDescricao.setText(R.string.captura_estado_aproxime_documento);
                if (this.handler != null) {
                    this.handler.removeCallbacksAndMessages(null);
                    this.handler = null;
                }
                ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
                iconeCaptura.setImageResource(R.drawable.icone_aproxime_documento);
            } else if (ratio > this.maxRatio) {
                textoDescricao.setText(R.string.captura_estado_afaste_documento);
                if (this.handler != null) {
                    this.handler.removeCallbacksAndMessages(null);
                    this.handler = null;
                }

                ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
                iconeCaptura.setImageResource(R.drawable.icone_afaste_documento);
            } else {
                // A countdown already running is left alone, so staying in range does not restart
                // it. Only leaving range resets the three seconds.
                if (this.handler == null) {
                    textoDescricao.setText(R.string.captura_estado_aguarde);

                    ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
                    iconeCaptura.setImageResource(R.drawable.icone_sucesso);

                    this.handler = new Handler();
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again when the timer fires, because the manual
                                    // button may already have started a capture.
                                    if (captureState != 2) {
                                        capturePhoto(CapturaActivity.this);
                                    }
                                }
                            },
                            3000);
                }
                docFitImg.setColorFilter(Color.parseColor("#8ec46f"));
            }
        }
    }

    /**
     * Starts a still capture into imagePath. It sets state 2 at once so the timer and the manual
     * button skip a second capture, shows the progress overlay, removes the previous file, and
     * hands the save to ImageSavedCallback on the capture executor.
     */
    public static void capturePhoto(CapturaActivity activity) {
        activity.captureState = 2;
        final FrameLayout progressOverlay = activity.findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.VISIBLE);

        try {
            File documentPhotoFile = new File(activity.imagePath);
            if (documentPhotoFile.exists()) {
                documentPhotoFile.delete();
            }
            ImageCapture.OutputFileOptions outputFileOptions =
                    new ImageCapture.OutputFileOptions.Builder(documentPhotoFile).build();
            activity.imageCapture.takePicture(
                    outputFileOptions, activity.executor, new ImageSavedCallback(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the saved image, cropped when cropping ran, as a multipart form together with the key.
     * TypeDocumentCallback returns the file whatever the server answers. This catch only covers
     * failures to enqueue, which end with the invalid-key code.
     */
    public static void uploadDocument(CapturaActivity activity) {
        OkHttpClient client = new OkHttpClient();
        File file = new File(activity.imagePath);
        // The part is always named doc.jpg and typed image/jpeg, matching the JPEG written by the
        // capture or by CropAndSaveListener.
        RequestBody requestBody =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                                "file", "doc.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file))
                        .addFormDataPart("key", activity.key)
                        .build();
        Request request =
                new Request.Builder()
                        .post(requestBody)
                        .url(System.getProperty("captura.servidor", "https://www.capture-service.example") + "/ws/mobile/type-document")
                        .build();

        try {
            client.newCall(request).enqueue(
                    new TypeDocumentCallback(activity)
            );
        } catch (Exception e) {
            activity.finishWithError(CapturaActivity.ERRO_CHAVE_INVALIDA, "Erro ao iniciar a aplicação, verifique a internet e tente novamente");
        }
    }
}
