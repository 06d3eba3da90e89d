/*
 * An Executor type that adds no members; CommandExecutorImpl takes a plain Executor rather than
 * this type.
 */
package com.syretor.eventmanager

import java.util.concurrent.Executor

interface MainThreadRunner : Executor
