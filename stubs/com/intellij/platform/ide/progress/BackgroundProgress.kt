// Stand-in for the IDE's background progress: it prints the title and runs the action.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend () -> T): T {
  println("[${project.name}] $title")
  return action()
}
