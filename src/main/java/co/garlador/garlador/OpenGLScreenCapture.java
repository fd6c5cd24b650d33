/*
 * Captures game frames from an OpenGL surface through native code. The constructor sets up the
 * native side and registers initializeRenderThread as a callback. That callback later hands the
 * render thread's EGL context and client version to a RenderThreadInitTask on the task runner.
 * Once initBuffers has sized a FrameBuffer from the native frame size, each captureFrame call
 * reads the native frame bytes and uploads them into that single reused buffer. A failure while
 * reading disables capture for the rest of this object's life.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.view.View;

import androidx.annotation.Keep;

/**
 * A ScreenCapture that uses an OpenGL framebuffer as input.
 */
final class OpenGLScreenCapture extends BaseScreenCapture {
    private FrameBuffer frameBuffer;
    private boolean captureEnabled = true;

    public OpenGLScreenCapture(int GLESVersion, double captureScale) {
        // Any GLESVersion other than 3 selects the OpenGLES2 backend name.
        JNI.initialize(captureScale, GLESVersion == 3 ? "OpenGLES3" : "OpenGLES2");
        JNI.registerCallback(this, "initializeRenderThread");
    }

    /**
     * Called from native on render thread
     */
    @Keep
    public void initializeRenderThread() {
        Logger.warn("Initializing screen capture from render thread");
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        int[] version = new int[1];
        // The client version is written into version[0], and the array itself is passed on to the
        // task.
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, version, 0);
        RenderThreadInitTask task = new RenderThreadInitTask(this, version, context);
        ComponentFactory.getInstance().getTaskRunner().execute(task);
    }

    @Override
    public FrameBuffer captureFrame(View gameView, Rect crop) {
        long startTime = System.nanoTime();
        super.captureFrame(gameView, crop);
        // frameBuffer stays null until initBuffers succeeds, so no frame is returned before the
        // native size is known.
        if (frameBuffer == null) {
            return null;
        }

        // In case reading frame reference fails we do not retry
        if (!captureEnabled) {
            return null;
        }

        byte[] bytes = null;
        try {
            bytes = JNI.readFrameBytes(frameBuffer.getNativeHandle());
        } catch(ArrayIndexOutOfBoundsException e) {
            Logger.warn(e);
            // This flag is cleared for good, so later calls return null at the check above without
            // calling native again.
            captureEnabled = false;
            return null;
        }

        if (bytes == null) {
            Logger.warn("Failed to get bytes from native frame capture");
            return null;
        }

        if (bytes.length == 0) {
            Logger.warn("Got zero bytes from native frame capture");
            return null;
        }

        Logger.timing("unityReadFrame", startTime);
        // Both timings share one start time: unityReadFrame covers only the native read, while
        // unityCapture also covers this upload.
        frameBuffer.upload(bytes);
        Logger.timing("unityCapture", startTime);
        return frameBuffer;
    }

    @Override
    protected void initBuffers(View view) throws CaptureNotReadyException {
        int[] nativeSize = JNI.getNativeSize();
        // A zero width or height means native has no frame size yet; throwing here leaves
        // frameBuffer unchanged.
        if (nativeSize[0] == 0 || nativeSize[1] == 0) {
            throw new CaptureNotReadyException("Native size not ready yet");
        }

        frameBuffer = new FrameBuffer(nativeSize[0], nativeSize[1]);
        setSize(frameBuffer.getWidth(), frameBuffer.getHeight());
    }

    @Override
    void releaseNative() {
        if (isInitialized()) {
            JNI.releaseNativeBuffers();
        }
    }

    @Override
    void resetBuffers() {
        Logger.warn("Resetting capture buffers");
        JNI.resetNativeBuffers();
    }
}
