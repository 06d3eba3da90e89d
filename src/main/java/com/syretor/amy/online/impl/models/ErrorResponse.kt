/*
 * Holds the two optional messages of an error reply and picks one to report.
 */
package com.syretor.amy.online.impl.models

internal class ErrorResponse (private val error: String?, private val detail : String?){

    val hasError : Boolean get() = error != null || detail != null

    val errorMessage: String get() = error ?: detail!!
}
