package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.util.Pair;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.database.AddDataQuery;
import com.solrafen.snappii.database.DataQueryBase;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceAddResult;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.DataSourceRemoveResult;
import com.solrafen.snappii.database.DataSourceSelectResult;
import com.solrafen.snappii.database.DataSourceUpdateResult;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.RemoveDataQuery;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.UpdateDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor.SyncCallResult;
import com.solrafen.snappii.network.transferobjects.QuestionsResult;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.ui.view.QRCode;
import com.solrafen.snappii.ui.view.Question;
import com.solrafen.snappii.ui.view.SDataUploadValue;
import com.solrafen.snappii.ui.view.SDealValue;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SListItem;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums.AggregateFunctionType;
import com.solrafen.snappii.utils.GoogleLocalSearch;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Every backend request of the app, sent by the real requestor to the backend stand-in, with its parsed answer. */
@RunWith(RobolectricTestRunner.class)
public class NewSnappiiRequestorTest {

    /**
     * Base address of the local backend, used for request processor, file and OAuth URLs and, in
     * two tests, as the base for GoogleLocalSearch.
     */
    private static final String PROCESSOR = "http://127.0.0.1:8642";

    /**
     * Parsed from the same file the backend serves for app 1001, so data source and control
     * lookups in the tests match what the server knows.
     */
    private Config config;
    private NewSnappiiRequestor requestor;

    /** The outcome of one asynchronous request. */
    private static final class Answer<T> extends BaseAsyncHandler<T> {
        private T result;
        private Exception error;
        /**
         * Records whether onError ran on the main looper, so a test can check where failures are
         * delivered.
         */
        private boolean errorOnMainThread;
        /**
         * Volatile because the callback and the polling test thread may differ, and since result
         * and error are written before done, a reader that sees done also sees them.
         */
        private volatile boolean done;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(Exception e) {
            error = e;
            errorOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        /**
         * Waits for the callback, then rethrows a reported error so an unexpected failure fails
         * the test with its own exception.
         */
        T get() throws Exception {
            Waiting.until(() -> done);
            if (error != null) {
                throw error;
            }
            return result;
        }

        /**
         * Unlike get, hands back the error without throwing, and returns null when the request
         * succeeded.
         */
        Exception failure() throws Exception {
            Waiting.until(() -> done);
            return error;
        }

        /** The server's error code carried by the SHttpException the request ended with. */
        int code() throws Exception {
            Waiting.until(() -> done);
            // A success, or any other exception type, fails here with the unexpected result or
            // error in the message.
            assertTrue("expected an SHttpException, got " + (error == null ? result : error),
                    error instanceof SHttpException);
            return ((SHttpException) error).getSnappiiCode();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The backend has to be up before the activity and requestor exist, because every test
        // sends requests right away.
        Waiting.startBackend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        // The config is installed globally so the requestor and the tests' own lookups such as
        // getDataSourceById see the same one.
        config = Config.parse(activity, text, 0);
        SnappiiApplication.setConfig(config);
        requestor = new NewSnappiiRequestor(activity);
    }

    @After
    public void tearDown() {
        // Two tests point GoogleLocalSearch at the local address, and clearing the property keeps
        // that from reaching later tests.
        System.clearProperty(GoogleLocalSearch.BASE_URL_PROPERTY);
    }

    private static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // ISO-8859-1 maps each byte to exactly one char, so binary bodies such as PDFs stay
            // searchable for "%PDF" and plain text fragments.
            return new String(ByteStreams.toByteArray(in), "ISO-8859-1");
        }
    }

    @Test
    public void appListsComePagedAndAnUnknownOwnerIsRefused() throws Exception {
        Answer<List<Application>> demo = new Answer<>();
        requestor.getDemoApps(1, demo);
        // Pages are numbered from zero, so page 1 holds demo apps 21 to 23.
        assertEquals(3, demo.get().size()); // 23 demo apps, 20 a page
        Answer<List<Application>> finished = new Answer<>();
        requestor.getFinishedApps(0, finished);
        Application first = finished.get().get(0);
        assertEquals(6, finished.get().size());
        assertEquals("City Tours", first.getName());
        assertTrue(first.getDownloadLink().startsWith("https://play.google.com/"));

        Answer<List<Application>> unknown = new Answer<>();
        requestor.getUserApps(0, 999, unknown);
        // No user with id 999 exists, and the server answers with code 2 instead of an empty list.
        assertEquals(2, unknown.code());
    }

