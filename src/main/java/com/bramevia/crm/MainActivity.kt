/*
 * Shows the CRM app in Compose. It starts with a sign-in form until the view model reports a
 * signed-in user. After that it shows lists of leads, logged calls and on-device call history, or
 * an edit form when one is picked. Every button is disabled while the view model is busy. Actions
 * that read the phone's call log first request READ_CALL_LOG and run only once it is granted. The
 * form state holds an existing Lead or CallRecord to edit, or the string "lead" or "call" for a
 * new one.
 */
package com.bramevia.crm

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  private val vm by lazy { ViewModelProvider(this)[CrmViewModel::class.java] }
  /**
   * The result callback must be registered as a field, before the activity starts, so it runs
   * whatever action withCallLog stored last. A denied request runs nothing.
   */
  private var granted = {}
  private val permission = registerForActivityResult(RequestPermission()) { if (it) granted() }
  private fun withCallLog(action: () -> Unit) { granted = action; permission.launch(Manifest.permission.READ_CALL_LOG) }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    setContent { MaterialTheme { Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { Screens() } } }
  }

  @Composable private fun Btn(text: String, onClick: () -> Unit) = Button(onClick, enabled = !vm.busy) { Text(text) }
  /**
   * Remembers one state per label, seeded from start only on first composition, and draws a field
   * for each. It returns the states in label order so callers can destructure them.
   */
  @Composable private fun fields(labels: List<String>, start: List<String>) = remember { start.map { mutableStateOf(it) } }.onEachIndexed { i, v ->
    OutlinedTextField(v.value, { v.value = it }, label = { Text(labels[i]) })
  }

  @Composable private fun Screens() {
    var form by remember { mutableStateOf<Any?>(null) }
    var row by remember { mutableStateOf<DeviceCall?>(null) }
    var shown by remember { mutableStateOf("") }
    // Moves each new message into local state and clears it in the view model, so it stays shown
    // and the same text can be reported again.
    LaunchedEffect(vm.message) { vm.message?.let { shown = it; vm.message = null } }
    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Text(shown)
    if (!vm.signedIn) {
      // The server field starts with the saved server, or the build's default URL when none is
      // saved.
      val (server, email, password) = fields(listOf("Server", "Email", "Password"), listOf(vm.session.server.ifEmpty { BuildConfig.DEFAULT_API_URL }, "", ""))
      Btn("Sign in") { vm.login(server.value, email.value, password.value) }
    } else if (form != null) Form(form!!) { form = null }
    else {
      Row { Btn("Refresh", vm::refresh); Btn("Sign out", vm::logout) }
      // Turning the switch on asks for the call log first; turning it off needs no permission.
      Row { Switch(vm.syncEnabled, { if (it) withCallLog(vm::enableSync) else vm.disableSync() }, enabled = !vm.busy); Text("CRM call syncing") }
      Btn("Sync now", vm::sync)
      vm.leads.forEach { Btn("${it.name} ${it.phone}") { form = it } }
      Btn("Add lead") { form = "lead" }
      vm.calls.forEach { Btn("${it.startedAt} ${it.phone} ${it.status}") { form = it } }
      Btn("Log call") { form = "call" }
      Text("On-device history")
      Row { Btn("Read") { withCallLog(vm::readDeviceHistory) }; Btn("Clear", vm::clearDeviceHistory) }
      vm.deviceCalls.forEach { Btn("${it.startedAt} ${it.number} ${it.direction} ${it.status}") { row = it } }
      // After a device row is tapped, lists leads to link it to; the row closes only when the link
      // call runs its callback.
      row?.let { r -> Text("Link ${r.number} to:"); vm.leads.forEach { Btn(it.name) { vm.linkDeviceCall(r, it.id) { row = null } } } }
    }
  }

  @Composable private fun Form(item: Any, back: () -> Unit) {
    val call = item as? CallRecord
    var leadId by remember { mutableStateOf(call?.leadId) }
    // True for an existing Lead or "lead"; anything else, including "call", gets the call form.
    val lead = item is Lead || item == "lead"
    val keys = if (lead) listOf("name", "phone")
      else listOf("phone", "startedAt", "durationSeconds", "direction", "status", "summary", "outcome", "followUpAt")
    // The chosen lead is marked with a check; a new call starts with no lead chosen.
    if (!lead) vm.leads.forEach { Btn((if (it.id == leadId) "✓ " else "") + it.name) { leadId = it.id } }
    // Values follow the order of keys: a Lead gives name and phone, a CallRecord its eight fields
    // with no follow-up as empty, and a new item all blanks.
    val values = fields(keys, if (item is Lead) listOf(item.name, item.phone)
      else call?.run { listOf(phone, startedAt, "$durationSeconds", direction, status, summary, outcome, followUpAt.orEmpty()) } ?: keys.map { "" })
    Btn("Save") {
      val body = JSONObject(keys.zip(values.map { it.value }).toMap())
      // For calls, values[2] and values[7] must stay durationSeconds and followUpAt. Text that is
      // not a number saves as duration 0 ("3m" gives 0), and an empty follow-up is sent as JSON
      // null.
      if (lead) vm.saveLead((item as? Lead)?.id, body, back)
      else vm.saveCall(call?.id, body.put("leadId", leadId).put("durationSeconds", values[2].value.toIntOrNull() ?: 0)
        .put("followUpAt", values[7].value.ifEmpty { JSONObject.NULL }), back)
    }
    Btn("Back", back)
    // Exclusion is offered only when editing an existing call.
    call?.let { Btn("Exclude from CRM") { vm.exclude(it, back) } }
  }
}
