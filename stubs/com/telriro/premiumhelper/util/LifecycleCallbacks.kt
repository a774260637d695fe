/*
 * Stand-in for the premium-helper library's LifecycleCallbacks: hands on the lifecycle events of
 * the activities of one class to a callback.
 */
package com.telriro.premiumhelper.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

class LifecycleCallbacks(
    private val hostActivityClass: Class<out Activity>,
    private val callback: Application.ActivityLifecycleCallbacks
) : Application.ActivityLifecycleCallbacks {
    private fun hosts(activity: Activity) = hostActivityClass.isInstance(activity)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (hosts(activity)) callback.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        if (hosts(activity)) callback.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        if (hosts(activity)) callback.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (hosts(activity)) callback.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (hosts(activity)) callback.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (hosts(activity)) callback.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (hosts(activity)) callback.onActivityDestroyed(activity)
    }
}
