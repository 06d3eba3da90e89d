/*
 * SDK base exception, built empty, from a message or from a cause.
 */
package com.syretor.amy.exceptions

open class AmyException : Exception {
	constructor(): super()

	constructor(message: String) : super(message)
	constructor(cause: Throwable) : super(cause)
}
