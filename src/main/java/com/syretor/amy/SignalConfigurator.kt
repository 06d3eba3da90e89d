package com.syretor.amy

import com.syretor.amy.service.ConfigData

class SignalConfigurator {

    internal val signalConfigs: HashMap<String, ArrayList<String>> = HashMap()

    /**
     * Class used to configure which sounds signal is associated with which configs.
     */
    constructor(tag: String, config: String) {
        // Holds exactly one entry, which maps the tag to a single config.
        signalConfigs[tag] = arrayListOf(config)
    }

    constructor(configs: List<ConfigData>) {
        // An empty list is rejected with IllegalArgumentException, so this constructor always
        // yields at least one tag.
        if (configs.isEmpty())
            throw IllegalArgumentException("configs")
        for (data in configs)
            addConfig(data.name, data.content)
    }

    /**
     * Configure the tag with its associated config.
     */
    fun addConfig(tag: String, config: String): SignalConfigurator {
        // Configs under a tag keep insertion order; a repeated tag and config pair is ignored, as
        // with ("a","x"),("a","x"),("a","y") giving a → [x, y].
        val list = signalConfigs[tag]
        if (list == null)
            signalConfigs[tag] = arrayListOf(config)
        else if (!list.contains(config))
            list.add(config)
        return this
    }

}
