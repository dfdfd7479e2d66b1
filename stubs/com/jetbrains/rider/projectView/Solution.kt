// Stand-in for the .NET IDE's solution model: the protocol models the backend offers for an open project.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class Solution internal constructor(val project: Project)

private val solutions = ConcurrentHashMap<Project, Solution>()

val Project.solution: Solution get() = solutions.getOrPut(this) { Solution(this) }
