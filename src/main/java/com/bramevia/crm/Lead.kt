package com.bramevia.crm

import org.json.JSONException
import org.json.JSONObject

data class Lead(val id: String, val name: String, val phone: String) {
  companion object {
    /**
     * Throws JSONException if the id or name is missing. A missing phone becomes an empty string.
     */
    @Throws(JSONException::class)
    fun from(j: JSONObject): Lead = Lead(j.getString("id"), j.getString("name"), j.optString("phone"))
  }
}

/**
 * Null where the key is missing or JSON null, else its string.
 */
fun JSONObject.nullable(name: String): String? = if (isNull(name)) null else getString(name)
