/*
 * Declares how runtime permissions are checked and requested; the request methods may throw when a
 * permission is denied or when it must be asked for from a call that cannot wait for the answer.
 */
package com.syretor.audiomanagement.security

import com.syretor.audiomanagement.input.exceptions.PermissionDeniedException
import com.syretor.audiomanagement.input.exceptions.PermissionRequiredInSynchronousMethodException

interface PermissionValidator {
    fun checkSelfPermission(vararg permissions: String): Boolean

    fun getUngranted(permissions: Array<String>): Array<String>

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )

    @Throws(PermissionDeniedException::class, PermissionRequiredInSynchronousMethodException::class)
    fun requestPermissions(
        requestCode: Int,
        vararg permissions: String
    )

    @Throws(PermissionDeniedException::class, PermissionRequiredInSynchronousMethodException::class)
    fun requestPermissions(vararg permissions: String)
}
