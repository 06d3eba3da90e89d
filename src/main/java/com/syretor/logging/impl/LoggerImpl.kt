/*
 * Turns log calls into one-line messages for a PlatformLogger and serializes LogData records to
 * JSON for a DataCollector. Each public method gathers caller details on the calling thread, then
 * submits formatting and delivery to the single-thread executor, so output keeps call order. The
 * location comes from the caller's frame for debug, data and error calls without a throwable. It
 * comes from the throwable's top frame when a throwable is passed, and is absent for info and
 * warn.
 */
package com.syretor.logging.impl

import com.syretor.logging.DataCollector
import com.syretor.logging.LogData
import com.syretor.logging.LogLevel
import com.syretor.logging.Logger
import com.syretor.logging.PlatformLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class LoggerImpl(
    private val platformLogger: PlatformLogger,
    private val dataCollector: DataCollector
): Logger {
    /**
     * Applies to Date fields in LogData, such as the timestamp set by data. Z prints a numeric
     * offset such as +0000.
     */
    var gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        .create()

    /**
     * A single worker thread keeps messages and data records in submission order while running
     * them off the caller's thread. It ends when idle, so a discarded logger leaves no thread behind.
     */
    var executor: ExecutorService = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }

    override var logLevel = LogLevel.VERBOSE

    override fun debug(items: Array<Any>) {
        // On the JVM, index 0 is normally getStackTrace itself and index 1 is this method, so
        // index 2 is the code that called debug.
        val traceElement = Thread.currentThread().stackTrace[2]
        exposeLogMessage(items, LogLevel.DEBUG, traceElement)
    }

    override fun debug(message: String) {
        val traceElement = Thread.currentThread().stackTrace[2]
        exposeLogMessage(arrayOf(message), LogLevel.DEBUG, traceElement)
    }

    override fun info(items: Array<Any>) {
        exposeLogMessage(items, LogLevel.INFO)
    }

    override fun info(message: String) {
        exposeLogMessage(arrayOf(message), LogLevel.INFO)
    }

    override fun warn(message: String) {
        exposeLogMessage(arrayOf(message), LogLevel.WARNING)
    }

    override fun warn(items: Array<Any>) {
        exposeLogMessage(items, LogLevel.WARNING)
    }

    override fun error(message: String) {
        val traceElement = Thread.currentThread().stackTrace[2]
        exposeLogMessage(arrayOf(message), LogLevel.ERROR, traceElement)
    }

    override fun error(message: String, throwable: Throwable) {
        error(arrayOf(message), throwable)
    }

    override fun error(items: Array<Any>) {
        val traceElement = Thread.currentThread().stackTrace[2]
        exposeLogMessage(items, LogLevel.ERROR, traceElement)
    }

    override fun error(items: Array<Any>, throwable: Throwable) {
        // A throwable without a stack trace is logged without a location.
        val traceElement = throwable.stackTrace.firstOrNull()
        val stacktraceWriter = StringWriter()
        // The full printed trace becomes the last item, so it follows the message after a single
        // space.
        throwable.printStackTrace(PrintWriter(stacktraceWriter))
        val stacktrace = stacktraceWriter.toString()
        if (traceElement != null) exposeLogMessage(items + stacktrace, LogLevel.ERROR, traceElement)
        else exposeLogMessage(items + stacktrace, LogLevel.ERROR)
    }

    override fun error(throwable: Throwable) {
        var message = throwable.localizedMessage
        if (message == null) {
            // When the throwable has no message, its class name (for example
            // java.lang.IllegalStateException) is logged instead.
            message = throwable.javaClass.name
        }
        error(message, throwable)
    }

    override fun <T: LogData> data(data: T) {
        // This is read here because, inside the task, the stack belongs to the worker thread.
        val traceElement = Thread.currentThread().stackTrace[2]
        executor.submit {
            // The fields are set on the worker after data returns, so the caller may still see the
            // old values right after the call.
            data.timestamp = Date()
            data.file = traceElement.fileName
            data.function = "${traceElement.className}.${traceElement.methodName}"
            data.line = traceElement.lineNumber
            val json = gson.toJson(data)
            dataCollector.collect(json)
        }
    }

    private fun buildLogHeader(logLevel: LogLevel, env: String, thread: String, file: String? = null, function: String? = null, line: Int? = null): String {
        // env and thread name are read on the caller's thread, before the message is queued.
        var logHeader = "$logLevel $env '$thread'-"

        if (file != null && function != null && line != null) {
            // Since arguments are not null, let's upgrade the log header with additional information
            val filename = file.substringAfterLast("/").substringBeforeLast(".")
            logHeader += " $function in $filename:$line-"
        }

        return logHeader
    }

    private fun buildLogMessage(items: Array<Any>): String {
        // Items are joined with a space using toString, so arrayOf("count", 3) gives "count 3". An
        // empty array leaves nothing after the header.
        return items.joinToString(" ") { it.toString() }
    }

    private fun buildLog(items: Array<Any>, logLevel: LogLevel, env: String, thread: String, file: String? = null, function: String? = null, line: Int? = null): String {
        return "${buildLogHeader(logLevel, env, thread, file, function, line)} ${buildLogMessage(items)}"
    }

    private fun exposeLogMessage(items: Array<Any>, logLevel: LogLevel, stackTraceElement: StackTraceElement) {
        // Function is the class plus the method, for example com.x.Main.run. A frame without a
        // file name gives null, which drops the location from the header.
        exposeLogMessage(items, logLevel, stackTraceElement.fileName, "${stackTraceElement.className}.${stackTraceElement.methodName}", stackTraceElement.lineNumber)
    }

    private fun exposeLogMessage(items: Array<Any>, logLevel: LogLevel, file: String? = null, function: String? = null, line: Int? = null) {
        val env = if (platformLogger.isMainThread()) "main thread" else "background thread"
        val thread = Thread.currentThread().name
        executor.submit {
            if (checkLog(logLevel)) {
                val log = buildLog(items, logLevel, env, thread, file, function, line)
                platformLogger.log(log, logLevel)
            }
        }
    }

    private fun checkLog(logLevel: LogLevel): Boolean {
        // This runs inside the queued task, so a change to logLevel also affects messages still in
        // the queue. With logLevel INFO (ordinal 3), ERROR (1) passes and DEBUG (4) is dropped,
        // while NONE drops all messages.
        return this.logLevel.ordinal >= logLevel.ordinal
    }
}
