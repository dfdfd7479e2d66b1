// Stand-in for the protocol's blocking call helper: runs a backend call and waits for its answer.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.ide.model.RdCall

/**
 * Calls the handler directly in this thread; nothing here checks for cancellation, which the
 * protocol's helper does while it waits.
 */
fun <Req, Res> RdCall<Req, Res>.callWithCancellation(request: Req): Res = handler(request)
