/*
 * Reads the phone's call log from a given epoch millisecond onwards, newest first, into DeviceCall
 * rows with ISO-8601 start times. A null cursor gives an empty list.
 */
package com.bramevia.crm

import android.content.Context
import android.provider.CallLog.Calls
import java.time.Instant

class PhoneHistory(private val context: Context) {
  fun read(fromMillis: Long): List<DeviceCall> = context.contentResolver.query(
    Calls.CONTENT_URI, arrayOf(Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE),
    "${Calls.DATE} >= ?", arrayOf("$fromMillis"), "${Calls.DATE} DESC",
  )?.use { c ->
    generateSequence { c.takeIf { it.moveToNext() } }.map {
      // Indexes follow the projection. Only outgoing calls are outbound, so a rejected call counts
      // as inbound, and any type not missed or rejected is answered.
      val type = it.getInt(4)
      DeviceCall(
        it.getString(0), it.getString(1).orEmpty(), "${Instant.ofEpochMilli(it.getLong(2))}", it.getInt(3),
        if (type == Calls.OUTGOING_TYPE) "outbound" else "inbound",
        when (type) { Calls.MISSED_TYPE -> "missed"; Calls.REJECTED_TYPE -> "rejected"; else -> "answered" },
      )
    }.toList()
  } ?: emptyList()
}
