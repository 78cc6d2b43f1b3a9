/*
 * Prints what each map helper returns, including the exception for a missing key and a mutable
 * copy that is changed apart from its source.
 */
package app.collections

/** The library's example (README): prints what each call gives. */
fun main() {
    println("emptyMap() = ${emptyMap<String, Int>()}")
    println("no pairs = ${listOf<Pair<String, Int>>().toMap()}")
    println("one pair = ${listOf("a" to 1).toMap()}")
    // The later "a" replaces 1 with 3 but keeps its first slot, so this prints {a=3, b=2}.
    val map = listOf("a" to 1, "b" to 2, "a" to 3).toMap()
    println("a=1, b=2, a=3 = $map")
    println("getValue(\"b\") = ${map.getValue("b")}")
    println("getValue(\"x\") = ${runCatching { map.getValue("x") }.exceptionOrNull()}")
    val copy = map.toMutableMap().apply { put("c", 4) }
    println("toMutableMap() + c=4 = $copy, original = $map")
}
