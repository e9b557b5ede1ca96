/*
 * An exception that keeps the HTTP status of a failed request.
 */
package com.bramevia.crm

class ApiException(val status: Int, message: String) : Exception(message)
