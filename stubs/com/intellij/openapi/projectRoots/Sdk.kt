// Stand-in for the IDE's SDKs (interpreters and JDKs).
package com.intellij.openapi.projectRoots

class Sdk(val name: String, val homePath: String?)
