/*
 * Registers everything the Maven plugin contributes when it loads: a goto provider of importable
 * roots, two run task types, an import action, two settings, five console markup processors and
 * the toolchain, task and run-anything contributions. `importableMavenRoots` is shared by the
 * action and the goto provider. It pairs each `MavenApi` instance with its project roots that are
 * not `Ignored`. The action imports directly only in one narrow case. Otherwise it opens the goto
 * panel, whose items call `performImport` on the chosen pair.
 */
package fleet.maven

import com.jetbrains.rhizomedb.entities
import fleet.api.ProjectRootStatus
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.all
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.pty.ptyMarkupProcessor
import fleet.frontend.run.api.runTasks
import fleet.frontend.settings.settings
import fleet.frontend.ui.gotoPanel.GotoItem
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.maven.common.mavenHomeSettingsKey
import fleet.maven.common.mavenUserSettingsKey
import fleet.maven.protocol.MavenApi
import fleet.maven.protocol.MavenRunTask
import fleet.maven.protocol.MavenTask
import fleet.plugins.smartMode.frontend.api.smartModeCallback

class MavenPlugin : Plugin<Unit> {

  /**
   * The companion object is the plugin's key, so `key` returns the companion itself.
   */
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit>
    get() = MavenPlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    // This ID must match the one the import action passes to `performGotoPanelAction`, or the
    // panel would not find this provider.
    gotoProviderFactory(ImportMavenProjectDialogGotoProviderID, ImportMavenProjectDialogGotoProvider)

    runTasks {
      // Both task types use the Maven file icon and differ only in their schema builder.
      task(id = MavenRunTask.LEGACY_TYPE) {
        icon = IconKeys.FileTypes.maven
        schemaBuilder(mavenRunTaskSchemaBuilder)
      }
      task(id = MavenTask.LEGACY_TYPE) {
        icon = IconKeys.FileTypes.maven
        schemaBuilder(mavenTaskSchemaBuilder)
      }
    }

    actions {
      action(actionId = MavenActionId.import, label = "Import Maven Project") {
        required(FleetDataKeys.window)
        smartModeCallback {
          val allRoots = importableMavenRoots()
          // `singleOrNull` yields null for zero roots and for two or more, so both cases reach the
          // goto panel.
          val singleMavenRoot = allRoots.singleOrNull()
          when {
            // Just one root and it is ready -> go straight to import
            singleMavenRoot != null && singleMavenRoot.second.status.isReadyForRequests(MavenApi) -> {
              val maven = singleMavenRoot.first
              val root = singleMavenRoot.second.root
              maven.performImport(root = root)
            }
            // Otherwise -> open goto panel
            else -> {
              performGotoPanelAction(
                gotoProviders = listOf(ImportMavenProjectDialogGotoProviderID),
                contributorScope = contributorScope,
                internalActionContext = __internalActionContext,
              )
            }
          }
        }
      }
    }

    settings {
      setting(mavenHomeSettingsKey)
      setting(mavenUserSettingsKey)
    }

    ptyMarkupProcessor(::mavenJavacMarkupProcessor)
    ptyMarkupProcessor(::mavenKotlincMarkupProcessor)
    ptyMarkupProcessor(::MavenSurefireReportMarkupProcessor)
    ptyMarkupProcessor(::MavenSurefireReferToReportMarkupProcessor)
    ptyMarkupProcessor(::mavenBuildingJarMarkupProcessor)

    // These helpers add further contributions into the same `ContributionScope`.
    mavenToolchain()
    mavenTasks()
    mavenRunAnything()
  }
}

object MavenActionId {
  const val import = "maven.import"
}

const val ImportMavenProjectDialogGotoProviderID = "maven.import.roots"

/**
 * Two Maven instances, one with roots A (ignored) and B and one with root C, give [(m1, B), (m2,
 * C)].
 */
private fun importableMavenRoots() = MavenApi.all().flatMap { maven ->
  entities(SharedProjectRootStatusEntity.providerAttr, maven.provider)
    .filterNot { root -> root.status is ProjectRootStatus.Ignored }
    .map { root -> maven to root }
}

/** The roots that "Import Maven Project" weighs, by path. */
object ImportMavenProjectDialogGotoProvider : GotoProviderFactory {
  /**
   * Readiness is not checked here, so the panel lists roots that the action's direct path would
   * skip. Selecting one imports it through its own paired Maven instance.
   */
  override suspend fun items() = importableMavenRoots().map { (maven, root) ->
    GotoItem(root.root.path) { maven.performImport(root = root.root) }
  }
}
