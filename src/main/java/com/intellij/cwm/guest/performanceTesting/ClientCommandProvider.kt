/*
 * Supplies the table of script keywords that a client-side performance test can run. Each keyword
 * starts with % and maps to a CreateCommand that wraps a command constructor reference.
 * Client-specific commands from the local commands package (completion, find usages, opening
 * files, profiling, transport delay and awaiting speculative requests) sit beside generic ones
 * reused from the performance plugin. No command is built here; an instance exists only once a
 * caller invokes the stored factory.
 */
package com.intellij.cwm.guest.performanceTesting

import com.intellij.cwm.guest.performanceTesting.commands.AwaitSpeculativeRequestsCommand
import com.intellij.cwm.guest.performanceTesting.commands.CompletionOnClientCommand
import com.intellij.cwm.guest.performanceTesting.commands.OpenFileOnClientCommand
import com.intellij.cwm.guest.performanceTesting.commands.ShowUsagesOnClientCommand
import com.intellij.cwm.guest.performanceTesting.commands.StartProfileOnHostAndClientCommand
import com.intellij.cwm.guest.performanceTesting.commands.StopProfileOnHostAndClientCommand
import com.intellij.cwm.guest.performanceTesting.commands.TransportDelayCommand
import com.jetbrains.performancePlugin.CommandProvider
import com.jetbrains.performancePlugin.CreateCommand
import com.jetbrains.performancePlugin.commands.CleanCaches
import com.jetbrains.performancePlugin.commands.CloseAllTabsCommand
import com.jetbrains.performancePlugin.commands.CodeAnalysisCommand
import com.jetbrains.performancePlugin.commands.DelayTypeCommand
import com.jetbrains.performancePlugin.commands.DoLocalInspection
import com.jetbrains.performancePlugin.commands.ExpandEditorMenuCommand
import com.jetbrains.performancePlugin.commands.ExpandMainMenuCommand
import com.jetbrains.performancePlugin.commands.ExpandProjectViewCommand
import com.jetbrains.performancePlugin.commands.GoToCommand
import com.jetbrains.performancePlugin.commands.IdeEditorKeyCommand
import com.jetbrains.performancePlugin.commands.OpenProjectViewCommand
import com.jetbrains.performancePlugin.commands.ScrollEditorCommand
import com.jetbrains.performancePlugin.commands.SearchEverywhereCommand
import com.jetbrains.performancePlugin.commands.SelectCommand
import com.jetbrains.performancePlugin.commands.ShowFileStructurePopupCommand
import com.jetbrains.performancePlugin.commands.TakeScreenshotCommand
import com.jetbrains.performancePlugin.commands.WaitForFinishedCodeAnalysis
import com.jetbrains.performancePlugin.commands.WaitForProjectViewCommand

/**
 * Holds no state of its own; its only job is the mapping that getCommands returns.
 */
class ClientCommandProvider : CommandProvider {
  /**
   * Builds a new mutable map on every call, so changes a caller makes to one result do not carry
   * into later calls.
   */
  override fun getCommands(): Map<String, CreateCommand> {
    // Keys must match exactly as written, including the % prefix. If a keyword appears more than
    // once, mutableMapOf keeps the value from its last pair but leaves the key at the position of
    // its first, so the order of entries decides which factory wins.
    return mutableMapOf(
      "%awaitSpeculativeRequests" to CreateCommand(::AwaitSpeculativeRequestsCommand),
      "%closeAllTabs" to CreateCommand(::CloseAllTabsCommand),
      "%doComplete" to CreateCommand(::CompletionOnClientCommand),
      "%delayType" to CreateCommand(::DelayTypeCommand),
      "%findUsages" to CreateCommand(::ShowUsagesOnClientCommand),
      "%goto" to CreateCommand(::GoToCommand),
      "%pressKey" to CreateCommand(::IdeEditorKeyCommand),
      "%openFile" to CreateCommand(::OpenFileOnClientCommand),
      "%searchEverywhere" to CreateCommand(::SearchEverywhereCommand),
      "%startProfile" to CreateCommand(::StartProfileOnHostAndClientCommand),
      "%stopProfile" to CreateCommand(::StopProfileOnHostAndClientCommand),
      "%takeScreenshot" to CreateCommand(::TakeScreenshotCommand),
      "%transportDelay" to CreateCommand(::TransportDelayCommand),
      "%codeAnalysis" to CreateCommand(::CodeAnalysisCommand),
      "%expandProjectView" to CreateCommand(::ExpandProjectViewCommand),
      "%waitForProjectView" to CreateCommand(::WaitForProjectViewCommand),
      "%openProjectView" to CreateCommand(::OpenProjectViewCommand),
      "%doLocalInspection" to CreateCommand(::DoLocalInspection),
      "%cleanCaches" to CreateCommand(::CleanCaches),
      "%showFileStructureDialog" to CreateCommand(::ShowFileStructurePopupCommand),
      "%scrollEditor" to CreateCommand(::ScrollEditorCommand),
      "%expandProjectView" to CreateCommand(::ExpandProjectViewCommand),
      "%expandEditorMenu" to CreateCommand(::ExpandEditorMenuCommand),
      "%expandMainMenu" to CreateCommand(::ExpandMainMenuCommand),
      "%selectText" to CreateCommand(::SelectCommand),
      "%waitForFinishedCodeAnalysis" to CreateCommand(::WaitForFinishedCodeAnalysis)
    )
  }
}
