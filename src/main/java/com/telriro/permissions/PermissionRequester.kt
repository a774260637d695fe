package com.telriro.permissions

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.telriro.premiumhelper.PremiumHelper
import logging.Logger

/**
 * A class that manages the permission requesting process.
 *
 * The new [androidx.activity.result.ActivityResultRegistry] API is used instead of deprecated
 * [Activity.requestPermissions] and [Activity.onRequestPermissionsResult] pair.
 *
 * A [PermissionRequester] instance must be constructed during the host [AppCompatActivity]
 * initialization. After a new instance is constructed, the requesting process can be triggered by
 * calling the [request] function.
 *
 * If a permission is granted, the granted callback will be invoked; otherwise, there are two
 * possible callbacks that can be invoked: the permanently denied callback or the denied callback.
 * To determine which one will be triggered for the current process, a rationale appearing philosophy
 * is used.
 *
 * The idea is to provide the user with a rationale message explaining how a permission will benefit
 * them. This message should be shown only if the permission isn't permanently denied, otherwise it
 * would be useless.
 *
 * For convenience additional [Boolean] value is passed as an argument in the permanently denied
 * callback - it is true when no rationale message was shown during the current process.
 *
 * @constructor Construct an instance of the permission requester. Also, you must pass an
 * in-activity created [activity].
 */
class PermissionRequester(
    activity: AppCompatActivity,
    private val permission: String
) : BasePermissionRequester(activity) {

    private var grantedCallback: ((PermissionRequester) -> Unit)? = null

    private var permanentlyDeniedCallback: ((PermissionRequester, Boolean) -> Unit)? =
        null

    private var deniedCallback: ((PermissionRequester) -> Unit)? = null

    private var rationaleCallback: ((PermissionRequester) -> Unit)? = null

    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> processResult(granted) }

    /**
     * After a denial, shouldShowRequestPermissionRationale is still true when the system will
     * prompt again, so that is a plain denial. When it is false, further requests won't prompt.
     * That case is reported as permanently denied, with true if no rationale was shown.
     */
    private fun processResult(granted: Boolean) {
        if (granted) {
            grantedCallback?.invoke(this)
            // Recorded only on a grant through the dialog, not when request() finds the permission
            // already held.
            PremiumHelper.getInstance().prefs.setPermissionRequested(permission)
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            deniedCallback?.invoke(this)
        } else {
            permanentlyDeniedCallback?.invoke(this, !isRequesting)
        }
        isRequesting = false
    }

    override fun getResultLauncher() = launcher

    override fun request() {
        if (PermissionUtils.has(activity, permission)) {
            grantedCallback?.invoke(this)
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
            && !isRequesting && rationaleCallback != null) {
            isRequesting = true
            rationaleCallback?.invoke(this)
        } else {
            // A failed launch is logged and reported through the denied callback. isRequesting
            // keeps its current value.
            try {
                launcher.launch(permission)
            } catch (t: Throwable) {
                Logger.e(t)
                deniedCallback?.invoke(this)
            }
        }
    }
}
