package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

/**
 * Why the next edit inference was triggered.
 */
@ApiStatus.Internal
enum class NextEditTriggerReason {
    /** Next edit session was invoked by previous next edit session diffs application, by inline completion preview accepted, or by typing */
    TYPING,

    /**
     * Next edit session was invoked by previous next edit session diffs application, by inline completion preview accepted, or by deleting some
     * text from the editor
     */
    REMOVAL,

    /** Next edit session was invoked explicitly */
    DIRECT_CALL,

    /** Next edit session was invoked by an action in the IDE. For example, undo. */
    IDE_ACTION,

    /**
     * Next edit session was invoked after applying another lookup item (other than regular next edit suggestion).
     * Note that when it was accepted the corresponding lookup item wasn't committed, i.e. regular next edit session was additionally invoked.
     */
    LOOKUP_ITEM_SELECTED,

    /**
     * Next edit session was invoked after applying inline completion. Under this reason we put accepting with [com.intellij.openapi.actionSystem.IdeActions.ACTION_CHOOSE_LOOKUP_ITEM_REPLACE] action as well,
     * although it triggers the lookup item and not the inline completion preview. It's inside the 'inline' group since commit accepts
     * inline completion.
     */
    INLINE_COMPLETION_SELECTED,

    /**
     * Next edit session was invoked by applying previous NE edit suggestion or moving to another NE edit suggestion
     * **NOTE** this reason is reserved for log analysis of possibly redundant invocation of next edit request
     * from another next edit suggestion 'navigation' action to the newly selected edit, which should not be allowed by design.
     */
    NEXT_EDIT_SELECTED,

    /**
     * Fallback when the trigger cannot be classified as any reason above; keep it last so new
     * reasons go before it. Values already recorded under it cannot be told apart later, so prefer
     * adding a specific reason for any new trigger path over reusing this one, and keep existing
     * names stable if logs are analysed by name.
     */
    UNKNOWN,
}
