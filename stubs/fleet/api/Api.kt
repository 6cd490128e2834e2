// Stand-in for the host's API types.
package fleet.api

import fleet.common.topology.*

data class FileAddress(val path: String)
sealed interface ProjectRootStatus {
  data object Ready : ProjectRootStatus
  data object Importing : ProjectRootStatus
  data class Imported(val modules: List<String>) : ProjectRootStatus
  data object Ignored : ProjectRootStatus
}
fun ProjectRootStatus.isReadyForRequests(api: RemoteApiDescriptor<*>) = this is ProjectRootStatus.Ready || this is ProjectRootStatus.Imported
