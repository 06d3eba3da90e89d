/*
 * Keeps a two-level concurrent map from event class to handler to EventHandlerEntry, and
 * dispatches events through it. Every on/once overload funnels into addEventHandler, which either
 * creates an entry or merges a condition or the unconditional flag into the existing one; off
 * undoes one such registration and drops the entry once nothing is left. Triggering by class looks
 * up only the exact class key, tests each entry, and passes matching handlers to the per-handler
 * innerTrigger. That method runs them on the calling thread or posts them to mainThreadRunner, and
 * handler exceptions are logged rather than propagated.
 */
package com.syretor.eventmanager.impl

import com.syretor.eventmanager.ErrorLogger
import com.syretor.eventmanager.Event
import com.syretor.eventmanager.EventCondition
import com.syretor.eventmanager.EventHandler
import com.syretor.eventmanager.EventManager
import com.syretor.eventmanager.HandleCondition
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.Executor

open class EventManagerImpl(
        private val mainThreadRunner: Executor,
        private val logger: ErrorLogger) : EventManager {

    /**
     * The outer key is the exact event class; the inner map is keyed by handler instance, so
     * registering the same handler again for the same class updates one entry rather than adding a
     * second.
     */
    private val eventHandlers: ConcurrentMap<Class<out Event>, ConcurrentMap<
            EventHandler<out Event>, EventHandlerEntry<out Event>>>

    init {
        eventHandlers = ConcurrentHashMap()
    }

    private fun <TEvent : Event> addEventHandler(
            eventType: Class<TEvent>,
            eventHandler: EventHandler<out TEvent>,
            once: Boolean,
            runOnMainThread: Boolean,
            condition: EventCondition<TEvent>?
    ): EventManager {
        // putIfAbsent keeps an existing inner map, so two first registrations for a class do not
        // overwrite each other.
        eventHandlers.putIfAbsent(eventType, ConcurrentHashMap())
        if (eventHandlers[eventType]!!.containsKey(eventHandler)) {
            // For an existing entry, the once and main-thread flags of this call are ignored and
            // only the condition is merged. Example: on(A, h) then once(A, cond, h) leaves h
            // unconditional and not run-once, with cond added to its list.
            val entry = eventHandlers[eventType]!![eventHandler] as EventHandlerEntry<TEvent>
            if (condition == null) {
                entry.ignoreConditions = true
            } else if (!entry.conditions.contains(condition)) {
                // The contains check keeps each condition at most once, so a single off with that
                // condition removes it.
                entry.conditions.add(condition)
            }
        } else {
            eventHandlers[eventType]!!.put(eventHandler, EventHandlerEntry(once, runOnMainThread, condition))
        }
        return this
    }

    override fun <TEvent : Event> on(eventClass: Class<TEvent>, eventHandler: EventHandler<out TEvent>): EventManager {
        return this@EventManagerImpl.on(eventClass, eventHandler, false)
    }

    override fun <TEvent : Event> on(
            eventClass: Class<TEvent>,
            eventHandler: EventHandler<out TEvent>,
            runOnMainThread: Boolean
    ): EventManager {
        return addEventHandler(eventClass, eventHandler, false, runOnMainThread, null)
    }

    override fun <TEvent : Event> once(eventClass: Class<TEvent>, eventHandler: EventHandler<out TEvent>): EventManager {
        return this@EventManagerImpl.once(eventClass, eventHandler, false)
    }

    override fun <TEvent : Event> once(
            eventClass: Class<TEvent>,
            eventHandler: EventHandler<out TEvent>,
            runOnMainThread: Boolean
    ): EventManager {
        return addEventHandler(eventClass, eventHandler, true, runOnMainThread, null)
    }

    override fun <TEvent : Event> off(eventClass: Class<TEvent>, eventHandler: EventHandler<out TEvent>): EventManager {
        return this@EventManagerImpl.off(eventClass, null, eventHandler)
    }

    override fun <TEvent : Event> on(
            eventClass: Class<TEvent>,
            withCondition: EventCondition<TEvent>,
            eventHandler: EventHandler<out TEvent>
    ): EventManager {
        return this@EventManagerImpl.on(eventClass, withCondition, eventHandler, false)
    }

    override fun <TEvent : Event> on(
            eventClass: Class<TEvent>,
            withCondition: EventCondition<TEvent>,
            eventHandler: EventHandler<out TEvent>,
            runOnMainThread: Boolean
    ): EventManager {
        return addEventHandler(eventClass, eventHandler, false, runOnMainThread, withCondition)
    }

    override fun <TEvent : Event> once(
            eventClass: Class<TEvent>,
            withCondition: EventCondition<TEvent>,
            eventHandler: EventHandler<out TEvent>
    ): EventManager {
        return this@EventManagerImpl.once(eventClass, withCondition, eventHandler, false)
    }

    override fun <TEvent : Event> once(
            eventClass: Class<TEvent>,
            withCondition: EventCondition<TEvent>,
            eventHandler: EventHandler<out TEvent>,
            runOnMainThread: Boolean
    ): EventManager {
        return addEventHandler(eventClass, eventHandler, true, runOnMainThread, withCondition)
    }

    override fun <TEvent : Event> off(
            eventClass: Class<TEvent>,
            withCondition: EventCondition<TEvent>?,
            eventHandler: EventHandler<out TEvent>
    ): EventManager {
        if (eventHandlers.containsKey(eventClass)) {
            // A class that is registered but lacks this handler yields null, and the call does
            // nothing.
            val entry = eventHandlers[eventClass]!![eventHandler] as EventHandlerEntry<TEvent>?
            if (entry != null) {
                if (withCondition == null) {
                    // Without a condition only the unconditional registration is dropped
                    entry.ignoreConditions = false
                } else {
                    // A condition that was never added leaves the list unchanged, but the
                    // emptiness check below still runs.
                    entry.conditions.remove(withCondition)
                }
                // An entry is removed once it has neither a condition nor an unconditional
                // registration left.
                if (entry.conditions.size == 0 && !entry.ignoreConditions) {
                    eventHandlers[eventClass]!!.remove(eventHandler)
                }
            }
        }
        return this
    }

    override fun <TEvent : Event> offAll(
            eventClass: Class<TEvent>,
            eventHandler: EventHandler<out TEvent>
    ): EventManager {
        if (eventHandlers.containsKey(eventClass)) {
            // Removes the whole entry, regardless of its conditions or unconditional flag.
            eventHandlers[eventClass]!!.remove(eventHandler)
        }
        return this
    }

    override fun offAll(): EventManager {
        eventHandlers.clear()
        return this
    }

    override fun <TEventType : Event, TEvent : TEventType> trigger(
            eventType: Class<TEventType>,
            event: TEvent
    ): EventManager {
        return innerTrigger(eventType, event, null)
    }

    override fun trigger(event: Event): EventManager {
        // javaClass is the runtime class, so handlers registered only for a supertype of the event
        // are not reached.
        return innerTrigger(event.javaClass, event, null)
    }

    override fun <TEvent : Event> trigger(eventHandler: EventHandler<TEvent>, event: TEvent) {
        // Calls the handler directly without any registration lookup, so entry flags, conditions
        // and runOnce do not apply.
        innerTrigger(eventHandler, event, false, null)
    }

    override fun <TEvent : Event> trigger(
            eventHandler: EventHandler<TEvent>,
            event: TEvent,
            runInMainThread: Boolean
    ) {
        innerTrigger(eventHandler, event, runInMainThread, null)
    }

    private fun <TEvent : Event> handleEvent(eventHandler: EventHandler<TEvent>, event: TEvent) {
        try {
            // Only Exception subclasses are caught and logged; an Error still propagates to the
            // caller or to the executor's thread.
            eventHandler.handle(event)
        } catch (e: Exception) {
            logger.logError("Error handling event", e)
        }
    }

    private fun <TEventType : Event, TEvent : TEventType> innerTrigger(
            eventType: Class<TEventType>,
            event: TEvent,
            handleCondition: HandleCondition<TEvent>?
    ): EventManager {
        // A class with no inner map means no handlers, and the call returns without doing
        // anything.
        val eventEntries = eventHandlers[eventType]
        if (eventEntries != null) {
            // The ConcurrentHashMap key view tolerates concurrent removals; a key removed
            // meanwhile can map to null, hence the null check below.
            for (key in eventEntries.keys) {
                val entry = eventEntries[key] as EventHandlerEntry<TEvent>?
                if (entry != null) {
                    // Example: with ignoreConditions false and conditions [c1, c2], the handler
                    // runs if c1 or c2 accepts the event.
                    if (entry.ignoreConditions || entry.conditions.any { it.isSatisfiedBy(event) }) {
                        // A once handler is dispatched only by the thread that removes its entry,
                        // even if the main thread has not run it yet or handleCondition rejects it.
                        if (!entry.runOnce || eventEntries.remove(key, entry)) {
                            // The two-argument remove also compares the value, so an entry that
                            // replaced this one after it was read is left in place.
                            innerTrigger(key as EventHandler<TEvent>, event, entry.runInMainThread, handleCondition)
                        }
                    }
                }
            }
        }
        return this
    }

    override fun <TEvent : Event> trigger(event: TEvent, handleCondition: HandleCondition<TEvent>): EventManager {
        return innerTrigger(event.javaClass, event, handleCondition)
    }

    override fun <TEventType : Event, TEvent : TEventType> trigger(
            eventType: Class<TEventType>,
            event: TEvent,
            handleCondition: HandleCondition<TEvent>
    ): EventManager {
        return innerTrigger(eventType, event, handleCondition)
    }

    override fun <TEvent : Event> trigger(
            eventHandler: EventHandler<TEvent>,
            event: TEvent,
            runInMainThread: Boolean,
            handleCondition: HandleCondition<TEvent>
    ) {
        innerTrigger(eventHandler, event, runInMainThread, handleCondition)
    }

    private fun <TEvent : Event> innerTrigger(
            eventHandler: EventHandler<TEvent>,
            event: TEvent,
            runInMainThread: Boolean,
            handleCondition: HandleCondition<TEvent>?
    ) {
        if (runInMainThread) {
            // On the main-thread path, handleCondition is evaluated inside the posted Runnable, so
            // it is checked when the runnable executes, and the caller returns before the handler
            // runs.
            val runnable =
            if (handleCondition != null)
                Runnable {
                    if (handleCondition.canHandle(event))
                        handleEvent(eventHandler, event)
                }
            else
                Runnable { handleEvent(eventHandler, event) }
            mainThreadRunner.execute(runnable)
        } else if (handleCondition == null || handleCondition.canHandle(event)) {
            handleEvent(eventHandler, event)
        }
    }
}
