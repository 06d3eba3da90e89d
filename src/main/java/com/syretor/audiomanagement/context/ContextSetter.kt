package com.syretor.audiomanagement.context

import android.content.Context

/**
 * Called by the host application before Android features are used.
 */
interface ContextSetter {
    /**
     * Set the context used by the library for the Android features
     */
    fun setContext(context: Context)
}
