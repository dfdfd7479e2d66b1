// Stand-in for the IDE's presentation of an item in trees and lists: its text, location and icon.
package com.intellij.navigation

import javax.swing.Icon

interface ItemPresentation {
  fun getPresentableText(): String?
  fun getLocationString(): String? = null
  fun getIcon(unused: Boolean): Icon?
}
