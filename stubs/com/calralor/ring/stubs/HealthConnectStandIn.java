/*
 * Stand-in for Health Connect, the platform service "healthconnect" that Robolectric lacks. It keeps
 * records in memory for the running application and answers the calls that connect-client makes
 * for the app's jobs: insert, read by record type and time range, aggregate, and aggregate by
 * period over local days (steps, distance and active calories). As on a phone, records keep the
 * package of the app that wrote them, and the route of another app's exercise session is withheld
 * until the user consents to that session (see Phone).
 */
package com.calralor.ring.stubs;

import android.app.Application;
import android.health.connect.AggregateRecordsGroupedByPeriodResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = HealthConnectManager.class, isInAndroidSdk = false)
public class HealthConnectStandIn {

    private static Application owner;
    private static final List<Record> store = new ArrayList<>();

    /** Registers the service, so that connect-client finds Health Connect available. */
    public static void install() {
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
            new IHealthConnectService.Default());
    }

    /** The records of the running application (a new one starts with none). */
    public static synchronized List<Record> records() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            store.clear();
        }
        return store;
    }

    /** Keeps a record as written by the given package, with a new id. */
    static synchronized Record save(Record r, String packageName) {
        Record saved = r.toRecordInternal().setUuid(UUID.randomUUID()).setPackageName(packageName)
            .toExternalRecord();
        records().add(saved);
        return saved;
    }

    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        List<Record> saved = new ArrayList<>();
        // Records are stored without the write-permission check that the real service makes, so a
        // write succeeds whatever the app was granted.
        for (Record r : records) saved.add(save(r, RuntimeEnvironment.getApplication().getPackageName()));
        executor.execute(() -> callback.onResult(new InsertRecordsResponse(saved)));
    }

    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        // Only filter requests work here. A request by record ids, which the real service accepts,
        // fails on this cast, and any data-origin filter in the request is ignored rather than
        // applied.
        Instant[] range = bounds(((ReadRecordsRequestUsingFilters<T>) request).getTimeRangeFilter());
        List<T> out = new ArrayList<>();
        synchronized (HealthConnectStandIn.class) {
            for (Record r : records()) {
                // No read-permission check is made, whereas the real service refuses record types
                // the app may not read.
                if (request.getRecordType().isInstance(r) && overlap(r, range[0], range[1]) > 0) {
                    out.add(request.getRecordType().cast(withoutForeignRoute(r)));
                }
            }
        }
        // Every match comes back in one response with no next page, whereas the real service stops
        // at the request's page size and gives a token for the rest.
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(out, -1)));
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        // The request's data-origin filter is ignored here too, so every app's records are
        // counted.
        Instant[] range = bounds(request.getTimeRangeFilter());
        AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(sums(request, range[0], range[1]));
        executor.execute(() -> callback.onResult(response));
    }

    @Implementation
    protected <T> void aggregateGroupByPeriod(AggregateRecordsRequest<T> request, Period period, Executor executor,
            OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException> callback) {
        LocalTimeRangeFilter f = (LocalTimeRangeFilter) request.getTimeRangeFilter();
        List<AggregateRecordsGroupedByPeriodResponse<T>> out = new ArrayList<>();
        for (LocalDateTime start = f.getStartTime(); start.isBefore(f.getEndTime()); start = start.plus(period)) {
            LocalDateTime end = start.plus(period).isAfter(f.getEndTime()) ? f.getEndTime() : start.plus(period);
            out.add(new AggregateRecordsGroupedByPeriodResponse<>(start, end,
                sums(request, local(start), local(end))));
        }
        executor.execute(() -> callback.onResult(out));
    }

    /** Sums each metric over the records it applies to, each in proportion to its time inside the range. */
    private static synchronized Map<Integer, AggregateResult<?>> sums(AggregateRecordsRequest<?> request,
            Instant from, Instant to) {
        Map<Integer, AggregateResult<?>> out = new HashMap<>();
        for (AggregationType<?> type : request.getAggregationTypes()) {
            double sum = 0;
            Set<String> origins = new LinkedHashSet<>();
            for (Record r : records()) {
                double value;
                // Only these three totals are computed; any other aggregation type gets no entry,
                // though the real service supports many more.
                if (type == StepsRecord.STEPS_COUNT_TOTAL && r instanceof StepsRecord s) value = s.getCount();
                else if (type == DistanceRecord.DISTANCE_TOTAL && r instanceof DistanceRecord d) value = d.getDistance().getInMeters();
                else if (type == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL && r instanceof ActiveCaloriesBurnedRecord c) value = c.getEnergy().getInCalories();
                else continue;
                IntervalRecord i = (IntervalRecord) r;
                long inside = overlap(r, from, to);
                if (inside <= 0) continue;
                sum += value * inside / Math.max(1, i.getEndTime().toEpochMilli() - i.getStartTime().toEpochMilli());
                origins.add(r.getMetadata().getDataOrigin().getPackageName());
            }
            if (origins.isEmpty()) continue;
            Object total = type == StepsRecord.STEPS_COUNT_TOTAL ? (Object) Math.round(sum)
                : type == DistanceRecord.DISTANCE_TOTAL ? Length.fromMeters(sum) : Energy.fromCalories(sum);
            out.put(type.getAggregationTypeIdentifier(),
                new AggregateResult<>(total).setDataOrigins(new ArrayList<>(origins)));
        }
        return out;
    }

    /** Milliseconds of the record inside [from, to); an instant record counts 1 when inside. */
    private static long overlap(Record r, Instant from, Instant to) {
        if (r instanceof InstantRecord i) {
            return !i.getTime().isBefore(from) && i.getTime().isBefore(to) ? 1 : 0;
        }
        IntervalRecord i = (IntervalRecord) r;
        Instant start = i.getStartTime().isAfter(from) ? i.getStartTime() : from;
        Instant end = i.getEndTime().isBefore(to) ? i.getEndTime() : to;
        return end.toEpochMilli() - start.toEpochMilli();
    }

    private static Instant[] bounds(TimeRangeFilter f) {
        if (f instanceof LocalTimeRangeFilter l) return new Instant[] {local(l.getStartTime()), local(l.getEndTime())};
        TimeInstantRangeFilter t = (TimeInstantRangeFilter) f;
        return new Instant[] {t.getStartTime(), t.getEndTime()};
    }

    private static Instant local(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant();
    }

    /** Another app's session is read with its route withheld until the user consents to it. */
    private static Record withoutForeignRoute(Record r) {
        if (!(r instanceof ExerciseSessionRecord s) || s.getRoute() == null
                || s.getMetadata().getDataOrigin().getPackageName().equals(owner.getPackageName())) {
            return r;
        }
        return new ExerciseSessionRecord.Builder(s.getMetadata(), s.getStartTime(), s.getEndTime(), s.getExerciseType())
            .setStartZoneOffset(s.getStartZoneOffset()).setEndZoneOffset(s.getEndZoneOffset())
            .setTitle(s.getTitle()).setHasRoute(true).build();
    }
}
