package com.intellij.station.comms.common.services

/** The launcher app's endpoint that shows its popup of projects. */
object ProjectPopupService {
  const val endpoint: String = "project.popup"
}
