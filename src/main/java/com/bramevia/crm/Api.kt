/*
 * Sends one request to the session's server and returns the reply as a JSONObject. Non-2xx
 * statuses and bodies that are not JSON objects throw ApiException.
 */
package com.bramevia.crm

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

class Api(private val session: SessionStore) {
  fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
    val serverUrl = URI(session.server)
    // The base URL needs a host and no user info, query or fragment. Plain http is accepted only
    // in debug builds.
    require(
      serverUrl.host != null &&
        serverUrl.userInfo == null &&
        serverUrl.query == null &&
        serverUrl.fragment == null &&
        (serverUrl.scheme == "https" || BuildConfig.DEBUG && serverUrl.scheme == "http"),
    ) { "Enter a valid ${if (BuildConfig.DEBUG) "HTTP or HTTPS" else "HTTPS"} server URL." }
    val endpoint = URI("${session.server}$path").toURL()
    val connection = endpoint.openConnection() as HttpURLConnection
    try {
      connection.requestMethod = method
      connection.connectTimeout = 10_000
      connection.readTimeout = 15_000
      // A 3xx reply is not followed, so its body goes through the error path below.
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Accept", "application/json")
      if (session.token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer ${session.token}")
      if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }

      val status = connection.responseCode
      val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
      // A missing body gives null, which is parsed as an empty string; that parse fails and
      // becomes an ApiException that keeps the status.
      val json = runCatching { JSONObject(text ?: "") }.getOrElse {
        throw ApiException(status, "Server returned an invalid response.")
      }
      // The server's "error" field is used when present; otherwise a generic message that includes
      // the status.
      if (status !in 200..299) throw ApiException(status, json.optString("error", "Request failed ($status)."))
      return json
    } finally {
      connection.disconnect()
    }
  }
}
