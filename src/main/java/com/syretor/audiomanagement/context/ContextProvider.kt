/*
 * Gives library code the host context and the activity currently in front.
 */
package com.syretor.audiomanagement.context

import android.app.Activity
import android.content.Context

interface ContextProvider {
    fun getContext(): Context?
    fun getCurrentActivity(): Activity?
}
