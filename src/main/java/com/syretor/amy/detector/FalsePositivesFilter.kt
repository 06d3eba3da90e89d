/*
 * Judges each raw detection result and can clear its accumulated history.
 */
package com.syretor.amy.detector

interface FalsePositivesFilter {
    fun isValid(detected: Boolean): Boolean
    fun reset()
}
