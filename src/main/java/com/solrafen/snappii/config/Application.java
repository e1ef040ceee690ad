/*
 * Holds one app-list entry and builds the list from the server's XML answer. XMLWrapper extracts
 * one map per application element, and each map is turned into an Application in document order.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of the app lists (my, demo and finished apps).
 */
public class Application {
    /**
     * Apart from id, every field starts as "" and is filled through valueOrEmpty, so parsed
     * entries never carry null strings.
     */
    private int id;
    private String name = "";
    private String version = "";
    private String status = "";
    private String icon = "";
    private String downloadLink = "";

    /**
     * Reads the getAppList answer:
     * {@code <applications><application><id>5</id><name>..</name><version>..</version>
     * <status>..</status><icon>URL</icon><downloadLink>URL</downloadLink></application>...
     * </applications>}. No application element gives an empty list; an element without a numeric
     * id, or text that is not XML, throws.
     */
    public static List<Application> getApplicationsFromXml(String xml) throws Exception {
        // Each key names both the child element to read and the key it gets in the row maps; here
        // the two are the same.
        Map<String, String> rules = new HashMap<String, String>();
        rules.put("id", "id");
        rules.put("name", "name");
        rules.put("version", "version");
        rules.put("status", "status");
        rules.put("icon", "icon");
        rules.put("downloadLink", "downloadLink");

        List<Application> applications = new ArrayList<Application>();
        for (Map value : XMLWrapper.parseXml(xml, "applications/application", rules)) {
            // The cast is unchecked; the rows are read as string values.
            Map<String, String> row = (Map<String, String>) value;
            Application app = new Application();
            // This is the only required value: a missing id throws NullPointerException and a
            // non-numeric one throws NumberFormatException. Surrounding whitespace is allowed, so
            // " 5 " becomes 5.
            app.setId(Integer.parseInt(row.get("id").trim()));
            app.setName(valueOrEmpty(row.get("name")));
            app.setVersion(valueOrEmpty(row.get("version")));
            app.status = valueOrEmpty(row.get("status"));
            // Only the URL values are trimmed; name, version and status keep their text exactly as
            // sent.
            app.icon = valueOrEmpty(row.get("icon")).trim();
            app.downloadLink = valueOrEmpty(row.get("downloadLink")).trim();
            applications.add(app);
        }
        return applications;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public String getIcon() {
        return icon;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
