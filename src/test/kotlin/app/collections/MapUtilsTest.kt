/*
 * Checks the map helpers with JUnit assertions: the one shared empty map, toMap choosing its
 * result by size for lists and plain iterables, getValue telling a null value from a missing key,
 * and copies that stay apart from their source.
 */
package app.collections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class MapUtilsTest {
    @Test
    fun emptyMapIsTheSharedEmptyMap() {
        val empty = emptyMap<String, Int>()
        // Different type arguments give the very same object, because emptyMap casts the one
        // EmptyMap.
        assertSame(empty, emptyMap<Int, Int>())
        assertEquals(empty, java.util.HashMap<String, Int>())
        assertEquals("{}", empty.toString())
    }

    @Test
    fun toMapBySizeForCollectionsAndPlainIterables() {
        val pairs = listOf("a" to 1, "b" to 2, "a" to 3)
        // The second lambda hides the List behind a plain Iterable, so the branch that builds the
        // map first and then shrinks it is tested as well.
        for (wrap in listOf<(List<Pair<String, Int>>) -> Iterable<Pair<String, Int>>>({ it }, { l -> Iterable { l.iterator() } })) {
            assertSame(emptyMap<String, Int>(), wrap(listOf()).toMap())
            assertEquals(kotlin.collections.mapOf("b" to 2), wrap(listOf("b" to 2)).toMap())
            val map = wrap(pairs).toMap()
            assertEquals(kotlin.collections.mapOf("a" to 3, "b" to 2), map)
            // Key order follows first insertion, so the repeated "a" keeps its place ahead of "b".
            assertEquals(listOf("a", "b"), map.keys.toList())
        }
    }

    @Test
    fun getValueReturnsNullValuesAndThrowsForMissingKeys() {
        val map = listOf("a" to 1, "n" to null).toMap()
        assertEquals(1, map.getValue("a"))
        assertNull(map.getValue("n"))
        assertThrows(NoSuchElementException::class.java) { map.getValue("x") }
    }

    @Test
    fun toMutableMapCopiesAndToMapCopyBySize() {
        val original = listOf("a" to 1, "b" to 2).toMap()
        val copy = original.toMutableMap()
        copy["a"] = 9
        copy.remove("b")
        assertEquals(kotlin.collections.mapOf("a" to 1, "b" to 2), original)
        assertSame(emptyMap<String, Int>(), emptyMap<String, Int>().toMapCopy())
        assertEquals(kotlin.collections.mapOf("a" to 9), copy.toMapCopy())
        assertEquals(original, original.toMapCopy())
    }
}
