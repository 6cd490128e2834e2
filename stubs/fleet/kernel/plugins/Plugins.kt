// Stand-in for the host's plug-ins.
package fleet.kernel.plugins

interface Plugin<T> {
  interface Key<T>
  val key: Key<T>
  fun ContributionScope.load(pluginScope: PluginScope)
}
class PluginScope
class ContributionScope {
  val contributions = mutableListOf<Any>()
  init { current = this }
  companion object { lateinit var current: ContributionScope }
}
