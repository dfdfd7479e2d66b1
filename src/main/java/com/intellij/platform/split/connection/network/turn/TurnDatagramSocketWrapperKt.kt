/*
 * Shared logger, registered under the TurnDatagramSocketWrapper class name.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger

internal val logger: Logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)
