package br.com.evladex.sdk.captura.vision;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View over the camera preview that keeps the size of the analysed frames.
 */
public class GraphicOverlay extends View {
    public int imageWidth;
    public int imageHeight;
    public boolean isImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike invalidate, postInvalidate may be called off the UI thread; the redraw then runs on
     * it.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        postInvalidate();
    }
}
