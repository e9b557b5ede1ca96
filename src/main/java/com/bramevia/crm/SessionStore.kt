/*
 * Keeps server, token, user id, sync start and device id in private shared preferences. Missing
 * strings read as empty, and a missing sync start reads as 0.
 */
package com.bramevia.crm

import android.content.Context
import java.util.UUID

class SessionStore(context: Context) {
  private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
  private fun text(key: String) = prefs.getString(key, "")!!
  private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
  var server get() = text("server"); set(v) = put("server", v)
  var token get() = text("token"); set(v) = put("token", v)
  var userId get() = text("userId"); set(v) = put("userId", v)
  var syncFrom get() = prefs.getLong("syncFrom", 0); set(v) = prefs.edit().putLong("syncFrom", v).apply()
  /**
   * Generated and saved on first read, so every later read returns the same id.
   */
  val deviceId get() = text("deviceId").ifEmpty { UUID.randomUUID().toString().also { put("deviceId", it) } }
  /**
   * Signing out forgets only token and user id; server, sync start and device id remain.
   */
  fun clear() = prefs.edit().remove("token").remove("userId").apply()
}
