/*
 * Stores one handler registration: its run-once and main-thread flags plus a synchronized list of
 * conditions, where a null starting condition marks the entry unconditional instead.
 */
package com.syretor.eventmanager.impl

import com.syretor.eventmanager.Event
import com.syretor.eventmanager.EventCondition
import java.util.ArrayList
import java.util.Collections

class EventHandlerEntry<TEvent : Event>(
        val runOnce: Boolean,
        val runInMainThread: Boolean,
        condition: EventCondition<TEvent>?) {

    val conditions = Collections.synchronizedList<EventCondition<TEvent>>(ArrayList())
    /**
     * When true, the conditions list is not consulted.
     */
    var ignoreConditions: Boolean

    init {
        if (condition != null) {
            conditions.add(condition)
            ignoreConditions = false
        } else {
            ignoreConditions = true
        }
    }
}