    @Test
    public void aSignedUpAccountGetsItsMailsAndOnceRemovedCannotLogIn() throws Exception {
        // The nanoTime suffix gives each run a new address, so the first sign-up is never a
        // duplicate.
        String email = "lee" + System.nanoTime() + "@example.com";
        // the sync form, as a sign-up form action sends it
        SyncCallResult signUp = requestor.signupUser(email, "Lee", "lee123", null, null, null, null, null, null, null, null);
        UserLoginInfo user = UserLoginInfo.parseFromString(signUp.validResponse);
        assertEquals("Lee", user.getName());
        SyncCallResult again = requestor.signupUser(email, "Lee", "lee123", null, null, null, null, null, null, null, null);
        // The second sign-up with the same address gets error code 3 in the sync result rather
        // than an exception.
        assertEquals(3, again.errorCode);
        assertEquals("A user with this email address already exists", again.errorMessage);

        Answer<String> reminder = new Answer<>();
        requestor.getForgotPassword(email, reminder);
        assertTrue(reminder.get().contains("Success"));
        Answer<String> confirmation = new Answer<>();
        requestor.resendEmalConfirmation(email, confirmation);
        assertTrue(confirmation.get().contains("Success"));

        // removeUser acts on the application's current user, so the new account must be made
        // current first.
        SnappiiApplication.getInstance().setUserInfo(user);
        assertTrue(requestor.removeUser(null).contains("Success"));
        Answer<UserLoginInfo> login = new Answer<>();
        requestor.getUserLogin(email, "lee123", config.getAppId(), login);
        // Logging in after removal is refused with code 2, the same code as for an unknown user
        // id.
        assertEquals(2, login.code());
    }

    @Test
    public void theAppConfigAndStringsLoadAndAnAppWithoutConfigIsRefused() throws Exception {
        Answer<Config> loaded = new Answer<>();
        // 1001 is the app whose config file setUp parsed, so its id and four tabs come back
        // unchanged.
        requestor.getAppConfigExt(1001, "1.0.2", null, true, false, loaded);
        assertEquals(Integer.valueOf(1001), loaded.get().getAppDbId());
        assertEquals(4, loaded.get().getTabs().size());
        Answer<Map<String, String>> strings = new Answer<>();
        requestor.getLocalizableStrings(1001, strings);
        assertEquals("Welcome back to the Demo App.", strings.get().get("loginSuccessMessage"));

        Answer<Config> none = new Answer<>();
        requestor.getAppConfigExt(1002, "1.0.3", null, true, false, none);
        // App 1002 has no config, and the request is refused with code 6.
        assertEquals(6, none.code());
    }

