// A stand-in for the gateway's HTTP API (the maker's server), not the real thing: a small server on
// 127.0.0.1 with only the endpoints the SDK calls. Its state lives in memory, loaded from a data file
// (gateway-data.json beside this file); every answer is computed from that state, the calls and the clock.
package stubs.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Clock
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

class GatewayStandIn(dataFile: File, private val clock: Clock = Clock.systemUTC()) {

    private class Reply(val code: Int, val body: String, val type: String = JSON_TYPE)

    private class Failure(val code: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    private val market = data.getJSONObject("market")
    private val brokers = data.getJSONObject("brokers")
    private val sessions = objects(data.getJSONObject("sessions"))            // partner auth token -> session
    private val transactions = objects(data.getJSONObject("transactions"))    // transaction id -> transaction
    private val gatewayTokens = mutableMapOf<String, String>()                // gateway token -> partner auth token
    private val leadTokens = mutableMapOf<String, String>()                   // email -> lead-gen token
    private val failures = mutableMapOf<String, Int>()                        // path -> forced error code

    // The session a transaction belongs to: the one the data names, then the last one that asked about it.
    private val owners = transactions.mapValues { it.value.optString("authToken") }.toMutableMap()

    private var server: HttpServer? = null
    private var origin = ""

    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange -> answer(exchange) }
        httpServer.start()
        server = httpServer
        origin = "http://127.0.0.1:${httpServer.address.port}"
        return "$origin/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun failWith(path: String, code: Int) {
        failures[path] = code
    }

    @Synchronized
    fun transactionStatus(transactionId: String): String? = transactions[transactionId]?.getString("status")

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val reply = synchronized(this) {
            try {
                route(exchange, body)
            } catch (e: Failure) {
                errorReply(e.code, e.message)
            } catch (e: JSONException) {
                errorReply(400, "Invalid request body")
            } catch (e: Exception) {
                errorReply(500, "Internal error")
            }
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange, body: String): Reply {
        val path = exchange.requestURI.path
        val params = query(exchange.requestURI.rawQuery)
        failures[path]?.let { throw Failure(it, "Internal error") }
        val login = Regex("/broker/([^/]+)/login").matchEntire(path)
        if (exchange.requestMethod == "GET" && login != null) {
            return loginPage(login.groupValues[1], params["transactionId"], params["gatewayToken"])
        }
        val token = exchange.requestHeaders.getFirst("X-Gateway-Token")
        fun caller() = gatewayTokens[token] ?: throw Failure(401, "Invalid gateway token")
        val result = when ("${exchange.requestMethod} $path") {
            "POST /v1/session/init" -> init(JSONObject(body).optString("authToken"))
            "GET /v1/transaction/status" -> {
                val transaction = transaction(params["transactionId"], caller())
                JSONObject().put("transaction", status(params.getValue("transactionId"), transaction))
            }
            "GET /v1/market/status" -> {
                caller()
                marketStatus()
            }
            "POST /v1/order/cancel" -> cancel(JSONObject(body), caller())
            "GET /v1/broker/redirect-params" -> redirectParams(params["broker"], params["transactionId"], caller())
            "POST /v1/leadgen/auth" -> {
                caller()
                leadAuth(JSONObject(body).optString("email"))
            }
            else -> throw Failure(404, "Not found")
        }
        return Reply(200, JSONObject().put("data", result).toString())
    }

    private fun init(authToken: String): JSONObject {
        val session = sessions[authToken] ?: throw Failure(401, "Invalid auth token")
        val gatewayToken = UUID.randomUUID().toString()
        gatewayTokens[gatewayToken] = authToken
        val brokerConfigs = JSONArray()
        strings(session.getJSONArray("brokers")).forEach { brokerConfigs.put(brokerConfig(it)) }
        return JSONObject()
            .put("gatewayName", session.getString("gatewayName"))
            .put("gatewayToken", gatewayToken)
            .put("userStatus", session.getString("userStatus"))
            .put("connectedBroker", session.opt("connectedBroker") ?: JSONObject.NULL)
            .put("smallplugUrl", session.getString("smallplugUrl"))
            .put("gatewayConfig", session.getJSONObject("gatewayConfig"))
            .put("brokerConfigs", brokerConfigs)
    }

    private fun brokerConfig(name: String): JSONObject {
        val broker = brokers.getJSONObject(name)
        val config = JSONObject().put("broker", name)
        broker.keys().forEach { config.put(it, broker.get(it)) }
        return config.put("baseLoginURL", loginUrl(name))
    }

    private fun loginUrl(broker: String): String =
        brokers.getJSONObject(broker).optString("baseLoginURL", "$origin/broker/$broker/login")

    private fun transaction(id: String?, caller: String): JSONObject {
        val transaction = transactions[id] ?: throw Failure(400, "Invalid transaction id")
        owners[id!!] = caller
        return transaction
    }

    private fun status(id: String, transaction: JSONObject): JSONObject {
        val expireAt = transaction.getString("expireAt")
        val status = JSONObject()
            .put("transactionId", id)
            .put("status", transaction.getString("status"))
            .put("intent", transaction.getString("intent"))
            .put("expireAt", expireAt)
            .put("expired", !clock.instant().isBefore(Instant.parse(expireAt)))
        listOf("orderConfig", "config", "data").forEach { key -> transaction.opt(key)?.let { status.put(key, it) } }
        return status
    }

    private fun marketStatus(): JSONObject {
        val now = clock.instant().atZone(ZoneId.of(market.getString("timeZone")))
        val time = now.toLocalTime()
        fun at(key: String) = LocalTime.parse(market.getString(key))
        val tradingDay = now.dayOfWeek in strings(market.getJSONArray("tradingDays")).map { DayOfWeek.valueOf(it) }
        val open = tradingDay && time >= at("open") && time < at("close")
        val (amoStart, amoEnd) = at("amoStart") to at("amoEnd")
        val inAmo = if (amoStart < amoEnd) time >= amoStart && time < amoEnd else time >= amoStart || time < amoEnd
        return JSONObject().put("marketOpen", open).put("amoActive", !open && inAmo)
    }

    private fun cancel(body: JSONObject, caller: String): JSONObject {
        val transaction = transaction(body.optString("transactionId"), caller)
        val orderId = transaction.optJSONObject("orderConfig")?.opt("orderId")
        if (orderId == null || orderId != body.opt("orderId")) throw Failure(400, "Invalid order id")
        transaction.put("status", "CANCELLED")
        return JSONObject().put("cancelled", true)
    }

    private fun redirectParams(broker: String?, transactionId: String?, caller: String): JSONObject {
        if (broker == null || !brokers.has(broker)) throw Failure(400, "Invalid broker")
        transaction(transactionId, caller)
        val url = loginUrl(broker) + "?transactionId=" + URLEncoder.encode(transactionId, Charsets.UTF_8)
        return JSONObject().put("redirectUrl", url)
    }

    private fun leadAuth(email: String): JSONObject {
        if ("@" !in email) throw Failure(400, "Invalid email")
        return JSONObject().put("token", leadTokens.getOrPut(email) { UUID.randomUUID().toString() })
    }

    // The broker's login page: visiting it logs the user in and completes the transaction, or with
    // no transaction connects the gateway token's session to the broker.
    private fun loginPage(broker: String, transactionId: String?, gatewayToken: String?): Reply {
        if (!brokers.has(broker)) throw Failure(400, "Invalid broker")
        val name = brokers.getJSONObject(broker).getString("brokerDisplayName")
        if (transactionId == null && gatewayToken != null) {
            val session = sessions[gatewayTokens[gatewayToken]] ?: throw Failure(401, "Invalid gateway token")
            session.put("userStatus", "CONNECTED").put("connectedBroker", broker)
            return page(name, "Your $name account is connected.")
        }
        val transaction = transactions[transactionId] ?: throw Failure(400, "Invalid transaction id")
        val session = sessions[owners[transactionId]] ?: throw Failure(400, "No session for this transaction")
        val authToken = UUID.randomUUID().toString()
        sessions[authToken] = JSONObject(session.toString()).put("userStatus", "CONNECTED").put("connectedBroker", broker)
        val result = JSONObject().put("priroviaAuthToken", authToken).put("broker", broker).put("transactionId", transactionId)
        transaction.put("status", "COMPLETED").put("data", result.toString())
        return page(name, "Transaction $transactionId is complete.")
    }

    private fun page(name: String, done: String) = Reply(200,
        "<!DOCTYPE html><html><body><h1>$name</h1><p>You are logged in. $done</p></body></html>", "text/html; charset=utf-8")

    private fun errorReply(code: Int, message: String?) = Reply(code, JSONObject().put("message", message).toString())

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"

        fun objects(json: JSONObject): MutableMap<String, JSONObject> =
            json.keys().asSequence().associateWith { json.getJSONObject(it) }.toMutableMap()

        fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

        fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
    }
}
