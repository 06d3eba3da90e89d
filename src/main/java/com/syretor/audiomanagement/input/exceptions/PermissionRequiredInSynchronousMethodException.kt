package com.syretor.audiomanagement.input.exceptions

/**
 * Thrown when permissions must be asked from the main thread, where waiting for the answer would
 * block it.
 * @param permissions The permissions not granted
 */
class PermissionRequiredInSynchronousMethodException(val permissions: List<String>)
    : Exception("Permissions must be granted before calling this method on the main thread: $permissions")
