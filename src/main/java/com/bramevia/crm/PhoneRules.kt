package com.bramevia.crm

object PhoneRules {
  // Only digits count, and of a longer number its last 10, so "+1 (555) 010-2000" is "5550102000".
  private fun key(number: String) = number.filter(Char::isDigit).takeLast(10)

  /**
   * The ids of the leads whose phone is the same number. A number without digits matches nothing.
   */
  fun matchingLeadIds(number: String, leads: List<Pair<String, String>>): List<String> {
    val k = key(number)
    return if (k.isEmpty()) emptyList() else leads.filter { key(it.second) == k }.map { it.first }
  }
}
