/*
 * Minimal event contract that exposes the object the event came from.
 */
package com.syretor.eventmanager

interface Event {
    fun getSource(): Any
}
