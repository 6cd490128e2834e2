// Stand-in for the host's run.json types.
package fleet.frontend.run.api

import fleet.kernel.plugins.*

class RunJsonSchema { val properties = mutableMapOf<String, Boolean>(); fun property(name: String, required: Boolean = false) { properties[name] = required } }
class RunJsonType(val id: String) {
  var icon = ""
  var schema = RunJsonSchema()
  fun schemaBuilder(builder: RunJsonSchema.() -> Unit) { schema = RunJsonSchema().apply(builder) }
}
class RunTasksBuilder(val scope: ContributionScope) { fun task(id: String, block: RunJsonType.() -> Unit) { scope.contributions += RunJsonType(id).apply(block) } }
fun ContributionScope.runTasks(block: RunTasksBuilder.() -> Unit) = RunTasksBuilder(this).block()
