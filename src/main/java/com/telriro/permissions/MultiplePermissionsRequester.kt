package com.telriro.permissions

import android.app.Activity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.util.ActivityLifecycleAdapter
import com.telriro.premiumhelper.util.LifecycleCallbacks
import logging.Logger

/**
 * A class that manages the permissions requesting process.
 *
 * The new [androidx.activity.result.ActivityResultRegistry] API is used instead of deprecated
 * [Activity.requestPermissions] and [Activity.onRequestPermissionsResult] pair.
 *
 * A [MultiplePermissionsRequester] instance must be constructed during the host [AppCompatActivity]
 * initialization. After a new instance is constructed, the requesting process can be triggered by
 * calling the [request] function.
 *
 * All callbacks follow the fluent interface: exactly one callback can be registered per process.
 *
 * If all the requested permissions were granted, the granted callback will be invoked; otherwise,
 * there are two possible callbacks that can be invoked: the permanently denied callback or the
 * denied callback. To determine which one will be triggered for the current process, a rationale
 * appearing philosophy is used.
 *
 * The idea is to provide the user with a rationale message explaining how a permission will benefit
 * them. This message should be shown only if the permission isn't permanently denied, otherwise it
 * would be useless.
 *
 * To register the rationale message displaying function use the [onRationale] function. Also, for
 * convenience additional [Boolean] value is passed as an argument in the permanently denied
 * callback - it is true when no rationale message was shown during the current process.
 *
 * @constructor Construct an instance of the permissions requester. Also, you must pass an
 * in-activity created [activity].
 */
