/*
 * Runs a camera2 preview on a TextureView and feeds YUV frames from an ImageReader to
 * BarcodeDecoder. start creates a background handler thread. open then runs, either right away or
 * once the preview surface exists. open picks a camera, sizes the streams and opens the device.
 * createSession builds one repeating request that targets both surfaces. frame throttles, decodes
 * and reports each newly seen code. Each start and stop bumps generation, and camera callbacks
 * compare it against the value they captured, so a late callback closes what it was handed instead
 * of reviving a stopped scanner. stop releases everything under the object lock, which is the same
 * lock the device callbacks take.
 */
package com.zenrodor.aminavendeurscan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.Result;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Listens to the preview surface so that the camera opens when the surface appears and stops when
 * it is destroyed.
 */
final class CameraScanner implements TextureView.SurfaceTextureListener {
    /**
     * Implemented by the caller. The scanner calls scanningEnabled on every frame, code once per
     * new value, and cameraError on any open or session failure.
     */
    interface Listener {
        boolean scanningEnabled();
        void code(String value, String format);
        void cameraError();
    }

    private final Context context;
    private final TextureView preview;
    private final Listener listener;
    private final BarcodeDecoder decoder = new BarcodeDecoder();
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private ImageReader images;
    private Surface previewSurface;
    private Size previewSize;
    private int sensorOrientation;
    private boolean flashAvailable;
    private boolean torch;
    /**
     * Stays OFF unless open finds a supported autofocus mode.
     */
    private int focusMode = CameraMetadata.CONTROL_AF_MODE_OFF;
    /**
     * Time of the last frame analysed, used to space decodes at least 180 ms apart.
     */
    private long lastFrame;
    /**
     * Time of the last successful decode. A gap of more than 650 ms since then clears lastCode.
     */
    private long lastDetected;
    /**
     * The last reported value. A frame that decodes to the same text is not reported again until
     * this is cleared.
     */
    private volatile String lastCode;
    private volatile boolean closed = true;
    // Bumped on every start/stop so callbacks from an older camera session are ignored.
    private volatile int generation;
    /**
     * True between an openCamera call and its callback. It stops a second open and tells stop that
     * the thread must stay alive for that callback.
     */
    private boolean opening;

    CameraScanner(Context context, TextureView preview, Listener listener) {
        this.context = context;
        this.preview = preview;
        this.listener = listener;
        preview.setSurfaceTextureListener(this);
    }

    /**
     * Lets the same code be reported again on its next decode, without waiting for it to leave the
     * frame.
     */
    void clearLatch() {
        lastCode = null;
    }

