package and.dev.cell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The backend's heartbeat. doPolicyNow posts it and hands the reply to Policy.ProcessHeartBeat.
 * Each heartbeat also carries what was collected since the last one: the stats and data below,
 * the DATA_STORE_* stores, the general info log, the exception report, the touch points and the
 * trip reports. They are cleared once the server has answered and kept when the request fails.
 * As a Service it runs the actions that callers start with start(Context, String).
 */
public class ServerCommunication extends Service {

    static final String ACTION_RESET_MOVING = "and.dev.cell.ACTION_RESET_MOVING";
    static final String ACTION_CLEAR_TEMP_BULK_GPS = "and.dev.cell.ACTION_CLEAR_TEMP_BULK_GPS";
    /**
     * GPS data of a potential trip waits here and is dropped when the trip is a dud.
     */
    static final String DATA_STORE_TEMP_BULK_GPS = "and.dev.cell.DATA_STORE_TEMP_BULK_GPS";
    private static final String[] DATA_STORES = {"and.dev.cell.DATA_STORE_BULK_PHONE",
            "and.dev.cell.DATA_STORE_BULK_DATA", "and.dev.cell.DATA_STORE_CACHE_RESETS",
            "and.dev.cell.DATA_STORE_CACHE_SESSIONS", "and.dev.cell.DATA_STORE_CACHE_SESSIONS_DETAILS",
            DATA_STORE_TEMP_BULK_GPS};

    /**
     * The one backend setting: the system property and.dev.cell.backend, a base address with
     * scheme and no trailing slash (e.g. http://127.0.0.1:8765). When it is set, every host the app
     * names is replaced by it; when unset, each host keeps its own https address.
     */
    private static final String BACKEND = System.getProperty("and.dev.cell.backend");

    /**
     * One worker, so heartbeats never overlap and each request gets its own answer.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Counters are AtomicInteger, set values Integer and appended text StringBuilder. Guarded by
     * the class lock; a heartbeat takes the maps and leaves new empty ones.
     */
    private static Map<String, Object> stats = new HashMap<>();
    private static Map<String, Object> data = new HashMap<>();
    private static Map<String, String> incorrectBeacons = new HashMap<>();
    private static final Map<String, DataStore> dataStores = new HashMap<>();

    static String url(String host, String path) {
        return (BACKEND != null ? BACKEND : "https://" + host) + "/" + path;
    }

    /**
     * The S3 client of the transfers, with Cognito credentials from the identity pool (us-east-1).
     * With the backend setting, S3 (path-style: /bucket/key) and Cognito are asked at that address.
     */
    public static AmazonS3Client s3(Context context, String identityPool) {
        if (BACKEND == null) {
            return new AmazonS3Client(new CognitoCachingCredentialsProvider(context, identityPool, Regions.US_EAST_1));
        }
        AmazonCognitoIdentityClient cognito = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        cognito.setEndpoint(BACKEND);
        AmazonS3Client s3 = new AmazonS3Client(new CognitoCachingCredentialsProvider(context, null, identityPool, null, null, cognito, null));
        s3.setEndpoint(BACKEND);
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return s3;
    }

