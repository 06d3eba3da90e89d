/*
 * Maps status strings from the license server onto the four license states.
 */
package com.syretor.amy.security

enum class LicenseState {

    VALID, INVALID, DISABLED, NEW;

    companion object {
        fun parse(state: String): LicenseState {
            // Matching is case-insensitive, and any unknown status falls back to INVALID.
            return when (state.toLowerCase()) {
                "isnotvalid" -> INVALID
                "isvalid" -> VALID
                "disabled" -> DISABLED
                "new" -> NEW
                else -> INVALID
            }
        }
    }

}
