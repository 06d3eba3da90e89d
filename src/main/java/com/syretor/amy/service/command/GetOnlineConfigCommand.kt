/*
 * Wraps a fetch of online configuration records as a service command: configure stores an optional
 * start date, and a later execute passes that date, possibly null, unchanged to the service's
 * getOnlineConfigs and returns its list.
 */
package com.syretor.amy.service.command

import com.syretor.amy.online.AmyOnlineService
import com.syretor.amy.online.commands.ServiceCommand
import com.syretor.amy.security.LicenseVerifier
import com.syretor.amy.service.ConfigData
import com.syretor.comamdexecutor.AsyncCall
import java.util.Date

class GetOnlineConfigCommand(
    service: AmyOnlineService,
    private val licenseVerifier: LicenseVerifier
) : ServiceCommand<List<ConfigData>>(service) {

    private var fromDate: Date? = null

    public fun configure(fromDate: Date?) {
        this.fromDate = fromDate
    }

    override fun execute(asyncCall: AsyncCall?): List<ConfigData> {
        return service.getOnlineConfigs(fromDate)
    }
}
