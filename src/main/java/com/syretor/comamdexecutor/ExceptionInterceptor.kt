/*
 * Lets the executor replace a thrown exception; returning null keeps the original exception.
 */
package com.syretor.comamdexecutor

interface ExceptionInterceptor {

    fun onException(e: Exception): Exception?
}
