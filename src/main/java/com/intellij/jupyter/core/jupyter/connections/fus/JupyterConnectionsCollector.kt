/*
 * Logs, to the IDE's statistics event log, how a remote Jupyter server node of the remote file
 * tree changes its reachability state: one event, rfs.connect, carries the state before and the
 * state after, each as an enum value.
 */
package com.intellij.jupyter.core.jupyter.connections.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode.RemoteJupyterReachabilityStates

/** Statistics of the connections of the remote file tree to Jupyter servers. */
class JupyterConnectionsCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    /**
     * The group id and version under which the events below are registered.
     */
    private val GROUP = EventLogGroup("jupyter.connections", 1)

    private val rfsConnectEvent = GROUP.registerEvent("rfs.connect", EventFields.Enum<RemoteJupyterReachabilityStates>("from"),
                                                      EventFields.Enum<RemoteJupyterReachabilityStates>("to"))

    /**
     * Logs one rfs.connect event per call with the two states.
     */
    fun logRfsConnect(from: RemoteJupyterReachabilityStates, to: RemoteJupyterReachabilityStates) {
      rfsConnectEvent.log(from, to)
    }
  }
}
