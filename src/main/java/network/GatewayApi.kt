/*
 * Talks to the gateway's HTTP endpoints with HttpURLConnection, and each public method maps one
 * endpoint's answer into model classes. All requests go through call. It joins the path to the
 * base URL, adds the gateway token once the session holds an init response, turns any non-2xx
 * status into ApiException and unwraps the "data" object. The str and bool helpers read a missing
 * key and a JSON null alike as null, so optional fields read through them do not throw when
 * absent.
 */
package network

import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.data.models.BrokerRedirectParams
import com.prirovia.gateway.data.models.BrowserConsent
import com.prirovia.gateway.data.models.ClickToContinue
import com.prirovia.gateway.data.models.GatewayConfig
import com.prirovia.gateway.data.models.InitialisationResponse
import com.prirovia.gateway.data.models.LeadAuth
import com.prirovia.gateway.data.models.MarketStatus
import com.prirovia.gateway.data.models.MixpanelConfig
import com.prirovia.gateway.data.models.OrderConfig
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.Popup
import com.prirovia.gateway.data.models.Subtitle2
import com.prirovia.gateway.data.models.Transaction
import com.prirovia.gateway.data.models.TransactionConfig
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import core.SessionData
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A failing HTTP answer of the gateway API, with its status code and the server's message.
 */
class ApiException(val code: Int, message: String) : IOException(message)

/**
 * The gateway's HTTP API at PriroviaGatewaySdk.baseUrl. Every call blocks: callers run it off the
 * main thread.
 */
class GatewayApi(private val session: SessionData) {

    /**
     * A missing gatewayConfig is parsed as an empty object, which gives a config whose fields are
     * all null. A missing brokerConfigs array gives an empty broker list.
     */
    fun initSession(authToken: String): InitialisationResponse {
        val data = call("POST", "v1/session/init", JSONObject().put("authToken", authToken))
        val brokers = data.optJSONArray("brokerConfigs")
        return InitialisationResponse(
            data.str("gatewayName"), data.str("gatewayToken"), data.str("userStatus"),
            data.str("connectedBroker"), data.str("smallplugUrl"),
            gatewayConfig(data.optJSONObject("gatewayConfig") ?: JSONObject()),
            (0 until (brokers?.length() ?: 0)).map { brokerConfig(brokers!!.getJSONObject(it)) }
        )
    }

    /**
     * Unlike the optional parts, the "transaction" object is required: without it getJSONObject
     * throws JSONException, which carries no HTTP code. orderConfig and config become null when
     * absent.
     */
    fun transactionStatus(transactionId: String): PollStatusResponse {
        val json = call("GET", "v1/transaction/status?transactionId=${encode(transactionId)}").getJSONObject("transaction")
        val order = json.optJSONObject("orderConfig")
        return PollStatusResponse(Transaction(
            json.str("transactionId"), json.str("status"), json.str("intent"), json.bool("expired"), json.str("expireAt"),
            order?.let { OrderConfig(it.str("type"), it.str("orderId")) },
            json.optJSONObject("config")?.let { TransactionConfig(it.bool("amo")) },
            json.str("data")
        ))
    }

    fun marketStatus(): MarketStatus {
        val data = call("GET", "v1/market/status")
        return MarketStatus(data.bool("marketOpen"), data.bool("amoActive"))
    }

    /**
     * The answer's data is not used, but call still throws if the body lacks a "data" object.
     */
    fun cancelOrder(transactionId: String, orderId: String) {
        call("POST", "v1/order/cancel", JSONObject().put("transactionId", transactionId).put("orderId", orderId))
    }

    /**
     * A null contextInfo is sent as an empty parameter. Values are form-encoded, so a broker "a
     * b&c" goes out as "a+b%26c".
     */
    fun brokerRedirectParams(broker: String, transactionId: String, contextInfo: String?): BrokerRedirectParams {
        val query = "broker=${encode(broker)}&transactionId=${encode(transactionId)}&contextInfo=${encode(contextInfo ?: "")}"
        return BrokerRedirectParams(call("GET", "v1/broker/redirect-params?$query").str("redirectUrl"))
    }

    fun leadAuth(email: String): LeadAuth =
        LeadAuth(call("POST", "v1/leadgen/auth", JSONObject().put("email", email)).str("token"))

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(PriroviaGatewaySdk.baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Before the session holds an init response, requests carry no token header.
            session.init?.gatewayToken?.let { connection.setRequestProperty("X-Gateway-Token", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // Bodies of statuses 400 and above are read from the error stream. That stream may be
            // null, in which case the body falls back to an empty string.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Any status outside 200..299 throws, redirects included. The message is the
                // body's "message" field or, when the body is not such JSON, "HTTP" plus the code,
                // e.g. "HTTP 503".
                throw ApiException(code, runCatching { JSONObject(text).getString("message") }.getOrDefault("HTTP $code"))
            }
            // A 2xx body without a "data" object throws JSONException instead of returning.
            return JSONObject(text).getJSONObject("data")
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect()
        }
    }

    private fun gatewayConfig(json: JSONObject): GatewayConfig {
        val consent = json.optJSONObject("browserConsent")
        // subTitle2 is read ahead. ClickToContinue is built only when clickToContinue exists, and
        // gets a null Subtitle2 if that object has no subTitle2.
        val subTitle2 = json.optJSONObject("clickToContinue")?.optJSONObject("subTitle2")
        return GatewayConfig(
            json.str("displayName"), json.str("pwaUrl"),
            json.optJSONObject("mixpanel")?.let { MixpanelConfig(it.str("projectKey")) },
            popup(json.optJSONObject("preConnect")), popup(json.optJSONObject("preBrokerChooser")),
            consent?.let {
                BrowserConsent(it.bool("show"), it.bool("repeat"), it.str("title"), it.str("subTitle"),
                    it.str("positiveBtnTxt"), it.str("negativeBtnTxt"))
            },
            json.optJSONObject("clickToContinue")?.let {
                ClickToContinue(subTitle2?.let { s ->
                    Subtitle2(s.str("holdingImport"), s.str("fetchFunds"), s.str("transaction"), s.str("default"))
                })
            }
        )
    }

    private fun popup(json: JSONObject?) = json?.let { Popup(it.bool("show"), it.str("title"), it.str("subTitle")) }

    /**
     * isIframePlatform uses optBoolean, so a missing or null flag reads as false rather than null
     * like the other booleans.
     */
    private fun brokerConfig(json: JSONObject) = BrokerConfig(
        json.str("broker"), json.str("brokerDisplayName"), json.str("brokerShortName"),
        json.str("baseLoginURL"), json.str("gatewayLoginConsent"), json.optBoolean("isIframePlatform")
    )

    /**
     * getString coerces non-strings, so a number 5 is returned as "5".
     */
    private fun JSONObject.str(name: String): String? = if (isNull(name)) null else getString(name)

    /**
     * The strings "true" and "false" are accepted as well; any other value throws JSONException.
     */
    private fun JSONObject.bool(name: String): Boolean? = if (isNull(name)) null else getBoolean(name)

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
