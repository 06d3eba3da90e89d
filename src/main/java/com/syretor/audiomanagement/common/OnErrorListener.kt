/*
 * Callback through which a component reports an exception to its owner.
 */
package com.syretor.audiomanagement.common

interface OnErrorListener {
    fun onError(cause: Exception)
}
