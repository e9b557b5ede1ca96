/*
 * Holds the CRM screen's Compose state and runs every server action through perform, which allows
 * one action at a time, clears the previous error and turns failures into an error message.
 * Requests run on the IO dispatcher through request. Most actions that change data then call load,
 * so the lead and call lists are re-fetched from the server. Phone-history sync reads device calls
 * made since session.syncFrom and imports only the calls whose number matches exactly one lead.
 * Each done callback runs only after its request and load succeed, because an exception skips the
 * rest of the block.
 */
package com.bramevia.crm

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CrmViewModel(app: Application) : AndroidViewModel(app) {
  val session = SessionStore(app)
  private val api = Api(session)
  val history = PhoneHistory(app)
  /**
   * Starts signed in when a stored token is non-empty, and init then loads data straight away.
   */
  var signedIn by mutableStateOf(session.token.isNotEmpty()); private set
  var leads by mutableStateOf<List<Lead>>(emptyList()); private set
  var calls by mutableStateOf<List<CallRecord>>(emptyList()); private set
  var deviceCalls by mutableStateOf<List<DeviceCall>>(emptyList()); private set
  var busy by mutableStateOf(false); private set
  var message by mutableStateOf<String?>(null)
  var error by mutableStateOf<String?>(null)
  /**
   * A syncFrom of zero means syncing is off, and any positive value is the start time of the calls
   * to sync.
   */
  var syncEnabled by mutableStateOf(session.syncFrom > 0); private set

  init { if (signedIn) refresh() }

  // Runs one action at a time; an unauthorized response signs the user out.
  private fun perform(block: suspend () -> Unit) {
    // A call made while another action is running is dropped, not queued, so its done callback
    // never runs.
    if (busy) return
    viewModelScope.launch {
      busy = true; error = null
      try { block() } catch (e: Exception) {
        // Clearing the lists here means a signed-out screen shows no leftover leads or calls.
        if (e is ApiException && e.status == 401) { session.clear(); signedIn = false; leads = emptyList(); calls = emptyList(); deviceCalls = emptyList() }
        error = e.message ?: "Something went wrong. Try again."
      } finally { busy = false }
    }
  }

  private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null) =
    withContext(Dispatchers.IO) { api.request(path, method, body) }

  /**
   * Both requests finish before either list is assigned, so if the calls request fails, both lists
   * keep their old values.
   */
  private suspend fun load() {
    val l = request("/leads").getJSONArray("leads")
    val c = request("/calls").getJSONArray("calls")
    leads = (0 until l.length()).map { Lead.from(l.getJSONObject(it)) }
    calls = (0 until c.length()).map { CallRecord.from(c.getJSONObject(it)) }
  }

  fun login(server: String, email: String, password: String) = perform {
    session.clear(); session.server = server
    val response = request("/auth/login", "POST", JSONObject().put("email", email).put("password", password))
    session.token = response.getString("token")
    session.userId = response.getJSONObject("user").getString("id")
    signedIn = true; syncEnabled = session.syncFrom > 0; load()
  }

  fun logout() = perform {
    // The finally block signs the user out locally even when the logout request fails, and perform
    // still reports that failure.
    try { request("/auth/logout", "POST", JSONObject()) } finally {
      session.clear(); signedIn = false; leads = emptyList(); calls = emptyList(); deviceCalls = emptyList(); syncEnabled = false
    }
  }

  fun refresh() = perform { load() }

  fun saveLead(id: String?, body: JSONObject, done: () -> Unit) = perform {
    // A null id creates the lead with POST, and any other id updates that lead with PATCH.
    request(if (id == null) "/leads" else "/leads/$id", if (id == null) "POST" else "PATCH", body)
    load(); done(); message = "Lead saved"
  }

  fun saveCall(id: String?, body: JSONObject, done: () -> Unit) = perform {
    request(if (id == null) "/calls/manual" else "/calls/$id", if (id == null) "POST" else "PATCH", body)
    load(); done(); message = "Call saved"
  }

  fun exclude(call: CallRecord, done: () -> Unit) = perform {
    request("/calls/${call.id}/exclude", "POST", JSONObject()); load(); done(); message = "Call excluded from CRM"
  }

  /**
   * An existing start time is kept, but disableSync resets it to zero, so enabling again syncs
   * only calls made from that moment.
   */
  fun enableSync() { if (session.syncFrom == 0L) session.syncFrom = System.currentTimeMillis(); syncEnabled = true; sync() }
  fun disableSync() { session.syncFrom = 0; syncEnabled = false; message = "Phone history syncing paused" }

  private fun importBody(call: DeviceCall, leadId: String) = JSONObject()
    .put("leadId", leadId).put("phone", call.number).put("deviceId", session.deviceId)
    .put("deviceCallId", call.key).put("startedAt", call.startedAt)
    .put("durationSeconds", call.durationSeconds).put("direction", call.direction).put("status", call.status)

  fun sync() = perform {
    if (!syncEnabled) throw IllegalStateException("Enable CRM call syncing first.")
    load()
    val rows = withContext(Dispatchers.IO) { history.read(session.syncFrom) }
    var imported = 0; var ambiguous = 0
    for (row in rows) {
      // Candidates are matched against the leads that load just fetched, so newly added leads are
      // included.
      val candidates = PhoneRules.matchingLeadIds(row.number, leads.map { it.id to it.phone })
      if (candidates.size == 1) {
        val response = request("/calls/import", "POST", importBody(row, candidates.single()))
        // Example: one new single-match call, one the server flags as a duplicate, and one
        // matching two leads give imported 1 and ambiguous 1. Calls that match no lead are
        // skipped.
        if (!response.optBoolean("duplicate")) imported++
      } else if (candidates.size > 1) ambiguous++
    }
    load()
    message = "$imported new CRM calls synced" + if (ambiguous > 0) ". $ambiguous shared-number calls need linking in On-device history." else ""
  }

  /**
   * The window is 30 days, which is 2,592,000,000 ms before now.
   */
  fun readDeviceHistory() = perform { deviceCalls = withContext(Dispatchers.IO) { history.read(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000) } }
  /**
   * Only local state changes here and perform is not used, so this works even while an action is
   * busy.
   */
  fun clearDeviceHistory() { deviceCalls = emptyList() }

  fun linkDeviceCall(row: DeviceCall, leadId: String, done: () -> Unit) = perform {
    val response = request("/calls/import", "POST", importBody(row, leadId)); load(); done()
    message = if (response.optBoolean("excluded")) "This call was previously excluded and will not be re-imported." else "Phone log linked to lead"
  }
}
