// Stand-in for the host's tasks and Run Anything.
package fleet.frontend.run.api.v2

import fleet.common.fs.*
import fleet.common.run.api.v2.*
import fleet.kernel.plugins.*
import fleet.protocol.run.v2.*
import fleet.util.*
import fleet.util.async.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.*

class RunContextKey<T>
object RunContextKeys {
  val projectRoot = RunContextKey<SharedProjectRootEntity>()
  val taskRoot = RunContextKey<String>()
  val taskRootFs = RunContextKey<Any>()
}
class RunContext {
  private val values = mutableMapOf<RunContextKey<*>, Any?>()
  fun <T> put(key: RunContextKey<T>, value: T) { values[key] = value }
  @Suppress("UNCHECKED_CAST") fun <T> getValue(key: RunContextKey<T>) = values.getValue(key) as T
}
class Task<T>(val type: TaskType<T>, val params: T) { companion object { fun <T> new(type: TaskType<T>, params: T) = Task(type, params) } }
class ProvidedTask(val task: Either<Task<*>>, connections: Map<String, Any>, taskTitle: Either<String>, folderPath: Either<List<String>>, val produceRunContext: RunContext.() -> Unit)
class TasksSubscription(val added: Map<TaskDescriptor, ProvidedTask>, removed: Flow<TaskDescriptor>)

class Presentation { fun setIcon(icon: String) = Unit }
fun interface TaskLauncherParamsFactory<T, P> { fun create(context: RunContext, task: Task<T>): Flow<Either<TaskLauncherParams>> }
fun <T, P> CliTaskLauncherParamsFactory(builder: TaskTypeBuilder<T>, create: (RunContext, Task<T>) -> Flow<Either<TaskLauncherParams>>) = TaskLauncherParamsFactory<T, P>(create)
class TaskTypeBuilder<T>(val type: TaskType<T>) {
  fun <V> required(key: RunContextKey<V>) = key
  fun presenter(present: (Presentation, Task<T>) -> Unit) = Unit
}
class CliTaskType<T>(val builder: TaskTypeBuilder<T>, val factory: TaskLauncherParamsFactory<T, *>)
fun <T> ContributionScope.cliTaskType(type: TaskType<T>, block: TaskTypeBuilder<T>.() -> TaskLauncherParamsFactory<T, *>) {
  val builder = TaskTypeBuilder(type)
  contributions += CliTaskType(builder, builder.block())
}

class RunAnythingProvider<C>(id: String, commandSerializer: KSerializer<C>) {
  lateinit var applies: (SharedProjectRootEntity) -> Boolean
  lateinit var expand: (String, SharedProjectRootEntity, Int) -> Flow<List<C>>
  lateinit var provide: (C, SharedProjectRootEntity) -> Resource<TasksSubscription>
  fun setIcon(icon: String) = Unit
  fun setTitle(title: String) = Unit
  fun appliesTo(applies: (SharedProjectRootEntity) -> Boolean) { this.applies = applies }
  fun expands(expand: (String, SharedProjectRootEntity, Int) -> Flow<List<C>>) { this.expand = expand }
  fun provides(provide: (C, SharedProjectRootEntity) -> Resource<TasksSubscription>) { this.provide = provide }
}
fun <C> ContributionScope.projectRunAnythingProvider(id: String, commandSerializer: KSerializer<C>, block: RunAnythingProvider<C>.() -> Unit) {
  contributions += RunAnythingProvider(id, commandSerializer).apply(block)
}
