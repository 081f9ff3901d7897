package app.capture.detection.processing;

/**
 * Anything that takes the camera frames of the image analysis; CapturaActivity keeps one.
 */
public interface FrameProcessor {
}
