/*
 * Wraps an internal failure; a string cause becomes a plain Exception's message.
 */
package com.syretor.amy.exceptions

class InternalSDKException(cause: Throwable) : AmyException(cause) {
	constructor(cause: String) : this(Exception(cause))
}
