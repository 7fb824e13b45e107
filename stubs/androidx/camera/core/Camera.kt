// A stand-in for CameraX with a camera device, not the real thing: only the members CustomCameraActivity
// calls (an old CameraX API that no served version has); the "camera" yields plain solid-colour frames.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size

class Camera internal constructor() {
    internal fun frame(size: Size): Bitmap =
        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).apply { eraseColor(FRAME_COLOR) }

    private companion object {
        val FRAME_COLOR = Color.rgb(64, 128, 96)
    }
}
