/*
 * Keeps recorded geotracking points as a JSON list in the app's files directory and uploads them
 * one by one through AwsWrapper. addLocation() and syncLocationToDynamoTable() both read the whole
 * file, change the list and write it back. Both are synchronized on the single instance, so an
 * upload and a new fix never change the file at the same time.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the recorded geotracking points in a file and uploads them to the cloud table.
 */
public final class TrackingSynchronizer {

    private static final String TAG = TrackingSynchronizer.class.getSimpleName();
    private static final String FILE_NAME = "geotracking_points.json";
    /**
     * Created eagerly, and get() always returns this one instance, so the lock shared by every
     * caller is the same.
     */
    private static final TrackingSynchronizer INSTANCE = new TrackingSynchronizer();

    private final Gson gson = new Gson();

    private TrackingSynchronizer() {
    }

    public static TrackingSynchronizer get() {
        return INSTANCE;
    }

    /**
     * Each fix rewrites the whole file, so the cost grows with the number of points not yet
     * uploaded.
     */
    synchronized void addLocation(Context context, String dataSourceId, Location location) {
        List<Map<String, Object>> points = read(context);
        Map<String, Object> point = new HashMap<>();
        point.put("dataSourceId", dataSourceId);
        point.put("deviceId", Utils.getDeviceId());
        point.put("latitude", location.getLatitude());
        point.put("longitude", location.getLongitude());
        point.put("accuracy", location.getAccuracy());
        point.put("time", location.getTime());
        points.add(point);
        write(context, points);
    }

    /**
     * Uploads the stored points; they are dropped only once the upload has succeeded.
     *
     * @return false when points are left
     */
    public synchronized boolean syncLocationToDynamoTable(Context context) {
        // With Gson's default handling, numbers in a Map read back from the file come back as
        // Double values, so "time" is uploaded as a double.
        List<Map<String, Object>> points = read(context);
        if (points.isEmpty()) {
            return true;
        }
        AwsWrapper aws = AwsWrapper.getInstance();
        if (aws == null) {
            Log.i(TAG, "Cloud storage not ready: geotracking points kept");
            return false;
        }
        try {
            // Each point is removed only after its put succeeds. If 5 points are stored and the
            // third put throws, the first 2 are gone and the last 3 are written back for the next
            // sync.
            while (!points.isEmpty()) {
                aws.putTrackingItem(new JSONObject(points.get(0)));
                points.remove(0);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Geotracking points not uploaded", e);
            return false;
        } finally {
            // Runs on every path after the AwsWrapper check. After a full upload it writes an
            // empty list, and after a failure it writes the points that remain.
            write(context, points);
        }
    }

    /**
     * A missing file, a file Gson parses to null, and a file that fails to parse all give an empty
     * list. A corrupt file is therefore overwritten by the next write.
     */
    private List<Map<String, Object>> read(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            if (file.exists()) {
                List<Map<String, Object>> points = gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8),
                        new TypeToken<List<Map<String, Object>>>() {
                        }.getType());
                if (points != null) {
                    return points;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Stored geotracking points can't be read", e);
        }
        return new ArrayList<>();
    }

    /**
     * A failed write is only logged, so points added since the last successful write can be lost.
     */
    private void write(Context context, List<Map<String, Object>> points) {
        try {
            FileUtils.writeStringToFile(new File(context.getFilesDir(), FILE_NAME), gson.toJson(points), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Geotracking points can't be stored", e);
        }
    }
}
