// Stand-in for the IDE's marker of actions whose description is their tooltip.
package com.intellij.openapi.actionSystem.ex

interface TooltipDescriptionProvider
