package app.markers

import org.junit.Assert.assertEquals
import org.junit.Test

class MarkersTest {

    private class Document : ReadableMarker, WritableMarker
    private class Script : ReadableMarker, ExecutableMarker
    private class Log : WritableMarker

    @Test
    fun markersSortObjectsByCapability() {
        val items: List<Marker> = listOf(Document(), Script(), Log())
        assertEquals(2, items.filterIsInstance<ReadableMarker>().size)
        assertEquals(2, items.filterIsInstance<WritableMarker>().size)
        assertEquals(listOf(Script::class), items.filterIsInstance<ExecutableMarker>().map { it::class })
    }
}
