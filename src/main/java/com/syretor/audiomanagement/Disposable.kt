/*
 * Declares a single no-argument dispose method that both audio manager interfaces inherit.
 */
package com.syretor.audiomanagement

interface Disposable {
    fun dispose()
}