    /**
     * Builds a query on data source 2001 for rows whose category is "Cafe", sorted by name in
     * descending order.
     */
    private SelectDataQuery cafes() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(2001);
        WhereItem cafe = new WhereItem(config.getDataSourceById(2001).getFieldById("category"));
        cafe.setQueryVarValue("single", "Cafe");
        query.setWhereItems(new ArrayList<>(Collections.singletonList(cafe)));
        query.setSortOptions(Collections.singletonList(new SortOption("name", "DESC", true)));
        return query;
    }

    @Test
    public void aSelectFiltersAndSortsAnAggregateCountsAndASumOfTextIsRefused() throws Exception {
        Answer<DataSourceSelectResult> selected = new Answer<>();
        requestor.dataSourceSelect(cafes(), selected);
        // Two cafes match, and the descending sort puts Morning Cup ahead of Central Cafe.
        assertEquals(2, selected.get().getTotal());
        assertEquals("Morning Cup", selected.get().getItems().get(0).getRawValues().get("name"));
        assertEquals("Central Cafe", selected.get().getItems().get(1).getRawValues().get("name"));

        SelectDataQuery count = cafes();
        count.setAggregateFunction(new AggregateFunction(AggregateFunctionType.COUNT, null, "count"));
        // With a null handler the select runs synchronously and its result is returned.
        DataSourceSelectResult counted = requestor.dataSourceSelect(count, null);
        // The count comes back as one row whose "result" value holds the text "2", matching the
        // total of the plain select above.
        assertEquals("2", counted.getItems().get(0).getValues().get("result").getTextValue());

        SelectDataQuery sum = cafes();
        sum.setAggregateFunction(new AggregateFunction(AggregateFunctionType.SUM, "name", "sum"));
        Answer<DataSourceSelectResult> refused = new Answer<>();
        requestor.dataSourceSelect(sum, refused);
        // Summing the text field "name" is refused with code 9.
        assertEquals(9, refused.code());
    }

    @Test
    public void rowsAreAddedUpdatedInAPackAndRemovedAndCustomOperationsRun() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("orderId", "o-test");
        values.put("name", "Test place");
        // performQuery returns the result type of the query it gets, so an add query gives a
        // DataSourceAddResult.
        DataSourceAddResult added = (DataSourceAddResult) requestor.performQuery(AddDataQuery.create(2006, values));
        assertTrue(added.isSuccess());
        String key = added.getSnappiiPrimaryKey();

        SelectDataQuery read = new SelectDataQuery();
        read.setDataSourceId(2006);
        WhereItem byKey = new WhereItem(config.getDataSourceById(2006).getPrimaryKeyField());
        byKey.setQueryVarValue("single", key);
        read.setWhereItems(new ArrayList<>(Collections.singletonList(byKey)));
        // A LinkedHashMap keeps insertion order, so the rename is sent before the read and the
        // read sees "Renamed"; results come back under the same keys.
        Map<String, DataQueryBase> pack = new LinkedHashMap<>();
        pack.put("rename", UpdateDataQuery.create(2006, key, Collections.singletonMap("name", "Renamed")));
        pack.put("read", read);
        Answer<DataSourcePackedRequestResult> packed = new Answer<>();
        requestor.dataSourcePackedRequest(pack, packed);
        Map<String, ?> results = packed.get().getResultsMap();
        assertEquals(Collections.singletonList(key), ((DataSourceUpdateResult) results.get("rename")).getAffectedPrimaryKeys());
        assertEquals("Renamed", ((DataSourceSelectResult) results.get("read")).getItems().get(0).getRawValues().get("name"));

        DataSourceUpdateResult updated = requestor.dataSourceUpdate(
                UpdateDataQuery.create(2006, key, Collections.singletonMap("name", "Final")));
        assertEquals(Collections.singletonList(key), updated.getAffectedPrimaryKeys());
        Answer<DataSourceRemoveResult> removed = new Answer<>();
        requestor.dataSourceRemove(RemoveDataQuery.create(2006, key), removed);
        assertEquals(Collections.singletonList(key), removed.get().getAffectedPrimaryKeys());

        SelectDataQuery order = new SelectDataQuery();
        order.setDataSourceId(2003);
        // The custom operation names its target row by primary key, taken here from the first row
        // of data source 2003.
        String orderKey = requestor.dataSourceSelect(order, null).getItems().get(0).getPrimaryKey();
        HashMap<String, String> row = new HashMap<>(Collections.singletonMap(DataSource.PRIMARY_KEY_FIELD_ID, orderKey));
        DataSourceCustomCommandResult applied = requestor.executeCustomListOperation("applyCoupon", 2003, row,
                Collections.singletonMap("coupon", "SAVE10"));
        assertTrue(applied.isSuccess());
        DataSourceCustomCommandResult unknown = requestor.executeCustomListOperation("noSuchOperation", 2003, row,
                new HashMap<String, String>());
        // An unknown operation comes back as a result with code 1 and a message, not as an
        // exception.
        assertEquals(1, unknown.getErrorCode());
        assertEquals("The data source has no operation noSuchOperation", unknown.getErrorMessage());
    }

    @Test
    public void anUploadTheServerRefusesGivesTheErrorCodeTheScreenShows() throws Exception {
        File csv = File.createTempFile("items", ".csv");
        csv.deleteOnExit();
        // The file has only an "itemName" column, which data source 2004 refuses.
        Files.write(csv.toPath(), "itemName\nTea\n".getBytes("UTF-8"));
        SDataUploadValue upload = new SDataUploadValue("importItems");
        upload.setLoadedPath(csv.getPath());
        upload.setAddType("append");
        Answer<String> answer = new Answer<>();
        requestor.uploadDocument(upload, 2004, answer);
        // The server refuses the upload with code 24, and parseError maps that exception to
        // ErrorCode.NO_COLUMN; answer.error can be read directly because code() has already
        // waited.
        assertEquals(24, answer.code());
        assertEquals(ErrorCode.NO_COLUMN, JsonResponseParser.parseError((SHttpException) answer.error));
    }

    @Test
    public void aSubmittedFormAndAPdfFormGiveReportsAndAPdfFormWithoutTemplateIsRefused() throws Exception {
        SFormValue form = new SFormValue("orderForm");
        SValue customer = new SValue("customer");
        customer.setTextValue("Ada");
        form.addControlValue(customer);
        // the form action is not part of the request
        String answer = requestor.submitForm(null, form, FormSubmitTaskRecord.UserChosenReportType.BOTH, null);
        assertTrue(JsonResponseParser.isResultSuccess(answer));
        List<SharedReport> reports = JsonResponseParser.parseShareReportResponse(answer);
        // BOTH asks for two reports, and fetching the first one shows the submitted value.
        assertEquals(2, reports.size());
        assertTrue(fetch(reports.get(0).url).contains("customer: Ada"));
        Answer<String> link = new Answer<>();
        requestor.getReportLink(reports.get(1).reportId, link);
        // Looking up the second report by its id returns the same URL the submit answer gave.
        assertEquals(reports.get(1).url, link.get());

        // a form action that sends the values to a URL of its own, unencrypted
        NewSnappiiRequestor.RequestParams sent = new NewSnappiiRequestor.RequestParams().command("getAppVersion")
                .add("appDbId", 1001).add("format", "json");
        // With a null handler doPostRequest returns the response body as a string.
        assertTrue(requestor.doPostRequest(PROCESSOR + "/RequestProcessor.ashx", sent, null).contains("\"appVersion\":2"));

        String pdfTemplate = PROCESSOR + "/files/order-form.pdf";
        File signature = new File("stubs/backend/data/files/check-on.png");
        // The image entry carries a local file path, and the server's PDF text later shows it as a
        // URL under /files/uploads/.
        JsonArray data = new JsonParser().parse("[{\"name\":\"customer\",\"type\":\"text\",\"value\":\"Ada\"},"
                + "{\"name\":\"signature\",\"type\":\"image\",\"value\":\"" + signature.getAbsolutePath() + "\"}]")
                .getAsJsonArray();
        SyncCallResult pdf = requestor.submitPdfForm("orderPdf", pdfTemplate, data, null);
        String pdfText = fetch(JsonResponseParser.parseUrlFromPdfSubmitResult(pdf.validResponse));
        assertTrue(pdfText.contains("customer: Ada"));
        assertTrue(pdfText.contains("signature: " + PROCESSOR + "/files/uploads/"));

        SyncCallResult noTemplate = requestor.submitPdfForm("orderPdf", null, new JsonArray(), null);
        // Without a template the sync result has code 5 and an exception carrying the server's
        // message.
        assertEquals(5, noTemplate.errorCode);
        assertEquals("Missing parameter file", noTemplate.exception.getMessage());
    }

    @Test
    public void listedItemsAreSharedAsAPdfAndUnknownReportsOrMailsWithoutAddressAreRefused() throws Exception {
        SelectDataQuery query = cafes();
        AdvancedControl placesList = config.getControlById("placesList");
        Answer<String> link = new Answer<>();
        // The items come from the cafes query, so the PDF holds Morning Cup.
        requestor.sendDataItemsPDF(requestor.dataSourceSelect(query, null).getItems(), placesList, "cafes", false, link);
        String pdf = fetch(link.get());
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("name: Morning Cup"));

        Answer<String> mail = new Answer<>();
        requestor.sendDataItemsPDF(new ArrayList<>(), placesList, "cafes", true, mail);
        // Setting the flag to true with no items is refused with code 5.
        assertEquals(5, mail.code());
        Answer<String> unknown = new Answer<>();
        requestor.getReportLink("no-such-report", unknown);
        // An unknown report id is refused with code 10.
        assertEquals(10, unknown.code());
    }

    @Test
    public void questionsAndReviewsComeWithTheirUsersAndAnAnonymousQuestionIsRefused() throws Exception {
        Answer<QuestionsResult> questions = new Answer<>();
        requestor.getQuestions(0, questions);
        // Questions are matched by id because the list may hold others besides question 101.
        Question seeded = questions.get().getQuestions().stream().filter(q -> q.getId() == 101).findFirst().get();
        assertEquals("Do you deliver on Sundays?", seeded.getText());
        assertEquals("Anna Baker", seeded.getUser().getName());
        assertEquals(2, seeded.getResponseTotal());
        // getReviews is synchronous and returns the raw answer, which parseReviews turns into
        // reviews with their users.
        BusinessReviews reviews = JsonResponseParser.parseReviews(requestor.getReviews("Central Cafe", 40.7128, -74.006, 0));
        assertEquals(2, reviews.getReviews().size());
        assertEquals("Busy at lunch, but worth the wait.", reviews.getReviews().get(0).getText()); // newest first
        assertEquals("Demo User", reviews.getReviews().get(0).getUser().getName());

        Answer<Question> anonymous = new Answer<>();
        requestor.addQuestion("Who am I?", anonymous);
        // No user is set in this test, and adding a question is refused with code 7.
        assertEquals(7, anonymous.code());
    }

    @Test
    public void nearbyAndGoogleSearchesFindBusinessesAndAnUnknownAppIsRefused() throws Exception {
        System.setProperty(GoogleLocalSearch.BASE_URL_PROPERTY, PROCESSOR);
        Location here = new Location("test");
        here.setLatitude(40.7061);
        here.setLongitude(-74.0087);
        // The searches read the position from the application, so it must be set before the
        // requests.
        SnappiiApplication.getInstance().setLocation(here);

        Answer<List<Category>> categories = new Answer<>();
        requestor.getNearbyCategories("nearby", 1001, categories);
        assertEquals("Pizza", categories.get().get(1).getName());
        Answer<List<Business>> nearby = new Answer<>();
        requestor.getNearbyList("nearby", nearby);
        assertEquals("Harbor Pizza", nearby.get().get(0).getName());

        Answer<List<Business>> places = new Answer<>();
        requestor.getBusinessesListFromGoogle("pizza", places);
        Business pizza = places.get().get(0);
        assertEquals("Harbor Pizza", pizza.getName());
        Answer<Business> details = new Answer<>();
        requestor.getBusinessDetailsFromGoogle(pizza, details);
        assertEquals("+1 555 0102", details.get().getPhone());
        Answer<List<Business>> sites = new Answer<>();
        requestor.getSiteFromGoogle("central cafe menu", sites);
        assertEquals("http://central-cafe.example.com/menu", sites.get().get(0).getUrl());
        // The synchronous overload of getSiteFromGoogle gives the same number of results as the
        // asynchronous one.
        assertEquals(sites.get().size(), requestor.getSiteFromGoogle("central cafe menu").size());

        Answer<List<Category>> unknown = new Answer<>();
        requestor.getNearbyCategories("nearby", 9999, unknown);
        // Nearby categories for the unknown app 9999 are refused with code 6.
        assertEquals(6, unknown.code());
    }

    @Test
    public void aFailedGetAndABusinessSearchWithoutALocationGiveTheirErrorOnTheMainThread() throws Exception {
        Answer<String> missing = new Answer<>();
        requestor.doGetRequest(PROCESSOR + "/files/no-such.png", null, missing);
        // A 404 is reported as an HttpResponseException carrying the status code.
        assertEquals(404, ((HttpResponseException) missing.failure()).getStatusCode());
        assertTrue(missing.errorOnMainThread);

        System.setProperty(GoogleLocalSearch.BASE_URL_PROPERTY, PROCESSOR);
        // Without a location the search fails with a NullPointerException, and that failure still
        // arrives through onError on the main thread.
        SnappiiApplication.getInstance().setLocation(null);
        Answer<List<Business>> nowhere = new Answer<>();
        requestor.getBusinessesListFromGoogle("pizza", nowhere);
        assertTrue(nowhere.failure() instanceof NullPointerException);
        assertTrue(nowhere.errorOnMainThread);
        assertEquals(0, logged("GET: pizza")); // the search text is no address
    }

    @Test
    public void listsDealsAndQrCodesLoadAndACouponIsRedeemedOncePerDevice() throws Exception {
        Answer<Pair<List<SListItem>, Integer>> news = new Answer<>();
        requestor.getListItems("news", 0, news);
        // The pair's second value is the total count, 5, while the first holds the loaded items.
        assertEquals(Integer.valueOf(5), news.get().second);
        assertEquals("Summer menu", news.get().first.get(0).getTitle());
        Answer<List<SDealValue>> deals = new Answer<>();
        requestor.getNotifications(deals);
        assertEquals(2, deals.get().size()); // the third deal has ended
        assertEquals("COFFEE1", deals.get().get(0).getCouponCode());

        Answer<List<QRCode>> codes = new Answer<>();
        // QR codes are requested for this device, so the coupon they point to is tied to it.
        requestor.getQRCodes(1001, Utils.getDeviceId(), codes);
        assertEquals(3, codes.get().size());
        String scanUrl = codes.get().get(0).getContent();
        assertTrue(Utils.isCoupon(scanUrl));
        // The first code's content is a coupon URL, and fetching it with a null handler returns
        // the coupon JSON.
        assertTrue(requestor.doEncodedGetRequest(scanUrl, null, null).contains("\"code\":\"SAVE10\""));
        Answer<String> coupon = new Answer<>();
        requestor.getCoupon("c-101", "false", coupon);
        assertTrue(coupon.get().contains("\"code\":\"FREEDEL\""));

        assertTrue(requestor.scanCoupon("c-100", "true", null).contains("\"redeemed\":true"));
        // The second scan of coupon c-100 on the same device returns just this message as the
        // whole response.
        assertEquals("This coupon was already redeemed on this device", requestor.scanCoupon("c-100", "true", null));
    }

    @Test
    public void actionsAndLogsAreSentOAuthStartsAndNeitherTheLoginNorTheAwsTokenIsLogged() throws Exception {
        Answer<UserLoginInfo> login = new Answer<>();
        requestor.getUserLogin("demo@example.com", "demo123", config.getAppId(), login);
        assertEquals("demo@example.com", login.get().getEmail());
        // OAuth calls need a current user, so a user with id 1 is installed after the login answer
        // has been checked.
        SnappiiApplication.getInstance().setUserInfo(UserLoginInfo.parseFromString("{\"user\":{\"id\":1}}"));
        String signIn = requestor.startOAuth(2001);
        // startOAuth returns the authorize URL with a state parameter, and fetching it grants
        // access to data source 2001.
        assertTrue(signIn.startsWith(PROCESSOR + "/oauth/authorize?state="));
        assertTrue(fetch(signIn).contains("Access to data source 2001 is granted."));
        assertTrue(requestor.logoutOAuth(2001).contains("Success"));
        Pair<String, String> token = JsonResponseParser.parseAmazonToken(requestor.getAmazonCognitoToken());
        // The token pair's first part is the identity id and the second the token, and both are
        // checked against the log below.
        assertTrue(token.first.startsWith("us-east-1:"));
        // the answers, with the user's data and the token, stay out of the log
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("NewSnappiiRequestor")) {
            assertFalse(log.msg, log.msg.contains("demo@example.com") || log.msg.contains(token.second));
        }

        requestor.postActions("[{\"action\":\"open\",\"form\":\"orderForm\"}]");
        requestor.sendLogToServer("opened orderForm");
        // A null action list is sent so that the server refuses it with its missing-parameter
        // message.
        requestor.postActions(null);
        // their answers are ignored: the two are taken, the action list without actions is refused and only logged
        Waiting.until(() -> logged("doSnappiiRequest async result  postActions") == 1
                && logged("doSnappiiRequest async result  log") == 1
                && logged("postActions:Missing parameter actions") == 1);
    }

    /**
     * Counts log lines under the requestor's tag whose message equals the given text exactly.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag("NewSnappiiRequestor").stream().filter(log -> message.equals(log.msg)).count();
    }
}
