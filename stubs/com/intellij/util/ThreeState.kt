// Stand-in for the IDE's three-valued boolean.
package com.intellij.util

enum class ThreeState { YES, NO, UNSURE }
