/*
 * Immutable outcome handed to callbacks. One public constructor stores a result and the other
 * stores an error; the private primary constructor only binds the AsyncCall.
 */
package com.syretor.comamdexecutor.impl

import com.syretor.comamdexecutor.AsyncCall
import com.syretor.comamdexecutor.CallbackResult

class CallbackResultImpl<TResult> private constructor(override val asyncCall: AsyncCall) : CallbackResult<TResult> {

    override var result: TResult? = null
        private set

    override var error: Exception? = null
        private set

    /**
     * Success means only that no error was stored, so a result of null still counts as success.
     */
    override val isSuccess: Boolean
        get() = error == null

    /**
     * Reads the shared flag each time, so it reflects a cancel made after this object was built.
     */
    override val isCanceled: Boolean
        get() = asyncCall.isCanceled

    constructor(result: TResult, asyncCall: AsyncCall) : this(asyncCall) {
        this.result = result
    }

    constructor(error: Exception, asyncCall: AsyncCall) : this(asyncCall) {
        this.error = error
    }

}
