// Stand-in for the IDE's navigation target.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean) {}
  fun canNavigate(): Boolean = false
  fun canNavigateToSource(): Boolean = false
}