    public static void start(Context context, String action) {
        try {
            Intent intent = new Intent(context, ServerCommunication.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Returns at once; the heartbeat runs on the worker thread. Its end is the local broadcast
     * ACTION_POLICY_DONE, from Policy on an answer or from here with EXTRA_POLICY_ERROR on a
     * failed request.
     */
    public static void doPolicyNow(Context context) {
        try {
            CellService.policyLoops = 0;
            worker.execute(new Heartbeat(context.getApplicationContext()));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static synchronized void incrementStat(Context context, String key) {
        count(stats, key);
    }

    public static synchronized void appendStat(Context context, String key, String value) {
        append(stats, key, value);
    }

    public static synchronized void setData(Context context, String key, int value) {
        data.put(key, value);
    }

    public static synchronized void incrementData(Context context, String key) {
        count(data, key);
    }

    public static synchronized void appendData(Context context, String key, String value) {
        append(data, key, value);
    }

    /**
     * A company trigger that is not this phone's; each mac is reported once per heartbeat.
     */
    public static synchronized void sawIncorrectBeacon(Context context, String mac, String name) {
        incorrectBeacons.put(mac, name == null ? "" : name);
    }

    /**
     * Appends to the named DATA_STORE_* store, which is cleared first once it outgrows its cap.
     */
    public static void logDataStore(Context context, String store, String entry) {
        try {
            DataStore dataStore = getDataStore(context, store);
            if (dataStore.getSize() > cap(store)) {
                GeneralInfo.log(store + " is over its size cap");
                dataStore.clear();
            }
            dataStore.log(entry);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private static void count(Map<String, Object> map, String key) {
        AtomicInteger counter = (AtomicInteger) map.get(key);
        if (counter == null) {
            map.put(key, counter = new AtomicInteger());
        }
        counter.incrementAndGet();
    }

    private static void append(Map<String, Object> map, String key, String value) {
        StringBuilder text = (StringBuilder) map.get(key);
        if (text == null) {
            map.put(key, text = new StringBuilder());
        }
        text.append(value);
    }

    private static synchronized DataStore getDataStore(Context context, String store) {
        DataStore dataStore = dataStores.get(store);
        if (dataStore == null) {
            // The file is named after the store, e.g. DATA_STORE_BULK_PHONE.
            dataStore = new DataStore(context.getApplicationContext(), store.substring(store.lastIndexOf('.') + 1));
            dataStores.put(store, dataStore);
        }
        return dataStore;
    }

    private static long cap(String store) {
        switch (store) {
            case "and.dev.cell.DATA_STORE_BULK_PHONE":
                return Policy.clearBulkPhoneSize;
            case "and.dev.cell.DATA_STORE_BULK_DATA":
                return Policy.clearBulkDataSize;
            case "and.dev.cell.DATA_STORE_CACHE_RESETS":
            case "and.dev.cell.DATA_STORE_CACHE_SESSIONS":
                return Policy.clearCacheSessionsSize;
            case "and.dev.cell.DATA_STORE_CACHE_SESSIONS_DETAILS":
                return Policy.clearCacheSessionDetailsSize;
            default:
                return Policy.clearBulkGpsSize;
        }
    }

    /**
     * Puts back what a failed heartbeat took: counts add up, text goes in front of newer text, and
     * a newer set value wins.
     */
    private static synchronized void restore(Map<String, Object> into, Map<String, Object> old) {
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            Object now = into.get(entry.getKey());
            if (now == null) {
                into.put(entry.getKey(), entry.getValue());
            } else if (now instanceof AtomicInteger) {
                ((AtomicInteger) now).addAndGet(((AtomicInteger) entry.getValue()).get());
            } else if (now instanceof StringBuilder) {
                ((StringBuilder) now).insert(0, entry.getValue());
            }
        }
    }

    private static class Heartbeat extends HTTPConnectionCallback implements Runnable {

        private final Context context;
        private final List<DataStore> lockedStores = new ArrayList<>();
        private Map<String, Object> sentStats, sentData;
        private Map<String, String> sentBeacons;
        private String sentTrips = "";
        private String sentExceptions = "";

        Heartbeat(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // Like TruceTelephony.phoneNumberVerified: the server knows the phone only by number.
                if (Globals.phoneNumber.equals("")) {
                    GeneralInfo.log("no phone number yet... no policy request");
                    return;
                }

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                OutputStreamWriter out = new OutputStreamWriter(body);
                out.write("phone=" + PHPSafeEncoder.encode(Globals.phoneNumber)
                        + "&phone_unq=" + Policy.phoneUniqueId
                        + "&e164=" + PHPSafeEncoder.encode(Prefs.getString("Preferencepx", "e164", ""))
                        + "&version=" + BuildConfig.VERSION_NAME
                        + "&heartHash=" + PHPSafeEncoder.encode(Policy.heartHash));

                // DataStore's export gates hold back every upload, so nothing is cleared unsent.
                if (Prefs.getBoolean("registered", true) && !Prefs.getBoolean("metDataThreshold", false)) {
                    synchronized (ServerCommunication.class) {
                        sentStats = stats;
                        sentData = data;
                        sentBeacons = incorrectBeacons;
                        stats = new HashMap<>();
                        data = new HashMap<>();
                        incorrectBeacons = new HashMap<>();
                    }
                    writeMap(out, "stats", sentStats);
                    writeMap(out, "data", sentData);
                    writeMap(out, "incorrectBeacons", sentBeacons);

                    writeStore(out, "generalInfo", GeneralInfo.getDataStore(), Policy.clearGeneralInfoSize);
                    writeStore(out, "touchPoints", TouchPoints.getDataStore(), Policy.clearTouchPointsSize);
                    for (String store : DATA_STORES) {
                        boolean bulk = store.contains("BULK");
                        // Temporary GPS data goes only once the potential trip has become a trip.
                        if ((bulk && Policy.skipSendBulkData == 1)
                                || (store.equals(DATA_STORE_TEMP_BULK_GPS) && Globals.gpsTripState == Globals.GpsTripState.POTENTIAL_TRIP)) {
                            continue;
                        }
                        writeStore(out, store.substring(store.lastIndexOf('.') + 1), getDataStore(context, store), cap(store));
                    }

                    sentTrips = TripReport.getReport();
                    sentExceptions = ExceptionTracker.getExceptionReport();
                    out.write("&exceptions=" + PHPSafeEncoder.encode(sentExceptions)
                            + "&tripReport=" + PHPSafeEncoder.encode(sentTrips));
                }
                out.close();

                // On this thread, so the next queued heartbeat waits for this one.
                new HTTPConnection(url(CellService.connectionDomain, "heartbeat.php"), body.toString(), this)
                        .setUseCompression(Policy.allowCompressionZ == 1)
                        .run();
            } catch (Exception e) {
                onError(e);
            }
        }

        private void writeMap(OutputStreamWriter out, String name, Map<String, ?> map) throws Exception {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                out.write("&" + PHPSafeEncoder.encode(name + "[" + entry.getKey() + "]") + "="
                        + PHPSafeEncoder.encode(String.valueOf(entry.getValue())));
            }
        }

        /**
         * The store's text is already encoded, so it is copied as is. The store stays locked (new
         * entries wait in its queue) until the answer decides whether it is cleared.
         */
        private void writeStore(OutputStreamWriter out, String name, DataStore store, long cap) throws Exception {
            if (store == null) {
                return;
            }
            if (store.getSize() > cap) {
                GeneralInfo.log(name + " is over its size cap");
                store.clear();
            }
            if (Policy.verifyFilesAreEscaped) {
                store.checkEncoding();
            }
            store.lock(true);
            lockedStores.add(store);
            out.write("&" + name + "=");
            store.writeToOutputStreamWriter(out);
        }

        @Override
        void onResponse(String response) {
            try {
                Globals.needToDoPolicy = false;
                for (DataStore store : lockedStores) {
                    store.clear();
                    store.lock(false);
                }
                if (sentStats != null) {
                    // A log that gained newer exceptions is kept and goes again next time.
                    if (ExceptionTracker.getExceptionReport().equals(sentExceptions)) {
                        ExceptionTracker.clear();
                    }
                    // Only the sent records go; a trip that ended meanwhile stays for the next time.
                    String trips = TripReport.getReport();
                    if (!sentTrips.isEmpty() && trips.startsWith(sentTrips)) {
                        Prefs.put("tripReport", "completeTrips", trips.substring(sentTrips.length()));
                    }
                }
                if (Policy.ProcessHeartBeat(response)) {
                    Prefs.put("registered", true);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        @Override
        void onError(Exception e) {
            super.onError(e);
            try {
                GeneralInfo.log("policy request failed: " + e);
                // ConnectionChangeReceiver asks again once the network is back.
                Globals.needToDoPolicy = true;
                for (DataStore store : lockedStores) {
                    store.lock(false);
                }
                if (sentStats != null) {
                    restore(stats, sentStats);
                    restore(data, sentData);
                    synchronized (ServerCommunication.class) {
                        for (Map.Entry<String, String> beacon : sentBeacons.entrySet()) {
                            if (!incorrectBeacons.containsKey(beacon.getKey())) {
                                incorrectBeacons.put(beacon.getKey(), beacon.getValue());
                            }
                        }
                    }
                }
                Intent intent = new Intent("and.dev.cell.ACTION_POLICY_DONE");
                intent.putExtra("and.dev.cell.EXTRA_POLICY_ERROR", "network error");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception ee) {
                ExceptionTracker.log(ee);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent != null ? intent.getAction() : null;
            if (ACTION_RESET_MOVING.equals(action)) {
                // A new trip starts as not moving.
                Globals.moving = false;
            } else if (ACTION_CLEAR_TEMP_BULK_GPS.equals(action)) {
                getDataStore(this, DATA_STORE_TEMP_BULK_GPS).clear();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
