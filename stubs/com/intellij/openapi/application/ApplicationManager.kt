// Stand-in for the IDE's application: its services and its message bus.
package com.intellij.openapi.application

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}

class Application {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  // Each service is created once; its constructor may take the scope.
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    val constructor = serviceClass.declaredConstructors.single()
    if (constructor.parameterCount == 1) constructor.newInstance(scope) else constructor.newInstance()
  })

  val messageBus: MessageBus = MessageBus
}

class Topic<L : Any>(val publisher: (List<L>) -> L) {
  val subscribers = CopyOnWriteArrayList<L>()
}

object MessageBus {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    topic.subscribers += handler
  }

  // Each call is delivered synchronously, on the calling thread.
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.publisher(topic.subscribers)
}
