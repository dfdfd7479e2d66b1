package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import kotlinx.serialization.builtins.serializer

/** The launcher app's endpoint that shows its popup of projects. */
object ProjectPopupService {
  /**
   * The client puts this after the port as the websocket's path.
   */
  const val endpoint: String = "project.popup"

  /**
   * Unit both ways: the request carries nothing and the reply only tells that it was done.
   */
  val metaInfo: ServiceMetaInfo<Unit, Unit> = ServiceMetaInfo(endpoint, Unit.serializer(), Unit.serializer())
}
