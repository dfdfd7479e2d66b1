/*
 * Checks that the client command provider registers "%openFile" and that running the command on a
 * project opens the named file.
 */
package com.intellij.cwm.guest.performanceTesting

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.CommandProvider
import host.openProject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals

class ClientCommandProviderTest {
  @Test
  fun `the registered open-file command opens the script's file and returns once its analysis has finished`() = runBlocking {
    val dir = Files.createTempDirectory("perf").toFile()
    File(dir, "src/Main.kt").apply { parentFile.mkdirs() }.writeText("fun main() {}")
    val project = openProject(dir)
    // The command is looked up by its name in the single registered provider of this class; the
    // factory is given the script line.
    val create = CommandProvider.EP_NAME.extensionList.single { it is ClientCommandProvider }.getCommands().getValue("%openFile")

    // The timeout turns a command that never returns into a failure after ten seconds instead of a
    // hang.
    withTimeout(10_000) { create("%openFile src/Main.kt", 1).execute(PlaybackContext(project)) }

    // Exactly one editor is open afterwards, on the script's file.
    assertEquals(listOf("Main.kt"), FileEditorManager.getInstance(project).openFiles.map { it.name })
  }
}
