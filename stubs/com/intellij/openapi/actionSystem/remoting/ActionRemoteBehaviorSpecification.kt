// Stand-in for the IDE's marks of where an action runs in remote development (frontend or backend).
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface Frontend : ActionRemoteBehaviorSpecification
  interface Backend : ActionRemoteBehaviorSpecification
  interface BackendOnly : ActionRemoteBehaviorSpecification
}
