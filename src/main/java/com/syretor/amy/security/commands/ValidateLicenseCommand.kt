/*
 * Wraps a license check as a service command: configure stores the license string, and execute
 * later passes it to the online service and returns its result.
 */
package com.syretor.amy.security.commands

import com.syretor.amy.online.AmyOnlineService
import com.syretor.amy.online.CheckLicenseResult
import com.syretor.amy.online.commands.ServiceCommand
import com.syretor.comamdexecutor.AsyncCall

import javax.inject.Inject

class ValidateLicenseCommand @Inject constructor(service: AmyOnlineService) :
    ServiceCommand<CheckLicenseResult>(service) {
    var license: String? = null
        private set

    fun configure(license: String?) {
        this.license = license
    }

    /**
     * The asyncCall argument is not used, and if configure was never called the license is still
     * null and is passed on as null.
     */
    override fun execute(asyncCall: AsyncCall?): CheckLicenseResult {
        return service.checkLicense(license)
    }
}
