// Stand-in for the host's debug modifiers.
package fleet.frontend.debug.v2

import fleet.kernel.plugins.*
import fleet.protocol.run.v2.*

class DebugModifier(val taskType: TaskType<*>, val debuggerId: String)
fun ContributionScope.debugBackendTaskModifier(taskType: TaskType<*>, debuggerId: String) { contributions += DebugModifier(taskType, debuggerId) }
