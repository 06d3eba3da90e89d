/*
 * Implements the online service on top of the Retrofit API and runs each request synchronously on
 * the calling thread. Configuration fetches turn the response array into ConfigData. License
 * checks hash the code with SHA-1 before sending it and parse the returned status into a
 * LicenseState. Non-success HTTP responses raise ServerCallException with the status code.
 */
package com.syretor.amy.online.impl

import com.syretor.amy.exceptions.ServerCallException
import com.syretor.amy.online.AmyOnlineService
import com.syretor.amy.online.CheckLicenseResult
import com.syretor.amy.security.LicenseState
import com.syretor.amy.service.ConfigData
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Formatter

/**
 * Contains callback methods to communicate with Amy Online.
 */
class AmyOnlineServiceImpl(private val amyOnlineApiHolder: AmyOnlineApiHolder) : AmyOnlineService {

    override fun getOnlineConfigs(updatedAfter: Date?): List<ConfigData> {
        // A null date becomes 0, so the server is asked for everything updated after the epoch;
        // Date.time is in milliseconds.
        val timeInEpoch = updatedAfter?.time ?: 0

        val call = amyOnlineApiHolder.amyOnlineApi.getConfigurations(timeInEpoch)
        // execute() blocks, and network failures surface from here as IOException.
        val response = call.execute()

        if (!response.isSuccessful) {
            throw ServerCallException(response.code())
        }

        // Configs read from the response body
        val onlineConfigs = ArrayList<ConfigData>()

        // A null body yields an empty list rather than an error.
        response.body()?.apply {
            for (configObj in this) {
                onlineConfigs.add(ConfigData(configObj.name, configObj.updatedDate, configObj.configuration))
            }
        }

        return onlineConfigs
    }

    override fun checkLicense(licenseCode: String?): CheckLicenseResult {

        // A null license code sends an empty hash instead of skipping the request.
        val hash = licenseCode?.let { sha1(it) } ?: ""

        val call = amyOnlineApiHolder.amyOnlineApi.verifyLicence(hash)
        val response = call.execute()

        if (response.isSuccessful) {
            // The value -1 marks a successful status with no body, kept apart from real HTTP
            // codes.
            val resultConfig = response.body() ?: throw ServerCallException(-1)

            val license = resultConfig.license
            val state = LicenseState.parse(resultConfig.status)
            return CheckLicenseResult(license, state)
        } else {
            throw ServerCallException(response.code())
        }

    }

    /**
     * Returns 40 lowercase hex characters, or an empty string if the digest algorithm or charset
     * is unavailable.
     */
    private fun sha1(licenseCode: String): String {
        var encodedHash = ""
        try {
            val crypt = MessageDigest.getInstance("SHA-1")
            crypt.reset()
            // Whitespace is stripped first, so "AB CD" and "ABCD" give the same hash.
            val licenseCodeWithoutWhiteSpace = licenseCode.replace("\\s".toRegex(), "")
            crypt.update(licenseCodeWithoutWhiteSpace.toByteArray(charset("UTF-8")))
            encodedHash = byteToHex(crypt.digest())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return encodedHash
    }

    private fun byteToHex(hash: ByteArray): String {
        val formatter = Formatter()
        for (b in hash) {
            // Formatting a Byte with %02x prints its unsigned value, so -1 becomes "ff" and 10
            // becomes "0a".
            formatter.format("%02x", b)
        }
        val result = formatter.toString()
        formatter.close()
        return result
    }
}
