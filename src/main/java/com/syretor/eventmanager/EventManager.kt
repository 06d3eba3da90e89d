/*
 * Declares registration, removal and dispatch of events keyed by event class. The on, once and off
 * methods come in overloads that add an EventCondition and a runOnMainThread flag. These methods,
 * offAll and the event-only triggers all return the EventManager, so calls can be chained.
 */
package com.syretor.eventmanager

interface EventManager {

    /**
     * Handlers are taken as EventHandler<out TEvent>, so a handler typed for a subtype of
     * eventClass is accepted. Because handle cannot be called through that projection, dispatch
     * needs a cast.
     */
    fun <TEvent : Event> on(
        eventClass: Class<TEvent>,
        eventHandler: EventHandler<out TEvent>
    ): EventManager

    fun <TEvent : Event> off(
        eventClass: Class<TEvent>,
        eventHandler: EventHandler<out TEvent>
    ): EventManager

    fun <TEvent : Event> once(
        eventClass: Class<TEvent>,
        eventHandler: EventHandler<out TEvent>
    ): EventManager

    fun <TEvent : Event> on(
        eventClass: Class<TEvent>,
        withCondition: EventCondition<TEvent>,
        eventHandler: EventHandler<out TEvent>
    ): EventManager

    fun <TEvent : Event> on(
        eventClass: Class<TEvent>,
        eventHandler: EventHandler<out TEvent>,
        runOnMainThread: Boolean
    ): EventManager

    /**
     * Unlike the on and once overloads, this off accepts a null withCondition.
     */
    fun <TEvent : Event> off(
        eventClass: Class<TEvent>,
        withCondition: EventCondition<TEvent>?,
        eventHandler: EventHandler<out TEvent>
    ): EventManager

    fun <TEvent : Event> once(
        eventClass: Class<TEvent>,
        eventHandler: EventHandler<out TEvent>,
        runOnMainThread: Boolean
    ): EventManager

    fun <TEvent : Event> on(
        eventClass: Class<TEvent>,
        withCondition: EventCondition<TEvent>,
        eventHandler: EventHandler<out TEvent>,
        runOnMainThread: Boolean
    ): EventManager


    fun <TEvent : Event> once(
        eventClass: Class<TEvent>,
        withCondition: EventCondition<TEvent>,
        eventHandler: EventHandler<out TEvent>
    ): EventManager

    fun offAll(): EventManager

    fun <TEvent : Event> once(
        eventClass: Class<TEvent>,
        withCondition: EventCondition<TEvent>,
        eventHandler: EventHandler<out TEvent>,
        runOnMainThread: Boolean
    ): EventManager

    fun <TEvent : Event> offAll(
        eventClass: Class<TEvent>,
        eventHandler: EventHandler<out TEvent>
    ): EventManager

    fun trigger(event: Event): EventManager


    fun <TEvent : Event> trigger(
        event: TEvent,
        handleCondition: HandleCondition<TEvent>
    ): EventManager

    /**
     * eventType names the class to dispatch under, separately from the event's runtime class; the
     * bound requires event to be a TEventType.
     */
    fun <TEventType : Event, TEvent : TEventType> trigger(
        eventType: Class<TEventType>,
        event: TEvent,
        handleCondition: HandleCondition<TEvent>
    ): EventManager

    /**
     * All three trigger overloads that take an eventHandler return Unit, so they cannot continue a
     * chain.
     */
    fun <TEvent : Event> trigger(
        eventHandler: EventHandler<TEvent>,
        event: TEvent,
        runInMainThread: Boolean
    )

    fun <TEvent : Event> trigger(
        eventHandler: EventHandler<TEvent>,
        event: TEvent,
        runInMainThread: Boolean,
        handleCondition: HandleCondition<TEvent>
    )

    fun <TEventType : Event, TEvent : TEventType> trigger(
        eventType: Class<TEventType>,
        event: TEvent
    ): EventManager

    fun <TEvent : Event> trigger(eventHandler: EventHandler<TEvent>, event: TEvent)
}
