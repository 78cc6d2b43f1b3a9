package app.collections

/** Returns an empty read-only map. */
@Suppress("UNCHECKED_CAST")
fun <K, V> emptyMap(): Map<K, V> = EmptyMap as Map<K, V>

/** Returns the value of the given key or the implicit default value for the [Map], if the key is missing in the map. */
fun <K, V> Map<K, V>.getValue(key: K): V = getOrImplicitDefault(key)

/** Returns an optimized read-only map with the content of this map. */
internal fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> {
    // Size 0 gives the shared empty map and size 1 a singleton map; larger maps are returned as
    // they are, not copied.
    return when (size) {
        0 -> emptyMap()
        1 -> toSingletonMap()
        else -> this
    }
}

/** Puts all the given key-value pairs into this [MutableMap]. */
internal fun <K, V> MutableMap<in K, in V>.putAllPairs(pairs: Iterable<Pair<K, V>>) {
    // A repeated key takes the later value.
    for ((key, value) in pairs) {
        put(key, value)
    }
}

/** Populates and returns the [destination] mutable map with key-value pairs from this collection of key-value pairs. */
internal fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMapTo(destination: M): M =
    destination.also {
        destination.putAllPairs(this)
    }

/**
 * Returns a [Map] containing key-value pairs provided by this collection of key-value pairs.
 * The returned map preserves the entry iteration order of the original collection.
 */
fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> {
    if (this is Collection) {
        return when (size) {
            0 -> emptyMap()
            // A List is read by index, so no iterator is created for one element.
            1 -> (if (this is List) this[0] else iterator().next()).let { mapOf(it) }
            else -> toMapTo(LinkedHashMap<K, V>(mapCapacity(size)))
        }
    }
    // The size of a plain Iterable is unknown, so the map is built first and then shrunk when it
    // holds 0 or 1 entries.
    return toMapTo(LinkedHashMap<K, V>()).optimizeReadOnlyMap()
}

/** Returns a new read-only map containing all key-value pairs from the original map. */
internal fun <K, V> Map<out K, V>.toMapCopy(): Map<K, V> = when (size) {
    0 ->
        emptyMap()
    1 ->
        toSingletonMap()
    else ->
        toMutableMap()
}

/** Returns a new mutable map containing all key-value pairs from the original map. */
fun <K, V> Map<out K, V>.toMutableMap(): MutableMap<K, V> = LinkedHashMap(this)

/** The one shared empty read-only map. */
internal object EmptyMap : AbstractMap<Any?, Nothing>() {
    override val entries: Set<Map.Entry<Any?, Nothing>> get() = emptySet()
}

/** Returns the value of [key], null where the key maps to null; throws [NoSuchElementException] for a missing key. */
@Suppress("UNCHECKED_CAST")
internal fun <K, V> Map<K, V>.getOrImplicitDefault(key: K): V {
    val value = get(key)
    if (value == null && !containsKey(key)) throw NoSuchElementException("Key $key is missing in the map.")
    return value as V
}

/** Returns a read-only map of this map's one entry. */
internal fun <K, V> Map<out K, V>.toSingletonMap(): Map<K, V> =
    with(entries.first()) { java.util.Collections.singletonMap(key, value) }

/** Returns the initial capacity of a hash map that holds [expectedSize] entries without growing. */
internal fun mapCapacity(expectedSize: Int): Int = (expectedSize / 0.75f + 1).toInt()
