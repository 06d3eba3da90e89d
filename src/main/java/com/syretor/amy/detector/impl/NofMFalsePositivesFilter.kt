package com.syretor.amy.detector.impl

import com.syretor.amy.detector.FalsePositivesFilter
import java.util.LinkedList

// Accepts a detection when at least minToDetect of the last totalToAnalyze results were positive.
class NofMFalsePositivesFilter @JvmOverloads constructor(private val totalToAnalyze: Int = 10, private val minToDetect: Int = 5) : FalsePositivesFilter {

    private val buffer = LinkedList<Boolean>()

    override fun isValid(detected: Boolean): Boolean {
        // Keeps a sliding window of the newest totalToAnalyze results.
        buffer.addLast(detected)
        if (buffer.size > totalToAnalyze) {
            buffer.removeFirst()
        }

        // With the defaults 10 and 5, four hits in the last ten chunks are rejected and a fifth is
        // accepted.
        return buffer.count { it } >= minToDetect
    }

    override fun reset() {
        // Clears the window, so the next minToDetect chunks must all be positive before a
        // detection is accepted.
        buffer.clear()
    }
}
