package com.telriro.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Permission checks and the two dialogs of the requesting process, and the callbacks that Java
 * callers hand to the requesters.
 */
object PermissionUtils {

    fun interface Callback<T> {
        fun call(value: T)
    }

    fun interface BiCallback<T, U> {
        fun call(first: T, second: U)
    }

    fun interface TriCallback<T, U, V> {
        fun call(first: T, second: U, third: V)
    }

    @JvmStatic
    fun has(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Whether the system advises a rationale for every permission: each was denied, none for good. */
    @JvmStatic
    fun hasAll(activity: Activity, permissions: Array<String>) =
        permissions.all { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /** The permission was denied for good: the dialog sends the user to the app's settings. */
    @JvmStatic
    fun showOpenSettingsDialog(
        context: Context, title: String, message: String, positive: String, negative: String
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ ->
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            .setNegativeButton(negative, null)
            .show()
    }

    /** The rationale: confirming it asks again. */
    @JvmStatic
    fun showRationale(
        context: Context, requester: BasePermissionRequester, title: String, message: String, positive: String
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> requester.request() }
            .show()
    }
}
