// Stand-in for the app's backend server: the data it keeps in memory (users, apps, data-source rows, questions,
// reviews, coupons, submissions, reports, uploaded files, S3 objects, DynamoDB tables), seeded from the plain
// files in stubs/backend/data/.
package com.solrafen.snappii.stubs.backend;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class BackendStore {

    static final Charset UTF_8 = Charset.forName("UTF-8");

    static class User {
        int id;
        String email, password, name, memberId, userType, companyId, company, companySize, phoneNumber, jobTitle,
                custom, appId, latitude, longitude, deviceId;
    }

    static class App {
        int id;
        String appId, name, icon, status, version, downloadLink;
        int appVersion;
        long versionTimestamp;
        int ownerId;
        boolean demo, finished;
    }

    static class Question {
        int id, userId;
        String appId, text, date;
    }

    static class Answer {
        int id, questionId, userId;
        String text, date;
    }

    static class Review {
        int userId;
        String storeName, text, date;
        double latitude, longitude;
        float rating;
    }

    static class Category {
        int id;
        String name, icon;
    }

    static class Business {
        int id;
        String name, description, phone, url, image, category, street, city, state, zip, country;
        double latitude, longitude;
    }

    static class Nearby {
        List<Category> categories = new ArrayList<Category>();
        List<Business> businesses = new ArrayList<Business>();
    }

    static class ListItem {
        int id;
        String title, description, image, url, date;
    }

    static class Deal {
        int id;
        String title, description, image, url, startDate, endDate, couponCode;
    }

    /** A QR code of the app: a coupon (scanned through scanCoupon) when it has a code, else a plain url. */
    static class QrCode {
        String id, tag, title, description, code, url;
        int redeemLimit;
        List<String> redeemedBy = new ArrayList<String>();
    }

    /** A custom data-source operation: field assignments made to the row whose primary key is in setClause. */
    static class Operation {
        Map<String, String> set = new LinkedHashMap<String, String>();
        String message;
    }

    /** What the stand-in keeps per app, seeded from app-<appDbId>.json. */
    static class AppData {
        Map<String, List<Map<String, String>>> rows = new HashMap<String, List<Map<String, String>>>();
        Map<String, Map<String, Operation>> operations = new HashMap<String, Map<String, Operation>>();
        Map<String, Nearby> nearby = new HashMap<String, Nearby>();
        Map<String, List<ListItem>> lists = new HashMap<String, List<ListItem>>();
        List<Deal> deals = new ArrayList<Deal>();
        List<QrCode> qrCodes = new ArrayList<QrCode>();
        JsonObject strings;
        transient Map<String, Integer> nextKeys = new HashMap<String, Integer>();
    }

    static class Place {
        String reference, name, vicinity, address, phone, website;
        double lat, lng;
        List<String> types = new ArrayList<String>();
    }

    static class WebPage {
        String url, title, content;
    }

    static class DynamoTable {
        String hashKey;
        List<Map<String, Map<String, String>>> items = new ArrayList<Map<String, Map<String, String>>>();
    }

    static class StoredFile {
        final byte[] data;
        final String contentType;

        StoredFile(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** A report made from a submission, kept under /files/reports/. */
    static class Report {
        String id, name, path, contentType;
    }

    static class Mail {
        String to, subject, body, date;
    }

    static class Submission {
        int id, appDbId, userId;
        String formId, date;
    }

    final File dataDir;
    final List<User> users;
    final List<App> apps;
    final List<Question> questions;
    final List<Answer> answers;
    final List<Review> reviews;
    final List<Place> places;
    final List<WebPage> webPages;
    final Map<String, DynamoTable> dynamoTables;
    final Map<Integer, AppData> appData = new HashMap<Integer, AppData>();
    final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    final Map<String, StoredFile> s3Objects = new HashMap<String, StoredFile>();
    final Map<String, Report> reports = new HashMap<String, Report>();
    final List<Submission> submissions = new ArrayList<Submission>();
    final List<Mail> outbox = new ArrayList<Mail>();
    final List<Map<String, String>> notificationDevices = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> actionLog = new ArrayList<Map<String, String>>();
    final Map<String, Map<String, String>> oAuthSessions = new LinkedHashMap<String, Map<String, String>>();
    private int nextId = 1;

    private final Gson gson = new Gson();

    BackendStore(File dataDir) throws IOException {
        this.dataDir = dataDir;
        users = read("users.json", new TypeToken<List<User>>() {}.getType());
        apps = read("apps.json", new TypeToken<List<App>>() {}.getType());
        questions = read("questions.json", new TypeToken<List<Question>>() {}.getType());
        answers = read("answers.json", new TypeToken<List<Answer>>() {}.getType());
        reviews = read("reviews.json", new TypeToken<List<Review>>() {}.getType());
        places = read("places.json", new TypeToken<List<Place>>() {}.getType());
        webPages = read("web.json", new TypeToken<List<WebPage>>() {}.getType());
        dynamoTables = read("dynamo.json", new TypeToken<Map<String, DynamoTable>>() {}.getType());
        for (User user : users) {
            nextId = Math.max(nextId, user.id + 1);
        }
        for (Question question : questions) {
            nextId = Math.max(nextId, question.id + 1);
        }
        for (Answer answer : answers) {
            nextId = Math.max(nextId, answer.id + 1);
        }
    }

    private <T> T read(String name, Type type) throws IOException {
        return gson.fromJson(Files.toString(new File(dataDir, name), UTF_8), type);
    }

    /** One counter for users, questions, answers, submissions and reports. */
    int newId() {
        return nextId++;
    }

    User findUser(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    User findUser(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    App findApp(int id) {
        for (App app : apps) {
            if (app.id == id) {
                return app;
            }
        }
        return null;
    }

    App findAppByGuid(String guid) {
        for (App app : apps) {
            if (app.appId.equalsIgnoreCase(guid)) {
                return app;
            }
        }
        return null;
    }

    /** The text of config-<appDbId>.json, or null when the app has none. */
    String config(int appDbId) throws IOException {
        File file = new File(dataDir, "config-" + appDbId + ".json");
        return file.isFile() ? Files.toString(file, UTF_8) : null;
    }

    /** The app's own data, read from app-<appDbId>.json on first use (empty for an app without that file). */
    AppData appData(int appDbId) throws IOException {
        AppData data = appData.get(appDbId);
        if (data == null) {
            File file = new File(dataDir, "app-" + appDbId + ".json");
            data = file.isFile() ? gson.fromJson(Files.toString(file, UTF_8), AppData.class) : new AppData();
            data.nextKeys = new HashMap<String, Integer>();
            for (Map.Entry<String, List<Map<String, String>>> source : data.rows.entrySet()) {
                int next = 1;
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                for (Map<String, String> row : source.getValue()) {
                    Map<String, String> kept = new LinkedHashMap<String, String>(row);
                    if (kept.containsKey(BackendCommands.PRIMARY_KEY)) {
                        next = Math.max(next, Integer.parseInt(kept.get(BackendCommands.PRIMARY_KEY)) + 1);
                    }
                    rows.add(kept);
                }
                for (Map<String, String> row : rows) {
                    if (!row.containsKey(BackendCommands.PRIMARY_KEY)) {
                        row.put(BackendCommands.PRIMARY_KEY, String.valueOf(next++));
                    }
                }
                source.setValue(rows);
                data.nextKeys.put(source.getKey(), next);
            }
            appData.put(appDbId, data);
        }
        return data;
    }

    /** The rows of one data source (created empty on first use). */
    List<Map<String, String>> rows(AppData data, int dataSourceId) {
        String key = String.valueOf(dataSourceId);
        List<Map<String, String>> rows = data.rows.get(key);
        if (rows == null) {
            rows = new ArrayList<Map<String, String>>();
            data.rows.put(key, rows);
        }
        return rows;
    }

    String newPrimaryKey(AppData data, int dataSourceId) {
        String key = String.valueOf(dataSourceId);
        Integer next = data.nextKeys.get(key);
        if (next == null) {
            next = 1;
        }
        data.nextKeys.put(key, next + 1);
        return String.valueOf(next);
    }

    /** A file under /files/: one stored at run time (report, upload) or one of data/files/. */
    StoredFile file(String path) throws IOException {
        StoredFile stored = files.get(path);
        if (stored == null) {
            File file = new File(new File(dataDir, "files"), path);
            if (!path.contains("..") && file.isFile()) {
                stored = new StoredFile(Files.toByteArray(file), contentTypeOf(path));
            }
        }
        return stored;
    }

    static String contentTypeOf(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".pdf")) {
            return "application/pdf";
        } else if (lower.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        } else if (lower.endsWith(".csv")) {
            return "text/csv";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".xml")) {
            return "text/xml";
        } else if (lower.endsWith(".txt")) {
            return "text/plain; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    static JsonObject parseObject(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    List<Question> questionsOf(String appGuid) {
        List<Question> result = new ArrayList<Question>();
        for (Question question : questions) {
            if (question.appId.equalsIgnoreCase(appGuid)) {
                result.add(question);
            }
        }
        Collections.reverse(result);
        return result;
    }

    List<Answer> answersTo(int questionId) {
        List<Answer> result = new ArrayList<Answer>();
        for (Answer answer : answers) {
            if (answer.questionId == questionId) {
                result.add(answer);
            }
        }
        return result;
    }

    /** The backend's date text: yyyy-MM-dd'T'HH:mm:ss.0000000+hhmm. */
    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.0000000'Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A date in the backend's format, or in the app's other forms (yyyy-MM-dd'T'HH:mm:ss.SSS, yyyy-MM-dd), or null. */
    static Date parseDate(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss'.0000000'Z", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
