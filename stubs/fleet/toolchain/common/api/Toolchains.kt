// Stand-in for the host's toolchains.
package fleet.toolchain.common.api

import fleet.api.*
import fleet.kernel.plugins.*

class ToolchainKey(name: String)
class Toolchain(val fileAddress: FileAddress)
class ToolchainProvider(val key: ToolchainKey, val find: (String) -> Toolchain?)
fun ContributionScope.toolchain(key: ToolchainKey, find: (root: String) -> Toolchain?) { contributions += ToolchainProvider(key, find) }
fun get(key: ToolchainKey, root: String) =
  ContributionScope.current.contributions.filterIsInstance<ToolchainProvider>().filter { it.key == key }.firstNotNullOfOrNull { it.find(root) }
