// Stand-in for the host's smart-mode actions.
package fleet.plugins.smartMode.frontend.api

import fleet.frontend.actions.*

fun Action.smartModeCallback(block: suspend ActionContext.() -> Unit) { callback = block }
