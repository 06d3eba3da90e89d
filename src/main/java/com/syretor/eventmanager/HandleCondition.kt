/*
 * Predicate on an event that is supplied to EventManager's trigger overloads.
 */
package com.syretor.eventmanager

interface HandleCondition<TEvent : Event> {
    fun canHandle(event: TEvent): Boolean
}
