// A stand-in for CameraX with a camera device, not the real thing: only the members CustomCameraActivity
// calls (an old CameraX API that no served version has); the "camera" yields plain solid-colour frames.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor(resolution: Size) : UseCase(resolution) {

    // Writes one frame as JPEG to the options' file, then answers on the executor.
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val saved = runCatching {
            val camera = checkNotNull(camera) { "ImageCapture is not bound to a camera" }
            options.file.outputStream().use {
                check(camera.frame(resolution).compress(Bitmap.CompressFormat.JPEG, 90, it)) { "JPEG encoding failed" }
            }
        }
        executor.execute {
            saved.fold(
                { callback.onImageSaved(OutputFileResults()) },
                { callback.onError(ImageCaptureException(it.message ?: "Photo capture failed", it)) }
            )
        }
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }

    class Builder {
        private var resolution = Size(640, 480)

        fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }

        fun build() = ImageCapture(resolution)
    }
}
