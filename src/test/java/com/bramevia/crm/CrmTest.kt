/*
 * Runs the view model against a local CrmServer and an in-memory call log under Robolectric. The
 * tests cover sign-in, leads, calls, sync, on-device history and the Compose screens. Each action
 * goes through await, which idles the main looper until busy clears, so asserts see finished
 * state. The server numbers each list from "1" in insertion order, which gives the tests known
 * ids.
 */
package com.bramevia.crm

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Looper
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrmTest {
  /**
   * Port 0 lets the system pick a free port, which url reads back.
   */
  private val server = CrmServer(0, "a@b.c", "pw")
  private val url = "http://127.0.0.1:${server.http.address.port}/api"
  private val app = RuntimeEnvironment.getApplication()
  init {
    // Android's HTTP client, as on a phone: the JDK's refuses PATCH.
    runCatching { URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null } }
    // Registers the in-memory provider under the call log authority, so PhoneHistory and the
    // inserts here reach it.
    Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
  }

  private fun CrmViewModel.await(action: CrmViewModel.() -> Unit) = apply {
    // Polls every 5 ms for at most 999 rounds, about five seconds, and returns as soon as busy is
    // false. After that it returns anyway and leaves the failure to the assert.
    action(); repeat(999) { shadowOf(Looper.getMainLooper()).idle(); if (!busy) return this; Thread.sleep(5) }
  }
  /**
   * Signed in on first use, so each test starts with one signed-in view model.
   */
  private val vm by lazy { CrmViewModel(app).await { login(url, "a@b.c", "pw") } }
  private fun lead(phone: String) = vm.await { saveLead(null, JSONObject().put("name", "Ann").put("phone", phone)) {} }
  /**
   * ago is in milliseconds before now; a negative ago dates the call after a sync start taken just
   * before.
   */
  private fun phoneCall(number: String, ago: Long) = app.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
    put(Calls.NUMBER, number); put(Calls.DATE, System.currentTimeMillis() - ago); put(Calls.TYPE, Calls.OUTGOING_TYPE)
  })

  @Test fun signInAndOut() {
    val other = CrmViewModel(app).await { login(url, "a@b.c", "no") }
    assertEquals("Wrong email or password.", other.error)
    assertEquals("Enter a valid HTTP or HTTPS server URL.", other.await { login("$url?x", "a@b.c", "pw") }.error)
    // After signing out, the view model is signed out with no leads, and the server holds no live
    // token.
    assertEquals(listOf(false, listOf<Lead>(), setOf<String>()), lead("1").await { logout() }.run { listOf(signedIn, leads, server.tokens) })
  }

  @Test fun leads() {
    // The first lead gets id "1", and a patch carrying only a name keeps its phone.
    assertEquals(Lead("1", "Bo", "1"), lead("1").await { saveLead("1", JSONObject().put("name", "Bo")) {} }.leads.single())
    CrmViewModel(app).await {}.await { saveLead(null, JSONObject().put("name", "Cy")) {} }
    // A lead saved through a second view model shows up in this one after refresh.
    assertEquals(2, vm.await { refresh() }.leads.size)
    server.tokens.clear() // A 401 signs the user out and empties the lists.
    assertEquals(false to listOf<Lead>(), vm.await { refresh() }.run { signedIn to leads })
  }

  @Test fun calls() {
    vm.await { saveCall(null, JSONObject("""{"leadId":"1","phone":"5","startedAt":"t","durationSeconds":3,"direction":"inbound","status":"missed"}""")) {} }
    // The stored body has no summary, outcome or follow-up, so these values show how the client
    // reads missing fields; "manual" comes from the server.
    assertEquals(listOf("manual", "", "", null), vm.calls.single().run { listOf(source, summary, outcome, followUpAt) })
    assertEquals("x", vm.await { saveCall("1", JSONObject().put("followUpAt", "x")) {} }.calls.single().followUpAt)
    // JSON null clears the follow-up because the server stores each key's value as given.
    assertNull(vm.await { saveCall("1", JSONObject().put("followUpAt", JSONObject.NULL)) {} }.calls.single().followUpAt)
    // Excluded calls drop out of the server's lists.
    assertEquals(listOf<CallRecord>(), vm.await { exclude(calls[0]) {} }.calls)
  }

  @Test fun sync() {
    // Creates leads 1 to 4: leads 2 and 3 share one ten-digit key, and lead 4 has no digits.
    listOf("555-010-2000", "555-010-3000", "5550103000", "").forEach(::lead)
    val from = vm.await { enableSync() }.session.syncFrom
    // Dated 9 ms ahead, these fall after syncFrom. "+1 555 010 2000" matches only lead 1 and is
    // imported. "5550103000" matches leads 2 and 3 and waits for linking. The empty number matches
    // nothing.
    listOf("+1 555 010 2000", "5550103000", "").forEach { phoneCall(it, -9) }
    assertEquals("1 new CRM calls synced. 1 shared-number calls need linking in On-device history.", vm.await { enableSync() }.message)
    // The second enableSync keeps the first one's sync start.
    assertEquals(listOf("1", "outbound", from), vm.calls.single().run { listOf(leadId, direction, vm.session.syncFrom) })
    // Syncing again imports nothing new.
    assertEquals("0 new", vm.await { sync() }.message!!.take(5))
    vm.disableSync()
    // Turning sync off also resets the sync start to 0.
    assertEquals(false to 0L, vm.syncEnabled to vm.session.syncFrom)
  }

  @Test fun deviceHistory() {
    lead("1")
    // Only the call 9 ms old is listed; the one 31 days old is not.
    phoneCall("2", 9); phoneCall("3", 31L * 86400000)
    val row = vm.await { readDeviceHistory() }.deviceCalls.single()
    assertEquals("Phone log linked to lead", vm.await { linkDeviceCall(row, "1") {} }.message)
    // After the imported call is excluded, linking the same row again meets the server's duplicate
    // check, which reports the exclusion.
    vm.await { exclude(calls[0]) {} }.await { linkDeviceCall(row, "1") {} }
    assertEquals("This call was previously excluded and will not be re-imported.", vm.message)
    vm.clearDeviceHistory()
    assertEquals(listOf<DeviceCall>(), vm.deviceCalls)
  }

  // The start, driven through the semantics tree.
  private fun MainActivity.tap(text: String, typed: String? = null) {
    shadowOf(Looper.getMainLooper()).idle()
    // Goes from the content view to the Compose root and takes the first merged node whose text
    // equals the given string, such as a field's label.
    val node = ((findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner
      .getAllSemanticsNodes(true).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }.config
    // Without typed text it clicks; with typed text it replaces the field's text.
    if (typed == null) node[SemanticsActions.OnClick].action!!() else node[SemanticsActions.SetText].action!!(AnnotatedString(typed))
  }
  /**
   * Writes into target, which must already exist.
   */
  private fun MainActivity.shot(name: String) = window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, File("target/$name.png").outputStream())

  @Test fun start() {
    // A saved server prefills the sign-in form, so only email and password are typed.
    SessionStore(app).server = url
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.shot("sign-in")
    ViewModelProvider(activity)[CrmViewModel::class.java].await { activity.run { tap("Email", "a@b.c"); tap("Password", "pw"); tap("Sign in") } }
      .await { activity.run { tap("Add lead"); tap("name", "Ann"); tap("phone", "555"); tap("Save") } }
    activity.shot("signed-in")
    // Opens the edit form of the lead just added.
    activity.tap("Ann 555")
  }
}
