// A stand-in for CameraX with a camera device, not the real thing: only the members CustomCameraActivity
// calls (an old CameraX API that no served version has); the "camera" yields plain solid-colour frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val camera = Camera()
    private val bound = mutableListOf<UseCase>()

    // Binds the use cases to the one camera until unbindAll or until the owner is destroyed.
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
        val cases = useCases.map { requireNotNull(it) { "A use case is null" } }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(cases)
        })
        cases.forEach { it.bindTo(camera) }
        bound += cases
        return camera
    }

    fun unbindAll() = unbind(bound.toList())

    private fun unbind(cases: List<UseCase>) {
        bound -= cases.toSet()
        cases.forEach { it.bindTo(null) }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "ProcessCameraProvider"
            }
    }
}
