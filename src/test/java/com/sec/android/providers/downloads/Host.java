/*
 * The host's part in the tests, as a phone plays it: storage and network state, running the
 * services that were asked to start, and waiting, with a time limit, for a row to reach a state
 * while the main looper runs.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

final class Host {
    static final long TIME_LIMIT_MS = 20000;

    /** A test's phone: online before the test, and its services stopped after it. */
    static final class Phone extends ExternalResource {
        @Override
        protected void before() {
            online();
        }

        @Override
        protected void after() {
            stopServices();
        }
    }

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sStartId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with its SD card mounted and a connected network; this host has no media scanner. */
    static void online() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(true);
        shadowOf(app()).declareComponentUnbindable(new ComponentName("com.android.providers.media",
                "com.android.providers.media.MediaScannerService"));
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Installs an app that views files of that type, as an installer or a viewer would. */
    static void addViewer(String type) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromParts("file", "", null), type);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.ViewActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, viewer);
    }

    /**
     * The provider answers the next query for all rows in _id order, a service pass's, with no
     * cursor, as a provider that is going away does; every other call reaches it as before.
     */
    static void answerNextPassWithoutCursor() {
        ContentProvider provider = ShadowContentResolver.getProvider(Downloads.Impl.CONTENT_CDURI);
        AtomicBoolean answered = new AtomicBoolean();
        ShadowContentResolver.registerProviderInternal(Downloads.Impl.CONTENT_CDURI.getAuthority(),
                new ContentProvider() {
                    @Override
                    public boolean onCreate() {
                        return true;
                    }

                    @Override
                    public Cursor query(Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
                        if (projection == null && "_id".equals(sortOrder) && !answered.getAndSet(true)) {
                            return null;
                        }
                        return provider.query(uri, projection, selection, selectionArgs, sortOrder);
                    }

                    @Override
                    public String getType(Uri uri) {
                        return provider.getType(uri);
                    }

                    @Override
                    public Uri insert(Uri uri, ContentValues values) {
                        return provider.insert(uri, values);
                    }

                    @Override
                    public int delete(Uri uri, String selection, String[] selectionArgs) {
                        return provider.delete(uri, selection, selectionArgs);
                    }

                    @Override
                    public int update(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
                        return provider.update(uri, values, selection, selectionArgs);
                    }
                });
    }

    /** Writes the row's visibility again: a change that asks the services for another pass. */
    static void touch(Uri row) {
        ContentValues change = new ContentValues();
        change.put("visibility", 1);
        app().getContentResolver().update(row, change, null, null);
    }

    static Uri insert(ContentValues values) {
        return app().getContentResolver().insert(Downloads.Impl.CONTENT_CDURI, values);
    }

    static ContentValues request(String url) {
        ContentValues values = new ContentValues();
        values.put("uri", url);
        values.put("visibility", 1);
        return values;
    }

    /**
     * Runs every start request as the phone would: a service that stopped itself is destroyed,
     * and a request to a service not running creates it.
     */
    @SuppressWarnings("unchecked")
    static void runServices() {
        sServices.values().removeIf(controller -> {
            boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) {
                controller.destroy();
            }
            return stopped;
        });
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sServices.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                sServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++sStartId);
        }
    }

    /**
     * Stops every running service, as a reboot does, once the update passes asked for so far
     * have ended, so that none runs on into the next test.
     */
    static void stopServices() {
        awaitPasses();
        for (ServiceController<? extends Service> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
    }

    /**
     * Runs the host until no service of that class runs: it has stopped itself, and its update
     * thread, which sets the retry alarm after the stop, has ended.
     */
    static void awaitStopped(Class<? extends Service> service) {
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while (sServices.containsKey(service.getName()) || updating()) {
            if (System.currentTimeMillis() > deadline) {
                fail(service.getSimpleName() + " did not stop itself");
            }
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            pause();
        }
    }

    /** Runs the main looper until the services' update passes asked for so far have ended. */
    static void awaitPasses() {
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        shadowOf(Looper.getMainLooper()).idle();
        while (updating() && System.currentTimeMillis() < deadline) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether a service's update thread is running a pass. */
    private static boolean updating() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("Download Service"));
    }

    /** Takes the next alarm set and fires it, as time passing would; returns what it sends. */
    static Intent fireAlarm() throws Exception {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("no alarm set", alarm);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    static ContentValues row(Uri uri) {
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    /** Runs the host until the row meets the condition, and returns it; fails past the limit. */
    static ContentValues await(Uri uri, Predicate<ContentValues> condition) {
        return await(uri, condition, true);
    }

    /**
     * As await; with runHost false it only reads the row, taking no start request and running no
     * change observer, so no new update pass begins meanwhile.
     */
    static ContentValues await(Uri uri, Predicate<ContentValues> condition, boolean runHost) {
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        ContentValues values = null;
        while (System.currentTimeMillis() < deadline) {
            if (runHost) {
                shadowOf(Looper.getMainLooper()).idle();
                runServices();
            }
            values = row(uri);
            if (values != null && condition.test(values)) {
                return values;
            }
            pause();
        }
        fail("time limit passed; the row is " + values);
        return null;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Predicate<ContentValues> state(int... states) {
        return v -> {
            for (int s : states) {
                if (v.getAsInteger("state") == s) {
                    return true;
                }
            }
            return false;
        };
    }
}
