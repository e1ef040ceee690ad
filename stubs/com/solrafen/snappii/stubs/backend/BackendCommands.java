// Stand-in for the app's backend server: the commands of RequestProcessor.ashx, each answered from the data kept
// in BackendStore, in the shapes the app's parsers read.
package com.solrafen.snappii.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solrafen.snappii.stubs.backend.BackendStore.AppData;
import com.solrafen.snappii.stubs.backend.BackendStore.Answer;
import com.solrafen.snappii.stubs.backend.BackendStore.App;
import com.solrafen.snappii.stubs.backend.BackendStore.Business;
import com.solrafen.snappii.stubs.backend.BackendStore.Category;
import com.solrafen.snappii.stubs.backend.BackendStore.Deal;
import com.solrafen.snappii.stubs.backend.BackendStore.ListItem;
import com.solrafen.snappii.stubs.backend.BackendStore.Mail;
import com.solrafen.snappii.stubs.backend.BackendStore.Nearby;
import com.solrafen.snappii.stubs.backend.BackendStore.Operation;
import com.solrafen.snappii.stubs.backend.BackendStore.QrCode;
import com.solrafen.snappii.stubs.backend.BackendStore.Question;
import com.solrafen.snappii.stubs.backend.BackendStore.Report;
import com.solrafen.snappii.stubs.backend.BackendStore.Review;
import com.solrafen.snappii.stubs.backend.BackendStore.StoredFile;
import com.solrafen.snappii.stubs.backend.BackendStore.Submission;
import com.solrafen.snappii.stubs.backend.BackendStore.User;
import com.solrafen.snappii.utils.Encryptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class BackendCommands {

    static final String PRIMARY_KEY = "snappii_primary_key";
    private static final String IS_DELETED = "snappii_is_deleted";
    private static final int PAGE_SIZE = 20;
    private static final long TOKEN_LIFETIME = 60L * 60 * 1000;

    // error codes of the <error><code> element
    private static final int WRONG_PASSWORD = 1;
    private static final int NO_USER = 2;
    private static final int USER_EXISTS = 3;
    private static final int WRONG_OLD_PASSWORD = 4;
    static final int MISSING_PARAMETER = 5;
    private static final int NO_APP = 6;
    private static final int LOGIN_REQUIRED = 7;
    private static final int COUPON_USED = 8;
    static final int BAD_REQUEST = 9;
    private static final int NOT_FOUND = 10;
    private static final int DUPLICATE_COLUMN = 23;
    private static final int NO_COLUMN = 24;
    private static final int INCORRECT_FILE_FORMAT = 25;
    private static final int INCORRECT_COLUMN_FORMAT = 26;
    // the code of a custom operation's own failure, whose message the app shows
    private static final int CUSTOM_OPERATION_FAILED = 1;

    /** A failed command: answered with the HTTP status and the XML error body. */
    static class BackendError extends Exception {
        final int httpCode;
        final int code;

        BackendError(int httpCode, int code, String message) {
            super(message);
            this.httpCode = httpCode;
            this.code = code;
        }
    }

    /** A file part of the multipart request. */
    static class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private final BackendStore store;
    private final String baseUrl;

    BackendCommands(BackendStore store, String baseUrl) {
        this.store = store;
        this.baseUrl = baseUrl;
    }

    String run(Map<String, String> p, Map<String, Upload> uploads) throws BackendError, IOException {
        String cmd = param(p, "cmd");
        switch (cmd) {
            case "login":
                return login(p);
            case "addUser":
                return addUser(p);
            case "updateUser":
                return updateUser(p);
            case "removeUser":
                return removeUser(p);
            case "forgotPassword":
                return forgotPassword(p);
            case "resendConfirmation":
                return resendConfirmation(p);
            case "getAppList":
                return getAppList(p);
            case "getAppConfigExt":
                return getAppConfigExt(p);
            case "getAppVersion":
                return getAppVersion(p);
            case "getLocalizableStrings":
                return getLocalizableStrings(p);
            case "listOperation":
                return listOperation(intParam(p, "appDbId"), requestToJson(p), uploads).toString();
            case "listCustomOperation":
                return listCustomOperation(p);
            case "packageRequest":
                return packageRequest(p);
            case "submitForm":
                return submitForm(p);
            case "pdfFormSubmit":
                return pdfFormSubmit(p, uploads);
            case "sendDataItemsPDF":
                return sendDataItemsPdf(p);
            case "getReportLink":
                return getReportLink(p);
            case "getQuestions":
                return getQuestions(p);
            case "addQuestion":
                return addQuestion(p);
            case "getResponses":
                return getResponses(p);
            case "addResponse":
                return addResponse(p);
            case "getReviews":
                return getReviews(p);
            case "addReview":
                return addReview(p);
            case "getNearbyCategories":
                return getNearbyCategories(p);
            case "getBusinesses":
                return getBusinesses(p);
            case "getListData":
                return getListData(p);
            case "getDeals":
                return getDeals(p);
            case "getQRCodes":
                return getQrCodes(p);
            case "getCoupon":
            case "scanCoupon":
                return coupon(p);
            case "postActions":
            case "log":
                return logAction(p);
            case "startOAuth":
                return startOAuth(p);
            case "logoutOAuth":
                return logoutOAuth(p);
            case "getAmazonToken":
                return getAmazonToken(p);
            case "registerForNotification":
                return registerForNotification(p);
            default:
                throw new BackendError(400, BAD_REQUEST, "Unknown command " + cmd);
        }
    }

    // ---- users

    private String login(Map<String, String> p) throws BackendError {
        User user = store.findUser(param(p, "email"));
        if (user == null) {
            throw new BackendError(404, NO_USER, "There is no user with this email address");
        }
        if (!user.password.equals(param(p, "password"))) {
            throw new BackendError(401, WRONG_PASSWORD, "Email address and password do not match");
        }
        // a member ID, sent by the apps whose owner assigns them, must be the user's
        if (p.containsKey("memberId") && !p.get("memberId").equals(user.memberId)) {
            throw new BackendError(401, WRONG_PASSWORD, "Email address and member ID do not match");
        }
        user.deviceId = p.get("deviceId");
        return userJson(user);
    }

    private String addUser(Map<String, String> p) throws BackendError {
        String email = param(p, "email").trim();
        String password = param(p, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new BackendError(400, BAD_REQUEST, "The email address is not valid");
        }
        if (password.isEmpty()) {
            throw new BackendError(400, MISSING_PARAMETER, "The password is empty");
        }
        if (store.findUser(email) != null) {
            throw new BackendError(409, USER_EXISTS, "A user with this email address already exists");
        }
        User user = new User();
        user.id = store.newId();
        user.email = email;
        user.password = password;
        user.name = p.containsKey("name") ? p.get("name") : email.substring(0, email.indexOf('@'));
        user.memberId = p.containsKey("memberId") ? p.get("memberId") : "M-" + user.id;
        user.userType = "member";
        user.companyId = nz(p.get("companyId"));
        user.company = p.get("company");
        user.companySize = p.get("companySize");
        user.phoneNumber = p.get("phoneNumber");
        user.jobTitle = p.get("jobTitle");
        user.custom = p.get("custom");
        user.appId = p.get("appId");
        user.latitude = p.get("latitude");
        user.longitude = p.get("longitude");
        user.deviceId = p.get("deviceId");
        store.users.add(user);
        mail(user.email, "Confirm your account", "Welcome, " + user.name + ". Please confirm your email address.");
        return userJson(user);
    }

    private String updateUser(Map<String, String> p) throws BackendError {
        User user = user(intParam(p, "userId"));
        if (!user.password.equals(param(p, "oldPassword"))) {
            throw new BackendError(401, WRONG_OLD_PASSWORD, "The current password is wrong");
        }
        String newEmail = nz(p.get("newEmail")).trim();
        if (!newEmail.isEmpty() && !newEmail.equalsIgnoreCase(user.email)) {
            if (store.findUser(newEmail) != null) {
                throw new BackendError(409, USER_EXISTS, "A user with this email address already exists");
            }
            user.email = newEmail;
        }
        if (!nz(p.get("newName")).trim().isEmpty()) {
            user.name = p.get("newName").trim();
        }
        if (!nz(p.get("newPassword")).isEmpty()) {
            user.password = p.get("newPassword");
        }
        return userJson(user);
    }

    private String removeUser(Map<String, String> p) throws BackendError {
        store.users.remove(user(intParam(p, "userId")));
        return result(p, "Success");
    }

    private String forgotPassword(Map<String, String> p) throws BackendError {
        User user = store.findUser(param(p, "email"));
        if (user == null) {
            throw new BackendError(404, NO_USER, "There is no user with this email address");
        }
        mail(user.email, "Your password", "Your password is " + user.password);
        return result(p, "Success");
    }

    private String resendConfirmation(Map<String, String> p) throws BackendError {
        User user = store.findUser(param(p, "email"));
        if (user == null) {
            throw new BackendError(404, NO_USER, "There is no user with this email address");
        }
        mail(user.email, "Confirm your account", "Please confirm your email address.");
        return result(p, "Success");
    }

    private String userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", nz(user.name));
        json.addProperty("email", user.email);
        json.addProperty("memberId", nz(user.memberId));
        json.addProperty("userType", nz(user.userType));
        json.addProperty("companyId", nz(user.companyId));
        JsonObject root = new JsonObject();
        root.add("user", json);
        return root.toString();
    }

    private User user(int id) throws BackendError {
        User user = store.findUser(id);
        if (user == null) {
            throw new BackendError(404, NO_USER, "There is no such user");
        }
        return user;
    }

    /** The user of a command that needs one: the anonymous user (-1) gets "log in first". */
    private User loggedUser(Map<String, String> p) throws BackendError {
        User user = store.findUser(intParam(p, "userId"));
        if (user == null) {
            throw new BackendError(401, LOGIN_REQUIRED, "Please log in first");
        }
        return user;
    }

    private void mail(String to, String subject, String body) {
        Mail mail = new Mail();
        mail.to = to;
        mail.subject = subject;
        mail.body = body;
        mail.date = BackendStore.formatDate(new Date());
        store.outbox.add(mail);
    }

    // ---- apps

    private String getAppList(Map<String, String> p) throws BackendError {
        List<App> apps = new ArrayList<App>();
        boolean demo = "true".equals(p.get("getDemoApps"));
        boolean finished = "true".equals(p.get("getFinishedApps"));
        int userId = demo || finished ? 0 : user(intParam(p, "userId")).id;
        for (App app : store.apps) {
            if (demo ? app.demo : finished ? app.finished : app.ownerId == userId) {
                apps.add(app);
            }
        }
        StringBuilder xml = new StringBuilder("<applications><total>").append(apps.size()).append("</total>");
        for (App app : page(apps, intParam(p, "start", 0), PAGE_SIZE)) {
            xml.append("<application>").append(element("id", String.valueOf(app.id)))
                    .append(element("name", app.name)).append(element("icon", url(app.icon)))
                    .append(element("status", app.status)).append(element("version", app.version));
            if (app.downloadLink != null) {
                xml.append(element("downloadLink", app.downloadLink));
            }
            xml.append("</application>");
        }
        return xml.append("</applications>").toString();
    }

    private App app(int appDbId) throws BackendError {
        App app = store.findApp(appDbId);
        if (app == null) {
            throw new BackendError(404, NO_APP, "There is no app " + appDbId);
        }
        return app;
    }

    private App appByGuid(Map<String, String> p) throws BackendError {
        App app = store.findAppByGuid(param(p, "appId"));
        if (app == null) {
            throw new BackendError(404, NO_APP, "There is no app " + p.get("appId"));
        }
        return app;
    }

    private String getAppConfigExt(Map<String, String> p) throws BackendError, IOException {
        String config = store.config(app(intParam(p, "appDbId")).id);
        if (config == null) {
            throw new BackendError(404, NO_APP, "The app has no published config");
        }
        return config;
    }

    private String getAppVersion(Map<String, String> p) throws BackendError {
        App app = app(intParam(p, "appDbId"));
        JsonObject version = new JsonObject();
        version.addProperty("appVersion", app.appVersion);
        version.addProperty("versionTimestamp", app.versionTimestamp);
        JsonObject root = new JsonObject();
        root.add("version", version);
        return root.toString();
    }

    private String getLocalizableStrings(Map<String, String> p) throws BackendError, IOException {
        AppData data = store.appData(app(intParam(p, "appDbId")).id);
        return "<strings>" + (data.strings == null ? "" : data.strings.toString()) + "</strings>";
    }

    // ---- data sources

    /** The params of a single listOperation request in the shape of a packed command. */
    private static JsonObject requestToJson(Map<String, String> p) {
        JsonObject query = new JsonObject();
        for (Map.Entry<String, String> entry : p.entrySet()) {
            query.addProperty(entry.getKey(), entry.getValue());
        }
        return query;
    }

    private JsonObject listOperation(int appDbId, JsonObject q, Map<String, Upload> uploads)
            throws BackendError, IOException {
        AppData data = store.appData(app(appDbId).id);
        int dataSourceId = jsonInt(q, "datasourceId");
        List<Map<String, String>> rows = store.rows(data, dataSourceId);
        String operation = jsonText(q, "operation");
        JsonArray where = jsonArray(jsonPart(q, "whereClause"), "where");
        switch (operation) {
            case "select":
                return select(data, rows, where, q);
            case "aggregate":
                return aggregate(data, rows, where, q);
            case "add": {
                Map<String, String> row = new LinkedHashMap<String, String>();
                putAll(row, jsonPart(q, "setClause"));
                row.put(PRIMARY_KEY, store.newPrimaryKey(data, dataSourceId));
                rows.add(row);
                JsonObject key = new JsonObject();
                key.addProperty("value", row.get(PRIMARY_KEY));
                JsonObject result = new JsonObject();
                result.add(PRIMARY_KEY, key);
                return result;
            }
            case "update": {
                JsonObject set = jsonPart(q, "setClause");
                List<String> keys = new ArrayList<String>();
                for (Map<String, String> row : filter(data, rows, where)) {
                    putAll(row, set);
                    keys.add(row.get(PRIMARY_KEY));
                }
                return affected(keys);
            }
            case "delete": {
                List<Map<String, String>> removed = filter(data, rows, where);
                rows.removeAll(removed);
                List<String> keys = new ArrayList<String>();
                for (Map<String, String> row : removed) {
                    keys.add(row.get(PRIMARY_KEY));
                }
                return affected(keys);
            }
            case "multipleadd":
                return multipleAdd(appDbId, data, dataSourceId, q, uploads);
            default:
                throw new BackendError(400, BAD_REQUEST, "Unknown operation " + operation);
        }
    }

    private JsonObject select(AppData data, List<Map<String, String>> rows, JsonArray where, JsonObject q)
            throws BackendError {
        List<Map<String, String>> found = sorted(filter(data, rows, where), q);
        int pageSize = q.has("pageSize") ? jsonInt(q, "pageSize") : 0;
        JsonObject list = new JsonObject();
        list.addProperty("total", String.valueOf(found.size()));
        JsonArray items = new JsonArray();
        for (Map<String, String> row : pageSize > 0 ? page(found, q.has("start") ? jsonInt(q, "start") : 0, pageSize)
                : found) {
            items.add(rowJson(row));
        }
        list.add("item", items);
        JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }

    /** function is "TYPE(field)": COUNT, SUM, AVG, MIN, MAX give one value, FIRST and LAST one row. */
    private JsonObject aggregate(AppData data, List<Map<String, String>> rows, JsonArray where, JsonObject q)
            throws BackendError {
        String function = jsonText(q, "function").trim();
        int open = function.indexOf('(');
        if (open < 1 || !function.endsWith(")")) {
            throw new BackendError(400, BAD_REQUEST, "Unknown aggregate function " + function);
        }
        String type = function.substring(0, open).trim().toUpperCase(Locale.US);
        String field = function.substring(open + 1, function.length() - 1).trim();
        List<Map<String, String>> found = sorted(filter(data, rows, where), q);
        if ("FIRST".equals(type) || "LAST".equals(type)) {
            if (found.isEmpty()) {
                return singleValue("_nodata_");
            }
            JsonObject list = new JsonObject();
            list.addProperty("total", "1");
            list.add("item", rowJson(found.get("FIRST".equals(type) ? 0 : found.size() - 1)));
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        }
        List<String> values = new ArrayList<String>();
        for (Map<String, String> row : found) {
            String value = row.get(field);
            if (value != null && !value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        if ("COUNT".equals(type)) {
            return singleValue(String.valueOf(values.size()));
        }
        if (values.isEmpty()) {
            return singleValue("SUM".equals(type) ? "0" : "_nodata_");
        }
        if ("MIN".equals(type) || "MAX".equals(type)) {
            String best = values.get(0);
            for (String value : values) {
                int order = compareValues(value, best, "");
                if ("MIN".equals(type) ? order < 0 : order > 0) {
                    best = value;
                }
            }
            return singleValue(best);
        }
        if (!"SUM".equals(type) && !"AVG".equals(type)) {
            throw new BackendError(400, BAD_REQUEST, "Unknown aggregate function " + function);
        }
        double sum = 0;
        for (String value : values) {
            Double number = number(value);
            if (number == null) {
                throw new BackendError(400, BAD_REQUEST, "The field " + field + " holds text, not numbers");
            }
            sum += number;
        }
        return singleValue(numberText("SUM".equals(type) ? sum : sum / values.size()));
    }

    /**
     * Rows of a CSV file whose first line names the data source's fields (as the app's config defines them);
     * uploadTemplate gives values for fields that every row gets; addType "replace" empties the data source first.
     */
    private JsonObject multipleAdd(int appDbId, AppData data, int dataSourceId, JsonObject q,
            Map<String, Upload> uploads) throws BackendError, IOException {
        Upload upload = uploads.get("file");
        if (upload == null) {
            throw new BackendError(400, MISSING_PARAMETER, "Missing parameter file");
        }
        String text = new String(upload.data, BackendStore.UTF_8);
        if (text.indexOf('\u0000') >= 0 || text.trim().isEmpty()) {
            throw new BackendError(400, INCORRECT_FILE_FORMAT, "The file is not a CSV text file");
        }
        List<List<String>> lines = csv(text);
        List<String> header = lines.get(0);
        for (int i = 0; i < header.size(); i++) {
            if (header.indexOf(header.get(i)) != i) {
                throw new BackendError(400, DUPLICATE_COLUMN, "The column " + header.get(i) + " appears twice");
            }
        }
        Map<String, String> fixed = new LinkedHashMap<String, String>();
        putAll(fixed, jsonPart(q, "uploadTemplate"));
        Map<String, String> fieldTypes = fieldTypes(appDbId, dataSourceId);
        for (Map.Entry<String, String> field : fieldTypes.entrySet()) {
            if (!field.getValue().startsWith("hidden:") && !fixed.containsKey(field.getKey())
                    && !header.contains(field.getKey())) {
                throw new BackendError(400, NO_COLUMN, "The file has no column " + field.getKey());
            }
        }
        List<Map<String, String>> added = new ArrayList<Map<String, String>>();
        for (int i = 1; i < lines.size(); i++) {
            List<String> line = lines.get(i);
            if (line.size() == 1 && line.get(0).isEmpty()) {
                continue;
            }
            if (line.size() != header.size()) {
                throw new BackendError(400, INCORRECT_FILE_FORMAT, "Line " + (i + 1) + " has " + line.size()
                        + " columns, the header has " + header.size());
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int column = 0; column < header.size(); column++) {
                String field = header.get(column);
                String type = fieldTypes.containsKey(field) ? fieldTypes.get(field).replace("hidden:", "") : "text";
                if (fieldTypes.isEmpty() || fieldTypes.containsKey(field)) {
                    if (!fits(line.get(column), type)) {
                        throw new BackendError(400, INCORRECT_COLUMN_FORMAT, "Line " + (i + 1) + ": \""
                                + line.get(column) + "\" is not a " + type + " value for " + field);
                    }
                    row.put(field, line.get(column));
                }
            }
            row.putAll(fixed);
            added.add(row);
        }
        List<Map<String, String>> rows = store.rows(data, dataSourceId);
        if ("replace".equalsIgnoreCase(jsonText(q, "addType"))) {
            rows.clear();
        }
        for (Map<String, String> row : added) {
            row.put(PRIMARY_KEY, store.newPrimaryKey(data, dataSourceId));
            rows.add(row);
        }
        return singleValue(String.valueOf(added.size()));
    }

    /** Field id to type ("hidden:" before the type of a hidden field) of a data source in the app's config. */
    private Map<String, String> fieldTypes(int appDbId, int dataSourceId) throws IOException {
        Map<String, String> types = new LinkedHashMap<String, String>();
        String config = store.config(appDbId);
        JsonObject root = config == null ? new JsonObject() : BackendStore.parseObject(config);
        for (JsonElement source : jsonArray(root, "dataSources")) {
            if (jsonText(source.getAsJsonObject(), "id").equals(String.valueOf(dataSourceId))) {
                for (JsonElement field : jsonArray(source.getAsJsonObject(), "fields")) {
                    JsonObject json = field.getAsJsonObject();
                    boolean hidden = json.has("hidden") && json.get("hidden").getAsBoolean();
                    types.put(jsonText(json, "id"), (hidden ? "hidden:" : "") + jsonText(json, "fieldType"));
                }
            }
        }
        return types;
    }

    /** Whether an uploaded value suits the field type: numbers, dates, yes/no; anything for the other types. */
    private static boolean fits(String value, String type) {
        if (value.isEmpty()) {
            return true;
        } else if (type.equals("numeric")) {
            return number(value) != null;
        } else if (type.startsWith("date") || type.equals("time")) {
            return BackendStore.parseDate(value) != null;
        } else if (type.equals("boolean")) {
            return value.matches("(?i)true|false|yes|no|1|0");
        } else if (type.equals("location")) {
            return OutsideHosts.point(value) != null;
        }
        return true;
    }

    private static List<List<String>> csv(String text) {
        List<List<String>> lines = new ArrayList<List<String>>();
        List<String> line = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                line.add(cell.toString().trim());
                cell.setLength(0);
            } else if (c == '\n') {
                line.add(cell.toString().trim());
                cell.setLength(0);
                lines.add(line);
                line = new ArrayList<String>();
            } else if (c != '\r') {
                cell.append(c);
            }
        }
        line.add(cell.toString().trim());
        lines.add(line);
        return lines;
    }

    private String listCustomOperation(Map<String, String> p) throws BackendError, IOException {
        AppData data = store.appData(app(intParam(p, "appDbId")).id);
        int dataSourceId = intParam(p, "datasourceId");
        String name = param(p, "operation");
        Map<String, Operation> operations = data.operations.get(String.valueOf(dataSourceId));
        Operation operation = operations == null ? null : operations.get(name);
        JsonObject result = new JsonObject();
        if (operation == null) {
            result.addProperty("code", CUSTOM_OPERATION_FAILED);
            result.addProperty("message", "The data source has no operation " + name);
            return wrap("result", result).toString();
        }
        JsonObject set = BackendStore.parseObject(param(p, "setClause"));
        JsonObject inputs = BackendStore.parseObject(param(p, "inputClause"));
        String key = set.has(PRIMARY_KEY) ? set.get(PRIMARY_KEY).getAsString() : null;
        Map<String, String> target = null;
        for (Map<String, String> row : store.rows(data, dataSourceId)) {
            if (row.get(PRIMARY_KEY).equals(key)) {
                target = row;
            }
        }
        if (target == null) {
            result.addProperty("code", CUSTOM_OPERATION_FAILED);
            result.addProperty("message", "The record no longer exists");
            return wrap("result", result).toString();
        }
        for (Map.Entry<String, String> assignment : operation.set.entrySet()) {
            String value = assignment.getValue();
            for (Map.Entry<String, JsonElement> input : inputs.entrySet()) {
                value = value.replace("{input:" + input.getKey() + "}", text(input.getValue()));
            }
            target.put(assignment.getKey(), value.replace("{now}", BackendStore.formatDate(new Date())));
        }
        result.addProperty("code", 0);
        result.addProperty("needUpdate", true);
        if (operation.message != null) {
            result.addProperty("info", operation.message);
        }
        return wrap("result", result).toString();
    }

    private String packageRequest(Map<String, String> p) throws BackendError, IOException {
        int appDbId = intParam(p, "appDbId");
        JsonArray commands = jsonArray(BackendStore.parseObject(param(p, "commands")), "commands");
        JsonObject results = new JsonObject();
        for (JsonElement command : commands) {
            JsonObject query = command.getAsJsonObject();
            results.add(jsonText(query, "id"), listOperation(appDbId, query, Collections.<String, Upload>emptyMap()));
        }
        return results.toString();
    }

    private static JsonObject affected(List<String> keys) {
        StringBuilder ids = new StringBuilder();
        for (String key : keys) {
            ids.append(ids.length() == 0 ? "" : ",").append(key);
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", ids.toString());
        return wrap("result", result);
    }

    private static JsonObject singleValue(String value) {
        JsonObject result = new JsonObject();
        result.addProperty("value", value);
        return wrap("result", result);
    }

    private static JsonObject rowJson(Map<String, String> row) {
        JsonObject item = new JsonObject();
        for (Map.Entry<String, String> field : row.entrySet()) {
            item.addProperty(field.getKey(), field.getValue());
        }
        item.addProperty(IS_DELETED, "False");
        return item;
    }

    private static void putAll(Map<String, String> row, JsonObject values) {
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            if (!value.getKey().equals(PRIMARY_KEY) && !value.getKey().equals(IS_DELETED)) {
                row.put(value.getKey(), text(value.getValue()));
            }
        }
    }

    // ---- where clauses and sorting

    /** The rows that pass the where items; each item's comparator joins it to the next, AND before OR. */
    private List<Map<String, String>> filter(AppData data, List<Map<String, String>> rows, JsonArray where)
            throws BackendError {
        List<JsonObject> tokens = new ArrayList<JsonObject>();
        for (int i = 0; i < where.size(); i++) {
            JsonObject item = where.get(i).getAsJsonObject();
            String condition = jsonText(item, "condition");
            tokens.add(item);
            boolean lastOrOpen = i == where.size() - 1 || "LEFT_BRACKET".equals(condition);
            if (!lastOrOpen && !"RIGHT_BRACKET".equals(jsonText(where.get(i + 1).getAsJsonObject(), "condition"))) {
                JsonObject operator = new JsonObject();
                operator.addProperty("condition", item.has("comparator") ? jsonText(item, "comparator") : "AND");
                tokens.add(operator);
            }
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : rows) {
            int[] position = {0};
            if (tokens.isEmpty() || orExpression(data, tokens, position, row)) {
                result.add(row);
            }
            if (position[0] != tokens.size() && !tokens.isEmpty()) {
                throw new BackendError(400, BAD_REQUEST, "Unbalanced brackets in the where clause");
            }
        }
        return result;
    }

    private boolean orExpression(AppData data, List<JsonObject> tokens, int[] position, Map<String, String> row)
            throws BackendError {
        boolean value = andExpression(data, tokens, position, row);
        while (position[0] < tokens.size() && "OR".equals(jsonText(tokens.get(position[0]), "condition"))) {
            position[0]++;
            value = andExpression(data, tokens, position, row) | value;
        }
        return value;
    }

    private boolean andExpression(AppData data, List<JsonObject> tokens, int[] position, Map<String, String> row)
            throws BackendError {
        boolean value = operand(data, tokens, position, row);
        while (position[0] < tokens.size() && "AND".equals(jsonText(tokens.get(position[0]), "condition"))) {
            position[0]++;
            value = operand(data, tokens, position, row) & value;
        }
        return value;
    }

    private boolean operand(AppData data, List<JsonObject> tokens, int[] position, Map<String, String> row)
            throws BackendError {
        if (position[0] >= tokens.size()) {
            throw new BackendError(400, BAD_REQUEST, "The where clause ends too early");
        }
        JsonObject item = tokens.get(position[0]++);
        if ("LEFT_BRACKET".equals(jsonText(item, "condition"))) {
            boolean value = orExpression(data, tokens, position, row);
            if (position[0] >= tokens.size()
                    || !"RIGHT_BRACKET".equals(jsonText(tokens.get(position[0]), "condition"))) {
                throw new BackendError(400, BAD_REQUEST, "Unbalanced brackets in the where clause");
            }
            position[0]++;
            return value;
        }
        return passes(data, row.get(jsonText(item, "fieldId")), item);
    }

    /**
     * One where item: values compare as the item's fieldType says (numbers, dates, yes/no or text; without a type,
     * as whichever both sides are); RELATED keeps rows named by a junction data source's rows.
     */
    private boolean passes(AppData data, String rowValue, JsonObject item) throws BackendError {
        String value = nz(rowValue).trim();
        JsonObject vars = item.has("queryVars") ? item.getAsJsonObject("queryVars") : new JsonObject();
        String single = vars.has("single") ? text(vars.get("single")) : "";
        String condition = jsonText(item, "condition");
        String type = jsonText(item, "fieldType");
        switch (condition) {
            case "DEFAULT_VALUE":
                return true;
            case "RELATED":
                for (Map<String, String> link : store.rows(data, jsonInt(item, "junctionDataSourceId"))) {
                    if (single.equals(link.get(jsonText(item, "junctionWhere")))
                            && value.equals(nz(link.get(jsonText(item, "junctionSelect"))).trim())) {
                        return true;
                    }
                }
                return false;
            case "CONTAINS":
                return value.toLowerCase(Locale.US).contains(single.toLowerCase(Locale.US));
            case "DOES_NOT_CONTAIN":
                return !value.toLowerCase(Locale.US).contains(single.toLowerCase(Locale.US));
            case "EQUALS":
                return compareValues(value, single, type) == 0;
            case "NOT_EQUALS":
                return compareValues(value, single, type) != 0;
            case "LESS":
                return !value.isEmpty() && compareValues(value, single, type) < 0;
            case "LESS_OR_EQUAL":
                return !value.isEmpty() && compareValues(value, single, type) <= 0;
            case "GREATER":
                return !value.isEmpty() && compareValues(value, single, type) > 0;
            case "GREATER_OR_EQUAL":
                return !value.isEmpty() && compareValues(value, single, type) >= 0;
            case "RANGE": {
                String from = vars.has("from") ? text(vars.get("from")) : single;
                String to = vars.has("to") ? text(vars.get("to")) : "";
                return !value.isEmpty() && compareValues(value, from, type) >= 0 && compareValues(value, to, type) <= 0;
            }
            case "WITHIN_X_MILES":
            case "BEYOND_X_MILES": {
                double[] here = OutsideHosts.point(value);
                double[] there = OutsideHosts.point(vars.has("location") ? text(vars.get("location")) : "");
                Double miles = number(vars.has("distance") ? text(vars.get("distance")) : "");
                if (here == null || there == null || miles == null) {
                    return false;
                }
                double distance = OutsideHosts.distanceKm(here[0], here[1], there[0], there[1]) / 1.609344;
                return "WITHIN_X_MILES".equals(condition) ? distance <= miles : distance >= miles;
            }
            default:
                throw new BackendError(400, BAD_REQUEST, "Unknown where condition " + condition);
        }
    }

    private static int compareValues(String a, String b, String type) {
        if (type.equals("text") || type.equals("address") || type.equals("enum")) {
            return a.compareTo(b);
        }
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null && (type.isEmpty() || type.equals("numeric"))) {
            return Double.compare(x, y);
        }
        Date d = BackendStore.parseDate(a);
        Date e = BackendStore.parseDate(b);
        if (d != null && e != null && (type.isEmpty() || type.startsWith("date") || type.equals("time"))) {
            return d.compareTo(e);
        }
        if (a.matches("(?i)true|false") && b.matches("(?i)true|false")) {
            return Boolean.valueOf(a.equalsIgnoreCase("true")).compareTo(b.equalsIgnoreCase("true"));
        }
        return a.compareTo(b);
    }

    /** Sorted by orderBy ([{fieldId, sortType}]); empty values go last, as the app sorts its own lists. */
    private static List<Map<String, String>> sorted(List<Map<String, String>> rows, JsonObject q) {
        final JsonArray orderBy = jsonArray(jsonPart(q, "orderBy"), "orderBy");
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(rows);
        Collections.sort(result, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                for (JsonElement option : orderBy) {
                    String field = jsonText(option.getAsJsonObject(), "fieldId");
                    String x = nz(a.get(field)).trim();
                    String y = nz(b.get(field)).trim();
                    int order = x.isEmpty() ? (y.isEmpty() ? 0 : 1) : y.isEmpty() ? -1 : compareValues(x, y, "");
                    if (order != 0) {
                        boolean descending = option.getAsJsonObject().has("sortType")
                                && "DESC".equalsIgnoreCase(jsonText(option.getAsJsonObject(), "sortType"));
                        return descending ? -order : order;
                    }
                }
                return 0;
            }
        });
        return result;
    }

    // ---- submissions and reports

    private String submitForm(Map<String, String> p) throws BackendError, IOException {
        int appDbId = app(intParam(p, "appDbId")).id;
        JsonArray data = jsonArray(BackendStore.parseObject(param(p, "data")), "data");
        Submission submission = submission(appDbId, intParam(p, "userId"), param(p, "formId"));
        List<String[]> lines = new ArrayList<String[]>();
        for (JsonElement value : data) {
            lines.add(nameAndValue(value.getAsJsonObject()));
        }
        String title = "Form " + submission.formId + " #" + submission.id;
        int reportType = intParam(p, "userReportType", 0);
        JsonArray reports = new JsonArray();
        if (reportType != 1) {
            reports.add(reportJson(report(title + ".pdf", pdf(title, submission, lines))));
        }
        if (reportType == 1 || reportType == 3) {
            reports.add(reportJson(report(title + ".xls", spreadsheet(lines))));
        }
        JsonObject response = new JsonObject();
        response.addProperty("result", "Success");
        response.add("report", reports);
        return wrap("response", response).toString();
    }

    private String pdfFormSubmit(Map<String, String> p, Map<String, Upload> uploads) throws BackendError, IOException {
        int appDbId = app(intParam(p, "appDbId")).id;
        JsonArray data = jsonArray(BackendStore.parseObject(param(p, "data")), "data");
        Submission submission = submission(appDbId, intParam(p, "userId"), nz(p.get("formId")));
        List<String[]> lines = new ArrayList<String[]>();
        lines.add(new String[] {"PDF form", param(p, "file")});
        for (JsonElement element : data) {
            String[] line = nameAndValue(element.getAsJsonObject());
            Upload upload = uploads.get(line[1]);
            if (upload != null) {
                String path = "uploads/" + store.newId() + "-" + upload.fileName;
                store.files.put(path, new StoredFile(upload.data, BackendStore.contentTypeOf(upload.fileName)));
                line[1] = url(path);
            }
            lines.add(line);
        }
        String title = "PDF form " + submission.formId + " #" + submission.id;
        JsonObject response = new JsonObject();
        response.addProperty("result", "Success");
        response.add("report", reportJson(report(title + ".pdf", pdf(title, submission, lines))));
        return wrap("response", response).toString();
    }

    private String sendDataItemsPdf(Map<String, String> p) throws BackendError, IOException {
        int appDbId = app(intParam(p, "appDbId")).id;
        boolean sendEmail = "true".equals(p.get("sendEmail"));
        String email = nz(p.get("email")).trim();
        if (sendEmail && email.isEmpty()) {
            throw new BackendError(400, MISSING_PARAMETER, "Missing parameter email");
        }
        Submission submission = submission(appDbId, intParam(p, "userId", -1), "datasource " + param(p, "datasourceId"));
        List<String[]> lines = new ArrayList<String[]>();
        if (p.containsKey("message")) {
            lines.add(new String[] {"", p.get("message")});
        }
        User user = store.findUser(submission.userId);
        if ("true".equals(p.get("includeUserInfo")) && user != null) {
            lines.add(new String[] {"Shared by", user.name + " <" + user.email + ">"});
        }
        JsonArray items = jsonArray(BackendStore.parseObject(param(p, "data")), "dataItems");
        for (int i = 0; i < items.size(); i++) {
            lines.add(new String[] {"", "Item " + (i + 1)});
            for (JsonElement field : jsonArray(items.get(i).getAsJsonObject(), "fields")) {
                lines.add(nameAndValue(field.getAsJsonObject()));
            }
        }
        String title = p.containsKey("subject") ? p.get("subject") : "Shared items";
        String fileName = p.containsKey("reportFileName") ? p.get("reportFileName") : title;
        Report report = report(fileName.endsWith(".pdf") ? fileName : fileName + ".pdf",
                pdf(title, submission, lines));
        if (sendEmail) {
            mail(email, title, nz(p.get("message")) + "\n" + url(report.path));
            return result(p, "Success");
        }
        JsonObject result = new JsonObject();
        result.addProperty("downloadUrl", url(report.path));
        return wrap("result", result).toString();
    }

    private String getReportLink(Map<String, String> p) throws BackendError {
        Report report = store.reports.get(param(p, "reportId"));
        if (report == null) {
            throw new BackendError(404, NOT_FOUND, "There is no such report");
        }
        JsonObject result = new JsonObject();
        result.addProperty("downloadUrl", url(report.path));
        return wrap("result", result).toString();
    }

    private Submission submission(int appDbId, int userId, String formId) {
        Submission submission = new Submission();
        submission.id = store.newId();
        submission.appDbId = appDbId;
        submission.userId = userId;
        submission.formId = formId;
        submission.date = BackendStore.formatDate(new Date());
        store.submissions.add(submission);
        return submission;
    }

    private Report report(String name, byte[] content) {
        Report report = new Report();
        report.id = String.valueOf(store.newId());
        report.name = name;
        report.path = "reports/" + report.id + "/" + name.replaceAll("[^A-Za-z0-9._-]+", "_");
        report.contentType = name.endsWith(".xls") ? "xls" : "pdf";
        store.files.put(report.path, new StoredFile(content, BackendStore.contentTypeOf(name)));
        store.reports.put(report.id, report);
        return report;
    }

    private JsonObject reportJson(Report report) {
        JsonObject json = new JsonObject();
        json.addProperty("reportName", report.name);
        json.addProperty("reportUrl", url(report.path));
        json.addProperty("reportContentType", report.contentType);
        json.addProperty("isComplete", true);
        json.addProperty("reportId", report.id);
        return json;
    }

    /** The label and text of a submitted value ({"name"|"controlId"|"id", "value"}). */
    private static String[] nameAndValue(JsonObject value) {
        String name = "";
        for (String key : new String[] {"name", "controlId", "fieldId", "id"}) {
            if (value.has(key) && name.isEmpty()) {
                name = text(value.get(key));
            }
        }
        return new String[] {name, value.has("value") ? text(value.get("value")) : value.toString()};
    }

    /** A PDF document (Helvetica, 46 lines a page) of the title, the submission and the name: value lines. */
    private static byte[] pdf(String title, Submission submission, List<String[]> lines) {
        List<String> text = new ArrayList<String>();
        text.add(title);
        text.add(submission.date);
        text.add("");
        for (String[] line : lines) {
            String full = line[0].isEmpty() ? line[1] : line[0] + ": " + line[1];
            for (String part : full.split("\n")) {
                while (part.length() > 90) {
                    text.add(part.substring(0, 90));
                    part = part.substring(90);
                }
                text.add(part);
            }
        }
        int pages = (text.size() + 45) / 46;
        List<String> objects = new ArrayList<String>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder stream = new StringBuilder("BT /F1 11 Tf 14 TL 50 760 Td\n");
            for (String line : text.subList(46 * i, Math.min(text.size(), 46 * (i + 1)))) {
                stream.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") '\n");
            }
            stream.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + latin1(stream.toString()).length + " >>\nstream\n" + stream + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            trailer.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        trailer.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, trailer.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = latin1(text);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] latin1(String text) {
        return text.getBytes(Charset.forName("windows-1252"));
    }

    /** An Excel (SpreadsheetML) sheet with one row per name/value line. */
    private static byte[] spreadsheet(List<String[]> lines) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<?mso-application progid=\"Excel.Sheet\"?>\n"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Report\"><Table>");
        for (String[] line : lines) {
            xml.append("<Row>");
            for (String cell : line) {
                xml.append("<Cell><Data ss:Type=\"").append(number(cell) != null ? "Number" : "String").append("\">")
                        .append(escape(cell)).append("</Data></Cell>");
            }
            xml.append("</Row>");
        }
        return xml.append("</Table></Worksheet></Workbook>").toString().getBytes(BackendStore.UTF_8);
    }

    // ---- questions, responses and reviews

    private String getQuestions(Map<String, String> p) throws BackendError {
        List<Question> questions = store.questionsOf(appByGuid(p).appId);
        StringBuilder xml = new StringBuilder("<questions><total>").append(questions.size()).append("</total>");
        for (Question question : page(questions, intParam(p, "start", 0), PAGE_SIZE)) {
            xml.append("<question>").append(element("id", String.valueOf(question.id)))
                    .append(element("date", question.date)).append(element("text", question.text))
                    .append(element("responseTotal", String.valueOf(store.answersTo(question.id).size())))
                    .append(userXml(question.userId)).append("</question>");
        }
        return xml.append("</questions>").toString();
    }

    private String addQuestion(Map<String, String> p) throws BackendError {
        User user = loggedUser(p);
        Question question = new Question();
        question.id = store.newId();
        question.appId = appByGuid(p).appId;
        question.userId = user.id;
        question.text = nonBlank(p, "text");
        question.date = BackendStore.formatDate(new Date());
        store.questions.add(question);
        return "<question><id>" + question.id + "</id></question>";
    }

    private String getResponses(Map<String, String> p) throws BackendError {
        int questionId = question(intParam(p, "questionId")).id;
        List<Answer> answers = store.answersTo(questionId);
        StringBuilder xml = new StringBuilder("<responses><total>").append(answers.size()).append("</total>");
        for (Answer answer : answers) {
            xml.append("<response>").append(element("id", String.valueOf(answer.id)))
                    .append(element("date", answer.date)).append(element("text", answer.text))
                    .append(userXml(answer.userId)).append("</response>");
        }
        return xml.append("</responses>").toString();
    }

    private String addResponse(Map<String, String> p) throws BackendError {
        User user = loggedUser(p);
        Answer answer = new Answer();
        answer.id = store.newId();
        answer.questionId = question(intParam(p, "questionId")).id;
        answer.userId = user.id;
        answer.text = nonBlank(p, "text");
        answer.date = BackendStore.formatDate(new Date());
        store.answers.add(answer);
        return "<response><id>" + answer.id + "</id></response>";
    }

    private Question question(int id) throws BackendError {
        for (Question question : store.questions) {
            if (question.id == id) {
                return question;
            }
        }
        throw new BackendError(404, NOT_FOUND, "There is no such question");
    }

    private String userXml(int userId) {
        User user = store.findUser(userId);
        return "<user>" + element("id", String.valueOf(userId)) + element("email", user == null ? "" : user.email)
                + element("name", user == null ? "Former user" : nz(user.name))
                + element("locationName", user == null ? "" : location(user)) + "</user>";
    }

    private static String location(User user) {
        return user.latitude == null || user.latitude.startsWith("-91") ? "" : user.latitude + "," + user.longitude;
    }

    /** Reviews of one store: the same name within 200 m. */
    private List<Review> reviewsOf(String storeName, double latitude, double longitude) {
        List<Review> result = new ArrayList<Review>();
        for (Review review : store.reviews) {
            if (review.storeName.equalsIgnoreCase(storeName.trim())
                    && OutsideHosts.distanceKm(review.latitude, review.longitude, latitude, longitude) < 0.2) {
                result.add(review);
            }
        }
        Collections.reverse(result);
        return result;
    }

    private String getReviews(Map<String, String> p) throws BackendError {
        List<Review> reviews = reviewsOf(param(p, "storeName"), doubleParam(p, "latitude"),
                doubleParam(p, "longitude"));
        double sum = 0;
        for (Review review : reviews) {
            sum += review.rating;
        }
        JsonArray list = new JsonArray();
        for (Review review : page(reviews, intParam(p, "start", 0), PAGE_SIZE)) {
            JsonObject json = new JsonObject();
            json.addProperty("date", review.date);
            json.addProperty("rating", numberText(review.rating));
            json.addProperty("text", review.text);
            User user = store.findUser(review.userId);
            JsonObject userJson = new JsonObject();
            userJson.addProperty("email", user == null ? "" : user.email);
            userJson.addProperty("id", String.valueOf(review.userId));
            userJson.addProperty("locationName", user == null ? "" : location(user));
            userJson.addProperty("name", user == null ? "Former user" : nz(user.name));
            json.add("user", userJson);
            list.add(json);
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", reviews.size());
        result.addProperty("averageRating", reviews.isEmpty() ? 0 : sum / reviews.size());
        result.add("review", list);
        return wrap("reviews", result).toString();
    }

    private String addReview(Map<String, String> p) throws BackendError {
        User user = loggedUser(p);
        Review review = new Review();
        review.userId = user.id;
        review.rating = (float) doubleParam(p, "rating");
        if (review.rating < 0 || review.rating > 5) {
            throw new BackendError(400, BAD_REQUEST, "The rating must be from 0 to 5");
        }
        review.text = nonBlank(p, "text");
        review.storeName = nonBlank(p, "storeName").trim();
        review.latitude = doubleParam(p, "latitude");
        review.longitude = doubleParam(p, "longitude");
        review.date = BackendStore.formatDate(new Date());
        store.reviews.add(review);
        JsonObject json = new JsonObject();
        json.addProperty("storeName", review.storeName);
        json.addProperty("rating", numberText(review.rating));
        json.addProperty("total", reviewsOf(review.storeName, review.latitude, review.longitude).size());
        return wrap("review", json).toString();
    }

    // ---- nearby, lists, deals, QR codes and coupons

    private String getNearbyCategories(Map<String, String> p) throws BackendError, IOException {
        Nearby nearby = store.appData(app(intParam(p, "appDbId")).id).nearby.get(param(p, "controlId"));
        StringBuilder xml = new StringBuilder("<categories>");
        for (Category category : nearby == null ? new ArrayList<Category>() : nearby.categories) {
            xml.append("<category>").append(element("id", String.valueOf(category.id)))
                    .append(element("name", category.name)).append(element("icon", url(category.icon)))
                    .append("</category>");
        }
        return xml.append("</categories>").toString();
    }

    private String getBusinesses(Map<String, String> p) throws BackendError, IOException {
        Nearby nearby = store.appData(appByGuid(p).id).nearby.get(param(p, "controlId"));
        List<Business> businesses = new ArrayList<Business>(nearby == null ? new ArrayList<Business>()
                : nearby.businesses);
        final boolean located = p.containsKey("latitude") && p.containsKey("longitude");
        final double latitude = located ? doubleParam(p, "latitude") : 0;
        final double longitude = located ? doubleParam(p, "longitude") : 0;
        if (located) {
            Collections.sort(businesses, new Comparator<Business>() {
                @Override
                public int compare(Business a, Business b) {
                    return Double.compare(OutsideHosts.distanceKm(latitude, longitude, a.latitude, a.longitude),
                            OutsideHosts.distanceKm(latitude, longitude, b.latitude, b.longitude));
                }
            });
        }
        StringBuilder xml = new StringBuilder("<businesses><total>").append(businesses.size()).append("</total>");
        for (Business business : page(businesses, intParam(p, "start", 0), intParam(p, "pageSize", PAGE_SIZE))) {
            xml.append("<business>").append(element("id", String.valueOf(business.id)))
                    .append(element("name", business.name)).append(element("description", business.description))
                    .append(element("phone", business.phone)).append(element("url", business.url))
                    .append(element("image", url(business.image))).append(element("category", business.category)).append("<address>")
                    .append(element("street", business.street)).append(element("city", business.city))
                    .append(element("state", business.state)).append(element("zip", business.zip))
                    .append(element("country", business.country))
                    .append(element("latitude", String.valueOf(business.latitude)))
                    .append(element("longitude", String.valueOf(business.longitude)));
            if (located) {
                xml.append(element("distance", String.format(Locale.US, "%.2f",
                        OutsideHosts.distanceKm(latitude, longitude, business.latitude, business.longitude))));
            }
            xml.append("</address></business>");
        }
        return xml.append("</businesses>").toString();
    }

    private String getListData(Map<String, String> p) throws BackendError, IOException {
        List<ListItem> items = store.appData(app(intParam(p, "appDbId")).id).lists.get(param(p, "listId"));
        if (items == null) {
            items = new ArrayList<ListItem>();
        }
        StringBuilder xml = new StringBuilder("<list><total>").append(items.size()).append("</total>");
        for (ListItem item : page(items, intParam(p, "start", 0), PAGE_SIZE)) {
            xml.append("<item>").append(element("id", String.valueOf(item.id))).append(element("title", item.title))
                    .append(element("description", item.description)).append(element("image", url(item.image)))
                    .append(element("url", item.url)).append(element("date", item.date)).append("</item>");
        }
        return xml.append("</list>").toString();
    }

    private String getDeals(Map<String, String> p) throws BackendError, IOException {
        Date now = new Date();
        List<Deal> running = new ArrayList<Deal>();
        for (Deal deal : store.appData(appByGuid(p).id).deals) {
            Date start = BackendStore.parseDate(nz(deal.startDate));
            Date end = BackendStore.parseDate(nz(deal.endDate));
            if ((start == null || !start.after(now)) && (end == null || !end.before(now))) {
                running.add(deal);
            }
        }
        JsonArray list = new JsonArray();
        for (Deal deal : page(running, intParam(p, "start", 0), PAGE_SIZE)) {
            JsonObject json = new JsonObject();
            json.addProperty("id", deal.id);
            json.addProperty("title", nz(deal.title));
            json.addProperty("description", nz(deal.description));
            json.addProperty("image", url(deal.image));
            json.addProperty("url", nz(deal.url));
            json.addProperty("startDate", nz(deal.startDate));
            json.addProperty("endDate", nz(deal.endDate));
            json.addProperty("couponCode", nz(deal.couponCode));
            list.add(json);
        }
        JsonObject deals = new JsonObject();
        deals.addProperty("total", running.size());
        deals.add("deal", list);
        return wrap("deals", deals).toString();
    }

    /** Each code's content: a coupon's scan URL (an encrypted scanCoupon request) or the code's own url. */
    private String getQrCodes(Map<String, String> p) throws BackendError, IOException {
        int appDbId = app(intParam(p, "appDbId")).id;
        List<QrCode> codes = store.appData(appDbId).qrCodes;
        StringBuilder xml = new StringBuilder("<qrCodes><total>").append(codes.size()).append("</total>");
        for (QrCode code : page(codes, intParam(p, "start", 0), intParam(p, "pageSize", PAGE_SIZE))) {
            String content = code.code == null ? code.url : baseUrl + "/RequestProcessor.ashx?request="
                    + URLEncoder.encode(Encryptor.Encrypt("cmd=scanCoupon&qrCodeId=" + code.id + "&appDbId="
                    + appDbId), "UTF-8");
            xml.append("<qrCode>").append(element("id", code.id)).append(element("tag", code.tag))
                    .append(element("content", content)).append("</qrCode>");
        }
        return xml.append("</qrCodes>").toString();
    }

    /** getCoupon and scanCoupon: the coupon, redeemed once per device when redeem is true. */
    private String coupon(Map<String, String> p) throws BackendError, IOException {
        String id = param(p, "qrCodeId");
        QrCode coupon = null;
        for (QrCode code : store.appData(app(intParam(p, "appDbId")).id).qrCodes) {
            if (code.id.equals(id) && code.code != null) {
                coupon = code;
            }
        }
        if (coupon == null) {
            throw new BackendError(404, NOT_FOUND, "There is no such coupon");
        }
        String deviceId = nz(p.get("deviceId"));
        if ("true".equalsIgnoreCase(p.get("redeem"))) {
            if (deviceId.isEmpty()) {
                throw new BackendError(400, MISSING_PARAMETER, "Missing parameter deviceId");
            }
            if (coupon.redeemedBy.contains(deviceId)) {
                throw new BackendError(409, COUPON_USED, "This coupon was already redeemed on this device");
            }
            if (coupon.redeemLimit > 0 && coupon.redeemedBy.size() >= coupon.redeemLimit) {
                throw new BackendError(409, COUPON_USED, "No coupons are left");
            }
            coupon.redeemedBy.add(deviceId);
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", coupon.id);
        json.addProperty("title", nz(coupon.title));
        json.addProperty("description", nz(coupon.description));
        json.addProperty("code", coupon.code);
        json.addProperty("redeemed", coupon.redeemedBy.contains(deviceId));
        json.addProperty("redeemedCount", coupon.redeemedBy.size());
        if (coupon.redeemLimit > 0) {
            json.addProperty("left", coupon.redeemLimit - coupon.redeemedBy.size());
        }
        return wrap("coupon", json).toString();
    }

    // ---- analytics, OAuth, AWS token, push registration

    private String logAction(Map<String, String> p) throws BackendError {
        Map<String, String> entry = new LinkedHashMap<String, String>(p);
        entry.put("date", BackendStore.formatDate(new Date()));
        param(p, "postActions".equals(p.get("cmd")) ? "actions" : "text");
        store.actionLog.add(entry);
        return result(p, "Success");
    }

    private String startOAuth(Map<String, String> p) throws BackendError {
        Map<String, String> session = new LinkedHashMap<String, String>();
        session.put("dataSourceId", param(p, "dataSourceId"));
        session.put("userId", param(p, "userId"));
        session.put("deviceId", param(p, "deviceId"));
        session.put("state", "pending");
        String id = UUID.randomUUID().toString();
        store.oAuthSessions.put(id, session);
        JsonObject result = new JsonObject();
        result.addProperty("authenticationUrl", baseUrl + "/oauth/authorize?state=" + id);
        return wrap("result", result).toString();
    }

    /** The page that authenticationUrl opens: it grants the session and says so. */
    String authorize(String state) throws BackendError {
        Map<String, String> session = store.oAuthSessions.get(nz(state));
        if (session == null) {
            throw new BackendError(404, NOT_FOUND, "There is no such sign-in");
        }
        session.put("state", "authorized");
        return "<html><body><p>Access to data source " + escape(session.get("dataSourceId"))
                + " is granted. You can return to the app.</p></body></html>";
    }

    private String logoutOAuth(Map<String, String> p) throws BackendError {
        String dataSourceId = param(p, "dataSourceId");
        String userId = param(p, "userId");
        String deviceId = param(p, "deviceId");
        Iterator<Map<String, String>> sessions = store.oAuthSessions.values().iterator();
        while (sessions.hasNext()) {
            Map<String, String> session = sessions.next();
            if (session.get("dataSourceId").equals(dataSourceId) && session.get("userId").equals(userId)
                    && session.get("deviceId").equals(deviceId)) {
                sessions.remove();
            }
        }
        return result(p, "Success");
    }

    /** A Cognito identity per device and an OpenID token for it that the STS stand-in accepts. */
    private String getAmazonToken(Map<String, String> p) throws BackendError {
        String identityId = "us-east-1:" + UUID.nameUUIDFromBytes(("device:" + param(p, "deviceId"))
                .getBytes(BackendStore.UTF_8));
        JsonObject result = new JsonObject();
        result.addProperty("identityId", identityId);
        result.addProperty("token", OutsideHosts.token("cognito", identityId, System.currentTimeMillis()
                + TOKEN_LIFETIME));
        return wrap("result", result).toString();
    }

    private String registerForNotification(Map<String, String> p) throws BackendError {
        Map<String, String> device = new HashMap<String, String>();
        device.put("appId", param(p, "appId"));
        device.put("deviceId", param(p, "deviceId"));
        device.put("deviceToken", param(p, "deviceToken"));
        device.put("appGUID", nz(p.get("appGUID")));
        Iterator<Map<String, String>> devices = store.notificationDevices.iterator();
        while (devices.hasNext()) {
            Map<String, String> known = devices.next();
            if (known.get("deviceId").equals(device.get("deviceId")) && known.get("appId").equals(device.get("appId"))) {
                devices.remove();
            }
        }
        store.notificationDevices.add(device);
        return result(p, "Success");
    }

    // ---- helpers

    private static String param(Map<String, String> p, String name) throws BackendError {
        String value = p.get(name);
        if (value == null) {
            throw new BackendError(400, MISSING_PARAMETER, "Missing parameter " + name);
        }
        return value;
    }

    private static String nonBlank(Map<String, String> p, String name) throws BackendError {
        String value = param(p, name);
        if (value.trim().isEmpty()) {
            throw new BackendError(400, MISSING_PARAMETER, "The " + name + " is empty");
        }
        return value;
    }

    private static int intParam(Map<String, String> p, String name) throws BackendError {
        try {
            return Integer.parseInt(param(p, name).trim());
        } catch (NumberFormatException e) {
            throw new BackendError(400, BAD_REQUEST, "The parameter " + name + " is not a whole number");
        }
    }

    private static int intParam(Map<String, String> p, String name, int fallback) throws BackendError {
        return p.containsKey(name) ? intParam(p, name) : fallback;
    }

    private static double doubleParam(Map<String, String> p, String name) throws BackendError {
        Double value = number(param(p, name));
        if (value == null) {
            throw new BackendError(400, BAD_REQUEST, "The parameter " + name + " is not a number");
        }
        return value;
    }

    /** format=json gives {"result":{"value":...}}, else <result>...</result>. */
    private static String result(Map<String, String> p, String value) {
        return "json".equals(p.get("format")) ? singleValue(value).toString() : "<result>" + escape(value) + "</result>";
    }

    private static JsonObject wrap(String name, JsonElement content) {
        JsonObject root = new JsonObject();
        root.add(name, content);
        return root;
    }

    /** A member of a packed command or a single request: a JSON value or the JSON text of it. */
    private static JsonObject jsonPart(JsonObject q, String name) {
        if (!q.has(name) || q.get(name).isJsonNull()) {
            return new JsonObject();
        }
        JsonElement part = q.get(name);
        return part.isJsonObject() ? part.getAsJsonObject() : BackendStore.parseObject(part.getAsString());
    }

    private static JsonArray jsonArray(JsonObject parent, String name) {
        if (!parent.has(name) || parent.get(name).isJsonNull()) {
            return new JsonArray();
        }
        JsonElement part = parent.get(name);
        return part.isJsonArray() ? part.getAsJsonArray() : new JsonParser().parse(part.getAsString()).getAsJsonArray();
    }

    private static String jsonText(JsonObject q, String name) {
        return q.has(name) && !q.get(name).isJsonNull() ? text(q.get(name)) : "";
    }

    private static int jsonInt(JsonObject q, String name) throws BackendError {
        try {
            return Integer.parseInt(jsonText(q, name).trim());
        } catch (NumberFormatException e) {
            throw new BackendError(400, BAD_REQUEST, "The parameter " + name + " is not a whole number");
        }
    }

    private static String text(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static Double number(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String numberText(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value)
                : new JsonPrimitive(value).toString();
    }

    /** Page number start (from 0) of pageSize items. */
    private static <T> List<T> page(List<T> items, int start, int pageSize) {
        long from = Math.max(0, (long) start * pageSize);
        if (from >= items.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(items.subList((int) from, (int) Math.min(items.size(), from + pageSize)));
    }

    /** An absolute URL for a stored file name, left as it is when it already is one. */
    private String url(String path) {
        if (path == null || path.isEmpty() || path.contains("://")) {
            return nz(path);
        }
        return baseUrl + "/files/" + path;
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(nz(text)) + "</" + name + ">";
    }

    static String escape(String text) {
        return nz(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String nz(String text) {
        return text == null ? "" : text;
    }
}
