/*
 * Outcome of an asynchronous command: a result or an error, together with its cancellation handle.
 */
package com.syretor.comamdexecutor

interface CallbackResult<TResult> {

    val result: TResult?

    val error: Exception?

    val asyncCall: AsyncCall

    val isSuccess: Boolean

    val isCanceled: Boolean
}
