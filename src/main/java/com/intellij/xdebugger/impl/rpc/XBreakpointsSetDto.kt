/*
 * Pairs an initial set of breakpoint DTOs with an RpcFlow of breakpoint events, so both can be
 * serialized and passed together as one RPC value.
 */
package com.intellij.xdebugger.impl.rpc

import fleet.rpc.core.RpcFlow
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class XBreakpointsSetDto(
  val initialBreakpoints: Set<XBreakpointDto>,
  val breakpointEvents: RpcFlow<XBreakpointEvent>,
) {
  companion object
}
