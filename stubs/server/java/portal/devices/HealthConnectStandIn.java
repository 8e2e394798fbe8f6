/*
 * Stand-in for the device's Health Connect service (the platform's "healthconnect" system service), which Robolectric
 * does not provide. It is test support, not part of the app: install() publishes it, and the app then reaches it
 * through the real androidx.health.connect client and the platform's HealthConnectManager, as on a phone with Android 14
 * or later. It holds the records that other apps on the phone wrote (add()) and answers the reads, change tokens and
 * changes that the app asks for; a record type whose read permission the app does not hold is refused, as the service
 * does.
 */
package portal.devices;

import android.content.AttributionSource;
import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthPermissions;
import android.health.connect.aidl.HealthConnectExceptionParcel;
import android.health.connect.aidl.IChangeLogsResponseCallback;
import android.health.connect.aidl.IGetChangeLogTokenCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.changelog.ChangeLogTokenRequest;
import android.health.connect.changelog.ChangeLogTokenResponse;
import android.health.connect.changelog.ChangeLogsRequest;
import android.health.connect.changelog.ChangeLogsResponse;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class HealthConnectStandIn extends IHealthConnectService.Default {
    private final Context context;
    /** The records in the order they were written; a change token is a position in this list. */
    private final List<Record> records = new ArrayList<>();
    /** The same records as stored, each with the id the service gave it. */
    private final List<RecordInternal<?>> stored = new ArrayList<>();

    private HealthConnectStandIn(Context context) {
        this.context = context;
    }

    /**
     * Publishes the service, with the Health Connect module version that offers reading in the background (SDK
     * extension 13 of Android 14). Call it before the app first asks for Health Connect.
     */
    public static HealthConnectStandIn install(Context context) {
        HealthConnectStandIn service = new HealthConnectStandIn(context);
        ShadowSystemProperties.override("build.version.extensions.u", "13");
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, service);
        return service;
    }

    /** A record written by another app on the phone (a scale, a blood-pressure cuff, a watch); it gets an id. */
    public synchronized void add(Record record) {
        records.add(record);
        stored.add(record.toRecordInternal().setUuid(UUID.randomUUID()).setLastModifiedTime(System.currentTimeMillis()));
    }

    @Override
    public void readRecords(AttributionSource source, ReadRecordsRequestParcel request, IReadRecordsResponseCallback callback)
            throws RemoteException {
        if (!canRead(request.getRecordType())) {
            callback.onError(securityError(request.getRecordType()));
            return;
        }
        List<RecordInternal<?>> found = new ArrayList<>();
        for (int i : since(0, Set.of(request.getRecordType()))) {
            long time = time(records.get(i));
            if (time >= request.getStartTime() && (request.getEndTime() <= 0 || time < request.getEndTime())) {
                found.add(stored.get(i));
            }
        }
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(found), -1));
    }

    @Override
    public void getChangeLogToken(AttributionSource source, ChangeLogTokenRequest request, IGetChangeLogTokenCallback callback)
            throws RemoteException {
        callback.onResult(new ChangeLogTokenResponse(token(request.getRecordTypesList(), size())));
    }

    @Override
    public void getChangeLogs(AttributionSource source, ChangeLogsRequest request, IChangeLogsResponseCallback callback)
            throws RemoteException {
        String[] token = request.getToken().split(":");
        Set<Integer> types = new HashSet<>();
        for (String type : token[0].split(",")) types.add(Integer.parseInt(type));
        for (int type : types) {
            if (!canRead(type)) {
                callback.onError(securityError(type));
                return;
            }
        }
        List<RecordInternal<?>> upserted = new ArrayList<>();
        for (int i : since(Integer.parseInt(token[1]), types)) upserted.add(stored.get(i));
        callback.onResult(new ChangeLogsResponse(new RecordsParcel(upserted), List.of(), token(types, size()), false));
    }

    private synchronized int size() {
        return records.size();
    }

    /** The positions of the records of [types] written from [position] on. */
    private synchronized List<Integer> since(int position, Set<Integer> types) {
        List<Integer> found = new ArrayList<>();
        for (int i = position; i < records.size(); i++) {
            if (types.contains(records.get(i).getRecordType())) found.add(i);
        }
        return found;
    }

    private static String token(Collection<Integer> types, int position) {
        StringBuilder text = new StringBuilder();
        for (int type : types) text.append(text.length() == 0 ? "" : ",").append(type);
        return text + ":" + position;
    }

    private static long time(Record record) {
        return record instanceof InstantRecord ? ((InstantRecord) record).getTime().toEpochMilli()
                : ((IntervalRecord) record).getStartTime().toEpochMilli();
    }

    private boolean canRead(int recordType) {
        String permission = HealthPermissions.getHealthReadPermission(
                RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(recordType));
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static HealthConnectExceptionParcel securityError(int recordType) {
        return new HealthConnectExceptionParcel(new HealthConnectException(HealthConnectException.ERROR_SECURITY,
                "Caller doesn't have permission to read record type " + recordType));
    }
}
