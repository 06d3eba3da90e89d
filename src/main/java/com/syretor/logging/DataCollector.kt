/*
 * Receives serialized records as strings; LoggerImpl passes JSON-encoded LogData here.
 */
package com.syretor.logging

interface DataCollector {
    fun collect(data: String)
}
