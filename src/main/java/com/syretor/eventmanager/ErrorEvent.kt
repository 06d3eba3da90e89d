/*
 * Event that may carry an error; without one, isSuccess is true. Subclasses can set error later
 * through the protected setter.
 */
package com.syretor.eventmanager

open class ErrorEvent : EventBase {

    var error: Exception? = null
        protected set

    val isSuccess: Boolean
        get() = error == null

    constructor(source: Any) : super(source)

    constructor(source: Any, error: Exception) : super(source) {
        this.error = error
    }
}
