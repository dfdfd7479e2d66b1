/*
 * Orders editor places newest first by timestamp, the order the recent-locations update step sorts
 * in.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl

class RecentLocationsContextCollectorUpdateInlinedSortedByDescendingClosure : Comparator<IdeDocumentHistoryImpl.PlaceInfo> {
    /**
     * Arguments are swapped so a larger timestamp sorts earlier, e.g. stamps 9 and 5 give 9 then
     * 5.
     */
    override fun compare(a: IdeDocumentHistoryImpl.PlaceInfo, b: IdeDocumentHistoryImpl.PlaceInfo): Int =
        compareValues(
            b.timeStamp,
            a.timeStamp
        )
}
