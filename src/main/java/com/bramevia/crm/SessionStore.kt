package com.bramevia.crm

import android.content.Context
import java.util.UUID

/**
 * The sign-in and sync settings, kept in SharedPreferences so that a restart keeps them.
 */
class SessionStore(context: Context) {
  private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
  private fun text(key: String) = prefs.getString(key, null) ?: ""
  private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
  var server: String get() = text("server"); set(v) = put("server", v)
  var token: String get() = text("token"); set(v) = put("token", v)
  var userId: String get() = text("userId"); set(v) = put("userId", v)
  var syncFrom: Long get() = prefs.getLong("syncFrom", 0); set(v) = prefs.edit().putLong("syncFrom", v).apply()
  /**
   * Made once and kept: the server tells imported calls apart by it.
   */
  val deviceId: String get() = text("deviceId").ifEmpty { UUID.randomUUID().toString().also { put("deviceId", it) } }

  /**
   * Forgets the sign-in. The server and syncFrom stay.
   */
  fun clear() = prefs.edit().remove("token").remove("userId").apply()
}
