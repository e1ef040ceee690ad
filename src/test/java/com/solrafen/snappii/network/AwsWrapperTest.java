/*
 * Loads the demo config, then sends real HTTP requests through NewSnappiiRequestor and AwsWrapper
 * to the local backend. One test uploads a file, reads it back from the returned URL and checks
 * the order of upload events. The other scans the tracking table, data source 2007, with where
 * items typed from its own fields, writes a point, and checks which filter shapes are refused.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.google.common.io.ByteStreams;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.ui.view.SValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S3 uploads and the DynamoDB tracking table through the AWS stand-in, with the backend's Cognito token. */
@RunWith(RobolectricTestRunner.class)
public class AwsWrapperTest {

    private Activity activity;
    private DataSource tracking;

    @Before
    public void setUp() throws Exception {
        Waiting.startBackend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        SnappiiApplication.setConfig(Config.parse(activity, text, 0));
        // Data source 2007 supplies the field definitions, so the where items below carry the
        // config's field types.
        tracking = SnappiiApplication.getConfig().getDataSourceById(2007);
    }

    /**
     * No comparator is set here, so the items keep WhereItem's default, and the AND scan below
     * relies on that default.
     */
    private WhereItem where(String fieldId, AdvancedSearchCondition condition, String value) {
        WhereItem item = new WhereItem(tracking.getFieldById(fieldId));
        item.setCondition(condition);
        item.setQueryVarValue("single", value);
        return item;
    }

    @Test
    public void anUploadedPhotoIsServedBackFromItsUrlAndAMissingFileIsAnIOException() throws Exception {
        File photo = new File("stubs/backend/data/files/app-icon.png");
        final List<Object> events = new ArrayList<>();
        // Stores events and "progress/total" strings in one list, in the order they arrive, so the
        // test can check the first and last entries.
        UploadProgressListener listener = new UploadProgressListener() {
            @Override
            public void uploadEvent(UploadEvent event) {
                events.add(event);
            }

            @Override
            public void uploadProgressChanged(long progress, long total) {
                events.add(progress + "/" + total);
            }
        };
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(activity);
        String url = requestor.uploadFile(photo.getPath(), "photo", ContentType.IMAGE, listener);
        // The URL is built from the upload host, the app id 1001, the folder name passed in and
        // the content type, with the file extension kept at the end.
        assertTrue(url, url.startsWith("http://127.0.0.1:8643/demo-uploads/apps/1001/photo/image/"));
        assertTrue(url.endsWith(".png"));
        // Reading the URL back byte for byte shows that the stored object is the uploaded file
        // itself.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), ByteStreams.toByteArray(in));
        }
        assertEquals(UploadProgressListener.UploadEvent.STARTED, events.get(0));
        assertEquals(UploadProgressListener.UploadEvent.FINISHED, events.get(events.size() - 1));
        // One progress call must report the full file length as both progress and total.
        assertTrue(events.contains(photo.length() + "/" + photo.length()));

        try {
            // A null listener is accepted, and a missing file surfaces as an IOException with this
            // message, not as a null URL.
            requestor.uploadFile("stubs/backend/data/files/no-such.png", "photo", ContentType.IMAGE, null);
            fail("a missing file cannot be uploaded");
        } catch (IOException expected) {
            assertEquals("Cannot upload file", expected.getMessage());
        }
    }

    @Test
    public void theTrackingTableIsScannedWithAndJoinedFiltersTakesNewItemsAndRefusesOrJoinedFilters() throws Exception {
        AwsWrapper aws = AwsWrapper.getInstance(activity);
        // Both filters must hold, deviceId device-1 and speed above 10, which leaves t-03, t-06
        // and t-12; the ids are sorted because the scan order is not fixed.
        List<Map<String, SValue>> fast = aws.selectAllFromDynamo("geotracking", Arrays.asList(
                where("deviceId", AdvancedSearchCondition.EQUALS, "device-1"),
                where("speed", AdvancedSearchCondition.GREATER, "10")));
        assertEquals(Arrays.asList("t-03", "t-06", "t-12"),
                fast.stream().map(row -> row.get("id").getTextValue()).sorted().collect(Collectors.toList()));

        Map<String, Object> point = new HashMap<>();
        point.put("id", "t-07");
        point.put("deviceId", "device-9");
        point.put("latitude", 40.714);
        point.put("longitude", -74.003);
        point.put("timestamp", 1714559700L);
        point.put("speed", 42L);
        // The id t-07 is reused, so this put replaces that row and moves it to device-9 with speed
        // 42.
        aws.putDataToDynamoTable("geotracking", point);
        List<Map<String, SValue>> moved = aws.selectAllFromDynamo("geotracking",
                Collections.singletonList(where("deviceId", AdvancedSearchCondition.EQUALS, "device-9")));
        assertEquals("t-07", moved.get(0).get("id").getTextValue());
        // The numeric speed, stored as a long, is read back as the text "42".
        assertEquals("42", moved.get(0).get("speed").getTextValue());
        // the seeded point back, for the other users of the table
        point.put("deviceId", "device-2");
        point.put("speed", 0L);
        aws.putDataToDynamoTable("geotracking", point);

        try {
            // Only certain conditions become scan filters, and CONTAINS is refused with an
            // IllegalArgumentException before any request is made.
            aws.selectAllFromDynamo("geotracking",
                    Collections.singletonList(where("deviceId", AdvancedSearchCondition.CONTAINS, "device")));
            fail("DynamoDB scans take no CONTAINS filter here");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unsupported where clause", expected.getMessage());
        }
        WhereItem device = where("deviceId", AdvancedSearchCondition.EQUALS, "device-1");
        WhereItem speed = where("speed", AdvancedSearchCondition.GREATER, "10");
        device.setComparator(WhereItem.OR);
        speed.setComparator(WhereItem.OR);
        try {
            // Two items joined by OR are refused with an IllegalArgumentException, since scans
            // only combine filters with AND.
            aws.selectAllFromDynamo("geotracking", Arrays.asList(device, speed));
            fail("DynamoDB scans join filters with AND only");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unsupported comparator. Support only AND for now", expected.getMessage());
        }
    }
}
