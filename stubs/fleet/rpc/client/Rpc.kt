// Stand-in for the IDE's RPC client: an API resolves to the implementation that the start registers.
package fleet.rpc.client

/** Runs the body once: there are no reconnects here. */
suspend fun <T> durable(body: suspend () -> T): T = body()

object RpcClient {
  private val apis = HashMap<Class<*>, Any>()

  fun <T : Any> register(api: Class<T>, implementation: T) {
    apis[api] = implementation
  }

  fun <T : Any> resolve(api: Class<T>): T = api.cast(apis.getValue(api))
}
