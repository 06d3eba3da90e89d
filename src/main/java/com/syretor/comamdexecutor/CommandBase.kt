/*
 * Routes the no-argument execute to execute(null), so subclasses implement only the AsyncCall
 * overload.
 */
package com.syretor.comamdexecutor

abstract class CommandBase<TResult> : Command<TResult> {

    override fun execute(): TResult {
        return execute(null)
    }
}
