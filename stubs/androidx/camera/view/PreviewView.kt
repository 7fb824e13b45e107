// A stand-in for CameraX with a camera device, not the real thing: only the members CustomCameraActivity
// calls (an old CameraX API that no served version has); the "camera" yields plain solid-colour frames.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

// Shows the latest frame of a bound Preview as its background.
class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun createSurfaceProvider(): Preview.SurfaceProvider = object : Preview.SurfaceProvider {
        override fun onFrame(frame: Bitmap) {
            background = BitmapDrawable(resources, frame)
        }
    }
}
