/*
 * Exercises CustomCameraActivity under Robolectric. The activity is started with a capture_type
 * extra and requests camera (and, for video, microphone) permission. It captures on click for a
 * photo, or records for as long as the button is held for a video. On success it finishes with
 * RESULT_OK and the saved file's path in the "file" extra. If a permission is refused, it shows a
 * toast and finishes with RESULT_CANCELED. savedFile() is the shared check for the success path.
 */
package com.prirovia.gateway

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.prirovia.gateway.screens.leadgen.activity.CustomCameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

class CustomCameraTest : GatewayTest() {

    @Before
    fun mediaDir() {
        // Gives externalMediaDirs a first entry, which is where both tests expect the saved files.
        ShadowEnvironment.addExternalDir("ext0")
    }

    // As the PWA bridge starts it: capture_type 10 (photo) or 12 (video).
    private fun camera(captureType: Int, vararg granted: String): CustomCameraActivity {
        // Permissions are granted before setup so the activity already sees them when it is
        // created.
        application.grantPermissions(*granted)
        val intent = Intent(RuntimeEnvironment.getApplication(), CustomCameraActivity::class.java)
            .putExtra("capture_type", captureType)
        return Robolectric.buildActivity(CustomCameraActivity::class.java, intent).setup().get()
    }

    private fun CustomCameraActivity.button(): Button = findViewById(R.id.camera_capture_button)

    private fun CustomCameraActivity.savedFile(): File {
        // Runs the posted capture callbacks so the result is set before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        // A zero-length file would mean nothing was written.
        return File(shadowOf(this).resultIntent.getStringExtra("file")!!).also { assertTrue(it.length() > 0) }
    }

    private fun Button.touch(action: Int) {
        val now = SystemClock.uptimeMillis()
        // The events go through dispatchTouchEvent, so the button's touch handling runs, not its
        // click. The down time equals the event time.
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    @Test
    fun photoIsSavedAsJpegNamedByTimeInMediaFolder() {
        val before = System.currentTimeMillis()
        val screen = camera(10, CAMERA)
        assertEquals("Take Photo", screen.button().text)
        screen.button().performClick()
        val photo = screen.savedFile()
        assertEquals(File(screen.externalMediaDirs.first(), "PriroviaGateway"), photo.parentFile)
        // Parses the name back with the pattern it was written in. Both use the default time zone,
        // so the time lies between before and now.
        val taken = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS'.jpg'", Locale.US).parse(photo.name)!!.time
        assertTrue(taken in before..System.currentTimeMillis())
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), photo.readBytes().take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun videoRecordsWhileButtonIsHeld() {
        val screen = camera(12, CAMERA, RECORD_AUDIO)
        val button = screen.button()
        button.touch(MotionEvent.ACTION_DOWN)
        assertEquals("Stop Recording", button.text)
        assertEquals(Color.RED, (button.background as ColorDrawable).color)
        // After 350 ms of holding, the screen has not finished, so recording continues while the
        // button is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        assertTrue(!screen.isFinishing)
        button.touch(MotionEvent.ACTION_UP)
        assertEquals("Start Recording", button.text)
        assertEquals(Color.GREEN, (button.background as ColorDrawable).color)
        val video = screen.savedFile()
        // Unlike photos, videos go directly into the media directory, not a PriroviaGateway
        // subfolder.
        assertEquals(screen.externalMediaDirs.first(), video.parentFile)
        assertTrue(video.name.endsWith(".mp4"))
    }

    @Test
    fun refusedPermissionsToastAndCancel() {
        // a video with the camera granted but not the microphone
        val screen = camera(12, CAMERA)
        val request = shadowOf(screen).lastRequestedPermission
        // A video asks for both permissions in one request, even though the camera is already
        // granted.
        assertEquals(listOf(CAMERA, RECORD_AUDIO), request.requestedPermissions.toList())
        assertTrue(!screen.isFinishing)
        // A denied microphone alone is enough to toast and cancel.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
