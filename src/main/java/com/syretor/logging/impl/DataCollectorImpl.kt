/*
 * DataCollector whose collect takes no action on the string it receives.
 */
package com.syretor.logging.impl

import com.syretor.logging.DataCollector

class DataCollectorImpl: DataCollector {
    override fun collect(data: String) {}
}
