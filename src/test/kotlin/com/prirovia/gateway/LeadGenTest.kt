/*
 * Tests the lead-gen path. LeadGenActivity checks an email and starts a PWA activity whose WebView
 * posts a lead token to the page URL. The page's JavaScript bridge, registered as "Android", hands
 * camera and picker results back to the page in Base64 and can close the screen. Every close
 * answers the partner with SIGNUP_OTHER_BROKER, and the WebView clients route links and grant or
 * deny page permissions. pwa() wraps the WebView's provider by reflection to record postUrl, and
 * open() is the usual entry point for the tests.
 */
package com.prirovia.gateway

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.leadgen.activity.CustomCameraActivity
import com.prirovia.gateway.screens.leadgen.activity.FivePaisaPwaActivity
import com.prirovia.gateway.screens.leadgen.activity.FivePaisaPwaActivity.FivePaisaJsBridge
import com.prirovia.gateway.screens.leadgen.activity.LeadGenActivity
import core.GatewayCore
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

class LeadGenTest : GatewayTest() {

    private val email = "user@mail.example"
    private val pwaUrl = "https://pwa.broker.example/signup"
    private lateinit var web: WebView
    /**
     * Holds the last postUrl as "url body", and stays null until a post happens.
     */
    private var posted: String? = null

    /**
     * Looked up each time, so it follows the web of the latest pwa() call.
     */
    private val bridge get() = shadowOf(web).getJavascriptInterface("Android") as FivePaisaJsBridge

