/*
 * Application-level service that keeps the coroutine scope passed to its constructor and hands out
 * named child scopes of it.
 */
package com.intellij.docker

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

@Service(Service.Level.APP)
class DockerMainCoroutineScopeHolder(private val coroutineScope: CoroutineScope) {
  companion object {
    fun getInstance(): DockerMainCoroutineScopeHolder {
      return ApplicationManager.getApplication().getService(DockerMainCoroutineScopeHolder::class.java)
    }
  }

  // One failing coroutine of the child scope cancels no other.
  fun createNamedChildScope(name: String): CoroutineScope {
    val context = coroutineScope.coroutineContext
    // Passing context.job as the parent ties each new scope to the holder's scope, so cancelling
    // the holder's scope cancels every child scope made here.
    return CoroutineScope(context + SupervisorJob(context.job) + CoroutineName(name))
  }
}
