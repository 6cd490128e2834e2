// Stand-in for the host's resources.
package fleet.util.async

class Resource<T>(val value: T)
fun <T> resourceOf(value: T) = Resource(value)
