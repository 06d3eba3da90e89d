/*
 * Holds the context given by the host and tracks which activity is in the foreground. When that
 * context is an Application, a lifecycle callback records each resumed activity and forgets it
 * when that same activity is destroyed. Lookups of the current activity fall back to the stored
 * context itself when that context is an Activity that is neither finishing nor destroyed.
 */
package com.syretor.audiomanagement.context.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.syretor.audiomanagement.context.ContextProvider
import com.syretor.audiomanagement.context.ContextSetter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidContextProvider @Inject constructor() : ContextProvider, ContextSetter {
    private var context: Context? = null
    private var _currentActivity: Activity? = null
    private val callback = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            setCurrentActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {
            // Compares by identity, so destroying an older activity after a newer one has resumed
            // leaves the newer one in place.
            if (getCurrentActivity() === activity) {
                setCurrentActivity(null)
            }
        }
    }

    override fun getContext(): Context? {
        return context
    }

    /**
     * Example: with no tracked activity and a stored context that is a finishing Activity, the
     * result is null; with an Application context it is also null.
     */
    override fun getCurrentActivity(): Activity? {
        return _currentActivity
            ?: return when {
                getContext() is Activity
                        && !(getContext() as Activity).isFinishing
                        && !(getContext() as Activity).isDestroyed -> getContext() as Activity
                else -> null
            }

    }

    fun setCurrentActivity(value: Activity?) {
        this._currentActivity = value
    }

    override fun setContext(context: Context) {
        this.context = context
        // Only an Application can register lifecycle callbacks; any other context is stored
        // without tracking, so the current activity then depends on the fallback alone.
        when (getContext()) {
            is Application -> {
                (getContext() as Application)
                    .registerActivityLifecycleCallbacks(callback)
            }
        }
    }
}
