/*
 * Holds one call record and builds it from a JSON object.
 */
package com.bramevia.crm

import org.json.JSONException
import org.json.JSONObject

data class CallRecord(
  val id: String,
  val leadId: String,
  val source: String,
  val phone: String,
  val startedAt: String,
  val durationSeconds: Int,
  val direction: String,
  val status: String,
  val summary: String,
  val outcome: String,
  val followUpAt: String?,
) {
  companion object {
    /**
     * A missing or mistyped required key throws JSONException. Summary and outcome fall back to
     * optString's empty default, and followUpAt may be null.
     */
    @Throws(JSONException::class)
    fun from(j: JSONObject): CallRecord = CallRecord(
      j.getString("id"),
      j.getString("leadId"),
      j.getString("source"),
      j.getString("phone"),
      j.getString("startedAt"),
      j.getInt("durationSeconds"),
      j.getString("direction"),
      j.getString("status"),
      j.optString("summary"),
      j.optString("outcome"),
      j.nullable("followUpAt"),
    )
  }
}
