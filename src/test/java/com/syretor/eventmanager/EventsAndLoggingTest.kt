/*
 * Plain JUnit tests of EventManagerImpl and LoggerImpl. One makes two threads trigger the same
 * event and pass a once-handler's condition together, and expects the handler to run a single
 * time; the other logs an exception without a stack trace and waits up to five seconds for the
 * message to reach the platform logger.
 */
package com.syretor.eventmanager

import com.syretor.eventmanager.impl.EventManagerImpl
import com.syretor.logging.LogLevel
import com.syretor.logging.PlatformLogger
import com.syretor.logging.impl.DataCollectorImpl
import com.syretor.logging.impl.LoggerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The event and logging libraries that carry the SDK's events and logs.
 */
class EventsAndLoggingTest {
    private class Ping(source: Any) : EventBase(source)

    @Test
    fun onceHandlerRunsOnceWhenTwoThreadsTriggerTogether() {
        val events = EventManagerImpl({ it.run() }, object : ErrorLogger {
            override fun logError(errorMessage: String, exception: Exception) = throw exception
        })
        /**
         * Each thread's condition check waits here until the other arrives, so both triggers have
         * passed the condition before any handler runs and the manager must still admit only one.
         */
        val bothChecked = CyclicBarrier(2)
        val calls = AtomicInteger()
        events.once(Ping::class.java, object : EventCondition<Ping> {
            override fun isSatisfiedBy(event: Ping): Boolean {
                bothChecked.await(5, TimeUnit.SECONDS)
                return true
            }
        }, object : EventHandler<Ping> {
            override fun handle(e: Ping) {
                calls.incrementAndGet()
            }
        })
        val threads = List(2) { Thread { events.trigger(Ping(this)) }.apply { start() } }
        threads.forEach { it.join() }
        assertEquals(1, calls.get())
    }

    @Test
    fun errorWithoutStackTraceIsLogged() {
        val logs = CopyOnWriteArrayList<String>()
        val logged = CountDownLatch(1)
        val logger = LoggerImpl(object : PlatformLogger {
            override fun isMainThread() = false
            override fun log(message: String, logLevel: LogLevel) {
                logs.add(message)
                logged.countDown()
            }
        }, DataCollectorImpl())
        // With writableStackTrace false the JDK records no stack trace, so getStackTrace() is
        // empty, yet the message must still be written.
        val error = object : Exception("no trace", null, false, false) {}
        logger.error("Failed", error)
        assertTrue(logged.await(5, TimeUnit.SECONDS))
        assertTrue(logs[0], logs[0].startsWith("ERROR background thread") && logs[0].contains("Failed"))
    }
}
