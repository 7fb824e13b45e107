/*
 * Runs a front-camera screen that records either one photo or one video and returns the saved
 * file's absolute path to the caller. onCreate reads the requested mode from the launching intent
 * and checks the needed permissions, then starts the camera directly or after the permission
 * result arrives. startCamera binds a preview plus one capture use case and sets up the button for
 * that mode. Both capture paths end in finishWithFile, which sets the result and closes the
 * screen.
 */
package com.prirovia.gateway.screens.leadgen.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.prirovia.gateway.R
import databinding.CustomCameraBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CustomCameraActivity : AppCompatActivity() {

    /**
     * Holds the value of the "capture_type" extra. It stays null when the extra is absent, and
     * then it matches neither mode constant below.
     */
    private var captureType: Int? = null

    private lateinit var outputDirectory: File
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var customCamera: CustomCameraBinding

    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture? = null

    /**
     * Target for video recording. It is set at the end of onCreate, and the touch listener only
     * reads it when pressed, after onCreate has returned.
     */
    private lateinit var file: File

    /**
     * Mode values that callers are expected to pass in the "capture_type" extra.
     */
    private val photoCaptureType = 10

    private val videoCaptureType = 12

    companion object {
        /**
         * Video mode needs both camera and microphone access. Photo mode needs only the camera.
         */
        private val cameraAndAudioPermissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        )
        private val cameraPermission = arrayOf(
                Manifest.permission.CAMERA
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customCamera = CustomCameraBinding.inflate(
            layoutInflater
        )
        setContentView(customCamera.root)

        // Get data from intent
        if (intent.hasExtra("capture_type")) {
            // The fallback applies only when the key is present but holds no int, so a non-int
            // value selects video mode.
            captureType = intent.getIntExtra("capture_type", videoCaptureType)
        }
        // Starts at once only if the mode's full permission set is already granted. A null mode
        // fails both tests and falls to the request branch, which then asks only for the camera.
        if ((captureType == videoCaptureType && hasCameraAndAudioPermission()) ||
            (captureType == photoCaptureType && hasCameraPermission())) {
            startCamera()
        } else {
            val permissionList = if (captureType == videoCaptureType) cameraAndAudioPermissions else cameraPermission
            // The request code 10 is checked again in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this, permissionList, 10
            )
        }

        outputDirectory = createOutputDirectory()
        cameraExecutor = Executors.newSingleThreadExecutor()

        // get file Path name
        val fileName = System.currentTimeMillis().toString() + ".mp4"
        // Names the video file by the current millisecond count followed by .mp4, inside the first
        // external media directory.
        file = File(externalMediaDirs.first(), fileName)

    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 10) {
            // Re-checks the actual permission state instead of reading grantResults. If the mode's
            // set is still incomplete, including a null mode, the screen shows a toast and closes
            // without a result.
            if ((captureType == videoCaptureType && hasCameraAndAudioPermission()) ||
                (captureType == photoCaptureType && hasCameraPermission())) {
                startCamera()
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
        }
    }

    private fun startCamera() {
        // The provider arrives asynchronously. Until the listener runs on the main thread,
        // imageCapture and videoCapture stay null.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // Preview
            val previewUseCase = Preview.Builder()
                .build()
                .also {
                    it.setSurfaceProvider(customCamera.viewFinder.createSurfaceProvider())
                }

            imageCapture = ImageCapture.Builder().setTargetResolution(Size(640, 480)).build()

            // Fixes rotation and caps recording at 640x480.
            videoCapture = VideoCapture.Builder().setTargetRotation(Surface.ROTATION_0).setTargetResolution(Size(640, 480)).setMaxResolution(Size(640, 480)).build()

            // Select front camera as a default
            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

            // Binding failures are only logged, so the screen stays open with no active camera.
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                if (captureType == null || captureType != photoCaptureType) {
                    cameraProvider.bindToLifecycle(
                            this, cameraSelector, previewUseCase, videoCapture)
                } else {
                    cameraProvider.bindToLifecycle(
                            this, cameraSelector, previewUseCase, imageCapture)
                }

            } catch(exc: Exception) {
                Log.e("CameraXBasic", "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))

        // Uses the same mode test in reverse: a photo button for any mode other than video,
        // otherwise hold-to-record.
        if (captureType == null || captureType != videoCaptureType) {
            customCamera.cameraCaptureButton.text = "Take Photo"
            customCamera.cameraCaptureButton.setOnClickListener {
                // Ignores taps that arrive before the provider listener has created the use case.
                val imageCapture = imageCapture ?: return@setOnClickListener

                // The timestamp reaches milliseconds, so rapid taps get distinct names. Locale.US
                // keeps the digits ASCII.
                val photoFile = File(
                    outputDirectory,
                    SimpleDateFormat(
                        "yyyy-MM-dd-HH-mm-ss-SSS",
                        Locale.US
                    ).format(System.currentTimeMillis()) + ".jpg"
                )


                val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()


                imageCapture.takePicture(
                        outputOptions,
                        ContextCompat.getMainExecutor(this),
                        object : ImageCapture.OnImageSavedCallback {

                            // On failure it only logs, and the user can tap again.
                            override fun onError(exc: ImageCaptureException) {
                                Log.e("CameraXBasic", "Photo capture failed: ${exc.message}", exc)
                            }

                            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                Log.d("CameraXBasic", "Photo capture succeeded: ${Uri.fromFile(photoFile)}")

                                // Returns the file built before capture rather than reading the
                                // path from output.
                                finishWithFile(photoFile)
                            }
                        }
                )
            }
        } else {
            // Pressing down starts recording and lifting the finger stops it, so the video lasts
            // as long as the button is held.
            customCamera.cameraCaptureButton.setOnTouchListener { view, event ->
                if(event.action == MotionEvent.ACTION_DOWN) {
                    customCamera.cameraCaptureButton.text = "Stop Recording"
                    customCamera.cameraCaptureButton.setBackgroundColor(Color.RED)

                    videoCapture?.startRecording(file, ContextCompat.getMainExecutor(this), object : VideoCapture.OnVideoSavedCallback{
                        override fun onVideoSaved(file: File) {
                            Log.i("CustomCamera", "Video File : $file")

                            // Runs after stopRecording finalizes the file, so the screen closes
                            // only once the video is written.
                            finishWithFile(file)
                        }

                        override fun onError(
                                videoCaptureError: Int,
                                message: String,
                                cause: Throwable?
                        ) {
                            // Recording errors are only logged, and the screen stays open.
                            Log.i("CustomCamera", "Video Error: $message")
                        }
                    })
                } else if(event.action == MotionEvent.ACTION_UP) {
                    customCamera.cameraCaptureButton.text = "Start Recording"
                    customCamera.cameraCaptureButton.setBackgroundColor(Color.GREEN)

                    videoCapture?.stopRecording()
                }
                // Returning false leaves the event unconsumed, so the button's normal touch
                // handling still runs.
                false
            }
        }
    }

    /**
     * Builds a named folder under the first external media directory. It falls back to internal
     * filesDir when no such directory exists or the folder could not be created.
     */
    private fun createOutputDirectory(): File {
        val mediaDir = externalMediaDirs.firstOrNull()?.let {
            File(it, resources.getString(R.string.media_folder_name)).apply { mkdirs() } }
        return if (mediaDir != null && mediaDir.exists())
            mediaDir else filesDir

    }

    private fun hasCameraPermission(): Boolean = cameraPermission.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasCameraAndAudioPermission(): Boolean =
        cameraAndAudioPermissions.all {
            ContextCompat.checkSelfPermission(
                baseContext,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Hands the caller the absolute path under the "file" extra with RESULT_OK, then closes the
     * screen.
     */
    private fun finishWithFile(file: File) {
        val intent = Intent()
        intent.putExtra("file", file.absolutePath)
        setResult(RESULT_OK,  intent)
        finish()
    }
}
