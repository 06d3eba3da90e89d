/*
 * Checks runtime permissions against the process's own pid and uid and, on Android M and later,
 * asks for missing ones while blocking the calling thread until answers arrive. requestPermissions
 * refuses to run on the main thread. requestPermission keeps only the ungranted permissions and
 * creates a latch in countDownLatch. It then either asks the current activity through
 * mainThreadRunner or, when there is no activity, hands the request to PermissionHelper. The latch
 * is released by the helper's callback or by onRequestPermissionsResult, and both store
 * grantResults. On the activity path the activity's result must be forwarded to
 * onRequestPermissionsResult, or the waiting thread never resumes.
 */
package com.syretor.audiomanagement.security.impl

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Looper
import android.os.Process

import com.syretor.audiomanagement.context.ContextProvider
import com.syretor.audiomanagement.input.exceptions.PermissionDeniedException
import com.syretor.audiomanagement.input.exceptions.PermissionRequiredInSynchronousMethodException
import com.syretor.audiomanagement.security.PermissionValidator
import com.syretor.logging.Logger

import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

import javax.inject.Inject

class PermissionValidatorImpl @Inject constructor(
    private val contextProvider: ContextProvider,
    private val mainThreadRunner: Executor,
    private val logger: Logger
) : PermissionValidator {
    private var grantResults: IntArray? = null
    private var countDownLatch: CountDownLatch? = null
    /**
     * Built anew on each read: the provided context if it is an Activity, otherwise the provider's
     * current activity, which may be null.
     */
    private val activity: WeakReference<Activity>
        get() = WeakReference(
            if (contextProvider.getContext() is Activity) {
                contextProvider.getContext() as Activity?
            } else {
                contextProvider.getCurrentActivity()
            }
        )

    private val isRunningInMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    override fun checkSelfPermission(vararg permissions: String): Boolean {
        // Calling with no permissions throws IllegalArgumentException; a null context counts as
        // not granted.
        require(permissions.isNotEmpty()) { "Permissions cannot be null or empty." }
        val context: Context = contextProvider.getContext() ?: return false
        return if (permissions.size == 1) {
            context.checkPermission(
                permissions[0], Process.myPid(), Process.myUid()
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Each permission goes back through the single-permission branch, and the loop stops
            // at the first one not granted, so with ["A","B"] and A denied, B is never checked.
            var allGranted = true
            for (permission in permissions) {
                if (!checkSelfPermission(permission)) {
                    allGranted = false
                    break
                }
            }
            allGranted
        }
    }

    override fun getUngranted(permissions: Array<String>): Array<String> {
        if (permissions.isEmpty()) {
            return emptyArray()
        }
        // Keeps the input order, which requestPermission relies on to line up results by index.
        val ungranted: MutableList<String> = ArrayList()
        for (permission in permissions) {
            if (!checkSelfPermission(permission)) {
                ungranted.add(permission)
            }
        }
        return ungranted.toTypedArray()
    }

    /**
     * Synchronized so only one request per instance waits at a time, because grantResults and
     * countDownLatch are single shared fields. Below Android M nothing is checked or requested and
     * the call simply returns.
     */
    @Synchronized
    @Throws(PermissionDeniedException::class, PermissionRequiredInSynchronousMethodException::class)
    override fun requestPermissions(requestCode: Int, vararg permissions: String) {
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            require(permissions.isNotEmpty()) { "Permissions cannot be null or empty." }
            if (!checkSelfPermission(*permissions)) {
                // The wait in requestPermission would block the main thread, and the helper's
                // result is delivered through the main looper, so it could never arrive.
                if (isRunningInMainThread) {
                    throw PermissionRequiredInSynchronousMethodException(
                        Arrays.asList(*permissions)
                    )
                } else {
                    requestPermission(requestCode, arrayOf(*permissions))
                }
            }
        }
    }

    private fun requestPermission(requestCode: Int, permissions: Array<String>) {
        // Created fresh for every request, so a latch released by an earlier request cannot let
        // this call pass straight through.
        countDownLatch = CountDownLatch(1)
        val ungrantedPermissions = getUngranted(permissions)
        val length = ungrantedPermissions.size
        val context = contextProvider.getContext()
        val activity = this.activity.get()
        if (activity != null) {
            mainThreadRunner.execute(object : Runnable {
                override fun run() {
                    if (VERSION.SDK_INT >= VERSION_CODES.M) {
                        activity.requestPermissions(ungrantedPermissions, requestCode)
                        logger.info(
                            "Requesting " + ungrantedPermissions.size
                                    + " permissions using " + activity.localClassName
                        )
                    }
                }
            })
        } else {
            if (context == null) {
                // With neither an activity nor a context nothing can be asked, so every requested
                // permission, granted or not, is reported as denied.
                throw PermissionDeniedException(listOf(*permissions))
            }
            // Only the ungranted ones are asked, as on the activity path, so grantResults lines up
            // with ungrantedPermissions by index.
            PermissionHelper.requestPermissions(
                context, permissions = ungrantedPermissions,
                requestCode = requestCode
            ) { _, _, grantResults ->
                this@PermissionValidatorImpl.grantResults = grantResults
                countDownLatch!!.countDown()
            }
        }
        // Blocks until the permission result has been delivered
        try {
            countDownLatch!!.await()
        } catch (ex: InterruptedException) {
            logger.info(ex.message ?: ex.toString())
            countDownLatch!!.countDown()
            // Restores the interrupt flag cleared by the interrupted wait so callers can still see
            // it.
            Thread.currentThread().interrupt()
            // No result came, so nothing was granted.
            throw PermissionDeniedException(listOf(*ungrantedPermissions))
        }
        val permissionsDenied: MutableList<String> = ArrayList()
        // Results come in the order of the ungranted permissions asked. With ["A","B"] where only
        // "B" is ungranted, length is 1 and only "B" is checked. A cancelled request has no
        // results, and denies them all.
        for (i in 0 until length) {
            if (grantResults!!.getOrNull(i) != PackageManager.PERMISSION_GRANTED) {
                permissionsDenied.add(ungrantedPermissions[i])
            }
        }
        if (permissionsDenied.isNotEmpty()) {
            throw PermissionDeniedException(permissionsDenied)
        }
    }

    @Throws(PermissionDeniedException::class, PermissionRequiredInSynchronousMethodException::class)
    override fun requestPermissions(vararg permissions: String) {
        requestPermissions(REQUEST_CODE, *permissions)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Stores the results before releasing the waiting thread; a null latch means no request
        // has started, so the results are only kept.
        this.grantResults = grantResults
        if (countDownLatch != null) {
            countDownLatch!!.countDown()
        }
    }

    companion object {
        /**
         * Request code used by the overload that takes no code.
         */
        private var REQUEST_CODE = 100
    }
}
