// Stand-in for the host's durable calls.
package fleet.rpc.client

suspend fun <T> durable(block: suspend () -> T) = block()
