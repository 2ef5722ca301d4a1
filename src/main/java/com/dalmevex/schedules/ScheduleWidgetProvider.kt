/*
 * Renders a two-size schedule widget from a JSON snapshot kept in shared preferences and keeps it
 * refreshed. Each update goes through onUpdate and then updateWidget, which picks buildSmallViews
 * or buildMediumViews by the runtime subclass. Both builders start from createRemoteViews for
 * theme colors and read data through loadScheduleData; updateWidget then adds the click actions
 * and pushes the views. Refreshes come from the refresh button, a 00:01 alarm set by
 * scheduleDailyRefresh, and a configuration receiver held in a static companion field, and all of
 * them route back through onReceive by custom actions. Several methods read the in-app display
 * mode (0 follow system, 1 dark, 2 light) from the same preferences file.
 */
package com.dalmevex.schedules

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.widget.RemoteViews
import res.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 排班小组件提供者基类 - 支持多种尺寸小组件
 */
open class ScheduleWidgetProvider : AppWidgetProvider() {

    /**
     * Runs for the system's update broadcast and is also called directly by onReceive for every
     * custom action. Every refresh path therefore re-arms this class's daily alarm and makes sure
     * the configuration receiver is registered. An empty ID array still reaches both of those
     * calls.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 小组件更新: ${appWidgetIds.size} 个小组件")

        // 更新所有小组件
        for (appWidgetId in appWidgetIds) {
            // Each widget is updated on its own, and updateWidget catches its own failures, so one
            // failing widget does not stop the rest of the loop.
            updateWidget(context, appWidgetManager, appWidgetId)
        }

        // 安排下一次自动刷新
        scheduleDailyRefresh(context)

        // 注册系统UI模式变化接收器
        registerUiModeReceiver(context)
    }

    /**
     * 根据小组件类型创建RemoteViews
     */
    fun createRemoteViews(context: Context, layoutId: Int): RemoteViews {
        // 获取应用内设置的显示模式 (1:暗色模式, 2:浅色模式)
        val displayMode = getDisplayMode(context)
        // The mode is resolved before the views exist. getDisplayMode maps its follow-system case
        // to 1 or 2, so any other value can only come from the stored preference; it is logged as
        // unknown and later painted light.
        Log.d("ScheduleWidgetProvider", "当前显示模式: ${when(displayMode) {
            1 -> "暗色模式"
            2 -> "浅色模式"
            else -> "未知模式"
        }}")

        // 先创建RemoteViews
        val views = RemoteViews(context.packageName, layoutId)

        // 应用相应的主题颜色
        applyThemeColors(context, views, displayMode)

