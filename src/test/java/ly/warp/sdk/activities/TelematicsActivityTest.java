/*
 * Drives TelematicsActivity under Robolectric and checks what follows each user or device event:
 * its screen, its permission requests, its sensor and location registrations and its saved file.
 * Every test first gives the shadow sensor manager an accelerometer and marks external storage
 * mounted. It then opens the activity with a chosen set of granted permissions. Time moves only
 * through idle, which runs the main looper and advances the clock read by both the once-per-second
 * sampling and the GPS fix timestamps. The static helpers accelerate, fix, idle and
 * collectSnackbars are shared with TelematicsExample.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TelematicsActivityTest {

    /**
     * The activity requests this with code 4001 when it opens, and asks for STORAGE with code 4000
     * when a trip stops without it.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<TelematicsActivity> controller;
    private TelematicsActivity activity;
    /**
     * These are the same application services the activity uses, so the shadows below see the
     * listeners it registers.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void device() {
        // accelerate looks this sensor up through getDefaultSensor, and the start-trip tests
        // expect the activity to hold a listener on it.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Mounted storage lets the save on stop succeed;
        // stopTripAsksForStorageAndHandlesItsAnswers switches it to unmounted to reach the error
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void opensTripScreen() {
        open();
        assertTrue(activity.getBaseContext() instanceof ViewPumpContextWrapper);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("0.0 km/h", text(R.id.tv_velocity));
        assertEquals("0.0 km/h", text(R.id.tv_avg));
        assertEquals("Start trip", text(R.id.tv_trip_button));
    }

    @Test
    public void asksForLocationAndReportsDenial() {
        open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4001, request.requestCode);
        assertEquals(LOCATION, request.requestedPermissions[0]);
        // Calls the result callback directly, as the system would after the user denies, and
        // afterwards no location listener may be registered.
        answer(4001, LOCATION, PackageManager.PERMISSION_DENIED);
        assertTrue(snackbars().contains("Location Permission Denied"));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.pause().resume(); // as the dialog does
        // The request object is unchanged, so resuming after a denial does not ask again.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestsGpsUpdatesWhenLocationGranted() {
        open(LOCATION);
        // The activity itself is the listener registered for GPS updates.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
    }

    @Test
    public void startTripRegistersSensorAndSamplesEachSecond() {
        open(LOCATION);
        tap(R.id.ll_activate_button);
        // The activity is also the sensor listener, registered only once the trip starts.
        assertTrue(shadowOf(sensorManager).hasListener(activity));
        assertTrue(snackbars().contains("Sensor Registered"));
        assertEquals("Stop trip", text(R.id.tv_trip_button));
        assertEquals("0", text(R.id.tv_records));
        // Each idle second lets one sampling tick run, so the record count goes 0, 1, 2.
        idle(1000);
        assertEquals("1", text(R.id.tv_records));
        idle(1000);
        assertEquals("2", text(R.id.tv_records));
    }

    @Test
    public void accelerometerReadingsShowValuesAndSpeed() throws InterruptedException {
        open(LOCATION);
        tap(R.id.ll_activate_button);
        accelerate(0, 0, 0);
        assertEquals("[0.0, 0.0, 0.0]", text(R.id.tv_sensor_data));
        assertEquals("0.0 km/h", text(R.id.tv_velocity));
        // The filter takes a fifth of the jump: 20 m/s in one interval, above the stop threshold.
        accelerate(100, 0, 0);
        assertEquals("[100.0, 0.0, 0.0]", text(R.id.tv_sensor_data));
        // 20 m/s times 3.6 gives 72.0 km/h.
        assertEquals("72.0 km/h", text(R.id.tv_velocity));
    }

    @Test
    public void stopTripResetsAndSavesSamples() throws Exception {
        open(LOCATION, STORAGE);
        tap(R.id.ll_activate_button);
        // Two seconds of sampling give two records, and the saved JSON array must hold both.
        idle(1000);
        idle(1000);
        // The second tap stops the trip: it unregisters the sensor, resets both speeds and, with
        // storage already granted, writes the file at once.
        tap(R.id.ll_activate_button);
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        assertEquals("0.0 km/h", text(R.id.tv_velocity));
        assertEquals("0.0 km/h", text(R.id.tv_avg));
        assertEquals("Start trip", text(R.id.tv_trip_button));
        assertEquals(2, savedSamples().length());
        assertTrue(snackbars().contains("Success saving data to file"));
    }

    @Test
    public void stopTripAsksForStorageAndHandlesItsAnswers() throws Exception {
        open(LOCATION);
        tap(R.id.ll_activate_button);
        idle(1000);
        tap(R.id.ll_activate_button);
        // Without storage permission the stop asks with code 4000 and writes nothing until an
        // answer arrives.
        assertEquals(4000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(savedFile().exists());
        answer(4000, STORAGE, PackageManager.PERMISSION_DENIED);
        assertTrue(snackbars().contains("Storage Permission Denied"));
        // A grant writes the single sample taken during the trip's one second.
        answer(4000, STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, savedSamples().length());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The same grant with storage unmounted reports the error instead of writing.
        answer(4000, STORAGE, PackageManager.PERMISSION_GRANTED);
        assertTrue(snackbars().contains("External storage is not accessible"));
    }

    @Test
    public void closeFinishes() {
        open(LOCATION);
        tap(R.id.iv_telematics_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsAndResumeRestartsSensorSamplingAndLocation() {
        open(LOCATION, STORAGE);
        tap(R.id.ll_activate_button);
        idle(1000);
        // Pausing must drop both the sensor and GPS listeners and halt sampling, so three idle
        // seconds leave the count at 1.
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        idle(3000);
        assertEquals("1", text(R.id.tv_records));
        // Resume restarts sensor, location and sampling without a tap, and the trip is still
        // running.
        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(activity));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
        idle(1000);
        assertEquals("2", text(R.id.tv_records));
        assertEquals("Stop trip", text(R.id.tv_trip_button));
    }

    @Test
    public void gpsSpeedIsMeasuredFromPreviousFix() {
        open(LOCATION);
        // idle moves the clock that fix stamps into each Location, so these two fixes lie 5 s
        // apart.
        fix(52.0000, 4.0000);
        idle(5000);
        fix(52.0010, 4.0000);
        idle(5000);
        // 0.001 degrees of latitude is about 111 m; over 5 s that is about 22 m/s, about 80 km/h.
        assertEquals("80.0 km/h", text(R.id.tv_avg));
    }

    /**
     * Grants must be in place before setup, which runs the activity through create, start and
     * resume. With no arguments nothing is granted.
     */
    private void open(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(TelematicsActivity.class).setup();
        activity = controller.get();
    }

    /**
     * performClick runs the view's click listener synchronously, with no touch events involved.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Runs every main looper task due within millis and advances the clock by that much; idle(0)
     * only flushes tasks already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Skips the permission dialog by calling the activity's callback directly; a test may call it
     * several times for the same request code.
     */
    private void answer(int requestCode, String permission, int result) {
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
    }

    /**
     * Fetches the sensor manager itself because the method is static. The event goes to every
     * registered listener and needs an accelerometer already added.
     */
    static void accelerate(float x, float y, float z) throws InterruptedException {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Thread.sleep(10); // the activity times readings by the real clock
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
    }

    /**
     * Stamps the fix with the current elapsed realtime, which idle advances, so the activity can
     * measure the interval between fixes.
     */
    static void fix(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * The activity is expected to write the trip samples to this path.
     */
    private File savedFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "telematics_data.json");
    }

    private JSONArray savedSamples() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(savedFile().toPath())));
    }

    /**
     * Idling first lets snackbars posted by the last action attach to the window before the walk.
     */
    private List<String> snackbars() {
        idle(0);
        List<String> texts = new ArrayList<>();
        collectSnackbars(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the view tree depth-first and collects every snackbar text still attached, so earlier
     * messages can also appear; the tests therefore check with contains.
     */
    static void collectSnackbars(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectSnackbars(((ViewGroup) view).getChildAt(i), texts);
    }
}
