package com.syretor.amy.online

import com.syretor.amy.service.ConfigData
import java.io.IOException
import java.util.Date

/**
 * Contains callback methods to communicate with Amy Online.
 */
interface AmyOnlineService {

    /**
     * Throws IOException on network failure; a null date asks for all configurations.
     */
    @Throws(IOException::class)
    fun getOnlineConfigs(updatedAfter: Date?): List<ConfigData>

    /**
     * A null license code is sent as an empty hash.
     */
    @Throws(IOException::class)
    fun checkLicense(licenseCode: String?): CheckLicenseResult
}
