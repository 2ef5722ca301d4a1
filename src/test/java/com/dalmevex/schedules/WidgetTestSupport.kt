/*
 * Lets the Robolectric tests stand in for the main app and the launcher. It writes the schedule
 * JSON and display mode into the shared preferences the widget reads, and places widgets through
 * the shadow AppWidgetManager with the layout that matches each size. It then reads back the views
 * that the manager holds. Actions that send intents are followed by idling the main looper, so
 * their receivers have run before anything is read.
 */
package com.dalmevex.schedules

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import res.R
import java.util.Calendar

/** Puts the main app's data in place and reads what the launcher (here Robolectric) shows. */
abstract class WidgetTestSupport {
    /**
     * A getter, so each access uses the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(app))

    @After
    fun endProcess() {
        // The receiver's reference is a static that outlives each test's application; clearing it stands for the end of the process.
        ScheduleWidgetProvider.unregisterUiModeReceiver(app)
    }

    fun prefs() = app.getSharedPreferences("group.com.nurse.schedules.widget", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the next placement reads the new value. A null value removes
     * the key.
     */
    fun writeData(json: String?) = prefs().edit().putString("scheduleWidgetData", json).commit()

    fun writeMode(mode: Int) = prefs().edit().putInt("widgetDisplayMode", mode).commit()

    /** The JSON the main app writes: [month, day, weekday, shiftText, shiftColor] per day. */
    fun schedule(user: String, vararg days: List<Any>): String = JSONObject()
        .put("currentUser", user)
        .put("scheduleData", JSONArray(days.map {
            // shiftColor defaults to 0 when a row has only four items.
            JSONObject().put("month", it[0]).put("day", it[1]).put("weekday", it[2])
                .put("shiftText", it[3]).put("shiftColor", it.getOrElse(4) { 0 })
        })).toString()

    /** Today and the days after it by the clock, as [month, day]. */
    fun dayFromToday(offset: Int): List<Int> {
        // Calendar rolls across month and year ends, and its month is zero-based, hence the added
        // 1. For example, offset -1 on January 1 gives [12, 31].
        val calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
        return listOf(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * Medium gets the medium layout, and every other provider gets the small one.
     */
    fun place(provider: Class<out AppWidgetProvider>): Int = widgets.createWidget(
        provider,
        if (provider == ScheduleWidgetProvider.Medium::class.java) R.layout.widget_schedule_medium else R.layout.widget_schedule_small
    )

    /**
     * Returns the view built by the widget's latest update, and fails the test if none exists.
     */
    fun shown(widgetId: Int): View = widgets.getViewFor(widgetId)!!

    /** Taps a view of a placed widget, as a person on the home screen would, and lets what it sends arrive. */
    fun tap(widgetId: Int, id: Int) {
        shown(widgetId).findViewById<View>(id)!!.performClick()
        idle()
    }

    fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    fun View.textColor(id: Int) = findViewById<TextView>(id)!!.currentTextColor

    /**
     * Null when the view has no background or its background is not a plain colour drawable.
     */
    fun View.background(id: Int) = (findViewById<View>(id)!!.background as? ColorDrawable)?.color

    fun View.visibility(id: Int) = findViewById<View>(id)!!.visibility

    fun color(id: Int, night: Boolean = false): Int {
        val config = Configuration(app.resources.configuration)
        // Clears the night bits and sets them to yes or no, so the colour resolves for the
        // requested theme whatever the current qualifiers are.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        return app.createConfigurationContext(config).resources.getColor(id, null)
    }

    /**
     * Runs every task queued on the main looper, which delivers pending broadcasts and sent
     * intents.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
