/*
 * Declares how table code runs commands: either a TableCommand rendered through a
 * TableCommandCodeProvider or raw code text, both returning their output as a String, plus
 * session-listener registration.
 */
package com.intellij.scientific.tables.api

interface DSTableCommandExecutor {
    val dataAccessorClass: Class<*>
    fun executeCommand(tableCommand: TableCommand, tableCommandCodeProvider: TableCommandCodeProvider): String
    fun executeCommand(commandCode: String): String
    val isExecutionAvailable: Boolean

    fun notifyAsyncOutputLoaded()

    fun addSessionListener(listener: DSSessionListener)
    fun removeSessionListener(listener: DSSessionListener)

    fun restoreOutputWithoutStaticTableData()
}
