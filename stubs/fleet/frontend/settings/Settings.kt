// Stand-in for the host's settings, read from .workspace/settings.json.
package fleet.frontend.settings

import fleet.kernel.plugins.*
import java.io.File
import kotlinx.serialization.json.*

class SettingKey(val name: String)
class SettingsBuilder { fun setting(key: SettingKey) { ContributionScope.current.contributions += key } }
fun settings(block: SettingsBuilder.() -> Unit) = SettingsBuilder().block()
fun settingValue(key: SettingKey, root: String) = File(root, ".workspace/settings.json").takeIf { key in ContributionScope.current.contributions && it.exists() }
  ?.let { Json.parseToJsonElement(it.readText()).jsonObject[key.name]?.jsonPrimitive?.contentOrNull }
