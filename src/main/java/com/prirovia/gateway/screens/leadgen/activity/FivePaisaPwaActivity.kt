/*
 * Hosts a web app in a WebView for a signup flow. onCreate reads the "fivep_params" map and hands
 * its email and pwaUrl to the view model. Once the lead-auth response brings a token, loadPwa sets
 * up the WebView and POSTs the token as a form body. The page calls back through a JavaScript
 * bridge registered as "Android", which starts permission requests, camera or gallery pickers,
 * stores session fields or schedules a close. Picked or captured media comes back through
 * onActivityResult, is Base64-encoded and pushed into the page. The close button, back press, the
 * page's closeApp call and SSL errors all end in finishWithError.
 */
package com.prirovia.gateway.screens.leadgen.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.data.models.FivePaisaUserSessionDTO
import com.prirovia.gateway.portal.PriroviaGatewaySdk

import databinding.ScgatewayActivityFivePaisaPwaBinding

import factory.AppViewModelFactory

import core.GatewayCore

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.HashMap

import javax.inject.Inject

import org.json.JSONObject

import com.prirovia.gateway.R

import viewmodel.FivePaisaViewModel

internal class FivePaisaPwaActivity : AppCompatActivity() {

    internal val tag = "FivePaisaPwaActivity"

    /**
     * These request codes are also sent as the "capture_type" extra to CustomCameraActivity.
     * onActivityResult uses them to tell a gallery pick, an image capture and anything else apart,
     * and it treats anything else as a video result.
     */
    private val videoRequestCode = 12
    private val cameraRequestCode = 10
    private val pickImageRequestCode = 11

    /**
     * Filled from the intent in onCreate. observeLeadAuth needs the "email" and "pwaUrl" keys, and
     * finishWithError reads "leadStatus".
     */
    private var params: HashMap<String, String>? = null

    private var preferences: SharedPreferences? = null

    /**
     * Set on each successful result and afterwards only logged.
     */
    private var currentFilePath: String? = null

    /**
     * Download URL held while storage permission is requested; writeStoragePermissionLauncher
     * opens it if the user grants the permission.
     */
    private var pendingDownloadUrl: String? = null

    /**
     * Each flag is reset to true at the start of its permission callback and cleared by any denied
     * entry.
     */
    private var videoPermissionsGranted = true
    private var imagePermissionsGranted = true

    // Set once the header and card have been revealed after the first page commit
    internal var pageReady = false

    /**
     * Runs the delayed finishWithError that closeApp schedules.
     */
    private val mainHandler: Handler by lazy { Handler() }

    /**
     * Set by GatewayCore's component at the top of onCreate, before viewModel is first read.
     */
    @Inject
    lateinit var viewModelFactory: AppViewModelFactory

