/*
 * Satisfies Event through EventObject's getSource, which returns the source given to the
 * constructor.
 */
package com.syretor.eventmanager

import java.util.EventObject

open class EventBase(source: Any) : EventObject(source), Event
