/*
 * Bridges Health Connect to a Capacitor web layer. Each plugin method first checks that the SDK is
 * usable, then either launches a system screen or runs Health Connect calls on a shared IO
 * coroutine scope, and resolves the PluginCall with JSObject or JSArray results. Permission and
 * route requests go through startActivityForResult, and the named activity callbacks finish the
 * same call once the system screen returns. Permission sets come from the companion's record-type
 * lists, so status reports and permission requests stay in step. Reads turn records and aggregates
 * into plain numbers, epoch milliseconds and local-day strings, while writes turn ring samples
 * into heart-rate and oxygen-saturation records.
 */
package com.calralor.ring

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Percentage
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * Health Connect, native.
 *
 * Surface:
 *   status            → { availability, granted, read, write, background }
 *   askPermissions    → opens the system dialog
 *   openSettings      → HC manage-permissions screen
 *   openStore         → opens the HC app on the relevant store
 *   readDays          → per-day steps + distance + active-calories aggregate
 *   readSessions      → { workouts: ExerciseSessionRecord[],
 *                         sleep: SleepSessionRecord[] }
 *   readRoute         → launch the route consent flow for a
 *                         specific session, return mapped GPS samples
 *   writeVitals       → bulk insert of HR + SpO₂ samples
 *
 * `READ_HEALTH_DATA_IN_BACKGROUND` is requested through the system
 * PermissionController like any other permission.
 */
