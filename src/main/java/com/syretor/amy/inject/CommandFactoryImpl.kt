/*
 * Maps each supported command class to a lambda that reads the matching property of the component,
 * so create returns a new command wired to the component's shared services. Both registrations are
 * made once, in init.
 */
package com.syretor.amy.inject

import com.syretor.amy.detector.commands.StartDetectionCommand
import com.syretor.amy.exceptions.InternalSDKException
import com.syretor.amy.security.commands.ValidateLicenseCommand
import com.syretor.comamdexecutor.Command
import com.syretor.comamdexecutor.CommandFactory

import java.util.HashMap

class CommandFactoryImpl(private val amyComponent: AmyComponentCommon) : CommandFactory {
    private val factories: HashMap<
            Class<out Command<*>>,
            () -> Command<*>
            > = HashMap()

    private fun <T : Command<*>> registerFactory(clazz: Class<T>, factory: () -> T) {
        factories[clazz] = factory
    }

    init {
        registerFactory(ValidateLicenseCommand::class.java) {
            amyComponent.validateLicenseCommand
        }
        registerFactory(StartDetectionCommand::class.java) {
            amyComponent.startDetectionCommand
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <TCommand : Command<*>> create(commandClass: Class<TCommand>): TCommand {
        // The lookup matches the exact class object, so a subclass or any class not registered in
        // init throws InternalSDKException.
        val function = factories[commandClass]
            ?: throw InternalSDKException("Trying to create non-existent command" + commandClass.name)
        // registerFactory ties each key to a factory returning that same class, so the cast
        // matches the requested type.
        return function() as TCommand
    }
}
