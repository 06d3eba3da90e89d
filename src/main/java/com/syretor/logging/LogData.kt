/*
 * Record fields that LoggerImpl.data sets to call time and caller location.
 */
package com.syretor.logging

import java.util.Date

interface LogData {
    var timestamp: Date?
    var file: String?
    var function: String?
    var line: Int?
}