@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later calls can still
     * launch. Dispatchers.IO keeps Health Connect's suspending calls off the main thread. Failures
     * inside the launched blocks are caught by runCatching and turned into call.reject.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns null unless the SDK reports SDK_AVAILABLE, so every caller checks for null and
     * rejects, or reports an unavailable status, before touching the client.
     */
    private fun client(): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE)
            HealthConnectClient.getOrCreate(context) else null

    /**
     * Maps the SDK status to a string for JavaScript. Any status other than the two named ones,
     * including SDK_UNAVAILABLE, becomes "unavailable".
     */
    private fun availability(): String =
        when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> "available"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update-required"
            else -> "unavailable"
        }

    @PluginMethod
    fun status(call: PluginCall) {
        val c = client()
        // When the SDK is not usable, status still resolves instead of rejecting. It returns an
        // empty granted list with every flag false, so the web side can read the availability
        // string and decide whether to offer openStore.
        if (c == null) {
            call.resolve(JSObject().apply {
                put("availability", availability())
                put("granted", JSArray())
                put("read", false)
                put("write", false)
                put("background", false)
            })
            return
        }
        scope.launch {
            runCatching {
                // getGrantedPermissions is a suspending call, which is why this step runs inside
                // the scope; resolve is then called from the IO thread.
                val granted = c.permissionController.getGrantedPermissions()
                call.resolve(statusObject(granted))
            }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
        }
    }

    /**
     * Shared by status and permissionsResult, so both report the same shape. "read" and "write"
     * are true only when every permission in the matching set is granted. A partial grant, such as
     * steps but not sleep, gives false, while the granted array still lists each permission string
     * that was granted.
     */
    private fun statusObject(granted: Set<String>) = JSObject().apply {
        put("availability", availability())
        put("granted", JSArray(granted.toList()))
        put("read", granted.containsAll(readPermissions()))
        put("write", granted.containsAll(writePermissions()))
        put("background", granted.contains(BACKGROUND))
    }

    @PluginMethod
    fun askPermissions(call: PluginCall) {
        if (client() == null) { call.reject("Health Connect is not available on this phone"); return }
        // Read permissions are always requested; write and background are added only when the call
        // passes true for them. For example, {write: true} asks for five read and two write
        // permissions, seven strings in all. Because ask is a set, repeated entries collapse into
        // one.
        val ask = readPermissions().toMutableSet()
        if (call.getBoolean("write", false) == true) ask += writePermissions()
        if (call.getBoolean("background", false) == true) ask += BACKGROUND
        val contract = PermissionController.createRequestPermissionResultContract()
        // Capacitor keeps the call and hands it to the callback by name, so this string must match
        // the permissionsResult method name.
        startActivityForResult(call, contract.createIntent(context, ask), "permissionsResult")
    }

    @ActivityCallback
    private fun permissionsResult(call: PluginCall?, result: ActivityResult) {
        // The result code and data are not inspected. Instead the granted set is read again from
        // Health Connect, so the response reflects the actual state even when the user dismissed
        // the dialog.
        if (call == null) return
        // SDK availability is checked again here because the state is read anew after the activity
        // returns.
        val c = client() ?: run { call.reject("Health Connect is not available"); return }
        scope.launch {
            runCatching {
                call.resolve(statusObject(c.permissionController.getGrantedPermissions()))
            }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
        }
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        runCatching {
            // The call resolves as soon as the settings screen is started and does not wait for
            // the user to come back. If no activity handles the action, startActivity throws and
            // the call is rejected.
            val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
    }

    @PluginMethod
    fun openStore(call: PluginCall) {
        runCatching {
            // As with openSettings, resolution happens right after launch, and a URI that no
            // installed app handles makes startActivity throw, which rejects the call.
            val uri = Uri.parse(
                "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("overlay", true)
                    .putExtra("callerId", context.packageName)
            )
            call.resolve()
        }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
    }

    /** Last N days, day-by-day. Local days, not sliding 24h windows. */
    @PluginMethod
    fun readDays(call: PluginCall) {
        val c = client() ?: run { call.reject("Health Connect is not available"); return }
        // A missing days value defaults to 7, and any value is clamped to 1..30, so 0 becomes 1
        // and 90 becomes 30.
        val days = (call.getInt("days") ?: 7).coerceIn(1, 30)
        scope.launch {
            runCatching {
                val today = LocalDate.now()
                // With days = 3 and today D, start is midnight of D−2 and end is midnight of D+1,
                // which covers three whole local days including the rest of today. LocalDateTime
                // bounds make the filter use local time, so one-day slices follow the device's
                // calendar days.
                val start = LocalDateTime.of(today.minusDays((days - 1).toLong()), LocalTime.MIDNIGHT)
                val end = LocalDateTime.of(today.plusDays(1), LocalTime.MIDNIGHT)

                val groups = c.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(
                            StepsRecord.COUNT_TOTAL,
                            DistanceRecord.DISTANCE_TOTAL,
                            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                        ),
                        timeRangeFilter = TimeRangeFilter.between(start, end),
                        timeRangeSlicer = Period.ofDays(1),
                    )
                )

                val rows = JSArray()
                for (g in groups) {
                    rows.put(JSObject().apply {
                        // g.startTime is a LocalDateTime here, so the day key is the bucket's
                        // local date in ISO form.
                        put("day", g.startTime.toLocalDate().format(DAY))
                        // Missing metrics become zero instead of null, so every row carries all
                        // three numbers. Distance is rounded to whole meters and energy to whole
                        // kilocalories; for example, 1234.6 m becomes 1235.
                        put("steps", g.result[StepsRecord.COUNT_TOTAL] ?: 0L)
                        put("meters", Math.round(g.result[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0))
                        put("kcal", Math.round(g.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories?.toDouble() ?: 0.0))
                    })
                }
                call.resolve(JSObject().apply { put("days", rows) })
            }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
        }
    }

    /** Workouts + sleep in the given recent window. */
    @PluginMethod
    fun readSessions(call: PluginCall) {
        val c = client() ?: run { call.reject("Health Connect is not available"); return }
        val days = (call.getInt("days") ?: 7).coerceIn(1, 30)
        scope.launch {
            runCatching {
                // Unlike readDays, this window ends at the current instant rather than the next
                // midnight. Its start is converted to an Instant with the system zone, so days = 1
                // means from local midnight today until now.
                val end = Instant.now()
                val start = LocalDateTime.of(LocalDate.now().minusDays((days - 1).toLong()), LocalTime.MIDNIGHT)
                    .atZone(ZoneId.systemDefault()).toInstant()
                val range = TimeRangeFilter.between(start, end)

                val workouts = JSArray()
                val exerciseSessions = c.readRecords(
                    ReadRecordsRequest(
                        recordType = ExerciseSessionRecord::class,
                        timeRangeFilter = range,
                    )
                ).records
                // Only the last 60 sessions, in the order the response returns them, are sent
                // back.
                for (s in exerciseSessions.takeLast(60)) {
                    workouts.put(JSObject().apply {
                        put("id", s.metadata.id)
                        put("kind", kindName(s.exerciseType))
                        put("start", s.startTime.toEpochMilli())
                        put("end", s.endTime.toEpochMilli())
                        put("title", s.title ?: "")
                        put("app", s.metadata.dataOrigin.packageName)
                        // A route that is already readable is embedded as points. "consent" tells
                        // the web side to call readRoute with this session's id to bring up the
                        // per-session dialog. Any other result maps to "none".
                        when (val r = s.exerciseRouteResult) {
                            is ExerciseRouteResult.Data ->
                                put("route", "data").also { put("points", routePoints(r.exerciseRoute)) }
                            is ExerciseRouteResult.ConsentRequired ->
                                put("route", "consent")
                            else -> put("route", "none")
                        }
                        // Per-session aggregate, wrapped per workout — one failed
                        // aggregation must not discard every workout in the window.
                        runCatching {
                            // Aggregates over the session's own start and end with no data-origin
                            // filter, so the totals cover every matching record in that span, not
                            // only those from the session's app.
                            val agg = c.aggregate(
                                AggregateRequest(
                                    metrics = setOf(
                                        StepsRecord.COUNT_TOTAL,
                                        DistanceRecord.DISTANCE_TOTAL,
                                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                                    ),
                                    timeRangeFilter = TimeRangeFilter.between(s.startTime, s.endTime),
                                )
                            )
                            put("steps", agg[StepsRecord.COUNT_TOTAL] ?: 0L)
                            put("meters", Math.round(agg[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0))
                            put("kcal", Math.round(agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories?.toDouble() ?: 0.0))
                        }.onFailure {
                            // On failure the workout is still listed, with zeros, so the object
                            // shape matches the success case.
                            put("steps", 0); put("meters", 0); put("kcal", 0)
                        }
                    })
                }

                val sleep = JSArray()
                // Sleep uses the same range and the same cap of 60, but carries only identity,
                // timing and source app.
                for (s in c.readRecords(ReadRecordsRequest(SleepSessionRecord::class, range)).records.takeLast(60)) {
                    sleep.put(JSObject().apply {
                        put("id", s.metadata.id)
                        put("start", s.startTime.toEpochMilli())
                        put("end", s.endTime.toEpochMilli())
                        put("app", s.metadata.dataOrigin.packageName)
                    })
                }

                // An exception from either readRecords call reaches the outer runCatching and
                // rejects the whole call, unlike a failure in one workout's aggregate.
                call.resolve(JSObject().apply {
                    put("workouts", workouts)
                    put("sleep", sleep)
                })
            }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
        }
    }

    /**
     * Converts each route location to {lat, lng, t, acc} and serves both embedded routes and
     * readRoute results. When horizontal accuracy is absent, acc is 999.0 rather than null, so the
     * field is always a number.
     */
    private fun routePoints(route: ExerciseRoute): JSArray {
        val points = JSArray()
        for (loc in route.route) {
            points.put(JSObject().apply {
                put("lat", loc.latitude)
                put("lng", loc.longitude)
                put("t", loc.time.toEpochMilli())
                put("acc", loc.horizontalAccuracy?.inMeters ?: 999.0)
            })
        }
        return points
    }

    /**
     * Route detail is gated by a separate consent. We launch the
     * standard ExerciseRouteRequestContract, which surfaces Health
     * Connect's own dialog asking the user to grant access to the
     * specific session.
     */
    @PluginMethod
    fun readRoute(call: PluginCall) {
        if (client() == null) {
            call.reject("Health Connect is not available on this phone")
            return
        }
        // The id is the "id" field that readSessions returns, which is the record's metadata id.
        val id = call.getString("id")
        if (id.isNullOrEmpty()) { call.reject("A session id is needed"); return }
        runCatching {
            // Errors while building or starting the intent reject at once; otherwise routeResult
            // finishes the call.
            startActivityForResult(
                call, ExerciseRouteRequestContract().createIntent(context, id), "routeResult"
            )
        }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
    }

    @ActivityCallback
    private fun routeResult(call: PluginCall?, result: ActivityResult) {
        // This callback resolves in every path and never rejects. A denial gives granted false
        // with empty points, and a parse error also adds an "error" message.
        if (call == null) return
        val out = JSObject()
        runCatching {
            // A null route means no route came back, which is reported as not granted.
            val route = ExerciseRouteRequestContract().parseResult(result.resultCode, result.data)
            out.put("granted", route != null)
            out.put("points", if (route != null) routePoints(route) else JSArray())
        }.onFailure { out.put("granted", false); out.put("points", JSArray()); out.put("error", it.message ?: "failed") }
        call.resolve(out)
    }

    /**
     * Bulk-insert HR + SpO₂ readings synced from the ring. Out-of-range
     * readings are skipped.
     */
    @PluginMethod
    fun writeVitals(call: PluginCall) {
        val c = client() ?: run { call.reject("Health Connect is not available"); return }
        // Missing arrays are treated as empty, so a call with neither one writes nothing and
        // resolves with written 0.
        val hr = call.getArray("hr") ?: JSArray()
        val spo2 = call.getArray("spo2") ?: JSArray()
        scope.launch {
            runCatching {
                // One Device and Metadata pair is shared by every record in the batch, marking
                // each record as auto-recorded from a ring-type device.
                val device = Device(type = Device.TYPE_RING, manufacturer = "Acme Wearables", model = "Acme Model A")
                val metadata = Metadata.autoRecorded(device)
                val records = ArrayList<Record>()

                for (i in 0 until hr.length()) {
                    val s = hr.getJSONObject(i)
                    // Each entry needs "at" in epoch milliseconds. A missing or non-numeric field
                    // throws here, which rejects the whole batch before anything is inserted.
                    val instant = Instant.ofEpochMilli(s.getLong("at"))
                    val bpm = s.getLong("bpm")
                    // The range is inclusive: 30 and 220 are written, while 29 and 221 are skipped
                    // silently and not counted.
                    if (bpm !in 30L..220L) continue
                    // The offset is taken for each sample's own instant, so readings on either
                    // side of a daylight-saving change get their own offsets.
                    val offset = ZoneId.systemDefault().rules.getOffset(instant)
                    // Each reading becomes its own record that spans one second and holds a single
                    // sample.
                    records.add(
                        HeartRateRecord(
                            startTime = instant,
                            startZoneOffset = offset,
                            endTime = instant.plusSeconds(1),
                            endZoneOffset = offset,
                            samples = listOf(HeartRateRecord.Sample(time = instant, beatsPerMinute = bpm)),
                            metadata = metadata,
                        )
                    )
                }
                for (i in 0 until spo2.length()) {
                    val s = spo2.getJSONObject(i)
                    val instant = Instant.ofEpochMilli(s.getLong("at"))
                    val pct = s.getDouble("pct")
                    // The range is inclusive, so 69.9 is skipped and 100.0 is kept.
                    if (pct < 70.0 || pct > 100.0) continue
                    val offset = ZoneId.systemDefault().rules.getOffset(instant)
                    records.add(
                        OxygenSaturationRecord(
                            time = instant,
                            zoneOffset = offset,
                            percentage = Percentage(pct),
                            metadata = metadata,
                        )
                    )
                }
                // All records go in a single insertRecords call, so any failure rejects the call
                // without reporting a count. written counts only the readings that passed the
                // range checks.
                if (records.isNotEmpty()) c.insertRecords(records)
                call.resolve(JSObject().apply { put("written", records.size) })
            }.onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
        }
    }

    companion object {
        // System permission for reading health data in the background.
        const val BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

        /**
         * These sets drive both the permissions that are requested and the read/write flags in
         * status, so adding a record type here changes both.
         */
        private val READ_TYPES: Set<KClass<out Record>> = setOf(
            StepsRecord::class,
            DistanceRecord::class,
            ActiveCaloriesBurnedRecord::class,
            ExerciseSessionRecord::class,
            SleepSessionRecord::class,
        )

        private val WRITE_TYPES: Set<KClass<out Record>> = setOf(
            HeartRateRecord::class,
            OxygenSaturationRecord::class,
        )

        /**
         * Each function maps record classes to Health Connect permission strings, giving five read
         * permissions and two write permissions.
         */
        fun readPermissions(): Set<String> = READ_TYPES.map { HealthPermission.getReadPermission(it) }.toSet()
        fun writePermissions(): Set<String> = WRITE_TYPES.map { HealthPermission.getWritePermission(it) }.toSet()

        /**
         * Formats days as zero-padded year-month-day strings, which is the key format readDays
         * returns.
         */
        private val DAY = DateTimeFormatter.ISO_LOCAL_DATE

        /**
         * Collapses Health Connect exercise-type ints into coarse labels for the web layer.
         * Several types share a label: weightlifting, strength training, calisthenics and
         * high-intensity intervals all become "Strength". Any unlisted type becomes "Other".
         */
        fun kindName(type: Int): String = when (type) {
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Walk"
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "Run"
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "Cycle"
            ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "Strength"
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
            ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS -> "Strength"
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "Hike"
            ExerciseSessionRecord.EXERCISE_TYPE_YOGA,
            ExerciseSessionRecord.EXERCISE_TYPE_PILATES,
            ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING -> "Yoga"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "Swim"
            ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "Strength"
            else -> "Other"
        }
    }
}
