/*
 * Receives events of type TEvent; it is registered with, or triggered directly by, EventManager.
 */
package com.syretor.eventmanager

interface EventHandler<TEvent : Event> {
    fun handle(event: TEvent)
}
