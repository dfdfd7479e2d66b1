// Stand-in for the IDE's presentation factory: one presentation per action.
package com.intellij.openapi.actionSystem.impl

class PresentationFactory
