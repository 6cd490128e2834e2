// Stand-in for the host's topology.
package fleet.common.topology

import com.jetbrains.rhizomedb.*
import fleet.common.fs.*
import java.io.File

interface RemoteApi { val provider: String }
interface RemoteApiDescriptor<T : RemoteApi>
fun <T : RemoteApi> RemoteApiDescriptor<T>.all() = db.filterIsInstance<ProjectService<T>>().filter { it.descriptor == this }.map { it.api }
class Host(val artifacts: File) { companion object }
fun Any.conform(type: Host.Companion) = this as? Host
