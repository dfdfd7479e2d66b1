// Stand-in for the IDE's workspace-model file URLs.
package com.intellij.platform.workspace.storage.url

class VirtualFileUrl(val url: String)
