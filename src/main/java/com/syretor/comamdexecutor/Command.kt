/*
 * A unit of work that returns TResult and can be handed the AsyncCall of an asynchronous run.
 */
package com.syretor.comamdexecutor

interface Command<TResult> {
    fun execute(): TResult

    fun execute(asyncCall: AsyncCall?): TResult
}
