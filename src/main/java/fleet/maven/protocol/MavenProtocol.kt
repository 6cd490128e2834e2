/*
 * Declares the remote Maven API the frontend calls for import and completion, and the toolchain
 * keys for Maven and its user settings. It also declares the two serializable task types that
 * run.json entries decode into, each registered under its legacy type id.
 */
package fleet.maven.protocol

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.RemoteApi
import fleet.common.topology.RemoteApiDescriptor
import fleet.protocol.run.v2.TaskType
import fleet.toolchain.common.api.ToolchainKey
import kotlinx.serialization.Serializable

val MAVEN_TOOLCHAIN_KEY = ToolchainKey("maven")
val MAVEN_USER_SETTINGS_TOOLCHAIN_KEY = ToolchainKey("maven.userSettings")

/** The backend's Maven service. */
interface MavenApi : RemoteApi {
  suspend fun performImport(root: SharedProjectRootEntity)

  /** Whole `mvn …` lines that complete [pattern]. */
  suspend fun getRunAnythingCommands(projectRootId: String, pattern: String, limit: Int): List<String>

  companion object : RemoteApiDescriptor<MavenApi>
}

@Serializable
data class MavenTask(val tasks: List<String> = listOf(), val args: List<String> = listOf()) {
  companion object {
    const val LEGACY_TYPE = "maven"
    /**
     * TYPE pairs the id with the generated serializer, which decodes an entry's remaining fields
     * into this class. Fields with defaults may be left out of the entry.
     */
    val TYPE = TaskType(LEGACY_TYPE, serializer())
  }
}

@Serializable
data class MavenRunTask(val mainClass: String, val module: String? = null, val args: List<String> = listOf()) {
  companion object {
    const val LEGACY_TYPE = "maven-run"
    val TYPE = TaskType(LEGACY_TYPE, serializer())
  }
}
