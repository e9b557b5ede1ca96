/*
 * A value holder for a call's number, start time, duration, direction and status.
 */
package com.bramevia.crm

data class DeviceCall(
  val key: String,
  val number: String,
  val startedAt: String,
  val durationSeconds: Int,
  val direction: String,
  val status: String,
)