class MultiplePermissionsRequester(
    activity: AppCompatActivity,
    private val permissions: Array<String>
) : BasePermissionRequester(activity) {

    /**
     * Set once the host activity is destroyed. After that request() does nothing, because the
     * launcher has already been unregistered.
     */
    private var destroyed = false

    private var grantedCallback: ((MultiplePermissionsRequester) -> Unit)? = null

    private var permanentlyDeniedCallback: (
        (MultiplePermissionsRequester, Map<String, Boolean>, Boolean) -> Unit
    )? = null

    private var deniedCallback: ((MultiplePermissionsRequester, Map<String, Boolean>) -> Unit)? =
        null

    private var rationaleCallback: ((MultiplePermissionsRequester, List<String>) -> Unit)? =
        null

    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> processResults(result) }

    /**
     * Registered on the application in init. On destroy the callbacks remove themselves, mark the
     * requester destroyed and unregister the launcher, so later request() calls are ignored.
     */
    private var lifecycleCallbacks: LifecycleCallbacks? = LifecycleCallbacks(
        hostActivityClass = activity::class.java,
        callback = object : ActivityLifecycleAdapter() {
            override fun onActivityDestroyed(destroyedActivity: Activity) {
                super.onActivityDestroyed(destroyedActivity)
                val callbacks = lifecycleCallbacks ?: return
                destroyed = true
                destroyedActivity.application?.unregisterActivityLifecycleCallbacks(callbacks)
                launcher.unregister()
            }
        }
    )

    /**
     * registerActivityLifecycleCallbacks returns Unit, so the warning is logged only when
     * application is null. In that case nothing marks the requester destroyed.
     */
    init {
        activity.application?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            ?: Logger.w(
                "Initialization of MultiplePermissionsRequester " +
                        "should be done when host activity had already created"
            )
    }

    /**
     * Every branch resets isRequesting, so the next process can show the rationale again. An empty
     * result has no false value and takes the granted path.
     */
    private fun processResults(result: Map<String, Boolean>) {
        if (result.values.any { !it }) {
            // The choice between the denied and permanently denied callbacks depends on
            // PermissionUtils.hasAll holding for every denied key in the result.
            if (PermissionUtils.hasAll(activity, result.filterValues { !it }.keys.toTypedArray())) {
                deniedCallback?.invoke(this, result)
                isRequesting = false
                return
            }
            // The flag is true when no rationale was shown in this process, because isRequesting
            // is set only just before the rationale callback.
            permanentlyDeniedCallback?.invoke(this, result, !isRequesting)
            isRequesting = false
            return
        }
        grantedCallback?.invoke(this)
        // Permissions are recorded as requested only after a grant through the dialog. request()
        // finding them already granted records nothing.
        PremiumHelper.getInstance().prefs.setPermissionRequested(permissions)
        isRequesting = false
    }

    override fun getResultLauncher() = launcher

    override fun request() {
        // This guard must come first, because the launcher is unregistered once the host is
        // destroyed.
        if (destroyed || activity.isFinishing) {
            return
        }

        // When everything is already granted, the callback fires without a dialog and isRequesting
        // is left unchanged.
        if (areAllGranted()) {
            grantedCallback?.invoke(this)
            return
        }

        // Only permissions not yet granted decide the rationale and are requested, so the result
        // map seen by processResults holds just those keys.
        val notGranted = permissions.filter { !PermissionUtils.has(activity, it) }.toTypedArray()
        val allDeniedAtLeastOnce = PermissionUtils.hasAll(activity, notGranted)
        // The rationale is shown at most once per process. A second request() while isRequesting
        // is true skips it and launches the dialog. Only permissions for which the system advises
        // a rationale are passed.
        if (allDeniedAtLeastOnce && !isRequesting && rationaleCallback != null) {
            isRequesting = true
            rationaleCallback?.invoke(
                this,
                permissions.filter {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                }
            )
            return
        }

        launcher.launch(notGranted)
    }

    /**
     * Whether all specified permissions are granted.
     *
     * @return True if all specified permissions are granted, otherwise false.
     */
    fun areAllGranted() = permissions.all { permission ->
        PermissionUtils.has(activity, permission)
    }

    /**
     * Set a callback that will be triggered when all specified permissions are granted.
     *
     * @param action The callback to set.
     * @return This instance of [MultiplePermissionsRequester].
     */
    fun setGrantedCallback(action: (MultiplePermissionsRequester) -> Unit): MultiplePermissionsRequester {
        grantedCallback = action
        return this
    }

    /**
     * @see setGrantedCallback
     */
    fun onGranted(action: PermissionUtils.Callback<MultiplePermissionsRequester>) =
        setGrantedCallback { action.call(it) }

    /**
     * Set a callback that will be triggered when any of the specified permissions are denied and
     * the rationale callback shouldn't be fired.
     *
     * @param action The callback to set.
     * @return This instance of [MultiplePermissionsRequester].
     */
    fun setPermanentlyDeniedCallback(
        action: (MultiplePermissionsRequester, Map<String, Boolean>, Boolean) -> Unit
    ): MultiplePermissionsRequester {
        permanentlyDeniedCallback = action
        return this
    }

    /**
     * @see setPermanentlyDeniedCallback
     */
    fun onPermanentlyDenied(
        action: PermissionUtils.TriCallback<MultiplePermissionsRequester, Map<String, Boolean>, Boolean>
    ) = setPermanentlyDeniedCallback { requester, result, flag -> action.call(requester, result, flag) }

    /**
     * Set a callback that will be triggered when specified permissions are denied and can show the
     * rationale message. Usually use it to show a rationale allowing the user to make they are
     * going to benefit by granting a permission.
     *
     * @param action The callback to set.
     * @return This instance of [MultiplePermissionsRequester].
     */
    fun setRationaleCallback(action: (MultiplePermissionsRequester, List<String>) -> Unit): MultiplePermissionsRequester {
        rationaleCallback = action
        return this
    }

    /**
     * @see setRationaleCallback
     */
    fun onRationale(action: PermissionUtils.BiCallback<MultiplePermissionsRequester, List<String>>) =
        setRationaleCallback { requester, result -> action.call(requester, result) }
}
