// Stand-in for the CRM server (tests, start): Api's endpoints, one account, data in memory.
package com.bramevia.crm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CrmServer(port: Int, private val email: String, private val password: String) {
  val tokens = mutableSetOf<String>()
  private val data = mapOf("leads" to linkedMapOf<String, JSONObject>(), "calls" to linkedMapOf())
  val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { ex ->
      val (status, out) = try { 200 to handle(ex) } catch (e: Exception) { ((e as? ApiException)?.status ?: 400) to JSONObject().put("error", e.message) }
      ex.sendResponseHeaders(status, 0); ex.responseBody.use { it.write("$out".toByteArray()) }
    }
    start()
  }

  private fun handle(ex: HttpExchange): JSONObject {
    val b = JSONObject(ex.requestBody.reader().readText().ifBlank { "{}" })
    val (kind, id, action) = ex.requestURI.path.split("/").dropWhile { it !in data.keys + "auth" } + "" + ""
    if (id == "login") {
      if (b.optString("email") != email || b.optString("password") != password) throw ApiException(401, "Wrong email or password.")
      return JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }).put("user", JSONObject().put("id", email))
    }
    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    if (!tokens.contains(token)) throw ApiException(401, "Sign in again.")
    if (id == "logout") return JSONObject().also { tokens.remove(token) }
    val all = data.getValue(kind)
    if (ex.requestMethod == "GET") return JSONObject().put(kind, JSONArray(all.values.filter { !it.optBoolean("excluded") }))
    if (id == "import") all.values.find { c -> listOf("deviceId", "deviceCallId").all { c.opt(it) == b.opt(it) } }
      ?.let { return JSONObject().put("duplicate", true).put("excluded", it.optBoolean("excluded")) }
    if (id in setOf("", "manual", "import")) return b.put("id", "${all.size + 1}").also { all[it.getString("id")] = it }
      .apply { if (id != "") put("source", if (id == "manual") "manual" else "device") }
    val item = all[id] ?: throw ApiException(404, "Not found.")
    if (action == "exclude") item.put("excluded", true) else b.keys().forEach { item.put(it, b[it]) }
    return item
  }
}
