/*
 * Passes every detection through unchanged and keeps no state to reset.
 */
package com.syretor.amy.detector.impl

import com.syretor.amy.detector.FalsePositivesFilter

class DummyFalsePositiveFilter : FalsePositivesFilter {

    override fun isValid(detected: Boolean): Boolean {
        return detected
    }

    override fun reset() {

    }
}
