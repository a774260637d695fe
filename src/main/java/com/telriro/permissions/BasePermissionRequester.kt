package com.telriro.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the permission requesters: the host activity, whether a process is under way (the
 * rationale was shown in it), the launcher of the system dialog and the start of a process.
 */
abstract class BasePermissionRequester(val activity: AppCompatActivity) {

    var isRequesting = false

    protected abstract fun getResultLauncher(): ActivityResultLauncher<*>

    abstract fun request()
}
