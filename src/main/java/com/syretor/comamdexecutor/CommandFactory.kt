/*
 * Builds a command instance from its class and returns it typed as that same class.
 */
package com.syretor.comamdexecutor

interface CommandFactory {

    fun <TCommand : Command<*>> create(commandClass: Class<TCommand>): TCommand
}
