/*
 * Runs a permission request from any Context by launching a dedicated activity and returning the
 * outcome through a callback. requestPermissions wraps the callback in a ResultReceiver bound to
 * the main looper, then puts the receiver, the permissions and the request code into the launch
 * Intent. PermissionRequestActivity reads those extras on its first start, asks the platform, and
 * in its result handler sends the permissions and grant results back through the receiver before
 * finishing. Both sides read and write the extras under the same key strings.
 */
package com.syretor.audiomanagement.security.impl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

object PermissionHelper {
    private val TAG: String = PermissionHelper::class.java.simpleName
    private var KEY_GRANT_RESULTS: String = "grantResult"
    private var KEY_PERMISSIONS: String = "permissions"
    private var KEY_REQUEST_CODE: String = "requestCode"
    private var KEY_RESULT_RECEIVER: String = "resultReceiver"

    fun requestPermissions(
        context: Context, permissions: Array<String>, requestCode: Int,
        callback: (Any, Any, IntArray) -> Unit
    ) {
        val resultReceiver: ResultReceiver =
            object : ResultReceiver(Handler(Looper.getMainLooper())) {
                // Runs on the main thread because the Handler is built on the main looper;
                // resultCode carries the request code that the activity passed to send.
                override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                    val receivedPermissions = resultData.getStringArray(KEY_PERMISSIONS)
                    val receivedGrantResults = resultData.getIntArray(KEY_GRANT_RESULTS)
                    callback(resultCode, receivedPermissions!!, receivedGrantResults!!)
                }
            }
        val intent = Intent(context, PermissionRequestActivity::class.java)
        intent.putExtra(KEY_RESULT_RECEIVER, resultReceiver)
        intent.putExtra(KEY_PERMISSIONS, permissions)
        intent.putExtra(KEY_REQUEST_CODE, requestCode)
        // Needed because the context may not be an Activity, and starting an activity from outside
        // one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // Requests the permissions and hands the result back through the ResultReceiver
    internal class PermissionRequestActivity : AppCompatActivity() {
        internal var resultReceiver: ResultReceiver? = null
        internal var permissions: Array<String>? = null
        override fun onStart() {
            super.onStart()
            // The request is made on the first start only; when the activity comes back to the
            // foreground, the request already shown is still pending.
            if (resultReceiver != null) return
            resultReceiver = intent.getParcelableExtra(KEY_RESULT_RECEIVER)
            permissions = intent.getStringArrayExtra(KEY_PERMISSIONS)
            ActivityCompat.requestPermissions(
                this, permissions!!, intent.getIntExtra(KEY_REQUEST_CODE, 0)
            )
        }

        override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>,
            grantResults: IntArray
        ) {
            val bundle = Bundle()
            bundle.putStringArray(KEY_PERMISSIONS, permissions)
            bundle.putIntArray(KEY_GRANT_RESULTS, grantResults)
            // The request code travels as the result code, and the bundle holds both arrays that
            // the receiver reads with non-null assertions.
            resultReceiver!!.send(requestCode, bundle)
            finish()
        }
    }
}
