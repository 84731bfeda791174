/*
 * Shows a live camera preview in a square TextureView and passes its frames to a QR decoder on a
 * background thread, delivering each code found to the onCode callback on the main thread. start()
 * records that the camera is wanted and opens it at once if the surface texture exists; otherwise
 * the surface listener opens it later, and it closes the camera when the surface goes away without
 * clearing that wish. open() picks a preview size and focus mode, turns the preview to match the
 * display, and registers offer() as the frame callback, which drops frames while one is still
 * decoding. cover() then rescales the texture so the turned preview fills the square. release()
 * belongs last, since it ends the decode thread.
 */
package org.velneto.foodjis

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import kotlin.math.abs

/**
 * Native camera view for decoding QR codes from the live preview.
 *
 * Uses [android.hardware.Camera]. Preview frames are decoded off the
 * main thread. Back camera by preference, continuous or auto focus, and
 * a focus tap.
 */
@SuppressLint("ViewConstructor")
class QrCamera(
    context: Context,
    private val onCode: (QrRead.Code) -> Unit
) : TextureView(context), TextureView.SurfaceTextureListener {

    private var camera: Camera? = null
    /**
     * Requested torch state, kept even while no camera is open; open() reapplies it through
     * light(lit), so the torch comes on at open where supported.
     */
    var lit = true
        private set
    private var frameWidth = 0
    private var frameHeight = 0
    private var portrait = true
    /**
     * Whether the caller asked for the camera; lets the surface callbacks reopen it after the
     * surface is recreated.
     */
    private var wanted = false

    /**
     * Set in the preview callback and cleared on the decode thread, so it must be visible across
     * threads.
     */
    @Volatile private var busy = false
    private val decoding = HandlerThread("qr-decode").apply { start() }
    private val decoder = Handler(decoding.looper)
    private val main = Handler(Looper.getMainLooper())

    init {
        surfaceTextureListener = this
        setOnClickListener { focus() }
    }

    // True when the device has at least one camera.
    val available: Boolean get() = Camera.getNumberOfCameras() > 0
    val hasLamp: Boolean get() = camera?.parameters?.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true

    fun start() {
        wanted = true
        // With no surface yet, onSurfaceTextureAvailable opens the camera once it appears.
        if (isAvailable && camera == null) surfaceTexture?.let { open(it) }
    }

    // Closes the lens and stops frame flow. Returns whether it was running.
    fun stop(): Boolean {
        wanted = false
        val cam = camera ?: return false
        // Wrapped so a failing stopPreview still lets the camera be released.
        runCatching { cam.setPreviewCallback(null); cam.stopPreview() }
        cam.release()
        camera = null
        return true
    }

    fun release() {
        stop()
        // Already queued decodes still run; later posts to decoder are dropped.
        decoding.quitSafely()
    }

    fun light(on: Boolean) {
        lit = on
        val cam = camera ?: return
        runCatching {
            val params = cam.parameters
            // This return leaves light() entirely, since runCatching is inline; lit stays as set.
            if (params.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) != true) return
            params.flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH
                else Camera.Parameters.FLASH_MODE_OFF
            cam.parameters = params
        }
    }

    // Tap-to-focus: restarts an auto-focus cycle.
    private fun focus() {
        val cam = camera ?: return
        runCatching {
            cam.cancelAutoFocus()
            // The camera is cancelled again once the cycle reports back, ending that focus lock.
            cam.autoFocus { _, c -> runCatching { c.cancelAutoFocus() } }
        }
    }

    @SuppressLint("MissingPermission")
    private fun open(texture: SurfaceTexture) {
        val index = backCamera() ?: return
        val cam = runCatching { Camera.open(index) }.getOrNull() ?: return
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(index, it) }
        // Keeps the supported size nearest to 1920×1080 pixels in area without going over, e.g.
        // among 1280×720, 1920×1080 and 2560×1440 it picks 1920×1080; with none that fit, the
        // current size stays.
        val params = cam.parameters
        (params.supportedPreviewSizes
            .filter { it.width * it.height <= 1920 * 1080 }
            .minByOrNull { abs(it.width * it.height - 1920 * 1080) }
            ?: params.previewSize).let { params.setPreviewSize(it.width, it.height) }
        val focusModes = params.supportedFocusModes.orEmpty()
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in focusModes)
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        else if (Camera.Parameters.FOCUS_MODE_AUTO in focusModes)
            params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        // If the device rejects these settings the camera keeps its old ones, which is why the
        // sizes below are read back from the camera.
        runCatching { cam.parameters = params }

        frameWidth = cam.parameters.previewSize.width
        frameHeight = cam.parameters.previewSize.height
        val displayDegrees = when (display?.rotation) {
            Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270; else -> 0
        }
        // Example: sensor mounted at 90 with the display at rotation 0 gives 90, so the preview is
        // portrait; at display rotation 90 it gives 0. A front camera's preview is mirrored, so
        // its turn runs the other way.
        val rotation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            (360 - (info.orientation + displayDegrees) % 360) % 360
        else ((info.orientation - displayDegrees) + 360) % 360
        // True for turns of 90 or 270, where cover() swaps the frame's width and height.
        portrait = rotation % 180 != 0
        cam.setDisplayOrientation(rotation)
        post { cover() }

        cam.setPreviewTexture(texture)
        cam.setPreviewCallback { data, _ -> offer(data) }
        cam.startPreview()
        // Auto mode focuses only on request, so one cycle is started here; continuous mode needs
        // none.
        if (cam.parameters.focusMode == Camera.Parameters.FOCUS_MODE_AUTO)
            runCatching { cam.autoFocus { _, _ -> } }
        camera = cam
        // Must follow setting camera, since light() does nothing without one.
        light(lit)
        requestLayout()
    }

    private fun offer(data: ByteArray?) {
        data ?: return
        if (busy) return
        // Allows one frame in flight; sizes are copied now so a reopened camera of another size
        // can't mismatch this buffer.
        busy = true
        val width = frameWidth
        val height = frameHeight
        decoder.post {
            val codes = runCatching { QrRead.decodeCodes(data, width, height) }.getOrDefault(emptyList())
            busy = false
            // Codes decoded after stop() are not delivered.
            if (codes.isNotEmpty()) main.post { if (camera != null) codes.forEach { onCode(it) } }
        }
    }

    private fun backCamera(): Int? {
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i
        }
        // Falls back to the first camera when none faces back, null when there are none.
        return if (Camera.getNumberOfCameras() > 0) 0 else null
    }

    // Square, up to half the screen height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // E.g. width 1080 on a 2400-pixel-tall screen gives 1080; width 1400 gives 1200.
        val side = MeasureSpec.getSize(widthMeasureSpec)
            .coerceAtMost(resources.displayMetrics.heightPixels / 2)
        setMeasuredDimension(side, side)
    }

    // Scale/center-crop the preview so it fills the square without distorting.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cover()
    }

    private fun cover() {
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        if (viewW <= 0f || viewH <= 0f || frameWidth == 0 || frameHeight == 0) return
        val previewW = (if (portrait) frameHeight else frameWidth).toFloat()
        val previewH = (if (portrait) frameWidth else frameHeight).toFloat()
        // The texture is stretched to the view by default, so the matrix undoes that and scales to
        // cover; e.g. a 1080 square with a portrait 1920×1080 frame gives scale 1, x factor 1 and
        // y factor about 1.78, cropping top and bottom.
        val scale = maxOf(viewW / previewW, viewH / previewH)
        setTransform(Matrix().apply {
            setScale(previewW * scale / viewW, previewH * scale / viewH, viewW / 2, viewH / 2)
        })
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Opens only after start() asked for the camera.
        if (wanted && camera == null) open(surface)
    }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
    // Surface gone: stop the camera, but remember whether it was wanted so it
    // reopens when the surface becomes available again.
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the view release the SurfaceTexture.
        val keep = wanted; stop(); wanted = keep; return true
    }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
