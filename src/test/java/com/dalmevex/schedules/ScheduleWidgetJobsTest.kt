/*
 * Drives each widget job end to end through Robolectric. A test writes the main app's JSON and
 * display mode into shared preferences and places Small or Medium widgets through the shadow
 * widget manager. It then triggers work by placing, tapping, firing the scheduled alarm or
 * broadcasting a configuration change. It reads back the inflated views and compares their text,
 * colours and visibility with expected values, resolving colours for day or night through the
 * support class. Any test that relies on a broadcast or pending intent idles the main looper
 * first, so the sent intents have been handled before anything is read.
 */
package com.dalmevex.schedules

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import com.dalmevex.schedules.ScheduleWidgetProvider.Medium
import com.dalmevex.schedules.ScheduleWidgetProvider.Small
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import res.R
import java.util.Calendar

/** One test for each thing the widget does, each started from the receivers the manifest declares. */
@RunWith(RobolectricTestRunner::class)
class ScheduleWidgetJobsTest : WidgetTestSupport() {

    @Test
    fun smallWidgetShowsFourDays() {
        // The dates are fixed at March 5 to 8, yet the small widget is expected to label the first
        // entry as today, so it shows entries by position and not by the clock. Weekday 7 must
        // read 周日, and rows with four items get shiftColor 0.
        writeData(schedule("王护士",
            listOf(3, 5, 3, "白班"), listOf(3, 6, 4, "夜班", 0xFF102030.toInt()),
            listOf(3, 7, 5, "中班"), listOf(3, 8, 7, "")))
        val view = shown(place(Small::class.java))

        assertEquals("王护士", view.text(R.id.user_name))
        assertEquals("3 月 5 日", view.text(R.id.today_label))
        assertEquals("白班", view.text(R.id.today_shift))
        // Today's shift is coloured through its text colour and the later days through their
        // background. Each takes shiftColor when it is set, as tomorrow's 0xFF102030 is, and a
        // colour derived from the text when it is 0.
        assertEquals(app.getColor(R.color.shift_day), view.textColor(R.id.today_shift))
        assertEquals("明日 3/6", view.text(R.id.tomorrow_label))
        assertEquals("夜班", view.text(R.id.tomorrow_shift))
        assertEquals(0xFF102030.toInt(), view.background(R.id.tomorrow_shift))
        assertEquals("后日 3/7", view.text(R.id.day_after_label))
        assertEquals(app.getColor(R.color.shift_middle), view.background(R.id.day_after_shift))
        assertEquals("3/8 周日", view.text(R.id.third_day_label))
        // An empty shift text is shown as 空 and, with colour 0, gets the empty colour.
        assertEquals("空", view.text(R.id.third_day_shift))
        assertEquals(app.getColor(R.color.shift_empty), view.background(R.id.third_day_shift))
        // Only the shape of the stamp is checked, two digits each for month, day, hour and minute,
        // because its value depends on the clock.
        assertTrue(view.text(R.id.update_time).matches(Regex("更新于: \\d\\d-\\d\\d \\d\\d:\\d\\d")))
    }

    @Test
    fun mediumWidgetShowsTheGrid() {
        // The medium grid highlights by the real date, so the first entry uses today. The second
        // entry keeps that month with day 31 and weekday 3.
        val (month, day) = dayFromToday(0)
        writeData(schedule("李护士", listOf(month, day, 2, "备班"), listOf(month, 31, 3, "")))
        val view = shown(place(Medium::class.java))

        assertEquals("李护士", view.text(R.id.user_name))
        assertEquals(View.VISIBLE, view.visibility(R.id.schedule_grid))
        assertEquals(View.GONE, view.visibility(R.id.empty_message))
        assertEquals(day.toString(), view.text(R.id.day_number_1))
        // Weekday 2 is expected to read 周二.
        assertEquals("周二", view.text(R.id.day_weekday_1))
        assertEquals("备班", view.text(R.id.day_shift_1))
        assertEquals(app.getColor(R.color.shift_standby), view.background(R.id.day_shift_bg_1))
        assertEquals("31", view.text(R.id.day_number_2))
        assertEquals("空", view.text(R.id.day_shift_2))
        // The first cell gets the highlight colour because its month and day equal today's.
        assertEquals(app.getColor(R.color.today_highlight), view.background(R.id.day_cell_1))
        // With two entries, the third cell and every later cell are hidden.
        assertEquals(View.GONE, view.visibility(R.id.day_cell_3))
    }