    /**
     * Does nothing if already running or if the camera permission is missing. In either case no
     * thread is created.
     */
    void start() {
        if (!closed || context.checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        closed = false;
        generation += 1;
        thread = new HandlerThread("amina-scan-camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        // If the surface is not ready yet, onSurfaceTextureAvailable calls open later.
        if (preview.isAvailable()) {
            open();
        }
    }

    /**
     * Scores each size by how far its area is from targetArea, plus 100 per unit of distance from
     * 4:3. Sizes above 1920x1080 are skipped. With a target of 1280x720, the size 1280x720 scores
     * 96000 and 960x720 scores 230400, so 1280x720 wins. If every size is too large, the first
     * choice is returned. An empty array throws, and open reports that as a camera error.
     */
    private Size choose(Size[] choices, int targetArea) {
        Size chosen = choices[0];
        long best = Long.MAX_VALUE;
        for (Size choice : choices) {
            long area = (long) choice.getWidth() * choice.getHeight();
            if (area > 1920L * 1080L) {
                continue;
            }
            long score = Math.abs(area - targetArea)
                + Math.abs((long) choice.getWidth() * 3 - (long) choice.getHeight() * 4) * 100L;
            if (score < best) {
                best = score;
                chosen = choice;
            }
        }
        return chosen;
    }

    @SuppressLint("MissingPermission")
    private void open() {
        if (closed || device != null || opening) {
            return;
        }
        // Captured so the callbacks can tell whether a stop or restart happened while the camera
        // was opening.
        int expectedGeneration = generation;
        opening = true;
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String selected = null;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first camera listed is the fallback. The first back-facing camera found
                // replaces it and ends the search.
                if (selected == null) {
                    selected = id;
                }
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    selected = id;
                    break;
                }
            }
            if (selected == null) {
                opening = false;
                listener.cameraError();
                return;
            }
            CameraCharacteristics camera = manager.getCameraCharacteristics(selected);
            flashAvailable = Boolean.TRUE.equals(camera.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            Integer orientation = camera.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Assumes 90 when the sensor orientation is not reported. transform uses this value to
            // decide whether to swap the preview's width and height.
            sensorOrientation = orientation == null ? 90 : orientation;
            int[] afModes = camera.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null) {
                // Continuous-picture focus wins as soon as it is seen. AUTO is kept only if it
                // appears before continuous-picture, or if continuous-picture is absent.
                for (int mode : afModes) {
                    if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        focusMode = mode;
                        break;
                    }
                    if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO) {
                        focusMode = mode;
                    }
                }
            }

            StreamConfigurationMap configuration = camera.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            );
            if (configuration == null) {
                throw new IllegalStateException();
            }
            Size analysisSize = choose(configuration.getOutputSizes(ImageFormat.YUV_420_888), 1280 * 720);
            // The preview size is chosen to match the analysis area, so both streams have similar
            // resolution.
            previewSize = choose(
                configuration.getOutputSizes(SurfaceTexture.class),
                analysisSize.getWidth() * analysisSize.getHeight()
            );
            // Keeps at most two images. frame uses acquireLatestImage, so older buffered frames
            // are dropped instead of queueing up.
            images = ImageReader.newInstance(
                analysisSize.getWidth(),
                analysisSize.getHeight(),
                ImageFormat.YUV_420_888,
                2
            );
            // Frames are delivered on the background handler thread, not the UI thread.
            images.setOnImageAvailableListener(this::frame, handler);
            // Checked again just before openCamera, because the permission may have been revoked
            // after start.
            if (context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                opening = false;
                return;
            }
            // The callbacks check and take the state under the same lock as stop. A callback of
            // an older generation quits its thread's looper, which stop leaves running while this
            // open is pending.
            manager.openCamera(selected, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    synchronized (CameraScanner.this) {
                        // A stale open is closed at once. Because stop skipped quitting the thread
                        // while this open was pending, the callback ends the looper itself.
                        if (closed || generation != expectedGeneration) {
                            opened.close();
                            Looper.myLooper().quitSafely();
                            return;
                        }
                        opening = false;
                        device = opened;
                    }
                    // Runs outside the lock. createSession rechecks closed and device itself.
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    synchronized (CameraScanner.this) {
                        // A stale disconnect only ends the old looper. It leaves the current
                        // fields alone and reports no error.
                        if (generation != expectedGeneration) {
                            Looper.myLooper().quitSafely();
                            return;
                        }
                        device = null;
                        opening = false;
                    }
                    listener.cameraError();
                }

                @Override
                public void onError(CameraDevice failed, int ignored) {
                    failed.close();
                    synchronized (CameraScanner.this) {
                        if (generation != expectedGeneration) {
                            Looper.myLooper().quitSafely();
                            return;
                        }
                        device = null;
                        opening = false;
                    }
                    listener.cameraError();
                }
            }, handler);
        } catch (Exception error) {
            opening = false;
            listener.cameraError();
        }
    }

    private void createSession() {
        // Captured so that onConfigured can drop a session that finishes after a stop or restart.
        int expectedGeneration = generation;
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            if (closed || texture == null || device == null) {
                return;
            }
            // Sets the buffer size of the preview texture to previewSize, the size that transform
            // assumes when it scales the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);
            // A single builder feeds both the preview and the analysis reader. repeat rebuilds it
            // whenever the torch changes.
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            request.addTarget(images.getSurface());
            request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            device.createCaptureSession(
                Arrays.asList(previewSurface, images.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession configured) {
                        // A session that arrives after a stop is closed rather than stored.
                        if (closed || device == null || generation != expectedGeneration) {
                            configured.close();
                            return;
                        }
                        session = configured;
                        repeat();
                        // Matrix work on the view is posted to the view's own thread. The current
                        // view size is read there.
                        preview.post(() -> transform(preview.getWidth(), preview.getHeight()));
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession ignored) {
                        // Failures of a session that has already been stopped or replaced are not
                        // reported.
                        if (!closed && generation == expectedGeneration) {
                            listener.cameraError();
                        }
                    }
                },
                handler
            );
        } catch (Exception error) {
            listener.cameraError();
        }
    }

    private void repeat() {
        try {
            if (session == null || request == null || closed) {
                return;
            }
            // The flash mode is set only on cameras that report a flash. Otherwise the request is
            // left without a flash setting.
            if (flashAvailable) {
                request.set(
                    CaptureRequest.FLASH_MODE,
                    torch ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF
                );
            }
            // Replaces any earlier repeating request, so a torch change takes effect on the next
            // frames.
            session.setRepeatingRequest(request.build(), null, handler);
        } catch (Exception error) {
            listener.cameraError();
        }
    }

    boolean toggleTorch() {
        // Copied to a local first, because stop may null the field between the check and the post.
        Handler handler = this.handler;
        if (!flashAvailable || handler == null) {
            return false;
        }
        torch = !torch;
        // The request is rebuilt on the camera thread. The returned value is the new torch state,
        // before the camera has applied it.
        handler.post(this::repeat);
        return torch;
    }

    private void frame(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            long now = SystemClock.elapsedRealtime();
            // A null image, a stopped scanner, disabled scanning or a frame within 180 ms of the
            // last one are skipped. The finally block still closes any image acquired.
            if (image == null || closed || !listener.scanningEnabled() || now - lastFrame < 180) {
                return;
            }
            lastFrame = now;
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int stride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            // Copy the luminance plane into a tightly packed array.
            byte[] pixels = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Only plane 0 (luminance) is used. Row and pixel strides can include padding,
                    // so with a width of 1280 and a row stride of 1344, row y starts at byte
                    // y*1344.
                    pixels[y * width + x] = buffer.get(y * stride + x * pixelStride);
                }
            }
            Result result = decoder.decode(pixels, width, height);
            if (result == null) {
                // lastCode is cleared only after more than 650 ms without a decode. This means a
                // code held steadily in view is reported once, and reported again only after it
                // leaves the frame.
                if (now - lastDetected > 650) {
                    lastCode = null;
                }
                return;
            }
            lastDetected = now;
            String value = result.getText();
            // A repeat of the last reported text still refreshes lastDetected, so the latch holds
            // for as long as the code stays visible.
            if (value == null || value.equals(lastCode)) {
                return;
            }
            lastCode = value;
            listener.code(value, result.getBarcodeFormat().name());
        } catch (Exception ignored) {
        } finally {
            // Every acquired image is returned to the reader. Otherwise its two-image pool would
            // fill and no more frames would arrive.
            if (image != null) {
                image.close();
            }
        }
    }

    private void transform(int viewWidth, int viewHeight) {
        if (previewSize == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        float sourceWidth;
        float sourceHeight;
        // At 90 or 270 degrees the sensor output is sideways, so the width and height are swapped
        // to match the upright view.
        if (sensorOrientation % 180 == 0) {
            sourceWidth = previewSize.getWidth();
            sourceHeight = previewSize.getHeight();
        } else {
            sourceWidth = previewSize.getHeight();
            sourceHeight = previewSize.getWidth();
        }
        float sourceAspect = sourceWidth / sourceHeight;
        float viewAspect = viewWidth / (float) viewHeight;
        // Scales up the axis that falls short so the preview fills the view and is cropped around
        // the centre. With a 720x1280 source (aspect 0.5625) in a 1080x1800 view (aspect 0.6), the
        // vertical scale becomes 0.6/0.5625, about 1.067.
        if (sourceAspect > viewAspect) {
            matrix.setScale(sourceAspect / viewAspect, 1f, viewWidth / 2f, viewHeight / 2f);
        } else {
            matrix.setScale(1f, viewAspect / sourceAspect, viewWidth / 2f, viewHeight / 2f);
        }
        preview.setTransform(matrix);
    }

    synchronized void stop() {
        // An openCamera still pending delivers its callback later, on this thread.
        boolean pending = opening;
        // Setting closed and bumping generation first means that callbacks arriving after this
        // point see the scanner as stopped.
        closed = true;
        generation += 1;
        opening = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (images != null) {
            images.close();
            images = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (thread != null) {
            // Lets queued messages finish before the looper exits. While an open is pending, its
            // callback quits the looper instead. A null handler makes toggleTorch stop posting.
            if (!pending) thread.quitSafely();
            thread = null;
        }
        handler = null;
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture ignored, int width, int height) {
        // The preview surface can appear after start has already run. This call opens the camera
        // then, but only while started.
        if (!closed) open();
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture ignored, int width, int height) {
        transform(width, height);
    }
    /**
     * Returning true tells the TextureView it may release the surface texture, after the camera
     * has stopped using it.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture ignored) { stop(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture ignored) {}
}
