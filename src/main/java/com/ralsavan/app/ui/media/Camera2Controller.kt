/*
 * Opens a back-facing camera on a private handler thread and shows a repeating preview on the
 * given surface. It takes single JPEG stills through an ImageReader that shares one capture
 * session with the preview. start must run first, and capture only works once the asynchronous
 * open and session configuration have stored device and session. Until then, capture reports
 * failure through onError. Each capture stores a one-shot callback in pending, which onImage
 * consumes after rotating the JPEG by the sensor orientation and re-encoding it. close is
 * terminal: the volatile closed flag makes late camera and session callbacks close what they
 * receive.
 */
package com.ralsavan.app.ui.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface

import java.io.ByteArrayOutputStream

@Suppress("DEPRECATION")
internal class Camera2Controller(context: Context) {

    /**
     * When the camera service is unavailable, start reports failure through onError at once.
     */
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var previewSurface: Surface? = null
    /**
     * The one-shot receiver for the next still. capture sets it, and onImage takes and clears it.
     */
    private var pending: ((ByteArray) -> Unit)? = null
    private var onError: (() -> Unit)? = null
    private var sensorOrientation = 0
    private var bg: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Volatile because close can run on a different thread from the handler-thread callbacks that
     * read it.
     */
    @Volatile private var closed = false

    @SuppressLint("MissingPermission")
    fun start(preview: Surface, onError: () -> Unit) {
        // Once closed, start returns before storing onError, so no failure is reported either.
        if (closed) return
        this.onError = onError
        this.previewSurface = preview
        val mgr = manager ?: return fail()
        try {
            // The thread is created inside the try, so a failure here is reported through fail
            // like the camera errors.
            bg = HandlerThread("woc.cam").apply { start() }
            handler = Handler(bg!!.looper)
            val camId = pickBackCamera(mgr) ?: return fail()
            val chars = mgr.getCameraCharacteristics(camId)
            // Defaults to 0 when missing. It is later used by processJpeg to rotate the captured
            // image.
            sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val sizes = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.JPEG)
            val size = chooseJpegSize(sizes)
            // A JPEG reader with room for 2 buffered images. Its listener runs on the background
            // handler.
            val ir = ImageReader.newInstance(size.first, size.second, ImageFormat.JPEG, 2)
            ir.setOnImageAvailableListener({ onImage(it) }, handler)
            reader = ir
            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    // The camera may finish opening after close. It is closed at once and never
                    // stored.
                    if (closed) { runCatching { cam.close() }; return }
                    device = cam
                    configure(cam)
                }
                override fun onDisconnected(cam: CameraDevice) {
                    runCatching { cam.close() }
                    // Clears the field only if it still refers to this camera.
                    if (device === cam) device = null
                }
                override fun onError(cam: CameraDevice, code: Int) {
                    runCatching { cam.close() }
                    if (device === cam) device = null
                    fail()
                }
            }, handler)
        } catch (_: Throwable) { fail() }
    }

    fun capture(onJpeg: (ByteArray) -> Unit) {
        val cam = device
        val sess = session
        val ir = reader
        // Also fails when called before the session is configured or after close.
        if (closed || cam == null || sess == null || ir == null) { fail(); return }
        // Set before the request is submitted, so onImage finds it when the image arrives.
        pending = onJpeg
        try {
            val req = cam.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            req.addTarget(ir.surface)
            req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            req.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            // The device is asked for an unrotated JPEG; rotation is applied in software by
            // processJpeg using sensorOrientation.
            req.set(CaptureRequest.JPEG_ORIENTATION, 0)
            // No capture callback is passed; the result arrives only through the reader's image
            // listener.
            sess.capture(req.build(), null, handler)
        } catch (_: Throwable) { pending = null; fail() }
    }

    fun close() {
        // Set first, so callbacks still in flight see it and close what they are handed.
        closed = true
        runCatching { session?.close() }; session = null
        runCatching { device?.close() };  device = null
        runCatching { reader?.close() };  reader = null
        previewSurface = null
        pending = null
        val t = bg; bg = null; handler = null
        // quitSafely lets messages already queued on the handler finish before the thread stops.
        if (t != null) runCatching { t.quitSafely() }
    }

    /**
     * Does nothing while onError is unset, as happens when start returned early because the object
     * was already closed.
     */
    private fun fail() { onError?.invoke() }

    private fun pickBackCamera(mgr: CameraManager): String? {
        return try {
            val ids = mgr.cameraIdList
            // Prefers the first back-facing lens, then any camera. Returns null when there are
            // none or the query throws.
            ids.firstOrNull {
                mgr.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: ids.firstOrNull()
        } catch (_: Throwable) { null }
    }

    /** Largest size with no side above 2560; if none fits, the smallest one. */
    private fun chooseJpegSize(sizes: Array<Size>?): Pair<Int, Int> {
        // Falls back to 1920×1080 when the device reports no JPEG sizes.
        if (sizes.isNullOrEmpty()) return 1920 to 1080
        // Areas are compared as Long. For example, given 4000×3000, 2560×1920 and 1280×720, the
        // filter drops 4000×3000 and 2560×1920 wins. If only 4000×3000 and 3264×2448 are offered,
        // 3264×2448 is chosen. The !! relies on the non-empty check above.
        val best = sizes.filter { maxOf(it.width, it.height) <= 2560 }
            .maxByOrNull { it.width.toLong() * it.height }
            ?: sizes.minByOrNull { it.width.toLong() * it.height }!!
        return best.width to best.height
    }

    private fun configure(cam: CameraDevice) {
        // Returns silently if close already cleared the surface or the reader.
        val preview = previewSurface ?: return
        val ir = reader ?: return
        try {
            val previewReq = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewReq.addTarget(preview)
            previewReq.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            cam.createCaptureSession(
                listOf(preview, ir.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        // A session that finishes configuring after close is closed and not
                        // stored.
                        if (closed) { runCatching { s.close() }; return }
                        session = s
                        // A failure to start the preview is swallowed, and the session stays
                        // stored, so capture can still be attempted.
                        runCatching { s.setRepeatingRequest(previewReq.build(), null, handler) }
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) { fail() }
                },
                handler,
            )
        } catch (_: Throwable) { fail() }
    }

    private fun onImage(r: ImageReader) {
        // Taking and clearing pending first means each capture delivers at most once. An image
        // arriving with no pending callback ends in fail.
        val cb = pending
        pending = null
        val raw = try {
            // Takes the newest image and discards older ones. use closes the image; the whole JPEG
            // sits in the first plane.
            r.acquireLatestImage()?.use { image ->
                val buf = image.planes.firstOrNull()?.buffer
                buf?.let { ByteArray(it.remaining()).also { bytes -> it.get(bytes) } }
            }
        } catch (_: Throwable) { null }
        if (raw == null || cb == null) { fail(); return }
        cb(processJpeg(raw, sensorOrientation))
    }

    private fun processJpeg(jpeg: ByteArray, rotation: Int): ByteArray {
        return try {
            val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
            // Normalises any angle into 0..359, for example -90 → 270 and 450 → 90.
            val rot = ((rotation % 360) + 360) % 360
            val out = if (rot != 0) {
                val m = Matrix().apply { postRotate(rot.toFloat()) }
                val r = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap was made.
                if (r !== src) src.recycle()
                r
            } else src
            val bos = ByteArrayOutputStream()
            // Re-encodes at quality 92, which also applies to images that needed no rotation.
            out.compress(Bitmap.CompressFormat.JPEG, 92, bos)
            out.recycle()
            bos.toByteArray()
        } catch (_: Throwable) { jpeg }
    }
}