    private fun pwa(): FivePaisaPwaActivity {
        // Consumes the intent LeadGenActivity started.
        val controller = Robolectric.buildActivity(FivePaisaPwaActivity::class.java, application.nextStartedActivity)
        // Only create runs here, so the provider can be wrapped before start and resume trigger
        // the post.
        web = controller.create().get().pwaBinding.pwaWebView
        posted = null
        // records postUrl; Robolectric swaps the provider on attach
        val field = WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }
        var wrapped: Any? = null
        val wrap = {
            val provider = field.get(web)
            if (provider !== wrapped) {
                wrapped = Proxy.newProxyInstance(field.type.classLoader, arrayOf(field.type)) { _, method, args ->
                    if (method.name == "postUrl") posted = "${args[0]} ${String(args[1] as ByteArray)}"
                    // Every call is still forwarded, so the WebView behaves as before apart from
                    // the recording.
                    method.invoke(provider, *args.orEmpty())
                }
                field.set(web, wrapped)
            }
        }
        wrap()
        // Wraps the new provider that replaces the old one on attach.
        web.viewTreeObserver.addOnGlobalLayoutListener { wrap() }
        val screen = controller.start().resume().visible().get()
        // The screen is returned only once the POST has been seen.
        assertTrue(runUntil { posted != null })
        return screen
    }

    private fun open(): FivePaisaPwaActivity {
        init("partner-new")
        // Registers partner as the listener, so closes answer it. It is called with null here.
        PriroviaGatewaySdk.launchSmallPlug(partnerActivity(), null, partner)
        // Passing the email in the params skips typing, and LeadGenActivity finishes at once.
        LeadGenActivity.start(partnerActivity(), hashMapOf("email" to email))
        assertTrue(nextScreen<LeadGenActivity>().isFinishing)
        return pwa()
    }

    @Test
    fun blankEmailIsRefusedThenTheTypedOneOpensThePwaPostedWithItsLeadToken() {
        init("partner-new")
        LeadGenActivity.start(partnerActivity(), null)
        val screen = nextScreen<LeadGenActivity>()
        // Whitespace alone is refused with a toast. The padded email is accepted, and the extras
        // below show it trimmed.
        for (text in listOf("   ", " $email ")) {
            screen.findViewById<EditText>(R.id.lead_gen_email).setText(text)
            screen.findViewById<Button>(R.id.lead_gen_continue).performClick()
            assertEquals(text.isNotBlank(), screen.isFinishing)
        }
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast())
        assertEquals(hashMapOf("email" to email, "pwaUrl" to pwaUrl, "leadStatus" to "NEW_USER"),
            application.peekNextStartedActivity().getSerializableExtra("fivep_params"))
        pwa()
        // The expected body fetches the token again for the same email, so it must equal the
        // posted one.
        val token = GatewayCore.getInstance().getApi().leadAuth(email).token
        assertEquals("$pwaUrl FRM_PWA_DATA=$token", posted)
        bridge.invokeAppCallBack("""{"JWT":"jwt"}""") // the login session is kept
        assertEquals("jwt", session.fivePaisaUserSession?.fivePJwt)
    }

    @Test
    fun photoAndVideoFromTheBridgeComeBackToThePageInBase64() {
        application.grantPermissions(CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE)
        val screen = shadowOf(open())
        // A small file that starts with JPEG marker bytes.
        val file = File(web.context.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16, 74)) }
        // With the gallery allowed, a pick intent starts instead of the camera.
        bridge.fetchImage("""{"allowedSources":["camera","gallery"]}""")
        assertEquals(Intent.ACTION_PICK, screen.nextStartedActivityForResult.intent.action)
        for (photo in listOf(true, false)) {
            // Camera-only images start the camera with 10, and fetchIPV starts it with 12.
            if (photo) bridge.fetchImage("""{"allowedSources":["camera"]}""") else bridge.fetchIPV("{}")
            val started = screen.nextStartedActivityForResult.intent
            assertEquals(CustomCameraActivity::class.java.name, started.component!!.className)
            assertEquals(if (photo) 10 else 12, started.getIntExtra("capture_type", 0))
            // Feeds the file path back as the camera's result.
            screen.receiveResult(started, Activity.RESULT_OK, Intent().putExtra("file", file.path))
            val function = if (photo) "fetchImageResponseAndroid" else "fetchIPVResponseAndroid"
            // The page is called through a javascript: URL whose single quoted argument is Base64.
            val sent = Regex("javascript:window\\.$function\\('(.*)'\\);").matchEntire(shadowOf(web).lastLoadedUrl)!!
            var bytes = Base64.decode(sent.groupValues[1], Base64.NO_WRAP)
            // A photo is Base64 of JSON holding the mimeType and the Base64 file bytes. A video is
            // the file bytes encoded once.
            if (photo) {
                val json = JSONObject(String(bytes))
                assertEquals("image/jpeg", json.getString("mimeType"))
                bytes = Base64.decode(json.getString("bytes"), Base64.NO_WRAP)
            }
            assertArrayEquals(file.readBytes(), bytes)
        }
    }

    @Test
    fun everyCloseAnswersSignupOtherBrokerWithTheLeadStatus() {
        var cancelled = false
        val closes = listOf<(FivePaisaPwaActivity) -> Unit>(
            { it.pwaBinding.pwaCloseButton.performClick() },
            {
                // The handler records cancel. The SSL error itself is null.
                val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
                shadowOf(web).webViewClient.onReceivedSslError(web, handler, null)
            },
            {
                // With this payload, the screen closes exactly 1000 ms later: 999 ms leaves it
                // open and one more millisecond finishes it.
                bridge.closeApp("""{"time":1}""")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
                assertFalse(it.isFinishing)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            })
        for (close in closes) {
            // Each close gets its own freshly initialised screen, so answers gains one entry per
            // close.
            val screen = open()
            close(screen)
            assertTrue(screen.isFinishing)
        }
        assertTrue(cancelled)
        val error = ErrorMap.SIGNUP_OTHER_BROKER
        // The data part carries the lead status NEW_USER.
        assertEquals(List(3) { "error ${error.code} ${error.error} NEW_USER" }, answers)
    }

    @Test
    fun linksOpenMailDialerOrTheViewAndOnlyThePwaHostGetsPermissions() {
        val screen = open()
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+919876543210"))
        // Registers an app that handles each intent, so starting it has somewhere to go.
        for (intent in listOf(dial, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))) {
            val app = ActivityInfo().apply { packageName = "app"; name = "Main" }
            shadowOf(screen.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = app })
        }
        val client = shadowOf(web).webViewClient
        // A tel: link is taken over and started as a dial intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+919876543210"))
        assertEquals(dial.data, application.nextStartedActivity.data)
        // An upper-case scheme is still treated as mail. The recipient is the fixed support
        // address, not the one in the link.
        assertTrue(client.shouldOverrideUrlLoading(web, "MAILTO:someone@mail.example"))
        val mail = application.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("support@broker.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // A link on the PWA's own host loads inside the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "$pwaUrl/step2"))
        assertEquals("$pwaUrl/step2", shadowOf(web).lastLoadedUrl)

        val decisions = mutableListOf<String>()
        // The mixed-case host is granted, while a host that only starts with the PWA host is
        // denied. The host check is exact and ignores case.
        for (host in listOf("PWA.broker.example", "pwa.broker.example.evil.example")) {
            shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("https://$host")
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                // Records the one resource granted.
                override fun grant(resources: Array<String>) { decisions += resources.single() }
                override fun deny() { decisions += "deny" }
            })
        }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), decisions)
    }
}
