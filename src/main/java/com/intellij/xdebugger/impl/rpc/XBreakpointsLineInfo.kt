/*
 * Holds, as one serializable value, the breakpoint type ids available for a line and a flag saying
 * whether only a single breakpoint variant applies.
 */
package com.intellij.xdebugger.impl.rpc

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class XBreakpointsLineInfo(
  val availableTypes: List<XBreakpointTypeId>,
  val singleBreakpointVariant: Boolean,
) {
  companion object
}
