// Stand-in for the host's task protocol.
package fleet.protocol.run.v2

import kotlinx.serialization.*

data class TaskDescriptor(val id: String)
class TaskType<T>(val id: String, val serializer: KSerializer<T>)