    /**
     * Lazy, so the factory has already been injected by the first access in observeLeadAuth.
     */
    private val viewModel: FivePaisaViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(
            FivePaisaViewModel::class.java
        )
    }

    /**
     * Internal so PwaWebViewClient can animate the header and card views.
     */
    internal lateinit var pwaBinding: ScgatewayActivityFivePaisaPwaBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes first so viewModelFactory is set before anything touches viewModel.
        GatewayCore.getInstance().getAppComponent().inject(this)
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        pwaBinding = ScgatewayActivityFivePaisaPwaBinding.inflate(layoutInflater)
        setContentView(pwaBinding.root)
        pwaBinding.pwaCardView.setBackgroundResource(R.drawable.pwa_card_background)
        // Null when start was called without a map.
        params = intent.getSerializableExtra("fivep_params") as HashMap<String, String>?
        preferences = getPreferences(Context.MODE_PRIVATE)
        if (preferences != null) {
            observeLeadAuth()
            pwaBinding.pwaCloseButton.setOnClickListener {
                finishWithError()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Applies the enter/exit animations as the activity leaves the foreground.
        overridePendingTransition(R.anim.enter, R.anim.exit)
    }

    override fun onDestroy() {
        // Drops a pending close posted by closeApp so finishWithError cannot fire after
        // destruction.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Sends the error result before the default back handling closes the screen.
        finishWithError()
        super.onBackPressed()
    }

    private fun observeLeadAuth() {
        // `!!` throws NullPointerException if params is null or either key is missing.
        viewModel.updateEmail(params?.get("email")!!)
        viewModel.updatePwaUrl(params?.get("pwaUrl")!!)
        // Observed with this activity as lifecycle owner. Only a non-null content() starts
        // loadPwa, and its token must be non-null.
        viewModel.leadAuthResponse().observe(this) {
            val data = it.content()
            if (data != null) {
                Log.d(tag, "getFivePaisaLeadAuth: ${data.data}")
                loadPwa(data.data!!.token!!)
            }
        }
    }

    /**
     * All WebView setup happens before postUrl, so the client, bridge and chrome client are in
     * place for the first page. The body is the single field FRM_PWA_DATA; for example, token abc
     * gives "FRM_PWA_DATA=abc".
     */
    fun loadPwa(authToken: String) {
        val frmPwaToken = "FRM_PWA_DATA=${authToken}"
        val url: String = viewModel.pwaPostUrl()

        val header = HashMap<String, String>()
        header["Content-Type"] = "application/x-www-form-urlencoded"

        pwaBinding.pwaWebView.evaluateJavascript("enable();", null)

        pwaBinding.pwaWebView.apply {
            WebView.setWebContentsDebuggingEnabled(false)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, third-party cookies are enabled per WebView; older versions
                // only have the global cookie switch.
                CookieManager.getInstance().setAcceptThirdPartyCookies(pwaBinding.pwaWebView, true)
            } else {
                CookieManager.getInstance().setAcceptCookie(true)
            }

            setHorizontalScrollBarEnabled(false)
            setVerticalScrollBarEnabled(false)
            // Together with LOAD_NO_CACHE, clearing the cache makes every load fetch from the
            // network.
            clearCache(true)

            // The JavaScript bridge added below only works with JavaScript on.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.allowContentAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.setAppCacheEnabled(false)
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.allowFileAccess = true
            // Lets the page start media without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false

            setDownloadListener(object : DownloadListener {
                override fun onDownloadStart(
                    url: String,
                    userAgent: String,
                    contentDisposition: String,
                    mimetype: String,
                    contentLength: Long
                ) {
                    // Downloads go to an external app through ACTION_VIEW. Without write
                    // permission, the URL is held in pendingDownloadUrl and the launcher's
                    // callback opens it on grant.
                    if (ContextCompat.checkSelfPermission(
                            this@FivePaisaPwaActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        viewUrl(url)
                    } else {
                        pendingDownloadUrl = url
                        writeStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
            })

            // The client also reveals the header and card after the first page commit.
            webViewClient = PwaWebViewClient(this, this@FivePaisaPwaActivity)
            // Bridge methods become window.Android.<name> in page JavaScript.
            addJavascriptInterface(FivePaisaJsBridge(this@FivePaisaPwaActivity), "Android")

            setWebChromeClient(object : WebChromeClient() {
                // `url` here is the local POST URL. A request is granted only when its origin's
                // host equals that URL's host, ignoring case; a null origin or any other host is
                // denied.
                override fun onPermissionRequest(request: PermissionRequest) {
                    this@FivePaisaPwaActivity.runOnUiThread {
                        val pwaHost = Uri.parse(url).host
                        if (pwaHost != null && pwaHost.equals(request.origin?.host, ignoreCase = true)) {
                            request.grant(request.resources)
                        } else {
                            request.deny()
                        }
                    }
                }
            })

            // postUrl sends the bytes as the body of a form-encoded POST.
            pwaBinding.pwaWebView.postUrl(
                url,
                frmPwaToken.toByteArray(StandardCharsets.UTF_8)
            )
        }
    }

    /**
     * Marks the error in the view model, then sends a failed result. The code and message come
     * from SIGNUP_OTHER_BROKER, and leadStatus from params, which is null if absent. The activity
     * finishes last.
     */
    fun finishWithError() {
        val leadStatus = params?.get("leadStatus")

        val error = SdkConstants.ErrorMap.SIGNUP_OTHER_BROKER

        viewModel.markError(error.error, error.code)

        viewModel.sendResult(
            false,
            PriroviaGatewaySdk.Result.ERROR,
            leadStatus,
            error.code,
            error.error
        )
        finish()
    }

    /**
     * On denial the callback only logs, and no picker opens.
     */
    private fun requestGalleryAccess() {
        if (ContextCompat.checkSelfPermission(
                this@FivePaisaPwaActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            launchGalleryPicker()
        } else {
            readStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Only CAMERA is checked to skip the request. If it is missing, CAMERA and RECORD_AUDIO are
     * both requested, and capture starts only when every one is granted.
     */
    private fun requestCameraVideoAccess() {
        if (ContextCompat.checkSelfPermission(
                this@FivePaisaPwaActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startVideoCapture()
        } else {
            cameraVideoPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                )
            )
        }
    }

    private fun requestCameraImageAccess() {
        if (ContextCompat.checkSelfPermission(
                this@FivePaisaPwaActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startImageCapture()
        } else {
            cameraImagePermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA
                )
            )
        }
    }

    /**
     * Launchers are registered as property initializers, so registration happens before the
     * activity starts, as registerForActivityResult requires.
     */
    private val readStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("DEBUG", "permission granted")
                launchGalleryPicker()
            } else {
                Log.d("DEBUG", "permission denied")
            }
        }

    private val writeStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d(tag, "permission granted: Write External Storage")
                pendingDownloadUrl?.let { viewUrl(it) }
            } else {
                Log.e(tag, "permission denied: Write External Storage")
            }
        }

    private val cameraVideoPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionsStatus ->
            videoPermissionsGranted = true
            // Any false entry blocks capture; for example, camera granted with audio denied starts
            // nothing.
            permissionsStatus.entries.forEach {
                Log.d(tag, "permission camera $it")
                if (!it.value) {
                    videoPermissionsGranted = false
                }
            }
            if (videoPermissionsGranted) {
                startVideoCapture()
            } else {
                Log.e(tag, "All the required permissions for video were not granted")
            }
        }

    private val cameraImagePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionsStatus ->
            imagePermissionsGranted = true
            permissionsStatus.entries.forEach {
                Log.d(tag, "permission camera $it")
                if (!it.value) {
                    imagePermissionsGranted = false
                }
            }
            if (imagePermissionsGranted) {
                startImageCapture()
            } else {
                Log.e(tag, "All the required permissions for image were not granted")
            }
        }

    private fun launchGalleryPicker() {
        // The result arrives in onActivityResult under pickImageRequestCode.
        val pickPhoto = Intent(Intent.ACTION_PICK)
        pickPhoto.type = "image/*"
        startActivityForResult(pickPhoto, pickImageRequestCode, null)
    }

    private fun viewUrl(url: String) {
        val viewUrlIntent = Intent(Intent.ACTION_VIEW)
        viewUrlIntent.data = Uri.parse(url)
        startActivity(viewUrlIntent)
    }

    private fun startVideoCapture() {
        // The same camera activity serves video and images, with capture_type selecting the mode.
        // Its result is read from the "file" extra.
        val intent = Intent(this, CustomCameraActivity::class.java)
        intent.putExtra("capture_type", videoRequestCode)
        startActivityForResult(intent, videoRequestCode, null)
    }

    private fun startImageCapture() {
        val intent = Intent(this, CustomCameraActivity::class.java)
        intent.putExtra("capture_type", cameraRequestCode)
        startActivityForResult(intent, cameraRequestCode, null)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            tag,
            "onActivityResult: " +
                    "requestCode= " + requestCode +
                    " resultCode= " + resultCode +
                    " data= " + data?.getStringExtra("file")
        )
        try {
            if (resultCode == RESULT_OK && data != null) {
                var imageInByte = byteArrayOf()
                if (requestCode == pickImageRequestCode) {
                    val path = data.data
                    val filePathColumn =
                        arrayOf(MediaStore.Images.Media.DATA)

                    val bitmap: Bitmap =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ImageDecoder.decodeBitmap(
                                ImageDecoder.createSource(
                                    contentResolver,
                                    path!!
                                )
                            )
                        } else {
                            MediaStore.Images.Media.getBitmap(this.contentResolver, path)
                        }
                    val newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                    val width = newBitmap.width
                    val height = newBitmap.height
                    // Each side shrinks tenfold with integer division; 4000x3000 becomes 400x300.
                    // A side under 10 pixels gives 0, which makes createScaledBitmap throw, and
                    // the catch shows the toast.
                    imageInByte = scaleToJpeg(newBitmap, width / 10, height / 10)
                    // The DATA path is only used for logging; the bytes sent come from the decoded
                    // bitmap.
                    val cursor = contentResolver.query(path!!, filePathColumn, null, null, null)
                    currentFilePath = cursor?.use {
                        it.moveToFirst()
                        val columnIndex = it.getColumnIndex(filePathColumn[0])
                        it.getString(columnIndex)
                    }
                } else {
                    // Without a "file" extra, `!!` throws and the catch handles it.
                    currentFilePath = data.getStringExtra("file")
                    imageInByte = readFileBytes(File(currentFilePath!!))
                }
                Log.d(tag, "onActivityResult: $currentFilePath")

                // NO_WRAP keeps the output on one line, and the Base64 alphabet has no quotes, so
                // the text fits inside the single-quoted JavaScript literal below.
                var base64 =
                    android.util.Base64.encodeToString(
                        imageInByte,
                        android.util.Base64.NO_WRAP
                    )

                // Image payload is Base64 of {"bytes": Base64 of the image, "mimeType":
                // "image/jpeg"}. Camera images use the same label even though their bytes are read
                // raw from the file.
                if (requestCode == pickImageRequestCode || requestCode == cameraRequestCode) {
                    val imageStringJson = JSONObject()
                    imageStringJson.put("bytes", base64)
                    imageStringJson.put("mimeType", "image/jpeg")
                    base64 = android.util.Base64.encodeToString(
                        imageStringJson.toString()
                            .toByteArray(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP
                    )
                }

                if (requestCode == pickImageRequestCode || requestCode == cameraRequestCode) {
                    // A "javascript:" URL runs the call in the currently loaded page.
                    pwaBinding.pwaWebView.loadUrl("javascript:window.fetchImageResponseAndroid('$base64');")
                } else {
                    pwaBinding.pwaWebView.loadUrl("javascript:window.fetchIPVResponseAndroid('$base64');")
                }
            } else {
                // Also shown when the camera activity is cancelled, not only the gallery picker.
                Toast.makeText(this, "Pick an image", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("FivePTrial", "onActivityResult: ${Unit}")
            Toast.makeText(this, "Something Wrong", Toast.LENGTH_LONG).show()
        }
    }

    private fun scaleToJpeg(bitmap: Bitmap, width: Int, height: Int): ByteArray {
        val scaled: Bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val byteArrayOutputStream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Reads the whole file into memory in 2048-byte chunks. If the open fails, the exception
     * propagates with f still null. Close failures are swallowed.
     */
    private fun readFileBytes(file: File): ByteArray {
        val buf = ByteArray(2048)
        val bos = ByteArrayOutputStream()
        var f: FileInputStream? = null
        try {
            f = FileInputStream(file)
            var n: Int
            while (f.read(buf).also { n = it } != -1) bos.write(buf, 0, n)
        } finally {
            // Failures while closing the streams are ignored
            try {
                bos.close()
            } catch (e: IOException) {
            }
            try {
                f?.close()
            } catch (e: IOException) {
            }
        }
        return bos.toByteArray()
    }

    /**
     * A nested class holding the activity explicitly; as a member of the same class it can call
     * the activity's private methods. WebView calls these methods from page JavaScript on a
     * background thread.
     */
    class FivePaisaJsBridge(val context: FivePaisaPwaActivity) {

        @JavascriptInterface
        fun fetchIPV(data: String) {
            Log.d("FivePTrial", "fetchIPV: $data")
            context.requestCameraVideoAccess()
        }

        @JavascriptInterface
        fun fetchImage(data: String) {
            Log.d("FivePaisaPwa", "fetchImage: $data")
            val obj = JSONObject(data)
            val types = obj.getJSONArray("allowedSources")
            if (types.length() == 1 && types.get(0) == "camera") {
                Log.d("FivePaisaPwa", "fetchImage: only from camera")
                context.requestCameraImageAccess()
            } else context.requestGalleryAccess()
        }

        @JavascriptInterface
        fun invokeAppCallBack(data: String) {
            Log.d("FivePTrial", "invokeAppCallBack")
            val obj = JSONObject(data)
            val userSessionData = FivePaisaUserSessionDTO()

            if (obj.has("JWT")) {
                userSessionData.fivePJwt = obj.getString("JWT")
            }

            if (obj.has("SessionId")) {
                userSessionData.fivePSessionToken = obj.getString("SessionId")
            }

            if (obj.has("ClientCode")) {
                userSessionData.fivePClientId = obj.getString("ClientCode")
            }

            if (obj.has("ClientStatus")) {
                userSessionData.fivePClientStatus = obj.getInt("ClientStatus")
            }
            GatewayCore.getInstance().getSessionData().fivePaisaUserSession = userSessionData
        }

        @JavascriptInterface
        fun closeApp(ts: String) {
            Log.d("FivePaisaPwa", "closeApp: $ts seconds")
            val data = JSONObject(ts)
            if (data.has("time")) {
                val ms = data.getString("time").toInt() * 1000
                context.mainHandler.postDelayed({
                    context.finishWithError()
                }, ms.toLong())
            }
        }
    }

    companion object {
        /**
         * Extras are added only when params is non-null. overridePendingTransition(0, 0) turns off
         * the launch animation.
         */
        fun start(activity: Activity, params: HashMap<String, String>?) {
            val pwaIntent = Intent(activity, FivePaisaPwaActivity::class.java)
            if (params != null) {
                pwaIntent.putExtra("fivep_params", params)
            }
            activity.startActivity(pwaIntent)
            activity.overridePendingTransition(0, 0)
        }
    }
}
