/*
 * Predicate on an event, passed to the on, off and once registrations of EventManager.
 */
package com.syretor.eventmanager

interface EventCondition<TEvent : Event> {
    fun isSatisfiedBy(event: TEvent): Boolean
}
