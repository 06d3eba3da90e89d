package com.syretor.amy.exceptions

/**
 * Exception related to a call to the server
 * @param errorCode The error code returned by the server
 */
class ServerCallException(val errorCode: Int)
	: AmyException("Error calling the server with code: $errorCode")
