// Stand-in for the IDE's Services view.
package com.intellij.execution.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.Topic
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

fun interface ServiceEventListener {
  fun handle(event: ServiceEvent)

  class ServiceEvent private constructor(val contributorClass: Class<*>) {
    companion object {
      fun createResetEvent(contributorClass: Class<*>): ServiceEvent = ServiceEvent(contributorClass)
    }
  }

  companion object {
    val TOPIC: Topic<ServiceEventListener> = Topic { listeners -> ServiceEventListener { event -> listeners.forEach { it.handle(event) } } }
  }
}

interface ServiceViewContributor<T> {
  fun getServices(project: Project): List<T>
}

class ServiceViewManager {
  @Volatile
  var selected: Any? = null

  // Shown at once, by a reset.
  fun select(service: Any, contributorClass: Class<*>, activate: Boolean, focus: Boolean) {
    // This stub ignores activate and focus, while the IDE's Services view uses them to activate
    // its tool window and to move focus.
    selected = service
    ApplicationManager.getApplication().messageBus.syncPublisher(ServiceEventListener.TOPIC)
      .handle(ServiceEventListener.ServiceEvent.createResetEvent(contributorClass))
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, ServiceViewManager>()

    fun getInstance(project: Project): ServiceViewManager = instances.computeIfAbsent(project) { ServiceViewManager() }
  }
}
