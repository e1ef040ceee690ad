// Stand-in for the outside hosts the app calls besides its backend: AWS (S3 PutObject and GET of the stored object,
// STS AssumeRoleWithWebIdentity, DynamoDB Scan and PutItem) and Google (Places nearby search and place details, the
// ajax web search, the static map image), answered from the data kept in BackendStore in the wire formats of those services.
package com.solrafen.snappii.stubs.backend;

import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.stubs.backend.BackendServer.Reply;
import com.solrafen.snappii.stubs.backend.BackendStore.DynamoTable;
import com.solrafen.snappii.stubs.backend.BackendStore.Place;
import com.solrafen.snappii.stubs.backend.BackendStore.StoredFile;
import com.solrafen.snappii.stubs.backend.BackendStore.WebPage;
import com.solrafen.snappii.utils.Encryptor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Routes AWS and Google requests to handlers that read and write the shared BackendStore. Access
 * is checked only through its own Encryptor-sealed "kind|subject|expiry" tokens: a cognito token
 * is traded at STS for an sts session token, which S3 PUT and every DynamoDB call then need. No
 * request signature is checked anywhere, unlike AWS, which rejects requests whose SigV4 signature
 * does not match. Google calls need only a non-empty key, where Google checks that the key is
 * valid.
 */
class OutsideHosts {

    private static final String DYNAMO_PREFIX = "DynamoDB_20120810.";
    private static final int DYNAMO_PAGE = 100;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BackendStore store;

    OutsideHosts(BackendStore store) {
        this.store = store;
    }

    /** A token of the stand-in's own: "kind|subject|expiry", sealed with the protocol's Encryptor. */
    static String token(String kind, String subject, long expires) {
        return Encryptor.Encrypt(kind + "|" + subject + "|" + expires);
    }

