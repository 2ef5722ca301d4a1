/*
 * Pins down the rules that the widget jobs rest on: which colour a shift text maps to, and how the
 * small widget trims text and treats raw colours. It also covers what both sizes show for missing,
 * malformed or partly wrong data, how medium cells are highlighted and hidden, which display modes
 * ignore the system theme, and which sizes hear a system dark-mode change. Each test writes
 * preferences before placing a widget, so the first update already sees them.
 */
package com.dalmevex.schedules

import android.content.Intent
import android.view.View
import com.dalmevex.schedules.ScheduleWidgetProvider.Medium
import com.dalmevex.schedules.ScheduleWidgetProvider.Small
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.R

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ScheduleWidgetRulesTest : WidgetTestSupport() {

    @Test
    fun defaultShiftColorTakesTheFirstMatch() {
        // Texts that hold more than one keyword fix the precedence: 夜休 gets rest rather than
        // night, and 中夜 gets night rather than middle. Empty text and 无 both fall back to the
        // empty colour.
        val cases = mapOf(
            "" to R.color.shift_empty, "夜休" to R.color.shift_rest, "日班" to R.color.shift_day,
            "中夜" to R.color.shift_night, "中班" to R.color.shift_middle, "值班" to R.color.shift_duty,
            "责任" to R.color.shift_duty, "备班" to R.color.shift_standby, "无" to R.color.shift_empty,
            "进修" to R.color.shift_rest
        )
        // The colour rule is called directly on an unplaced Small instance. Each text is passed as
        // the assertion message, so a failure names its case.
        val provider = Small()
        for ((text, expected) in cases) {
            assertEquals(text, app.getColor(expected), provider.getDefaultShiftColor(app, text))
        }
    }

    @Test
    fun smallWidgetCutsTextAndTreatsRawColours() {
        // The raw colour 0x80FF5722 carries alpha 0x80, and the user name is left empty.
        writeData(schedule("",
            listOf(3, 5, 3, "白班加班补休", 0x80FF5722.toInt()), listOf(3, 6, 4, "", 0x80FF5722.toInt())))
        val view = shown(place(Small::class.java))

        // A six-character shift text is cut to its first five characters.
        assertEquals("白班加班补", view.text(R.id.today_shift))
        // As a text colour, the raw value keeps its 0x80 alpha. As a background, the alpha is made
        // opaque, so 0x80FF5722 becomes 0xFFFF5722, and a set colour wins over the empty colour
        // even for empty text.
        assertEquals(0x80FF5722.toInt(), view.textColor(R.id.today_shift))
        assertEquals("空", view.text(R.id.tomorrow_shift))
        assertEquals(0xFFFF5722.toInt(), view.background(R.id.tomorrow_shift))
        // With only two entries, the day-after label loses its date.
        assertEquals("后日", view.text(R.id.day_after_label))
    }

    @Test
    fun missingEmptyOrBadDataShowsTheEmptyState() {
        // A null value removes the key, an empty string has no content, and "{not json" fails to
        // parse. All three must give the same empty state in both sizes.
        for (data in listOf(null, "", "{not json")) {
            writeData(data)
            val small = shown(place(Small::class.java))
            assertEquals("未设置", small.text(R.id.user_name))
            assertEquals("暂无日期", small.text(R.id.today_label))
            assertEquals("暂无排班", small.text(R.id.today_shift))
            assertEquals("明日", small.text(R.id.tomorrow_label))
            assertMediumShowsOnly("暂无排班数据")
        }
    }

    @Test
    fun anItemThatIsNotAnObjectShowsTheFailure() {
        // The single item is a string rather than an object. The user name is still read, but both
        // sizes show the failure text.
        writeData("""{"currentUser": "王护士", "scheduleData": ["白班"]}""")

        val small = shown(place(Small::class.java))
        assertEquals("王护士", small.text(R.id.user_name))
        assertEquals("加载失败", small.text(R.id.today_shift))
        assertMediumShowsOnly("加载失败")
    }

    /**
     * Places a fresh Medium widget and requires the grid to be hidden and only the message to be
     * shown.
     */
    private fun assertMediumShowsOnly(message: String) {
        val medium = shown(place(Medium::class.java))
        assertEquals(View.GONE, medium.visibility(R.id.schedule_grid))
        assertEquals(View.VISIBLE, medium.visibility(R.id.empty_message))
        assertEquals(message, medium.text(R.id.empty_message))
    }

    @Test
    fun mediumWidgetHighlightsOnlyTodayAndHidesCellsPastTheData() {
        val (yesterdayMonth, yesterday) = dayFromToday(-1)
        val (month, day) = dayFromToday(0)
        // Moves to the next month, wrapping 12 to 1, so March gives April. The same day number in
        // another month must not be highlighted.
        val otherMonth = month % 12 + 1
        writeData(schedule("", listOf(yesterdayMonth, yesterday, 1, "白"), listOf(month, day, 2, "夜"),
            listOf(otherMonth, day, 3, "休")))
        val view = shown(place(Medium::class.java))

        // Null means the cell has no plain colour background, that is, no highlight.
        assertNull(view.background(R.id.day_cell_1))
        assertEquals(color(R.color.today_highlight), view.background(R.id.day_cell_2))
        assertNull(view.background(R.id.day_cell_3))
        assertEquals(View.VISIBLE, view.visibility(R.id.day_cell_3))
        // Three entries leave cells 4 through 14 hidden, and three of those cells are sampled.
        for (cell in listOf(R.id.day_cell_4, R.id.day_cell_10, R.id.day_cell_14)) {
            assertEquals(View.GONE, view.visibility(cell))
        }
    }

    @Test
    fun mediumWidgetShowsWhatAnEarlierUpdateHidOnceDataArrives() {
        // The widget is placed before any data exists, so its first update shows the empty state.
        // The refresh after writing data must bring the grid back and hide the message.
        val widget = place(Medium::class.java)
        val (month, day) = dayFromToday(0)
        writeData(schedule("", listOf(month, day, 1, "白")))
        tap(widget, R.id.refresh_button)
        assertEquals(View.VISIBLE, shown(widget).visibility(R.id.schedule_grid))
        assertEquals(View.GONE, shown(widget).visibility(R.id.empty_message))
        assertEquals(View.GONE, shown(widget).visibility(R.id.day_cell_2))

        // Adding a second day must make cell 2 visible again after the earlier update hid it.
        writeData(schedule("", listOf(month, day, 1, "白"), listOf(month, day + 1, 2, "夜")))
        tap(widget, R.id.refresh_button)
        assertEquals(View.VISIBLE, shown(widget).visibility(R.id.day_cell_2))
    }

    @Test
    fun everyModeButOneIsLightWhateverTheSystem() {
        // The night qualifier is set first, so modes 2 and 5 must stay light against a dark
        // system.
        RuntimeEnvironment.setQualifiers("+night")
        for (mode in listOf(2, 5)) {
            writeMode(mode)
            val view = shown(place(Medium::class.java))
            assertEquals(color(R.color.widget_background), view.background(R.id.widget_container))
            assertEquals(color(R.color.text_secondary), view.textColor(R.id.user_name))
        }
    }

    @Test
    fun systemDarkModeChangeReachesOnlyFollowingSizesWithWidgets() {
        place(Small::class.java)
        // In mode 1 the widget does not follow the system, so a configuration change must send no
        // ACTION_UI_MODE_CHANGED broadcast.
        writeMode(1)
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        idle()
        assertEquals(emptyList<Intent>(), uiModeBroadcasts())

        writeMode(0)
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        idle()
        // In mode 0 exactly one broadcast goes out, addressed to Small, because no Medium widget
        // is placed.
        assertEquals(listOf(Small::class.java.name), uiModeBroadcasts().map { it.component?.className })
    }

    private fun uiModeBroadcasts() = shadowOf(app).broadcastIntents
        .filter { it.action == "com.dalmevex.schedules.ACTION_UI_MODE_CHANGED" }
}
