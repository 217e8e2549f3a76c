package ly.warp.sdk.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ly.warp.sdk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip screen that shows a speed estimate from the accelerometer and a speed from GPS fixes, and
 * records one sample per second while a trip runs. Stopping a trip writes the samples to a JSON
 * file in the public Documents directory.
 */
public class TelematicsActivity extends Activity implements View.OnClickListener, SensorEventListener, LocationListener {

    private ImageView       mIvBack;
    private boolean         mIsTripStarted = false;
    private boolean         mIsLocationPermissionDenied = false;
    private LinearLayout    mLlTripButton;
    private LinearLayout    mLlTelematicsMain;
    private TextView        mTvTripButton, mTvSensorData, mTvVelocity, mTvAvgVelocity, mTvRecordsSaved;
    private SensorManager   mSensorManager;
    private Sensor          mSensor;
    private Handler         mHandler;
    private Handler         mLocationHandler;
    private Runnable        mRunnable;
    private Runnable        mLocationRunnable;
    private long            lastUpdate = 0;
    private float           lastX, lastY, lastZ;
    private float           velocity = 0;
    private ArrayList<JSONObject> mAccelerationTimestamps = new ArrayList<>();
    float mVelocityKmh = 0;
    /**
     * Each new reading keeps 80% of the previous filtered value and takes 20% of the new one.
     */
    private static final float  ALPHA = 0.8f; // Low-pass filter coefficient
    /**
     * Any acceleration below this counts as standing still and sets the velocity to zero.
     */
    private static final float  STOP_THRESHOLD = 8.0f; // Stop threshold
    private static final int    PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4000;
    private static final int    PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 4001;
    JSONArray                   jsonArray = new JSONArray();
    private LocationManager     locationManager;
    /**
     * Also the periodic speed update's delay; kept equal to the 5 seconds passed to calculateSpeed,
     * so change both together.
     */
    private static final int    LOCATION_UPDATE_INTERVAL = 5000;
    double                      mLatitude = 0, mLongitude = 0;
    private static final double EARTH_RADIUS = 6371000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before setContentView so the screen stays on while a trip records.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telematics);
        mIvBack = findViewById(R.id.iv_telematics_close);
        mLlTripButton = findViewById(R.id.ll_activate_button);
        mLlTripButton.setOnClickListener(this);
        mTvTripButton = findViewById(R.id.tv_trip_button);
        mLlTelematicsMain = findViewById(R.id.ll_telematics_main);
        mTvSensorData = findViewById(R.id.tv_sensor_data);
        mTvVelocity = findViewById(R.id.tv_velocity);
        mTvAvgVelocity = findViewById(R.id.tv_avg);
        mTvRecordsSaved = findViewById(R.id.tv_records);
        mIvBack.setOnClickListener(this);
        // Initialize LocationManager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Must run after the views above are found, since it writes into them.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Request location updates when activity resumes
        requestLocationUpdates();
        // Restart what onPause stopped during a trip; the same runnable keeps its records count.
        if (mIsTripStarted) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mSensorManager and mHandler are only created by registerAccelerometer, so they must not be
        // touched unless a trip was started.
        if (mIsTripStarted)
            unregisterAccelerometer();
        // Remove location updates when activity pauses
        stopLocationUpdates();
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        mTvSensorData.setText(Arrays.toString(sensorEvent.values));
        float currentX = sensorEvent.values[0];
        float currentY = sensorEvent.values[1];
        float currentZ = sensorEvent.values[2];

        // Calculate the time difference since the last event
        long currentTime = System.currentTimeMillis();
        // lastUpdate starts at 0, so the first event's interval spans the whole wall-clock time.
        long timeDifference = currentTime - lastUpdate;
        lastUpdate = currentTime;

        // Convert to seconds
        float time = timeDifference / 1000.0f;

        // Apply a low-pass filter to smooth out the acceleration values
        float filteredX = ALPHA * lastX + (1 - ALPHA) * currentX;
        // Example: lastX 0, currentX 10 gives filteredX = 0.8*0 + 0.2*10 = 2.0.
        float filteredY = ALPHA * lastY + (1 - ALPHA) * currentY;
        float filteredZ = ALPHA * lastZ + (1 - ALPHA) * currentZ;

        // Calculate the acceleration
        float accelerationX = (filteredX - lastX) / time;
        // The change in filtered value over the interval. Example: (2.0 - 0) / 0.2 s = 10.
        float accelerationY = (filteredY - lastY) / time;
        float accelerationZ = (filteredZ - lastZ) / time;
        float acceleration = (float) Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY
                + accelerationZ * accelerationZ);

        // Velocity is not accumulated across events; each event gives only acceleration times its
        // own interval. Example: 10 * 0.2 = 2 m/s, shown as 7.2 km/h.
        if (acceleration < STOP_THRESHOLD) {
            // Reset velocity when the device is stationary
            velocity = 0;
        } else {
            // Calculate the velocity
            velocity = acceleration * time;
        }

        // Convert to km/h for display
        mVelocityKmh = velocity * 3.6f;

        // Update the views with the calculated velocity
        mTvVelocity.setText(String.format("%.1f", mVelocityKmh) + " km/h");

        // Update last values
        lastX = filteredX;
        lastY = filteredY;
        lastZ = filteredZ;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // No need to implement
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_telematics_close)
            onBackPressed();
        else if (view.getId() == R.id.ll_activate_button) {
            if (mIsTripStarted) {
                // Trip is active, stop recording
                unregisterAccelerometer();
                stopLocationUpdates();
                initViews();
                // The stop path above saves the file, so the flag flips only after the data is
                // written or a permission request is made.
                mIsTripStarted = false;
                mTvTripButton.setText(R.string.cos_dlg_start_trip);
            } else {
                // Trip is not active, start recording
                registerAccelerometer();
                mIsTripStarted = true;
                mTvTripButton.setText(R.string.cos_dlg_stop_trip);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes views inflated by this activity through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed with saving acceleration data to external storage
                saveAccelerationDataToExternalStorage(jsonArray);
            } else {
                // Permission denied, handle accordingly
                Snackbar.make(mLlTelematicsMain, "Storage Permission Denied", Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed with location updates
                startLocationUpdates();
            } else {
                // Permission denied, handle accordingly; onResume must not ask again
                mIsLocationPermissionDenied = true;
                Snackbar.make(mLlTelematicsMain, "Location Permission Denied", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A coordinate of exactly 0 is treated as "no fix yet", so the first fix only stores its
        // position.
        if (mLatitude != 0 && mLongitude != 0)
            requestLocationUpdatePeriodically(location);
        // Save previous known locations
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Handle status changes if needed
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Handle provider enabled if needed
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Handle provider disabled if needed
    }

    private void initViews() {
        mTvVelocity.setText("0.0 km/h");
        mTvAvgVelocity.setText("0.0 km/h");
    }

    private void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Ask for the location permission if it is not granted yet and was not denied here
            if (!mIsLocationPermissionDenied)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_INTERVAL,   // Minimum time interval between updates (in milliseconds)
                    0,                          // Minimum distance between updates (in meters)
                    this
            );
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void requestLocationUpdatePeriodically(Location location) {
        // Stop the previously scheduled periodic update before starting a new one
        if (mLocationHandler != null)
            mLocationHandler.removeCallbacks(mLocationRunnable);
        // Each new fix cancels the old chain above, so only one periodic speed update runs at a
        // time.
        mLocationHandler = new Handler();
        // The previous fix as it stood when this fix arrived; mLatitude/mLongitude take the new one.
        final double previousLatitude = mLatitude, previousLongitude = mLongitude;
        mLocationRunnable = new Runnable() {
            public void run() {
                // Calculate speed
                double speed = calculateSpeed(previousLatitude, previousLongitude, location.getLatitude(), location.getLongitude(), 5);
                // Update UI with speed
                mTvAvgVelocity.setText(String.format("%.1f", Math.floor(speed)) + " km/h");
                // Schedule the next update
                mLocationHandler.postDelayed(this, LOCATION_UPDATE_INTERVAL);
            }
        };
        // Start the periodic updates
        mLocationHandler.postDelayed(mLocationRunnable, LOCATION_UPDATE_INTERVAL);
    }

    private double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Calculate the distance between two points using the equirectangular approximation
        double x = Math.toRadians(longitude2 - longitude1) * Math.cos(Math.toRadians((latitude1 + latitude2) / 2));
        double y = Math.toRadians(latitude2 - latitude1);

        return Math.sqrt(x * x + y * y) * EARTH_RADIUS;
    }

    private double calculateSpeed(double latitude1, double longitude1, double latitude2, double longitude2, double timeDifferenceInSeconds) {
        // Calculate speed in km/h using distance and time difference
        double distance = calculateDistance(latitude1, longitude1, latitude2, longitude2);
        // Example: 111.2 m over 5 s is 22.2 m/s, about 80 km/h. The float 3.6f is widened to
        // double here.
        return (distance / timeDifferenceInSeconds) * 3.6f; // Convert m/s to km/h
    }

    private void requestSingleLocationUpdate() {
        try {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
        } catch (SecurityException e) {
            e.printStackTrace();
            Snackbar.make(mLlTelematicsMain, "requestSingleLocationUpdate Exception", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void stopLocationUpdates() {
        // Also cancels the periodic speed chain so nothing keeps posting after updates stop.
        locationManager.removeUpdates(this);
        if (mLocationHandler != null)
            mLocationHandler.removeCallbacks(mLocationRunnable);
    }

    private void registerAccelerometer() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        Snackbar.make(mLlTelematicsMain, "Sensor Registered", Snackbar.LENGTH_SHORT).show();

        // Create and start the periodic execution
        final int delay = 1000; // 1000 milliseconds == 1 second
        // A one-element array lets the anonymous Runnable change the count, since captured locals
        // must be effectively final. It restarts at 0 each trip.
        final int[] recordsCount = {0};

        mTvRecordsSaved.setText(String.valueOf(recordsCount[0]));

        mHandler = new Handler();

        mRunnable = new Runnable() {
            public void run() {
                try {
                    // Each sample is an object with one key, the current time in milliseconds as
                    // text, mapped to the latest km/h value. mAccelerationTimestamps is never
                    // cleared, so each save includes every sample since the activity was created.
                    mAccelerationTimestamps.add(new JSONObject().putOpt(String.valueOf(System.currentTimeMillis()), mVelocityKmh));
                    recordsCount[0] = recordsCount[0] + 1;
                    mTvRecordsSaved.setText(String.valueOf(recordsCount[0]));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(mLlTelematicsMain, "Runnable Failed", Snackbar.LENGTH_SHORT).show();
                }
                // Re-posts even after a JSONException, so sampling continues until removeCallbacks
                // stops it.
                mHandler.postDelayed(this, delay);
            }
        };

        // Start the periodic execution
        mHandler.postDelayed(mRunnable, delay);
    }

    private void unregisterAccelerometer() {
        // Unregisters this listener from every sensor it was registered for on this manager.
        mSensorManager.unregisterListener(this);
        mTvVelocity.setText("0.0 km/h");
        mTvAvgVelocity.setText("0.0 km/h");
        Snackbar.make(mLlTelematicsMain, "Sensor Unregistered", Snackbar.LENGTH_SHORT).show();

        // Remove the periodic execution callbacks
        mHandler.removeCallbacks(mRunnable);

        // Save data from mAccelerationTimestamps to a JSON file when the trip stops
        saveAccelerationDataToFile();
    }

    private void saveAccelerationDataToFile() {
        // Convert ArrayList to JSON array
        jsonArray = new JSONArray();
        // Snapshot of the samples taken when the trip stops; later samples are not part of this
        // save.
        for (JSONObject jsonObject : mAccelerationTimestamps) {
            jsonArray.put(jsonObject);
        }

        // Check permission before saving to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request WRITE_EXTERNAL_STORAGE permission if it is not granted yet
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            saveAccelerationDataToExternalStorage(jsonArray);
        }
    }

    private void saveAccelerationDataToExternalStorage(JSONArray jsonArray) {
        // Check the external storage state
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage is mounted and ready to use
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File file = new File(documentsDir, "telematics_data.json");
            // Opened without append, so each save replaces the previous telematics_data.json.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // String.getBytes uses the platform default charset.
                fileOutputStream.write(jsonArray.toString().getBytes());
                Snackbar.make(mLlTelematicsMain, "Success saving data to file", Snackbar.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Snackbar.make(mLlTelematicsMain, "Error saving acceleration data to file", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(mLlTelematicsMain, "External storage is not accessible", Snackbar.LENGTH_SHORT).show();
        }
    }
}
