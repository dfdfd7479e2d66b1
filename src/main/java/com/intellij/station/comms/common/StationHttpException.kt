package com.intellij.station.comms.common

import java.io.IOException

/** The launcher app refused a request with an HTTP status, such as the handshake of a websocket to an endpoint it does not serve. */
class StationHttpException(message: String) : IOException(message)
