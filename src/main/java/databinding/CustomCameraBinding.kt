/*
 * Binds the camera layout's preview view and capture button. Both are looked up once when inflate
 * builds the parentless tree, and a missing id throws during construction.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import com.prirovia.gateway.R

class CustomCameraBinding private constructor(val root: FrameLayout) {
    val viewFinder = root.findViewById<PreviewView>(R.id.view_finder)!!
    val cameraCaptureButton = root.findViewById<Button>(R.id.camera_capture_button)!!

    companion object {
        fun inflate(inflater: LayoutInflater): CustomCameraBinding =
            CustomCameraBinding(inflater.inflate(R.layout.custom_camera, null, false) as FrameLayout)
    }
}
