/*
 * Builds the diagnostics tool window with five tabs: full logs, completions and edits, caches,
 * native servers and mocking. init creates each tab's backing window and ties its lifetime to the
 * tool window's disposable. createToolWindowContent relies on init having run first, and wraps
 * each of those components in a content tab. The tool window is offered only while diagnostics are
 * enabled.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.ml.inline.completion.impl.diagnostic.ui.caches.CachesWindow
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionsLogTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.logs.MLCompletionFullLogsWindow
import com.intellij.ml.inline.completion.impl.diagnostic.ui.mock.MockWindow
import com.intellij.ml.inline.completion.impl.diagnostic.ui.server.NativeServerWindow
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

private class MLCompletionDiagnosticsToolWindowFactory : ToolWindowFactory, DumbAware {
    @Suppress("HardCodedStringLiteral")
    val allLogsTitle: @NlsSafe String = "Full Logs"
    private lateinit var fullLogsWindowContent: MLCompletionFullLogsWindow

    @Suppress("HardCodedStringLiteral")
    val completionsLogsTitle: @NlsSafe String = "Completions & Edits"
    private lateinit var myCompletionsLogsWindow: MLCompletionsLogTabs

    @Suppress("HardCodedStringLiteral")
    val nativeServersLogsTitle: @NlsSafe String = "Native Servers"
    private lateinit var nativeServerLogsWindowContent: NativeServerWindow

    @Suppress("HardCodedStringLiteral")
    val mockTabTitle: @NlsSafe String = "Mocking"
    private lateinit var mockWindowContent: MockWindow

    @Suppress("HardCodedStringLiteral")
    val cachesTabTitle: @NlsSafe String = "Caches"
    private lateinit var cachesWindowContent: CachesWindow

    /**
     * Must run before createToolWindowContent, because every lateinit field read there is assigned
     * only here; reading one earlier throws an uninitialized-property error.
     */
    override fun init(toolWindow: ToolWindow) {
        super.init(toolWindow)
        fullLogsWindowContent = MLCompletionFullLogsWindow(toolWindow.project)
        // Unlike the other windows, this one is also handed the tool window disposable directly.
        myCompletionsLogsWindow = MLCompletionsLogTabs(toolWindow.disposable)
        nativeServerLogsWindowContent = NativeServerWindow()
        mockWindowContent = MockWindow()
        cachesWindowContent = CachesWindow()

        // Registering under the tool window disposable means each window is disposed together with
        // the tool window.
        Disposer.register(toolWindow.disposable, fullLogsWindowContent)
        Disposer.register(toolWindow.disposable, myCompletionsLogsWindow)
        Disposer.register(toolWindow.disposable, nativeServerLogsWindowContent)
        Disposer.register(toolWindow.disposable, mockWindowContent)
        Disposer.register(toolWindow.disposable, cachesWindowContent)

    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val contentFactory = ContentFactory.getInstance()
        val content = contentFactory.createContent(fullLogsWindowContent.component, allLogsTitle, true)
        val completionsLogsContent = contentFactory.createContent(myCompletionsLogsWindow.component, completionsLogsTitle, true)
        // This local shadows the field of the same name, so later uses in this method refer to the
        // Content, not the window.
        val cachesWindowContent = contentFactory.createContent(cachesWindowContent.component, cachesTabTitle, true)
        val serverWindowContent = contentFactory.createContent(nativeServerLogsWindowContent.component, nativeServersLogsTitle, true)
        val mockWindow = contentFactory.createContent(mockWindowContent.component, mockTabTitle, true)
        toolWindow.contentManager.let { contentManager ->
            contentManager.removeAllContents(true)
            contentManager.addContent(content)
            contentManager.addContent(completionsLogsContent)
            contentManager.addContent(cachesWindowContent)
            contentManager.addContent(serverWindowContent)
            contentManager.addContent(mockWindow)
            // Completions & Edits opens selected, even though Full Logs is added first.
            contentManager.setSelectedContent(completionsLogsContent)
        }
        // Keeps the tool window visible even after every tab is closed.
        toolWindow.setToHideOnEmptyContent(false)
    }

    /**
     * When this returns false, the platform does not offer this tool window for the project.
     */
    override suspend fun isApplicableAsync(project: Project): Boolean = isMLCompletionDiagnosticsEnabled()
}
