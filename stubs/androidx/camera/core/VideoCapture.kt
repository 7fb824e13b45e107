// A stand-in for CameraX with a camera device, not the real thing: only the members CustomCameraActivity
// calls (an old CameraX API that no served version has); the "camera" yields plain solid-colour frames.
package androidx.camera.core

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

class VideoCapture private constructor(resolution: Size) : UseCase(resolution) {
    private val handler = Handler(Looper.getMainLooper())
    private var recording: Recording? = null

    // Writes frames (JPEG, one after another) to the file: one at once, then one every 100 ms on the main looper.
    fun startRecording(file: File, executor: Executor, callback: OnVideoSavedCallback) {
        try {
            check(camera != null) { "VideoCapture is not bound to a camera" }
            check(recording == null) { "A recording is in progress" }
            recording = Recording(file, FileOutputStream(file), executor, callback).also { it.run() }
        } catch (e: Exception) {
            executor.execute { callback.onError(ERROR, e.message ?: "Recording failed", e) }
        }
    }

    // Closes the file and answers onVideoSaved, or onError when the camera went away meanwhile.
    fun stopRecording() {
        val recording = recording ?: return
        this.recording = null
        handler.removeCallbacks(recording)
        recording.out.close()
        val saved = camera != null
        recording.executor.execute {
            if (saved) recording.callback.onVideoSaved(recording.file)
            else recording.callback.onError(ERROR, "The camera was unbound while recording", null)
        }
    }

    override fun bindTo(camera: Camera?) {
        super.bindTo(camera)
        if (camera == null) stopRecording()
    }

    private inner class Recording(
        val file: File,
        val out: FileOutputStream,
        val executor: Executor,
        val callback: OnVideoSavedCallback
    ) : Runnable {
        override fun run() {
            camera?.frame(resolution)?.compress(Bitmap.CompressFormat.JPEG, 80, out)
            handler.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    interface OnVideoSavedCallback {
        fun onVideoSaved(file: File)
        fun onError(videoCaptureError: Int, message: String, cause: Throwable?)
    }

    class Builder {
        private var resolution = Size(640, 480)
        private var maxResolution: Size? = null

        // The frames are plain, so the rotation changes nothing.
        fun setTargetRotation(rotation: Int) = this

        fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }

        fun setMaxResolution(resolution: Size) = apply { maxResolution = resolution }

        fun build(): VideoCapture {
            val max = maxResolution ?: resolution
            return VideoCapture(Size(minOf(resolution.width, max.width), minOf(resolution.height, max.height)))
        }
    }

    private companion object {
        const val ERROR = 1
        const val FRAME_INTERVAL_MS = 100L
    }
}