        // The returned views already carry the theme colors, and the builders add content on top
        // of them.
        return views
    }

    /**
     * 应用主题颜色到小组件
     */
    fun applyThemeColors(context: Context, views: RemoteViews, displayMode: Int) {
        // Only mode 1 is dark; mode 2 and any unrecognized stored value fall through to light.
        val isDarkMode = when (displayMode) {
            1 -> true  // 暗色模式
            else -> false
        }

        // 创建一个修改过的Context，强制使用指定的主题
        val modifiedConfig = Configuration(context.resources.configuration)
        if (isDarkMode) {
            // Only the night bits are replaced and the type bits are kept. Example: uiMode 0x11
            // (normal type, night no) becomes (0x11 and not 0x30) or 0x20 = 0x21.
            modifiedConfig.uiMode = (modifiedConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        } else {
            modifiedConfig.uiMode = (modifiedConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
        }

        // A context with the forced configuration resolves colors from the night or non-night
        // resource sets, whatever the device currently uses; the original context is left
        // unchanged.
        val themeContext = context.createConfigurationContext(modifiedConfig)

        // 获取背景颜色并设置
        val backgroundColor = themeContext.resources.getColor(R.color.widget_background, null)
        // Background and text colors are all taken from the same forced context, so they match
        // each other even when they differ from the device setting.
        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor)

        // 获取其他可能需要适配的颜色
        val primaryTextColor = themeContext.resources.getColor(R.color.text_primary, null)
        val secondaryTextColor = themeContext.resources.getColor(R.color.text_secondary, null)
        val timeColor = themeContext.resources.getColor(R.color.text_update_time, null)
        val dateColor = themeContext.resources.getColor(R.color.text_date, null)

        // 设置日期颜色
        try {
            // 大号日期
            views.setTextColor(R.id.date_large, dateColor)
        } catch (e: Exception) {
            // 忽略不存在的ID
        }

        // These try blocks only guard the call that records the action; RemoteViews stores each
        // setter and the host runs it later against the inflated layout.
        try {
            // 星期几
            views.setTextColor(R.id.date_weekday, dateColor)
        } catch (e: Exception) {
            // 忽略不存在的ID
        }

        // 设置用户名颜色（跟随主题）
        views.setTextColor(R.id.user_name, secondaryTextColor)

        // 设置重要文字颜色
        views.setTextColor(R.id.today_label, primaryTextColor) // 今天标签
        // Only today's label gets the primary color; the other three day labels share the
        // secondary color.
        views.setTextColor(R.id.tomorrow_label, secondaryTextColor) // 明天标签
        views.setTextColor(R.id.day_after_label, secondaryTextColor) // 后日标签
        views.setTextColor(R.id.third_day_label, secondaryTextColor) // 三日后标签

        // 设置时间颜色
        views.setTextColor(R.id.update_time, timeColor)

        Log.d("ScheduleWidgetProvider", "已应用${if(isDarkMode) "暗色" else "浅色"}模式到小组件")
    }

    /**
     * 获取当前显示模式
     */
    fun getDisplayMode(context: Context): Int {
        // The same preferences file is read by loadScheduleData and UiModeChangeReceiver. An
        // absent key reads as 0, which means follow system.
        val sharedPref = context.getSharedPreferences("group.com.nurse.schedules.widget", Context.MODE_PRIVATE)
        val mode = sharedPref.getInt("widgetDisplayMode", 0) // 默认为跟随系统

        // 如果是跟随系统（模式0），则需要检查系统实际状态
        return if (mode == 0) {
            val uiMode = context.resources.configuration.uiMode
            // Masking isolates the night bits, so UI_MODE_NIGHT_UNDEFINED also counts as not night
            // and maps to light.
            val isNightMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            if (isNightMode) 1 else 2 // 如果是夜间模式返回1，否则返回2
        } else {
            // A stored 1 or 2 is returned unchanged, and so is any other stored value, which the
            // callers then treat as light.
            mode // 非跟随系统模式，直接返回
        }
    }

    /**
     * 更新单个小组件
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Everything sits in one try, so an exception anywhere skips updateAppWidget and leaves
        // this widget with whatever the host last received.
        try {
            Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 更新小组件 ID: $appWidgetId")

            // 根据小组件类型选择不同的视图
            val views = when (this) {
                is Medium -> {
                    Log.d("ScheduleWidgetProvider", "创建中号小组件视图")
                    // The runtime subclass decides the layout, not the widget ID; a plain
                    // ScheduleWidgetProvider instance falls to the small layout below.
                    buildMediumViews(context)
                }
                is Small -> {
                    Log.d("ScheduleWidgetProvider", "创建小号小组件视图")
                    buildSmallViews(context)
                }
                else -> {
                    Log.d("ScheduleWidgetProvider", "创建默认小号小组件视图")
                    buildSmallViews(context) // 默认使用小号
                }
            }

            // 设置刷新按钮点击事件
            val refreshIntent = Intent(context, this.javaClass).apply {
                // The explicit target class sends the broadcast back to this same size's provider.
                // Its onReceive reads intent.component to refresh only that size.
                action = ACTION_REFRESH_WIDGET
            }
            // Android 12 and later require an explicit mutability flag. With request code 0 and an
            // equal intent, one PendingIntent per class is reused across all of its widgets and
            // updates; the daily alarm also uses code 0 but differs by action, so the two stay
            // distinct.
            val refreshPendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            try {
                views.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent)
                Log.d("ScheduleWidgetProvider", "刷新按钮点击事件设置成功")
            } catch (e: Exception) {
                Log.e("ScheduleWidgetProvider", "设置刷新按钮点击事件失败", e)
            }

            // 设置小组件容器点击事件（启动应用）
            val packageManager = context.packageManager
            // Returns null when the package has no launcher activity; the widget body then gets no
            // tap action while the refresh button still works.
            val intent = packageManager.getLaunchIntentForPackage(context.packageName)
            if (intent != null) {
                val widgetPendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // An activity PendingIntent with its own request code, so it never collides
                    // with the refresh broadcast.
                    PendingIntent.getActivity(
                        context,
                        1,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getActivity(
                        context,
                        1,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
                try {
                    views.setOnClickPendingIntent(R.id.widget_container, widgetPendingIntent)
                    Log.d("ScheduleWidgetProvider", "小组件容器点击事件设置成功")
                } catch (e: Exception) {
                    Log.e("ScheduleWidgetProvider", "设置小组件容器点击事件失败", e)
                }
            }

            // 应用更新
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 小组件 ID: $appWidgetId 更新完成")
        } catch (e: Exception) {
            // The failure is only logged, and the host keeps showing what it last received for
            // this ID.
            Log.e("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 更新小组件失败", e)
        }
    }

    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate, onDisabled and
     * the other callbacks. The custom actions below are not among them and are handled only here.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_REFRESH_WIDGET -> {
                // 刷新点击事件
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // These broadcasts are built with an explicit class, so the component names Small
                // or Medium and the lookup returns only that size's widget IDs.
                val componentName = intent.component
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                onUpdate(context, appWidgetManager, appWidgetIds)
                Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 手动刷新小组件")
            }
            // Sent by UiModeChangeReceiver only while the display mode follows the system; it is
            // handled exactly like a manual refresh.
            ACTION_UI_MODE_CHANGED -> {
                // UI模式变化刷新
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = intent.component
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                onUpdate(context, appWidgetManager, appWidgetIds)
                Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 系统UI模式变化刷新小组件")
            }
            ACTION_DAILY_REFRESH -> {
                // 每日自动刷新 - 为所有类型的小组件实例执行刷新
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Whichever class owns the alarm, both sizes are refreshed here. The final
                // reschedule re-arms this class's own alarm even when it has no widgets and so
                // never reached onUpdate.
                val smallComponentName = ComponentName(context, Small::class.java)
                val mediumComponentName = ComponentName(context, Medium::class.java)

                val smallAppWidgetIds = appWidgetManager.getAppWidgetIds(smallComponentName)
                if (smallAppWidgetIds.isNotEmpty()) {
                    // A fresh instance is needed because updateWidget picks the layout from the
                    // runtime class and scheduleDailyRefresh targets this.javaClass. Calling
                    // this.onUpdate with the other size's IDs would build the wrong layout. Each
                    // of these onUpdate calls also re-arms that size's own alarm.
                    Small().onUpdate(context, appWidgetManager, smallAppWidgetIds)
                    Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 每日自动刷新小号小组件")
                }

                val mediumAppWidgetIds = appWidgetManager.getAppWidgetIds(mediumComponentName)
                if (mediumAppWidgetIds.isNotEmpty()) {
                    Medium().onUpdate(context, appWidgetManager, mediumAppWidgetIds)
                    Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 每日自动刷新中号小组件")
                }

                // 重新安排下一次自动刷新
                scheduleDailyRefresh(context)
            }
        }
    }

    /**
     * 构建小号小组件视图
     */
    fun buildSmallViews(context: Context): RemoteViews {
        // Entry 0 fills the row labelled today, and entries 1 to 3 fill tomorrow, the day after
        // and the third day. Entries beyond index 3 are not read.
        val views = createRemoteViews(context, R.layout.widget_schedule_small)

        try {
            // loadScheduleData returns an empty object when data is missing or malformed, and that
            // empty object leads to the no-data branch below.
            val scheduleDataJson = loadScheduleData(context)

            // 获取当前用户信息
            val currentUser = scheduleDataJson.optString("currentUser", "未设置")
            views.setTextViewText(R.id.user_name, currentUser)

            // 获取排班数据
            val scheduleArray = scheduleDataJson.optJSONArray("scheduleData")
            if (scheduleArray != null && scheduleArray.length() > 0) {
                // 获取今天的数据
                val todayObj = scheduleArray.getJSONObject(0)
                // A missing month or day reads as 0, so the label becomes "0 月 0 日" instead of
                // failing. getJSONObject throws if an entry is not an object, and that lands in
                // the catch below.
                val todayMonth = todayObj.optInt("month", 0)
                val todayDay = todayObj.optInt("day", 0)
                val todayShiftText = todayObj.optString("shiftText", "")
                // The shift text is cut to five characters before it is shown and before the color
                // lookup, so the default color depends only on those characters.
                val todayShiftDisplay = truncateShiftText(todayShiftText)
                val todayShiftColorValue = todayObj.optInt("shiftColor", 0)

                // 设置今天的数据
                views.setTextViewText(R.id.today_label, "${todayMonth} 月 ${todayDay} 日")
                // An empty shift shows the placeholder, but the color lookup still receives the
                // empty string and so picks shift_empty.
                views.setTextViewText(R.id.today_shift, if (todayShiftDisplay.isEmpty()) "空" else todayShiftDisplay)
                // Today's color is applied as a text color and keeps any alpha of the raw value.
                // The later days use their color as a background with the alpha removed.
                val todayColor = resolveShiftColor(context, todayShiftDisplay, todayShiftColorValue)
                views.setTextColor(R.id.today_shift, todayColor)

                // 获取明天的数据
                if (scheduleArray.length() > 1) {
                    // The day-after and third-day blocks both sit inside this check but are
                    // independent of each other. With exactly three entries, only the day-after
                    // row is filled next.
                    val tomorrowObj = scheduleArray.getJSONObject(1)
                    val tomorrowMonth = tomorrowObj.optInt("month", 0)
                    val tomorrowDay = tomorrowObj.optInt("day", 0)
                    val tomorrowShiftText = tomorrowObj.optString("shiftText", "")
                    val tomorrowShiftDisplay = truncateShiftText(tomorrowShiftText)
                    val tomorrowShiftColorValue = tomorrowObj.optInt("shiftColor", 0)

                    // 设置明天的数据
                    views.setTextViewText(R.id.tomorrow_label, "明日 $tomorrowMonth/$tomorrowDay")
                    views.setTextViewText(R.id.tomorrow_shift, if (tomorrowShiftDisplay.isEmpty()) "空" else tomorrowShiftDisplay)
                    // Zero means no color set: the stored value is used only when nonzero, so a
                    // stored 0 always falls back to the default by shift text. Example: a stored
                    // 0x80FF0000 is nonzero and becomes opaque 0xFFFF0000 through stripAlpha.
                    if (tomorrowShiftColorValue != 0) {
                        Log.d("ScheduleWidgetProvider", "日期:${tomorrowMonth}/${tomorrowDay} 排班:${tomorrowShiftDisplay} 使用原始颜色:${toHexColorString(tomorrowShiftColorValue)}")
                        // 处理颜色值：移除原始颜色的透明度
                        val colorWithoutAlpha = stripAlpha(tomorrowShiftColorValue)
                        views.setInt(R.id.tomorrow_shift, "setBackgroundColor", colorWithoutAlpha)
                    } else {
                        // The default depends on the truncated text; for example, a shift
                        // containing 休 gets shift_rest.
                        val defaultColor = getDefaultShiftColor(context, tomorrowShiftDisplay)
                        Log.d("ScheduleWidgetProvider", "日期:${tomorrowMonth}/${tomorrowDay} 排班:${tomorrowShiftDisplay} 使用默认颜色:${toHexColorString(defaultColor)}")
                        views.setInt(R.id.tomorrow_shift, "setBackgroundColor", defaultColor)
                    }

                    // 获取后日的数据
                    if (scheduleArray.length() > 2) {
                        // Reached with at least three entries.
                        val dayAfterObj = scheduleArray.getJSONObject(2)
                        val dayAfterMonth = dayAfterObj.optInt("month", 0)
                        val dayAfterDay = dayAfterObj.optInt("day", 0)
                        val dayAfterShiftText = dayAfterObj.optString("shiftText", "")
                        val dayAfterShiftDisplay = truncateShiftText(dayAfterShiftText)
                        val dayAfterShiftColorValue = dayAfterObj.optInt("shiftColor", 0)

                        // 设置后日的数据
                        views.setTextViewText(R.id.day_after_label, "后日 $dayAfterMonth/$dayAfterDay")
                        views.setTextViewText(R.id.day_after_shift, if (dayAfterShiftDisplay.isEmpty()) "空" else dayAfterShiftDisplay)
                        if (dayAfterShiftColorValue != 0) {
                            Log.d("ScheduleWidgetProvider", "日期:${dayAfterMonth}/${dayAfterDay} 排班:${dayAfterShiftDisplay} 使用原始颜色:${toHexColorString(dayAfterShiftColorValue)}")
                            // 处理颜色值：移除原始颜色的透明度
                            val colorWithoutAlpha = stripAlpha(dayAfterShiftColorValue)
                            views.setInt(R.id.day_after_shift, "setBackgroundColor", colorWithoutAlpha)
                        } else {
                            val defaultColor = getDefaultShiftColor(context, dayAfterShiftDisplay)
                            Log.d("ScheduleWidgetProvider", "日期:${dayAfterMonth}/${dayAfterDay} 排班:${dayAfterShiftDisplay} 使用默认颜色:${toHexColorString(defaultColor)}")
                            views.setInt(R.id.day_after_shift, "setBackgroundColor", defaultColor)
                        }
                    }

                    // 获取三日后的数据
                    if (scheduleArray.length() > 3) {
                        // Reached only with at least four entries.
                        val threeDaysLaterObj = scheduleArray.getJSONObject(3)
                        val threeDaysLaterMonth = threeDaysLaterObj.optInt("month", 0)
                        val threeDaysLaterDay = threeDaysLaterObj.optInt("day", 0)
                        val threeDaysLaterShiftText = threeDaysLaterObj.optString("shiftText", "")
                        val threeDaysLaterShiftDisplay = truncateShiftText(threeDaysLaterShiftText)
                        val threeDaysLaterShiftColorValue = threeDaysLaterObj.optInt("shiftColor", 0)

                        // 获取三日后的星期值
                        val weekday = threeDaysLaterObj.optInt("weekday", 1)
                        // weekday is expected in 1..7, with Monday as 1. A missing field reads as
                        // 1, 0 maps to the blank placeholder, and anything outside 0..7 gives an
                        // empty name through getOrNull.
                        val weekdayName = weekdayNames.getOrNull(weekday) ?: ""

                        // 设置三日后的数据
                        views.setTextViewText(R.id.third_day_label, "$threeDaysLaterMonth/$threeDaysLaterDay $weekdayName")
                        views.setTextViewText(R.id.third_day_shift, if (threeDaysLaterShiftDisplay.isEmpty()) "空" else threeDaysLaterShiftDisplay)
                        if (threeDaysLaterShiftColorValue != 0) {
                            Log.d("ScheduleWidgetProvider", "日期:${threeDaysLaterMonth}/${threeDaysLaterDay} 排班:${threeDaysLaterShiftDisplay} 使用原始颜色:${toHexColorString(threeDaysLaterShiftColorValue)}")
                            // 处理颜色值：移除原始颜色的透明度
                            val colorWithoutAlpha = stripAlpha(threeDaysLaterShiftColorValue)
                            views.setInt(R.id.third_day_shift, "setBackgroundColor", colorWithoutAlpha)
                        } else {
                            val defaultColor = getDefaultShiftColor(context, threeDaysLaterShiftDisplay)
                            Log.d("ScheduleWidgetProvider", "日期:${threeDaysLaterMonth}/${threeDaysLaterDay} 排班:${threeDaysLaterShiftDisplay} 使用默认颜色:${toHexColorString(defaultColor)}")
                            views.setInt(R.id.third_day_shift, "setBackgroundColor", defaultColor)
                        }
                    }
                }
            } else {
                // Without entries only the today row is written here; the other three rows are not
                // touched.
                views.setTextViewText(R.id.today_label, "暂无日期")
                views.setTextViewText(R.id.today_shift, "暂无排班")
            }

            // 设置更新时间（显示当前时间）
            val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            // The time is formatted as MM-dd HH:mm in the default locale, for example "03-07
            // 14:05". It is the time the views were built, not when the data was saved.
            val currentTime = sdf.format(Date())
            views.setTextViewText(R.id.update_time, "更新于: $currentTime")

        } catch (e: Exception) {
            Log.e("ScheduleWidgetProvider", "创建小尺寸小组件失败", e)
            // Rows written before the exception keep their values; only the today shift text is
            // replaced.
            views.setTextViewText(R.id.today_shift, "加载失败")
        }

        return views
    }

    /**
     * 构建中号小组件视图
     */
    fun buildMediumViews(context: Context): RemoteViews {
        // Reads the same data shape as the small builder but fills up to 14 entries into a two-row
        // grid.
        val views = createRemoteViews(context, R.layout.widget_schedule_medium)

        try {
            val scheduleDataJson = loadScheduleData(context)

            // 获取当前用户信息
            val currentUser = scheduleDataJson.optString("currentUser", "未设置")
            views.setTextViewText(R.id.user_name, currentUser)

            // 获取排班数据
            val scheduleArray = scheduleDataJson.optJSONArray("scheduleData")
            if (scheduleArray != null && scheduleArray.length() > 0) {
                // The host reapplies these views onto those it shows, so what an earlier update hid is shown again.
                views.setViewVisibility(R.id.schedule_grid, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.empty_message, android.view.View.GONE)
                // 获取当前日期信息
                val calendar = Calendar.getInstance()
                // Calendar.MONTH is zero-based, hence the +1 to match the data's 1-based month.
                // The year is not compared, so only month and day decide the today highlight.
                val todayMonth = calendar.get(Calendar.MONTH) + 1
                val todayDay = calendar.get(Calendar.DAY_OF_MONTH)

                // 设置14天的数据
                val dataCount = minOf(14, scheduleArray.length())

                // 定义14个日期单元格的ID数组
                val dateIds = arrayOf(
                    intArrayOf(R.id.day_cell_1, R.id.day_cell_2, R.id.day_cell_3, R.id.day_cell_4, R.id.day_cell_5, R.id.day_cell_6, R.id.day_cell_7),
                    intArrayOf(R.id.day_cell_8, R.id.day_cell_9, R.id.day_cell_10, R.id.day_cell_11, R.id.day_cell_12, R.id.day_cell_13, R.id.day_cell_14)
                )

                // 定义14个日期号码ID数组
                val dateNumberIds = arrayOf(
                    intArrayOf(R.id.day_number_1, R.id.day_number_2, R.id.day_number_3, R.id.day_number_4, R.id.day_number_5, R.id.day_number_6, R.id.day_number_7),
                    intArrayOf(R.id.day_number_8, R.id.day_number_9, R.id.day_number_10, R.id.day_number_11, R.id.day_number_12, R.id.day_number_13, R.id.day_number_14)
                )

                // 定义14个星期几ID数组
                val weekdayIds = arrayOf(
                    intArrayOf(R.id.day_weekday_1, R.id.day_weekday_2, R.id.day_weekday_3, R.id.day_weekday_4, R.id.day_weekday_5, R.id.day_weekday_6, R.id.day_weekday_7),
                    intArrayOf(R.id.day_weekday_8, R.id.day_weekday_9, R.id.day_weekday_10, R.id.day_weekday_11, R.id.day_weekday_12, R.id.day_weekday_13, R.id.day_weekday_14)
                )

                // 定义14个排班文字ID数组
                val shiftIds = arrayOf(
                    intArrayOf(R.id.day_shift_1, R.id.day_shift_2, R.id.day_shift_3, R.id.day_shift_4, R.id.day_shift_5, R.id.day_shift_6, R.id.day_shift_7),
                    intArrayOf(R.id.day_shift_8, R.id.day_shift_9, R.id.day_shift_10, R.id.day_shift_11, R.id.day_shift_12, R.id.day_shift_13, R.id.day_shift_14)
                )

                // 定义14个排班背景ID数组
                val shiftBgIds = arrayOf(
                    intArrayOf(R.id.day_shift_bg_1, R.id.day_shift_bg_2, R.id.day_shift_bg_3, R.id.day_shift_bg_4, R.id.day_shift_bg_5, R.id.day_shift_bg_6, R.id.day_shift_bg_7),
                    intArrayOf(R.id.day_shift_bg_8, R.id.day_shift_bg_9, R.id.day_shift_bg_10, R.id.day_shift_bg_11, R.id.day_shift_bg_12, R.id.day_shift_bg_13, R.id.day_shift_bg_14)
                )

                // 更新14天的数据
                val displayMode = getDisplayMode(context)
                // 根据主题模式更新日期和特殊日期颜色
                val isDarkMode = displayMode == 1
                // Repeats the night-bit override from applyThemeColors so the grid's date colors
                // match the rest of the widget; only mode 1 counts as dark.
                val themeConfig = Configuration(context.resources.configuration)
                if (isDarkMode) {
                    themeConfig.uiMode = (themeConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
                } else {
                    themeConfig.uiMode = (themeConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
                }
                val themeContextColors = context.createConfigurationContext(themeConfig)
                val primaryColor = themeContextColors.resources.getColor(R.color.text_primary, null)
                // today_highlight becomes the background of the whole cell whose entry matches
                // today's month and day.
                val todayColor = themeContextColors.resources.getColor(R.color.today_highlight, null)
                // Index i maps to the 2×7 grid as row = i / 7 and col = i % 7. For example, i = 9
                // gives row 1, col 2, which is day_cell_10.
                for (i in 0 until dataCount) {
                    val row = i / 7
                    val col = i % 7
                    // Made visible on every pass, so a cell hidden by an earlier update with fewer
                    // entries reappears.
                    views.setViewVisibility(dateIds[row][col], android.view.View.VISIBLE)

                    val dayObj = scheduleArray.getJSONObject(i)
                    val month = dayObj.optInt("month", 0)
                    val day = dayObj.optInt("day", 0)
                    val weekday = dayObj.optInt("weekday", 1)
                    val shiftText = dayObj.optString("shiftText", "")
                    val shiftDisplay = truncateShiftText(shiftText)
                    val shiftColorValue = dayObj.optInt("shiftColor", 0)
                    // 检查是否为当天
                    val isToday = month == todayMonth && day == todayDay

                    // 设置日期号码
                    views.setTextViewText(dateNumberIds[row][col], day.toString())

                    // 设置星期几
                    views.setTextViewText(weekdayIds[row][col], weekdayNames.getOrNull(weekday) ?: "")

                    // 设置排班文字
                    views.setTextViewText(shiftIds[row][col], if (shiftDisplay.isEmpty()) "空" else shiftDisplay)

                    // 确保所有文本颜色都跟随主题
                    views.setTextColor(dateNumberIds[row][col], primaryColor)
                    // The shift backgrounds below take their defaults from getDefaultShiftColor
                    // with the unmodified context, so those defaults follow the device
                    // configuration rather than the forced mode.
                    views.setTextColor(weekdayIds[row][col], primaryColor)

                    // 设置背景颜色
                    if (shiftColorValue != 0) {
                        Log.d("ScheduleWidgetProvider", "日期:${month}/${day} 排班:${shiftDisplay} 使用原始颜色:${toHexColorString(shiftColorValue)}")
                        // 处理颜色值：移除原始颜色的透明度
                        val colorWithoutAlpha = stripAlpha(shiftColorValue)
                        // The stored color is made fully opaque before it becomes the shift
                        // background.
                        views.setInt(shiftBgIds[row][col], "setBackgroundColor", colorWithoutAlpha)
                    } else {
                        val defaultColor = getDefaultShiftColor(context, shiftDisplay)
                        Log.d("ScheduleWidgetProvider", "日期:${month}/${day} 排班:${shiftDisplay} 使用默认颜色:${toHexColorString(defaultColor)}")
                        views.setInt(shiftBgIds[row][col], "setBackgroundColor", defaultColor)
                    }

                    // 如果是当天，设置高亮背景色
                    if (isToday) {
                        // The else branch clears the cell background with resource 0. Without it,
                        // reapplied views would keep a highlight set for a previous day.
                        views.setInt(dateIds[row][col], "setBackgroundColor", todayColor)
                    } else {
                        // 否则移除背景色
                        views.setInt(dateIds[row][col], "setBackgroundResource", 0)
                    }
                }

                // 隐藏没有数据的单元格
                for (i in dataCount until 14) {
                    // Cells from dataCount to 13 are hidden; for example, 10 entries hide
                    // day_cell_11 through day_cell_14.
                    val row = i / 7
                    val col = i % 7
                    views.setViewVisibility(dateIds[row][col], android.view.View.GONE)
                }
            } else {
                // 没有数据时隐藏排班部分
                views.setViewVisibility(R.id.schedule_grid, android.view.View.GONE)
                // Mirrors the visibility pair set at the top of the data branch, so the grid and
                // the message swap cleanly between updates.
                views.setViewVisibility(R.id.empty_message, android.view.View.VISIBLE)
            }

            // 设置更新时间（显示当前时间）
            val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            val currentTime = sdf.format(Date())
            views.setTextViewText(R.id.update_time, "更新于: $currentTime")

        } catch (e: Exception) {
            Log.e("ScheduleWidgetProvider", "创建中尺寸小组件失败", e)
            // 出错时隐藏排班部分并显示错误信息
            views.setViewVisibility(R.id.schedule_grid, android.view.View.GONE)
            views.setViewVisibility(R.id.empty_message, android.view.View.VISIBLE)
            // The error text reuses the empty-state view and overwrites the text it had.
            views.setTextViewText(R.id.empty_message, "加载失败")
        }

        // The views are returned even after an error, so updateWidget still attaches the click
        // actions and pushes the error state.
        return views
    }

    fun truncateShiftText(text: String): String {
        // Counts UTF-16 chars: "ABCDEFG" becomes "ABCDE", and text of five or fewer chars passes
        // through unchanged.
        return if (text.length > 5) text.substring(0, 5) else text
    }

    fun resolveShiftColor(context: Context, display: String, rawColor: Int): Int {
        // Any nonzero value is returned as stored, alpha included; 0 means unset and falls back to
        // the text-based default.
        return if (rawColor != 0) {
            rawColor
        } else {
            getDefaultShiftColor(context, display)
        }
    }

    fun getDefaultShiftColor(context: Context, display: String): Int {
        val resources = context.resources
        // The checks run in order and the first match wins, so "夜休" is rest rather than night and
        // "白夜" is day. Text that matches none of them also gets shift_rest. Empty text gets
        // shift_empty, the same as text containing 无.
        return when {
            display.isEmpty() -> resources.getColor(R.color.shift_empty, null)
            display.contains("休") -> resources.getColor(R.color.shift_rest, null)
            display.contains("白") || display.contains("日") || display.contains("早") -> resources.getColor(R.color.shift_day, null)
            display.contains("夜") || display.contains("晚") -> resources.getColor(R.color.shift_night, null)
            display.contains("中") -> resources.getColor(R.color.shift_middle, null)
            display.contains("值") || display.contains("责") -> resources.getColor(R.color.shift_duty, null)
            display.contains("备") -> resources.getColor(R.color.shift_standby, null)
            display.contains("无") -> resources.getColor(R.color.shift_empty, null)
            else -> resources.getColor(R.color.shift_rest, null)
        }
    }

    // 星期名称数组
    companion object {
        /**
         * Index 0 is a blank placeholder, so the data's weekday values 1..7 index Monday through
         * Sunday directly.
         */
        private val weekdayNames = arrayOf("", "周一", "周二", "周三", "周四", "周五", "周六", "周日")

        /**
         * Key of the schedule JSON inside the shared preferences file read by loadScheduleData.
         */
        private const val DATA_KEY = "scheduleWidgetData"

        /**
         * onReceive matches these actions. The shown code sends them only as explicit intents to
         * Small or Medium.
         */
        private const val ACTION_REFRESH_WIDGET = "com.dalmevex.schedules.ACTION_REFRESH_WIDGET"
        private const val ACTION_UI_MODE_CHANGED = "com.dalmevex.schedules.ACTION_UI_MODE_CHANGED"
        private const val ACTION_DAILY_REFRESH = "com.dalmevex.schedules.ACTION_DAILY_REFRESH"

        // BroadcastReceiver实例
        private var uiModeReceiver: UiModeChangeReceiver? = null

        /**
         * UI模式变化接收器
         */
        class UiModeChangeReceiver : BroadcastReceiver() {
            /**
             * A single instance is kept in the companion's static field, so it lives as long as
             * the process. After a process restart the field is null again and the next onUpdate
             * registers a new one.
             */
            override fun onReceive(context: Context, intent: Intent) {
                // This broadcast arrives for any configuration change, not only a night-mode
                // switch, so while the widget follows the system, other changes such as rotation
                // also trigger a refresh.
                if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) {
                    // 检查当前是否为深色模式
                    val nightModeFlags = context.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK

                    // 获取应用内设置的显示模式 (0:跟随系统, 1:暗色模式, 2:浅色模式)
                    val sharedPref = context.getSharedPreferences("group.com.nurse.schedules.widget", Context.MODE_PRIVATE)
                    // Read on every change, so switching the in-app mode takes effect without
                    // re-registering. In modes 1 and 2 nothing is refreshed here.
                    val displayMode = sharedPref.getInt("widgetDisplayMode", 0)

                    // 只有在跟随系统模式时才处理系统UI模式变化
                    if (displayMode == 0) {
                        Log.d("ScheduleWidgetProvider", "系统UI模式发生变化，当前是${if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) "深色模式" else "浅色模式"}")

                        // 刷新所有小组件
                        val appWidgetManager = AppWidgetManager.getInstance(context)

                        // 刷新小号小组件
                        val smallIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Small::class.java))
                        if (smallIds.isNotEmpty()) {
                            // The receiver refreshes by sending an explicit broadcast to the
                            // provider class instead of updating the widgets itself. The
                            // ACTION_UI_MODE_CHANGED branch of onReceive then rebuilds the views
                            // with the matching subclass.
                            val refreshIntent = Intent(context, Small::class.java).apply {
                                action = ACTION_UI_MODE_CHANGED
                            }
                            context.sendBroadcast(refreshIntent)
                            Log.d("ScheduleWidgetProvider", "已发送刷新小号小组件的广播")
                        }

                        // 刷新中号小组件
                        val mediumIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Medium::class.java))
                        if (mediumIds.isNotEmpty()) {
                            val refreshIntent = Intent(context, Medium::class.java).apply {
                                action = ACTION_UI_MODE_CHANGED
                            }
                            context.sendBroadcast(refreshIntent)
                            Log.d("ScheduleWidgetProvider", "已发送刷新中号小组件的广播")
                        }
                    }
                }
            }
        }

        /**
         * 注册UI模式变化接收器
         */
        fun registerUiModeReceiver(context: Context) {
            // The null check means repeated onUpdate calls register only once per process.
            if (uiModeReceiver == null) {
                uiModeReceiver = UiModeChangeReceiver()
                val filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
                // Registered on the application context, because the context passed to a manifest
                // receiver's onReceive cannot register receivers, and so the registration is not
                // tied to one short-lived broadcast.
                context.applicationContext.registerReceiver(uiModeReceiver, filter)
                Log.d("ScheduleWidgetProvider", "已注册UI模式变化接收器")
            }
        }

        /**
         * 注销UI模式变化接收器
         */
        fun unregisterUiModeReceiver(context: Context) {
            // Does nothing when no receiver is held. The field is cleared only after a successful
            // unregister; after a failure the reference stays, and later registerUiModeReceiver
            // calls skip registering.
            uiModeReceiver?.let {
                try {
                    context.applicationContext.unregisterReceiver(it)
                    uiModeReceiver = null
                    Log.d("ScheduleWidgetProvider", "已注销UI模式变化接收器")
                } catch (e: Exception) {
                    Log.e("ScheduleWidgetProvider", "注销UI模式变化接收器失败", e)
                }
            }
        }
    }

    /**
     * 加载排班数据
     */
    fun loadScheduleData(context: Context): JSONObject {
        // As the builders read it, the data is an object with currentUser and a scheduleData array
        // whose entries carry month, day, weekday, shiftText and shiftColor.
        try {
            val sharedPref = context.getSharedPreferences("group.com.nurse.schedules.widget",
                Context.MODE_PRIVATE)
            val jsonString = sharedPref.getString(DATA_KEY, null)
            // Missing or empty data yields an empty object, which both builders render as the
            // no-data state.
            if (jsonString.isNullOrEmpty()) {
                return JSONObject()
            }
            // Malformed JSON throws here, is logged, and also yields an empty object, so callers
            // never receive an exception from this method.
            return JSONObject(jsonString)
        } catch (e: Exception) {
            Log.e("ScheduleWidgetProvider", "加载排班数据失败", e)
        }
        return JSONObject()
    }


    /**
     * 安排每日自动刷新
     */
    fun scheduleDailyRefresh(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The intent targets this.javaClass, so Small and Medium each own a separate alarm.
            // Because the PendingIntent is the same one, a later call replaces the pending alarm
            // for that class instead of adding a second one.
            val intent = Intent(context, this.javaClass).apply {
                action = ACTION_DAILY_REFRESH
            }
            val pendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            // 设置每天凌晨0:01触发
            val calendar = Calendar.getInstance()
            // The date moves forward first and then the time is fixed to 00:01:00.000. At 23:59 on
            // day D the alarm is two minutes away; at 00:00:30 on day D it is the next day's
            // 00:01, nearly 24 hours away.
            calendar.add(Calendar.DAY_OF_YEAR, 1) // 明天
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 1)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // 使用setExactAndAllowWhileIdle确保在Doze模式下也能触发
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )

            // The alarm fires once. The next one is set when ACTION_DAILY_REFRESH arrives or on
            // any later onUpdate.
            Log.d("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 设置了每日自动刷新闹钟，将在 ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(calendar.time)} 触发")
        } catch (e: Exception) {
            // A SecurityException, as thrown when exact alarms are not permitted, lands here too
            // and is only logged.
            Log.e("ScheduleWidgetProvider", "${this.javaClass.simpleName} - 设置每日自动刷新闹钟失败", e)
        }
    }


    /**
     * 小尺寸小组件实现
     */
    class Small : ScheduleWidgetProvider()

    /**
     * 中尺寸小组件实现
     */
    class Medium : ScheduleWidgetProvider()

    override fun onDisabled(context: Context) {
        /**
         * Called when the last widget of this provider class is removed.
         */
        super.onDisabled(context)
        // Both sizes share the receiver, so it is kept while widgets of the other size remain.
        val otherSize = if (this is Small) Medium::class.java else Small::class.java
        /**
         * Checks the other size's IDs; for a plain ScheduleWidgetProvider instance the other size
         * is Small.
         */
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, otherSize)).isEmpty()) {
            unregisterUiModeReceiver(context)
        }
    }

    fun toHexColorString(color: Int): String {
        // %08X prints the Int as eight unsigned hex digits, alpha included. For example,
        // 0xFF336699, which is negative as an Int, gives "#FF336699".
        return String.format("#%08X", color)
    }

    fun stripAlpha(color: Int): Int {
        // Color.rgb sets alpha to 0xFF, so the result is always opaque: 0x80FF0000 becomes
        // 0xFFFF0000, and 0x00336699 becomes 0xFF336699.
        return Color.rgb(
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }
}
