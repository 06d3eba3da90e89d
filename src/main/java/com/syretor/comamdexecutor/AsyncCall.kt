/*
 * One-way cancellation flag: cancel() sets it to true, and nothing shown ever clears it.
 */
package com.syretor.comamdexecutor

class AsyncCall {
    var isCanceled: Boolean = false
        private set

    fun cancel() {
        isCanceled = true
    }
}
