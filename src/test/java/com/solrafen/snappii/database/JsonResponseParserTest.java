/*
 * Feeds JsonResponseParser hand-written JSON answers and checks what each parse method makes of
 * them: a single item given as an object, a null item, error values, the no-data marker,
 * comma-separated removed keys, failure codes and shared report answers.
 */
package com.solrafen.snappii.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.solrafen.snappii.ui.view.SharedReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Answer shapes of the backend that the stand-in does not send. */
@RunWith(RobolectricTestRunner.class)
public class JsonResponseParserTest {

    @Test
    public void loneItemsNullsErrorsAndReports() throws Exception {
        DataSource source = new DataSource(new JsonParser().parse("{id:1,fields:[{id:'name'}]}").getAsJsonObject());
        // An item given as one object rather than an array still becomes a one-item list, and the
        // string total "5" is read as the number 5.
        DataSourceSelectResult lone = JsonResponseParser.parseDsResponse(source, "{list:{total:'5',item:{name:'Cafe',snappii_primary_key:'7'}}}", null);
        assertEquals(5, lone.getTotal());
        assertEquals("7", lone.getItems().get(0).getPrimaryKey());
        assertEquals("Cafe", lone.getItems().get(0).getValues().get("name").getTextValue());
        // A null item counts as a failure even though the total says 3.
        assertFalse(JsonResponseParser.parseDsResponse(source, "{list:{total:'3',item:null}}", null).isSuccess());
        assertFalse(JsonResponseParser.parseDsResponse(source, "{result:{value:'Error:-2'}}", null).isSuccess());
        DataSourceSelectResult noData = JsonResponseParser.parseDsResponse(source, "{result:{value:'_nodata_'}}", null);
        // The no-data marker is a success with no items and a total of 0, not an error.
        assertTrue(noData.isSuccess() && noData.getItems().isEmpty() && noData.getTotal() == 0);

        // The comma-separated id string is split into separate primary keys, in order.
        assertEquals(Arrays.asList("3", "7"), JsonResponseParser.parseDsRemoveResult("{result:{id:'3,7'}}").getAffectedPrimaryKeys());
        assertFalse(JsonResponseParser.parseDsRemoveResult("{result:{code:'5'}}").isSuccess());
        assertFalse(JsonResponseParser.parseDsUpdateResult("{result:{code:'5'}}").isSuccess());
        assertFalse(JsonResponseParser.parseDsAddResult("{result:{value:'Error:5'}}").isSuccess());
        SharedReport report = JsonResponseParser.parseShareReportResponse(
                "{response:{result:'Success',report:{reportName:'r',reportUrl:'u',reportContentType:'pdf'}}}").get(0);
        assertTrue(report.type == SharedReport.Type.PDF && report.isComplete);
        // A success answer whose report is null yields an empty list rather than a failure.
        assertTrue(JsonResponseParser.parseShareReportResponse("{response:{result:'Success',report:null}}").isEmpty());
    }
}
