// A stand-in for CameraX with a camera device, not the real thing: only the members CustomCameraActivity
// calls (an old CameraX API that no served version has); the "camera" yields plain solid-colour frames.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size

class Preview private constructor() : UseCase(Size(640, 480)) {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
        show()
    }

    override fun bindTo(camera: Camera?) {
        super.bindTo(camera)
        show()
    }

    private fun show() {
        val camera = camera ?: return
        surfaceProvider?.onFrame(camera.frame(resolution))
    }

    // Where a bound Preview puts the camera's frames (PreviewView makes one).
    interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun build() = Preview()
    }
}
