// A stand-in for CameraX with a camera device, not the real thing: only the members CustomCameraActivity
// calls (an old CameraX API that no served version has); the "camera" yields plain solid-colour frames.
package androidx.camera.core

import android.util.Size

abstract class UseCase internal constructor(internal val resolution: Size) {
    internal var camera: Camera? = null
        private set

    // ProcessCameraProvider binds a use case to its camera, and unbinds it with null.
    internal open fun bindTo(camera: Camera?) {
        this.camera = camera
    }
}
