package helpers

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import com.bumptech.glide.Glide
import tracking.TrackingInfo
import viewmodel.GatewayBaseViewModel

/**
 * Runs on the main looper after the delay, unless the activity is finishing by then.
 */
fun Activity.runDelayed(delayMs: Long, ready: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({
        if (!isFinishing) ready()
    }, delayMs)
}

/**
 * Loads the image with Glide; when Glide throws, with Coil, and the failure is reported.
 */
fun loadImage(view: ImageView, url: String, activity: Activity, viewModel: GatewayBaseViewModel,
              trackingInfo: TrackingInfo, screenName: String) {
    try {
        Glide.with(activity).load(url).into(view)
    } catch (e: Exception) {
        val request = ImageRequest.Builder(view.context).data(url).target(view).crossfade(true).build()
        Coil.imageLoader(view.context).enqueue(request)
        viewModel.reportFailure(false, e.toString(), "Image loading failed", null, "NA", trackingInfo, screenName,
            "$screenName image loading failed")
    }
}
