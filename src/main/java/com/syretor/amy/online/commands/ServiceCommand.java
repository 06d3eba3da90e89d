/*
 * Base for commands that yield a TResult through CommandBase and share one AmyOnlineService given
 * at construction.
 */
package com.syretor.amy.online.commands;

import com.syretor.amy.online.AmyOnlineService;
import com.syretor.comamdexecutor.CommandBase;

public abstract class ServiceCommand<TResult> extends CommandBase<TResult> {

    protected AmyOnlineService service;

    public ServiceCommand(AmyOnlineService service) {
        this.service = service;
    }
}
