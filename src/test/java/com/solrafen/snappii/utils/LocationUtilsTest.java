/*
 * Tests the distance filter through XMLDataWrapper.rowWasPassedFilterItem. passes builds a where
 * item on a location field, with a reference point and a limit in miles, and checks a row given as
 * lat,lng text against it. The test also checks DistanceUtils' km-to-miles conversion and
 * LocationUtils.parseLocation.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.XMLDataWrapper;
import com.solrafen.snappii.database.DataField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location values as rows keep them ("lat, lng"), and the distance filters of data-source searches. */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    private static boolean passes(String row, AdvancedSearchCondition condition, String miles) {
        WhereItem near = new WhereItem(new DataField("location", "location", false));
        near.setCondition(condition);
        near.setQueryVarValue("location", "51.7520, -1.2577"); // Oxford
        near.setQueryVarValue("distance", miles);
        return XMLDataWrapper.rowWasPassedFilterItem(row, near);
    }

    @Test
    public void rowsAreFilteredByTheirDistanceInMiles() {
        String london = "51.5074,-0.1278"; // about 83 km or 52 miles from Oxford
        // calcDistance's result is passed through km2mi, so it is in km; the assert allows a miss
        // of 1 mile.
        assertEquals(52, DistanceUtils.km2mi(DistanceUtils.calcDistance(51.5074, -0.1278, 51.7520, -1.2577)), 1);
        // At about 52 miles, London passes within 55 but not within 50, and it passes beyond 50.
        assertTrue(passes(london, AdvancedSearchCondition.WITHIN_X_MILES, "55"));
        assertFalse(passes(london, AdvancedSearchCondition.WITHIN_X_MILES, "50"));
        assertTrue(passes(london, AdvancedSearchCondition.BEYOND_X_MILES, "50"));
        assertFalse("no location, no match", passes("somewhere", AdvancedSearchCondition.WITHIN_X_MILES, "5000"));
        // Three numbers are rejected rather than read as lat, lng, and spaces around the two parts
        // are trimmed.
        assertNull(LocationUtils.parseLocation("51.5, -0.1, 3", "place"));
        assertEquals(-0.1, LocationUtils.parseLocation(" 51.5 , -0.1 ", "place").getLongitude(), 1e-9);
    }
}
