/*
 * Runs one scripted trip through TelematicsActivity and prints the screen after each step instead
 * of asserting. It sets up an accelerometer, mounted storage and both permissions, then opens the
 * activity and starts a trip. It feeds four accelerometer readings a second apart and then two GPS
 * fixes five seconds apart. Finally it stops the trip and prints the saved JSON file. The helpers
 * accelerate, fix, idle and collectSnackbars come from TelematicsActivityTest, so both classes
 * drive the same clock and event paths.
 */
package ly.warp.sdk.activities;

import static ly.warp.sdk.activities.TelematicsActivityTest.accelerate;
import static ly.warp.sdk.activities.TelematicsActivityTest.collectSnackbars;
import static ly.warp.sdk.activities.TelematicsActivityTest.fix;
import static ly.warp.sdk.activities.TelematicsActivityTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: Robolectric plays the Android host and launches the trip screen as a device would, the user
 * starts a trip, the device moves, the user stops the trip. Prints what the screen shows after each step
 * and the saved file. Run with {@code mvn -B test -Dtest=TelematicsExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class TelematicsExample {

    private TelematicsActivity activity;

    @Test
    public void tripScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The device: an accelerometer, mounted storage, and the user grants both permissions.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // setup takes the activity through create, start and resume, so the permissions granted
        // above are already in place.
        activity = Robolectric.buildActivity(TelematicsActivity.class).setup().get();
        show("Opened");
        activity.findViewById(R.id.ll_activate_button).performClick();
        show("Tapped Start");
        // One idle second follows each reading, so the record count grows by one per reading.
        float[][] readings = {{0f, 0f, 9.8f}, {40f, 5f, 9.8f}, {80f, 10f, 9.8f}, {60f, 5f, 9.8f}};
        for (float[] values : readings) {
            accelerate(values[0], values[1], values[2]);
            idle(1000);
            show("Accelerometer reading");
        }
        double[][] fixes = {{52.0000, 4.0000}, {52.0010, 4.0000}};
        for (double[] fix : fixes) {
            fix(fix[0], fix[1]);
            // Five idle seconds put the next fix 5 s after this one, so after the second fix the
            // GPS speed should read about 80 km/h, as in gpsSpeedIsMeasuredFromPreviousFix.
            for (int second = 0; second < 5; second++)
                idle(1000);
            show("GPS fix " + fix[0] + ", " + fix[1] + " and 5 s");
        }
        // The second tap stops the trip, and because storage is already granted the file is
        // written here.
        activity.findViewById(R.id.ll_activate_button).performClick();
        show("Tapped Stop");
        // This is the same path that the test class reads the samples from.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "telematics_data.json");
        System.out.println("Saved " + saved + ":\n" + new String(Files.readAllBytes(saved.toPath())));
    }

    private void show(String step) {
        // Flushes pending tasks so text updates and snackbars land before printing; the list shows
        // every snackbar text still in the window.
        idle(0);
        List<String> snackbars = new ArrayList<>();
        collectSnackbars(activity.getWindow().getDecorView(), snackbars);
        System.out.println("== " + step
                + "\n  sensor data: " + text(R.id.tv_sensor_data)
                + "\n  velocity:    " + text(R.id.tv_velocity)
                + "\n  GPS speed:   " + text(R.id.tv_avg)
                + "\n  records:     " + text(R.id.tv_records)
                + "\n  button:      " + text(R.id.tv_trip_button)
                + "\n  snackbar:    " + snackbars);
    }

    /**
     * Casts without a check, so each id must name a TextView in the activity's layout.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
