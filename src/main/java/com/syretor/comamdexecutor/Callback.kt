/*
 * Receives a single CallbackResult that holds either a command's result or its error.
 */
package com.syretor.comamdexecutor

interface Callback<TResult> {

    fun callback(result: CallbackResult<TResult>)
}