    @Test
    fun themeFollowsTheSettingOrTheSystem() {
        // Mode 1 forces dark colours while the qualifiers are still day.
        writeMode(1)
        val dark = shown(place(Small::class.java))
        assertEquals(color(R.color.widget_background, night = true), dark.background(R.id.widget_container))
        assertEquals(color(R.color.text_secondary, night = true), dark.textColor(R.id.user_name))

        // Mode 0 follows the system: light at first, then dark for a widget placed after the night
        // qualifier is added. The qualifier stays for the rest of this test.
        writeMode(0)
        assertEquals(color(R.color.widget_background), shown(place(Medium::class.java)).background(R.id.widget_container))
        RuntimeEnvironment.setQualifiers("+night")
        val system = shown(place(Small::class.java))
        assertEquals(color(R.color.widget_background, night = true), system.background(R.id.widget_container))
        assertEquals(color(R.color.text_update_time, night = true), system.textColor(R.id.update_time))
    }

    @Test
    fun refreshButtonRebuildsEveryWidgetOfItsSize() {
        // The data is written after placing, so all three widgets start empty. The tap on the
        // first widget's refresh must also rebuild the second Small widget, while the Medium
        // widget stays on its empty message.
        val first = place(Small::class.java)
        val second = place(Small::class.java)
        val medium = place(Medium::class.java)
        writeData(schedule("张护士", listOf(3, 5, 3, "早班")))

        tap(first, R.id.refresh_button)

        assertEquals("早班", shown(first).text(R.id.today_shift))
        assertEquals("早班", shown(second).text(R.id.today_shift))
        assertEquals(View.VISIBLE, shown(medium).visibility(R.id.empty_message))
    }

    @Test
    @Suppress("DEPRECATION") // ScheduledAlarm gives its PendingIntent only as a field
    fun dailyAlarmRebuildsBothSizesAndSetsTheNext() {
        val small = place(Small::class.java)
        val medium = place(Medium::class.java)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The expected trigger is 00:01:00.000 of the next day in the default time zone.
        val tomorrow = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Picks alarms by the class that the PendingIntent's saved intent targets, so the Small
        // alarm is told apart from other alarms.
        val forSmall = { it: ShadowAlarmManager.ScheduledAlarm -> shadowOf(it.operation).savedIntent.component?.className == Small::class.java.name }
        val alarm = alarms.scheduledAlarms.first(forSmall)
        assertEquals(tomorrow, alarm.triggerAtMs)
        // The alarm must be allowed to fire while the device idles.
        assertTrue(alarm.isAllowWhileIdle)

        // The data is written after the alarm was set, so only a rebuild caused by firing can show
        // it.
        val (month, day) = dayFromToday(0)
        writeData(schedule("赵护士", listOf(month, day, 1, "夜班")))
        // Firing delivers the alarm's intent, and idling lets the receiver run. Both sizes must
        // show the new data even though only Small's alarm fired, and an alarm for Small must be
        // scheduled again.
        alarms.fireAlarm(alarm)
        idle()

        assertEquals("夜班", shown(small).text(R.id.today_shift))
        assertEquals("夜班", shown(medium).text(R.id.day_shift_1))
        assertTrue(alarms.scheduledAlarms.any(forSmall))
    }

    @Test
    fun systemDarkModeChangeRebuildsWidgets() {
        // Placing two Small widgets must leave exactly one UiModeChangeReceiver registered.
        val small = place(Small::class.java)
        place(Small::class.java)
        assertEquals(1, registeredUiModeReceivers())
        assertEquals(color(R.color.widget_background), shown(small).background(R.id.widget_container))

        RuntimeEnvironment.setQualifiers("+night")
        // With the night qualifier active, the configuration broadcast must rebuild the already
        // placed widget in dark colours.
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        idle()
        assertEquals(color(R.color.widget_background, night = true), shown(small).background(R.id.widget_container))

        // Disabling Small, which is the last size with widgets here, must unregister the receiver.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(ComponentName(app, Small::class.java)))
        idle()
        assertEquals(0, registeredUiModeReceivers())
    }

    @Test
    fun containerOpensTheAppWhenItHasALaunchActivity() {
        // Without a launcher activity, the container gets no click listener at all.
        assertFalse(shown(place(Small::class.java)).findViewById<View>(R.id.widget_container)!!.hasOnClickListeners())

        val launcher = ComponentName(app, "com.dalmevex.schedules.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        // Registers MainActivity with a MAIN and LAUNCHER filter. A Medium widget placed
        // afterwards must then open it when its container is tapped.
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tap(place(Medium::class.java), R.id.widget_container)

        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
    }

    /**
     * Counts the dynamically registered receivers that are of the provider's UiModeChangeReceiver
     * type.
     */
    private fun registeredUiModeReceivers() = shadowOf(app).registeredReceivers
        .count { it.broadcastReceiver is ScheduleWidgetProvider.Companion.UiModeChangeReceiver }
}
