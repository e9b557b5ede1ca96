package com.bramevia.crm

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test fun phonesMatchByTheirLastTenDigits() {
    val leads = listOf("a" to "555-010-2000", "b" to "+1 555 010 2001", "c" to "(555) 0102000", "d" to "")
    assertEquals(listOf("a", "c"), PhoneRules.matchingLeadIds("+1 (555) 010-2000", leads))
    assertEquals(emptyList<String>(), PhoneRules.matchingLeadIds(" ", leads))
  }

  @Test fun callRecordReadsOptionalFields() {
    val j = JSONObject("""{"id":"1","leadId":"2","source":"manual","phone":"5","startedAt":"t","durationSeconds":3,"direction":"inbound","status":"missed"}""")
    CallRecord.from(j).run { assertEquals(listOf("", "", null), listOf(summary, outcome, followUpAt)) }
    assertEquals(null, CallRecord.from(j.put("followUpAt", JSONObject.NULL)).followUpAt)
    assertEquals("x", CallRecord.from(j.put("followUpAt", "x")).followUpAt)
    j.remove("phone")
    assertThrows(JSONException::class.java) { CallRecord.from(j) }
  }
}
