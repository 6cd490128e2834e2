// Stand-in for the host's entity database.
package com.jetbrains.rhizomedb

val db = mutableListOf<Any>()
class Attribute<E, V>(val read: (E) -> V)
inline fun <reified E, V> entities(attribute: Attribute<E, V>, value: V) = db.filterIsInstance<E>().filter { attribute.read(it) == value }
