/*
 * Checks that Rust, C# and Go files each get their own kit. It also checks that a registry key can
 * switch the Go context collector, and that an unknown name throws. A second test completes a
 * Razor view from another view in the project, and the same suggestion disappears when the Razor
 * strategy key names "File". Each test resets the registry key it changed.
 */
package com.intellij.ml.llm.go.completion.cloud

import com.goide.GoLanguage
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.suggest
import com.intellij.ml.llm.completion.cloud.withModelServer
import com.intellij.ml.llm.rider.csharp.completion.CSharpCloudCompletionKit
import com.intellij.ml.llm.rust.completion.RsCloudCompletionKit
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.rust.lang.RsLanguage
import java.io.File

class LanguageKitsTest {
  @Test
  fun `each language gets its kit, whose context strategy the registry may name`() {
    // The kit is looked up by language object, and the result is checked to be the language's own
    // kit class.
    assertTrue(CloudCompletionLanguageKit[RsLanguage] is RsCloudCompletionKit)
    assertTrue(CloudCompletionLanguageKit[CSharpLanguage] is CSharpCloudCompletionKit)
    val go = CloudCompletionLanguageKit[GoLanguage.INSTANCE] as GoCloudCompletionKit
    // With the registry key at its default, Go uses the "FullLineRag" collector.
    assertEquals("FullLineRag", go.contextCollector.id)
    val key = Registry.get("completion.cloud.context.strategy.go")
    try {
      key.setValue("Recent")
      // Reading contextCollector again after the key changes gives the collector the new value
      // names.
      assertEquals("RecentlyViewedContextCollector", go.contextCollector.id)
      key.setValue("Nonsense")
      // An unknown strategy name makes reading contextCollector throw IllegalArgumentException.
      assertThrows(IllegalArgumentException::class.java) { go.contextCollector }
    }
    finally {
      key.resetToDefault()
    }
  }

  @Test
  fun `a Razor view is completed through the Razor kit, whose strategy key chooses its context`() = withModelServer {
    // Each call opens a new Detail.cshtml editor and rewrites Orders.cshtml in its project, the
    // view that holds the "Quantity items" line.
    fun view() = cloudEditor("@model Order\n<p>@Model.CustomerName ordered @Model.Qua<caret>", "Detail.cshtml").also {
      File(it.project!!.basePath, "Orders.cshtml").writeText("@foreach (var order in Model.Orders)\n{\n    <li>@order.CustomerName ordered @order.Quantity items</li>\n}\n")
    }
    // With the default strategy, the other view supplies the rest of "Quantity" and the closing
    // tag.
    assertEquals("ntity items</li>", suggest(view()))
    val key = Registry.get("completion.cloud.context.strategy.razor")
    try {
      key.setValue("File")
      // The "File" strategy gives no suggestion here, so the default strategy must be what brought
      // in the other view.
      assertNull(suggest(view()))
    }
    finally {
      key.resetToDefault()
    }
  }
}
