// Stand-in for the phone's call log (tests and the start): CallLog's provider on in-memory SQLite.
package com.bramevia.crm

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CallLogProvider : ContentProvider() {
  private val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, date INTEGER, duration, type)") }
  override fun onCreate() = true
  override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = db.query("calls", columns, where, args, null, null, order)
  override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert("calls", null, values))
  override fun getType(uri: Uri) = null
  /**
   * Updates and deletes change nothing here, unlike Android's call log provider.
   */
  override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
}
