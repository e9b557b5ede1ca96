/*
 * Builds a Lead from JSON, with a missing phone read as empty, and reads JSON string fields that
 * may be null.
 */
package com.bramevia.crm

import org.json.JSONObject

data class Lead(val id: String, val name: String, val phone: String) {
  companion object {
    fun from(j: JSONObject): Lead = Lead(j.getString("id"), j.getString("name"), j.optString("phone"))
  }
}

fun JSONObject.nullable(name: String): String? = if (isNull(name)) null else getString(name)
