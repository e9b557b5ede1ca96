/*
 * Returns the ids of the lead pairs (id, phone) whose key equals the number's. For example, "+1
 * 555 010 2000" matches "555-010-2000", and a number with no digits matches nothing.
 */
package com.bramevia.crm

object PhoneRules {
  // Only digits count, and of a longer number its last 10.
  private fun key(number: String) = number.filter(Char::isDigit).takeLast(10)

  fun matchingLeadIds(number: String, leads: List<Pair<String, String>>): List<String> =
    key(number).let { k -> if (k.isEmpty()) emptyList() else leads.filter { key(it.second) == k }.map { it.first } }
}
