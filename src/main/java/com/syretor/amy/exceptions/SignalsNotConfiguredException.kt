/*
 * Error with a fixed message for a service that has no configured signals.
 */
package com.syretor.amy.exceptions

class SignalsNotConfiguredException
	: AmyException("The service has not been configured with any signal")
