// Stand-in for the host's actions.
package fleet.frontend.actions

import fleet.kernel.plugins.*

class DataKey<T>
object FleetDataKeys { val window = DataKey<Any>() }
class ActionContext(val contributorScope: ContributionScope, val __internalActionContext: Map<DataKey<*>, Any?>)
class Action(val actionId: String, val label: String) {
  var callback: suspend ActionContext.() -> Unit = {}
  fun required(key: DataKey<*>) = Unit
}
class ActionsBuilder(val scope: ContributionScope) {
  fun action(actionId: String, label: String, block: Action.() -> Unit) { scope.contributions += Action(actionId, label).apply(block) }
}
fun ContributionScope.actions(block: ActionsBuilder.() -> Unit) = ActionsBuilder(this).block()
