// Stand-in for the host's goto panel.
package fleet.frontend.ui.gotoPanel

import fleet.frontend.actions.*
import fleet.kernel.plugins.*

class GotoItem(val title: String, val perform: suspend () -> Unit)
fun interface GotoProviderFactory { suspend fun items(): List<GotoItem> }
class GotoProvider(val id: String, val factory: GotoProviderFactory)
fun ContributionScope.gotoProviderFactory(id: String, factory: GotoProviderFactory) { contributions += GotoProvider(id, factory) }
val gotoPanelText = DataKey<String>()
suspend fun performGotoPanelAction(gotoProviders: List<String>, contributorScope: ContributionScope, internalActionContext: Map<DataKey<*>, Any?>) {
  val items = contributorScope.contributions.filterIsInstance<GotoProvider>().filter { it.id in gotoProviders }.flatMap { it.factory.items() }
  items.forEach { println("goto panel: ${it.title}") }
  val text = internalActionContext[gotoPanelText] as String? ?: return
  items.singleOrNull { text in it.title }?.perform?.invoke()
}