    /** The subject of a valid, unexpired token of that kind, or null. */
    private static String subjectOf(String token, String kind) {
        try {
            String[] parts = Encryptor.decryptToString(token).split("\\|");
            if (parts.length == 3 && parts[0].equals(kind) && Long.parseLong(parts[2]) > System.currentTimeMillis()) {
                return parts[1];
            }
        } catch (RuntimeException e) {
            // not a token of the stand-in
        }
        return null;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- AWS

    /** S3 (PUT and GET of /bucket/key), STS (form POST) and DynamoDB (POST with X-Amz-Target). */
    Reply aws(String method, String path, Map<String, String> headers, byte[] body) {
        if ("POST".equals(method) && "/".equals(path)) {
            String target = headers.get("x-amz-target");
            if (target != null) {
                return dynamo(target, headers, body);
            }
            Map<String, String> form = BackendServer.parseQuery(new String(body, BackendStore.UTF_8));
            if ("AssumeRoleWithWebIdentity".equals(form.get("Action"))) {
                return assumeRole(form);
            }
            return s3Error(400, "InvalidAction", "The action is not supported");
        }
        int slash = path.indexOf('/', 1);
        if (slash < 0 || slash == path.length() - 1) {
            return s3Error(400, "InvalidRequest", "Objects are addressed as /bucket/key");
        }
        String objectKey = path.substring(1);
        if ("PUT".equals(method)) {
            if (subjectOf(nz(headers.get("x-amz-security-token")), "sts") == null) {
                return s3Error(403, "InvalidToken", "The provided token is malformed or otherwise invalid");
            }
            String sha = nz(headers.get("x-amz-content-sha256"));
            byte[] data = sha.startsWith("STREAMING-") || nz(headers.get("content-encoding")).contains("aws-chunked")
                    ? unchunk(body) : body;
            String type = headers.containsKey("content-type") ? headers.get("content-type")
                    : BackendStore.contentTypeOf(objectKey);
            store.s3Objects.put(objectKey, new StoredFile(data, type));
            Reply reply = new Reply(200, "text/plain", new byte[0]);
            reply.headers.put("ETag", "\"" + Hashing.md5().hashBytes(data).toString() + "\"");
            return reply;
        }
        if ("GET".equals(method) || "HEAD".equals(method)) {
            StoredFile object = store.s3Objects.get(objectKey);
            if (object == null) {
                return s3Error(404, "NoSuchKey", "The specified key does not exist.");
            }
            Reply reply = new Reply(200, object.contentType, object.data);
            reply.headers.put("ETag", "\"" + Hashing.md5().hashBytes(object.data).toString() + "\"");
            return reply;
        }
        return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    /** The payload of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n\r\n". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = position;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, position, lineEnd - position, BackendStore.UTF_8);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Reply s3Error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + BackendCommands.escape(message) + "</Message><RequestId>" + requestId() + "</RequestId></Error>";
        return new Reply(status, "application/xml", xml.getBytes(BackendStore.UTF_8));
    }

    private static Reply assumeRole(Map<String, String> form) {
        // Only a live cognito token sealed by this class is accepted, whereas STS verifies an OIDC
        // token signed by the identity provider.
        String identityId = subjectOf(nz(form.get("WebIdentityToken")), "cognito");
        if (identityId == null) {
            return stsError("InvalidIdentityToken", "The web identity token is not valid or has expired");
        }
        String roleArn = nz(form.get("RoleArn"));
        if (!roleArn.startsWith("arn:aws:iam::")) {
            return stsError("ValidationError", "RoleArn is not a role ARN");
        }
        // DurationSeconds is taken as given, with no range check, unlike STS, which rejects values
        // below 900 seconds. A non-numeric value throws NumberFormatException here instead of
        // returning a ValidationError.
        int seconds = form.containsKey("DurationSeconds") ? Integer.parseInt(form.get("DurationSeconds")) : 3600;
        long expires = System.currentTimeMillis() + seconds * 1000L;
        String session = nz(form.get("RoleSessionName"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String xml = "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleWithWebIdentityResult>"
                + "<SubjectFromWebIdentityToken>" + identityId + "</SubjectFromWebIdentityToken>"
                + "<Audience>" + identityId.substring(0, identityId.indexOf(':')) + "</Audience>"
                + "<AssumedRoleUser><Arn>" + BackendCommands.escape(roleArn.replace(":iam::", ":sts::")
                .replace(":role/", ":assumed-role/") + "/" + session) + "</Arn>"
                + "<AssumedRoleId>AROA" + randomText(16, true) + ":" + BackendCommands.escape(session)
                + "</AssumedRoleId></AssumedRoleUser>"
                + "<Credentials><SessionToken>" + token("sts", identityId, expires) + "</SessionToken>"
                + "<SecretAccessKey>" + randomText(40, false) + "</SecretAccessKey>"
                + "<Expiration>" + iso.format(new Date(expires)) + "</Expiration>"
                + "<AccessKeyId>ASIA" + randomText(16, true) + "</AccessKeyId></Credentials>"
                + "<Provider>cognito-identity.amazonaws.com</Provider>"
                + "</AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>" + requestId() + "</RequestId></ResponseMetadata>"
                + "</AssumeRoleWithWebIdentityResponse>";
        return new Reply(200, "text/xml", xml.getBytes(BackendStore.UTF_8));
    }

    private static Reply stsError(String code, String message) {
        String xml = "<ErrorResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><Error><Type>Sender</Type>"
                + "<Code>" + code + "</Code><Message>" + BackendCommands.escape(message) + "</Message></Error>"
                + "<RequestId>" + requestId() + "</RequestId></ErrorResponse>";
        return new Reply(400, "text/xml", xml.getBytes(BackendStore.UTF_8));
    }

    private Reply dynamo(String target, Map<String, String> headers, byte[] body) {
        if (subjectOf(nz(headers.get("x-amz-security-token")), "sts") == null) {
            return dynamoError("UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        JsonObject request = BackendStore.parseObject(new String(body, BackendStore.UTF_8));
        String operation = target.startsWith(DYNAMO_PREFIX) ? target.substring(DYNAMO_PREFIX.length()) : "";
        DynamoTable table = store.dynamoTables.get(request.has("TableName") ? request.get("TableName").getAsString()
                : "");
        // Only Scan and PutItem exist here. Any other operation, such as GetItem or Query, gets
        // UnknownOperationException, whereas DynamoDB serves them.
        if (!"Scan".equals(operation) && !"PutItem".equals(operation)) {
            return dynamoError("UnknownOperationException", "The operation " + target + " is not supported");
        }
        if (table == null) {
            return dynamoError("ResourceNotFoundException", "Requested resource not found");
        }
        JsonObject answer = new JsonObject();
        if ("PutItem".equals(operation)) {
            Map<String, Map<String, String>> item = attributes(request.getAsJsonObject("Item"));
            if (!item.containsKey(table.hashKey)) {
                return dynamoError("ValidationException", "One of the required keys was not given a value");
            }
            int index = indexOf(table, item.get(table.hashKey));
            if (index >= 0) {
                table.items.set(index, item);
            } else {
                table.items.add(item);
            }
        } else {
            int start = 0;
            if (request.has("ExclusiveStartKey")) {
                start = indexOf(table, attributes(request.getAsJsonObject("ExclusiveStartKey")).get(table.hashKey)) + 1;
            }
            // A page here holds at most 100 items unless Limit is given, while a DynamoDB Scan has
            // no fixed item count and ends a page at 1 MB of data. As in DynamoDB, Limit counts
            // items read before ScanFilter applies, so Count can be below ScannedCount.
            int limit = request.has("Limit") ? request.get("Limit").getAsInt() : DYNAMO_PAGE;
            int end = Math.min(table.items.size(), start + limit);
            JsonObject filter = request.has("ScanFilter") ? request.getAsJsonObject("ScanFilter") : new JsonObject();
            JsonArray items = new JsonArray();
            for (Map<String, Map<String, String>> item : table.items.subList(start, end)) {
                if (passes(item, filter)) {
                    items.add(itemJson(item));
                }
            }
            answer.addProperty("Count", items.size());
            answer.add("Items", items);
            answer.addProperty("ScannedCount", end - start);
            if (end < table.items.size()) {
                Map<String, Map<String, String>> key = new HashMap<String, Map<String, String>>();
                key.put(table.hashKey, table.items.get(end - 1).get(table.hashKey));
                answer.add("LastEvaluatedKey", itemJson(key));
            }
        }
        return dynamoReply(200, answer);
    }

    private static int indexOf(DynamoTable table, Map<String, String> key) {
        for (int i = 0; i < table.items.size(); i++) {
            if (table.items.get(i).get(table.hashKey).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean passes(Map<String, Map<String, String>> item, JsonObject filter) {
        for (Map.Entry<String, JsonElement> condition : filter.entrySet()) {
            JsonObject rule = condition.getValue().getAsJsonObject();
            Map<String, String> value = item.get(condition.getKey());
            if (value == null) {
                return false;
            }
            Map<String, String> wanted = attributeValue(rule.getAsJsonArray("AttributeValueList").get(0)
                    .getAsJsonObject());
            int order;
            if (value.containsKey("N") && wanted.containsKey("N")) {
                order = Double.compare(Double.parseDouble(value.get("N")), Double.parseDouble(wanted.get("N")));
            } else if (value.containsKey("S") && wanted.containsKey("S")) {
                order = value.get("S").compareTo(wanted.get("S"));
            } else {
                return false;
            }
            String operator = rule.get("ComparisonOperator").getAsString();
            // Only EQ, NE, LT, LE, GT and GE on S or N values are understood here, and only the
            // first AttributeValueList entry is used. Other operators, such as BEGINS_WITH,
            // CONTAINS, BETWEEN or NOT_NULL, make the item fail, whereas DynamoDB evaluates them.
            boolean ok = "EQ".equals(operator) ? order == 0 : "NE".equals(operator) ? order != 0
                    : "LT".equals(operator) ? order < 0 : "LE".equals(operator) ? order <= 0
                    : "GT".equals(operator) ? order > 0 : "GE".equals(operator) && order >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Map<String, String>> attributes(JsonObject json) {
        Map<String, Map<String, String>> item = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, JsonElement> attribute : json.entrySet()) {
            item.put(attribute.getKey(), attributeValue(attribute.getValue().getAsJsonObject()));
        }
        return item;
    }

    private static Map<String, String> attributeValue(JsonObject json) {
        Map<String, String> value = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> typed : json.entrySet()) {
            value.put(typed.getKey(), typed.getValue().getAsString());
        }
        return value;
    }

    private static JsonObject itemJson(Map<String, Map<String, String>> item) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Map<String, String>> attribute : item.entrySet()) {
            JsonObject value = new JsonObject();
            for (Map.Entry<String, String> typed : attribute.getValue().entrySet()) {
                value.addProperty(typed.getKey(), typed.getValue());
            }
            json.add(attribute.getKey(), value);
        }
        return json;
    }

    private static Reply dynamoError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", "com.amazonaws.dynamodb.v20120810#" + type);
        error.addProperty("message", message);
        return dynamoReply(400, error);
    }

    /** DynamoDB answers carry the CRC32 of their body, which the SDK checks. */
    private static Reply dynamoReply(int status, JsonObject json) {
        byte[] body = json.toString().getBytes(BackendStore.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(body);
        Reply reply = new Reply(status, "application/x-amz-json-1.0", body);
        reply.headers.put("x-amz-crc32", String.valueOf(crc.getValue()));
        reply.headers.put("x-amzn-RequestId", requestId());
        return reply;
    }

    private static String requestId() {
        return randomText(20, true);
    }

    private static String randomText(int length, boolean upper) {
        String chars = upper ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
                : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    // ---- Google

    /** Places nearby search: places whose name or type holds the keyword, nearest first. */
    Reply nearbySearch(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        answer.add("html_attributions", new JsonArray());
        JsonArray results = new JsonArray();
        answer.add("results", results);
        if (nz(q.get("key")).isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "This request needs an API key.");
            return json(answer);
        }
        double[] location = point(nz(q.get("location")));
        if (location == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            return json(answer);
        }
        final double lat = location[0];
        final double lng = location[1];
        String keyword = nz(q.containsKey("keyword") ? q.get("keyword") : q.get("name")).trim().toLowerCase(Locale.US);
        Double radius = BackendCommands.number(nz(q.get("radius")));
        List<Place> found = new ArrayList<Place>();
        for (Place place : store.places) {
            boolean matches = keyword.isEmpty() || place.name.toLowerCase(Locale.US).contains(keyword);
            for (String type : place.types) {
                matches |= type.replace('_', ' ').contains(keyword);
            }
            // Radius is optional here and results are always ordered by distance. The Places API
            // ranks by prominence by default and requires radius unless rankby=distance is given.
            if (matches && (radius == null || distanceKm(lat, lng, place.lat, place.lng) * 1000 <= radius)) {
                found.add(place);
            }
        }
        Collections.sort(found, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(distanceKm(lat, lng, a.lat, a.lng), distanceKm(lat, lng, b.lat, b.lng));
            }
        });
        // This returns at most 20 results and no next_page_token, while the Places API gives up to
        // 60 across pages through next_page_token.
        for (Place place : found.subList(0, Math.min(20, found.size()))) {
            JsonObject result = placeJson(place);
            result.addProperty("vicinity", place.vicinity);
            results.add(result);
        }
        answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json(answer);
    }

    Reply placeDetails(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        answer.add("html_attributions", new JsonArray());
        String reference = nz(q.containsKey("reference") ? q.get("reference") : q.get("placeid"));
        if (nz(q.get("key")).isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            return json(answer);
        }
        for (Place place : store.places) {
            if (place.reference.equals(reference)) {
                JsonObject result = placeJson(place);
                result.addProperty("vicinity", place.vicinity);
                result.addProperty("formatted_address", place.address);
                result.addProperty("formatted_phone_number", nz(place.phone));
                result.addProperty("website", nz(place.website));
                answer.add("result", result);
                answer.addProperty("status", "OK");
                return json(answer);
            }
        }
        answer.addProperty("status", reference.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND");
        return json(answer);
    }

    private static JsonObject placeJson(Place place) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", place.lat);
        location.addProperty("lng", place.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("geometry", geometry);
        result.addProperty("name", place.name);
        result.addProperty("reference", place.reference);
        result.addProperty("place_id", place.reference);
        JsonArray types = new JsonArray();
        for (String type : place.types) {
            types.add(type);
        }
        result.add("types", types);
        return result;
    }

    /** Static map: a PNG around center at zoom (Web Mercator), the known places as dots, the markers as red pins. */
    Reply staticMap(Map<String, String> q) throws IOException {
        double[] center = point(nz(q.get("center")));
        String[] size = nz(q.get("size")).split("x");
        if (nz(q.get("key")).isEmpty() || center == null || size.length != 2
                || BackendCommands.number(size[0]) == null || BackendCommands.number(size[1]) == null) {
            return new Reply(400, "text/plain", "center, size and key are needed".getBytes(BackendStore.UTF_8));
        }
        int width = Math.max(1, Math.min(640, BackendCommands.number(size[0]).intValue()));
        int height = Math.max(1, Math.min(640, BackendCommands.number(size[1]).intValue()));
        Double zoom = BackendCommands.number(nz(q.get("zoom")));
        // Without zoom this draws at zoom 15, whereas the Static Maps API fits the view to the
        // markers when zoom is left out.
        double scale = 256 * Math.pow(2, zoom == null ? 15 : zoom);
        double originX = mercatorX(center[1]) * scale - width / 2.0;
        double originY = mercatorY(center[0]) * scale - height / 2.0;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The image is a plain background with a white 64-pixel grid and dots for the stored
        // places, not map imagery.
        g.setColor(new Color(0xECE7DC));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        for (int line = (int) (-originX % 64 + 64) % 64; line < width; line += 64) {
            g.fillRect(line, 0, 3, height);
        }
        for (int line = (int) (-originY % 64 + 64) % 64; line < height; line += 64) {
            g.fillRect(0, line, width, 3);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        for (Place place : store.places) {
            int x = (int) (mercatorX(place.lng) * scale - originX);
            int y = (int) (mercatorY(place.lat) * scale - originY);
            g.setColor(new Color(0x607D8B));
            g.fillOval(x - 4, y - 4, 8, 8);
            g.drawString(place.name, x + 6, y + 4);
        }
        // Each |-separated entry is used only if it is a bare lat,lng pair. Style parts such as
        // color:red and address locations are skipped, whereas the Static Maps API applies styles
        // and geocodes addresses.
        for (String marker : nz(q.get("markers")).split("\\|")) {
            double[] at = point(marker);
            if (at != null) {
                int x = (int) (mercatorX(at[1]) * scale - originX);
                int y = (int) (mercatorY(at[0]) * scale - originY);
                g.setColor(new Color(0xE53935));
                g.fillPolygon(new int[] {x - 7, x + 7, x}, new int[] {y - 14, y - 14, y}, 3);
                g.fillOval(x - 9, y - 28, 18, 18);
                g.setColor(Color.WHITE);
                g.fillOval(x - 3, y - 22, 6, 6);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** "lat,lng" as two numbers, or null. */
    static double[] point(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2 || BackendCommands.number(parts[0]) == null || BackendCommands.number(parts[1]) == null) {
            return null;
        }
        return new double[] {BackendCommands.number(parts[0]), BackendCommands.number(parts[1])};
    }

    /** The ajax web search: pages ranked by how many words of q their title and text hold; "site:host" keeps the pages of that host. */
    Reply webSearch(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        final String[] words = nz(q.get("q")).toLowerCase(Locale.US).trim().split("\\s+");
        if (words[0].isEmpty()) {
            answer.add("responseData", null);
            answer.addProperty("responseDetails", "invalid query");
            answer.addProperty("responseStatus", 400);
            return json(answer);
        }
        String site = "";
        for (String word : words) {
            site = word.startsWith("site:") ? word.substring("site:".length()) : site;
        }
        final Map<WebPage, Integer> scores = new HashMap<WebPage, Integer>();
        for (WebPage page : store.webPages) {
            String host = visibleUrl(page).toLowerCase(Locale.US);
            if (!site.isEmpty() && !host.equals(site) && !host.endsWith("." + site)) {
                continue;
            }
            String text = (page.title + " " + page.content + " " + page.url).toLowerCase(Locale.US);
            int score = 0;
            for (String word : words) {
                score += text.contains(word) ? 1 : 0;
            }
            if (score > 0) {
                scores.put(page, score);
            }
        }
        List<WebPage> found = new ArrayList<WebPage>(scores.keySet());
        Collections.sort(found, new Comparator<WebPage>() {
            @Override
            public int compare(WebPage a, WebPage b) {
                int order = scores.get(b) - scores.get(a);
                return order != 0 ? order : a.url.compareTo(b.url);
            }
        });
        Double start = BackendCommands.number(nz(q.get("start")));
        Double num = BackendCommands.number(nz(q.get("num")));
        int from = Math.min(found.size(), start == null ? 0 : start.intValue());
        int size = num == null ? 4 : Math.max(1, Math.min(40, num.intValue()));
        JsonArray results = new JsonArray();
        for (WebPage page : found.subList(from, Math.min(found.size(), from + size))) {
            JsonObject result = new JsonObject();
            result.addProperty("GsearchResultClass", "GwebSearch");
            result.addProperty("url", page.url);
            result.addProperty("unescapedUrl", page.url);
            result.addProperty("visibleUrl", visibleUrl(page));
            result.addProperty("title", BackendCommands.escape(page.title));
            result.addProperty("titleNoFormatting", page.title);
            result.addProperty("content", BackendCommands.escape(page.content));
            results.add(result);
        }
        JsonObject cursor = new JsonObject();
        cursor.addProperty("estimatedResultCount", String.valueOf(found.size()));
        cursor.addProperty("currentPageIndex", from / size);
        JsonObject data = new JsonObject();
        data.add("results", results);
        data.add("cursor", cursor);
        answer.add("responseData", data);
        answer.add("responseDetails", null);
        answer.addProperty("responseStatus", 200);
        return json(answer);
    }

    private static String visibleUrl(WebPage page) {
        return page.url.replaceFirst("^https?://", "").replaceFirst("/.*$", "");
    }

    private static Reply json(JsonObject answer) {
        return new Reply(200, "application/json; charset=UTF-8", answer.toString().getBytes(BackendStore.UTF_8));
    }

    private static String nz(String text) {
        return text == null ? "" : text;
    }
}
