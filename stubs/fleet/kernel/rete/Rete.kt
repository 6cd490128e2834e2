// Stand-in for the host's queries: flows of the current value.
package fleet.kernel.rete

import kotlinx.coroutines.flow.*

fun <T> query(read: () -> T) = flow { emit(read()) }
fun <T : Any> queryNotNull(read: () -> T?) = flow { read()?.let { emit(it) } }
fun <T> Flow<T>.asValuesFlow() = this
suspend fun <T> collectLatest(query: Flow<T>, action: suspend (T) -> Unit) = query.collectLatest(action)
