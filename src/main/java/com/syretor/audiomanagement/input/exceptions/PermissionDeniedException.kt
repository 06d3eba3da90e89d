package com.syretor.audiomanagement.input.exceptions

/**
 * Thrown when the user denies the permissions.
 * @param permissions The permissions denied
 */
class PermissionDeniedException(val permissions: List<String>)
    : Exception("Permissions denied: $permissions")
