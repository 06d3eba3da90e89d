/*
 * Runs commands on thread pools and posts each outcome through the injected main-thread Executor.
 * Parallel calls share one cached pool. Serial calls get a single-thread executor for each queue
 * name; it is created on first use and kept in a map, so commands under one name run one after
 * another in submit order. Both paths end in the private executeAsync. It runs the command, passes
 * any exception through the interceptor, and skips the callback when the AsyncCall is already
 * canceled. The synchronous execute runs on the calling thread and rethrows the intercepted
 * exception.
 */
package com.syretor.comamdexecutor.impl

import com.syretor.comamdexecutor.AsyncCall
import com.syretor.comamdexecutor.Callback
import com.syretor.comamdexecutor.CallbackResult
import com.syretor.comamdexecutor.Command
import com.syretor.comamdexecutor.CommandExecutor
import com.syretor.comamdexecutor.ExceptionInterceptor

import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.inject.Inject

class CommandExecutorImpl @Inject
constructor(
    private val mainThreadRunner: Executor,
    private val exceptionInterceptor: ExceptionInterceptor
) : CommandExecutor {

    // Shared pool for non-serial calls; it reuses idle threads and creates new ones as needed.
    private var executor: ExecutorService = Executors.newCachedThreadPool()
    // Holds one single-thread executor per queue name; entries are added here and never removed.
    private var serialQueues: MutableMap<String, ExecutorService> = HashMap()

    override fun <TResult> executeAsync(command: Command<TResult>, callback: Callback<TResult>): AsyncCall {
        val asyncCall = AsyncCall()
        executeAsync(command, callback, asyncCall)
        return asyncCall
    }

    override fun <TResult> executeAsync(command: Command<TResult>, callback: Callback<TResult>, asyncCall: AsyncCall) {
        executeAsync(executor, command, callback, asyncCall)
    }


    // Cancellation is checked only after command.execute returns or throws. A canceled call still
    // runs to completion unless the command itself checks the AsyncCall it is passed.
    private fun <TResult> executeAsync(
        executor: ExecutorService,
        command: Command<TResult>,
        callback: Callback<TResult>,
        asyncCall: AsyncCall
    ) {
        executor.submit(Runnable {
            try {
                val result = command.execute(asyncCall)
                if (callback != null && !asyncCall.isCanceled) {
                    runCallbackInMainThread(callback, result, asyncCall)
                }
            } catch (e: Exception) {
                // A null from the interceptor falls back to the caught exception. For example, if
                // it returns null for an IllegalStateException, that same exception reaches the
                // callback.
                val error = exceptionInterceptor.onException(e) ?: e
                if (callback != null && !asyncCall.isCanceled) {
                    runCallbackInMainThread(callback, error, asyncCall)
                }
            }
        })
    }


    override fun <TResult> executeSerialAsync(command: Command<TResult>, serialQueueName: String, callback: Callback<TResult>): AsyncCall {
        val asyncCall = AsyncCall()
        executeSerialAsync(command, serialQueueName, callback, asyncCall)
        return asyncCall
    }

    override fun <TResult> executeSerialAsync(
        command: Command<TResult>,
        serialQueueName: String,
        callback: Callback<TResult>,
        asyncCall: AsyncCall
    ) {
        val executor: ExecutorService
        // The first call with a name creates its executor. Later calls with that name reuse it,
        // which keeps their commands in order.
        if (!serialQueues.containsKey(serialQueueName)) {
            executor = Executors.newSingleThreadExecutor()
            serialQueues.put(serialQueueName, executor)
        } else {
            executor = serialQueues[serialQueueName]!!
        }
        executeAsync(executor, command, callback, asyncCall)
    }


    override fun <TResult> execute(command: Command<TResult>): TResult {
        try {
            return command.execute()
        } catch (e: Exception) {
            // The interceptor's replacement is thrown in place of the original; if it returns
            // null, the original is rethrown unchanged.
            throw exceptionInterceptor?.onException(e) ?: e
        }
    }

    // These overloads wrap the outcome in a CallbackResultImpl; which one runs depends on whether
    // the command returned or threw.
    private fun <TResult> runCallbackInMainThread(callback: Callback<TResult>, result: TResult, asyncCall: AsyncCall) {
        val callbackResult = CallbackResultImpl<TResult>(result, asyncCall)
        runCallbackInMainThread(callback, callbackResult)
    }

    private fun <TResult> runCallbackInMainThread(callback: Callback<TResult>, exception: Exception, asyncCall: AsyncCall) {
        val callbackResult = CallbackResultImpl<TResult>(exception, asyncCall)
        runCallbackInMainThread(callback, callbackResult)
    }

    private fun <TResult> runCallbackInMainThread(callback: Callback<TResult>, callbackResult: CallbackResult<TResult>) {
        // The callback runs on whatever thread mainThreadRunner uses, not on the pool thread. The
        // cancel check happened earlier, so a cancel made between that check and this run still
        // delivers the result, and its isCanceled then reports true.
        mainThreadRunner.execute {
            callback.callback(callbackResult)
        }
    }
}
