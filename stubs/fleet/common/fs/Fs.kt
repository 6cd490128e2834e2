// Stand-in for the host's project roots and their services.
package fleet.common.fs

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.topology.*

data class SharedProjectRootEntity(val id: String, val path: String, val configurators: Set<String>)
class SharedProjectRootStatusEntity(val root: SharedProjectRootEntity, var status: ProjectRootStatus, val provider: String) {
  companion object { val providerAttr = Attribute(SharedProjectRootStatusEntity::provider) }
}
class ProjectService<T>(val descriptor: RemoteApiDescriptor<*>, val root: SharedProjectRootEntity, val api: T)
fun <T : RemoteApi> projectServices(api: RemoteApiDescriptor<T>, root: SharedProjectRootEntity) =
  db.filterIsInstance<ProjectService<T>>().filter { it.descriptor == api && it.root == root }
