package kr.selsavex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest : Kit() {
    @Test
    fun theLogKeepsTheNewest50NewestFirstAndClears() {
        repeat(55) { p.addLog(LogItem(it.toLong(), "010", "AI 로 넘김", "모르는 번호")) }
        assertEquals((54 downTo 5).map { it.toLong() }, p.log().map { it.at })
        p.clearLog()
        assertTrue(p.log().isEmpty())
    }

    @Test
    fun summaryHourIsClampedWhenSet() {
        p.summaryHour = 5
        assertEquals(7, p.summaryHour)
        p.summaryHour = 30
        assertEquals(23, p.summaryHour)
    }
}
