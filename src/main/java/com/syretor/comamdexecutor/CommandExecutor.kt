/*
 * Runs a command synchronously, or in the background with its outcome delivered to a Callback.
 * Each asynchronous form comes in two variants: one creates and returns a fresh AsyncCall, the
 * other takes an AsyncCall from the caller. The serial forms also take a queue name.
 */
package com.syretor.comamdexecutor

interface CommandExecutor {

    fun <TResult> executeAsync(command: Command<TResult>, callback: Callback<TResult>, asyncCall: AsyncCall)

    fun <TResult> executeAsync(command: Command<TResult>, callback: Callback<TResult>): AsyncCall

    fun <TResult> executeSerialAsync(command: Command<TResult>, serialQueueName: String, callback: Callback<TResult>): AsyncCall

    fun <TResult> executeSerialAsync(command: Command<TResult>, serialQueueName: String, callback: Callback<TResult>, asyncCall: AsyncCall)

    fun <TResult> execute(command: Command<TResult>): TResult
}
