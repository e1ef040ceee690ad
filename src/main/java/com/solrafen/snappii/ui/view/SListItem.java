/*
 * Holds one entry of a server list answer and parses a whole page of entries from XML. The static
 * parser hands XMLWrapper.parseXml the item path, the total path and a rules map, then turns each
 * returned row map into an SListItem. After that the fields are only read through the getters.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of a server list (a list control's content).
 */
public class SListItem {
    private String id;
    private String title;
    private String description;
    private String image;
    private String url;
    private String date;

    /**
     * Reads one page of the getListData answer
     * {@code <list><total>N</total><item><id/><title/><description/><image/><url/><date/></item>...
     * </list>}; total[0] receives N, the size of the whole list. Text that is not XML throws
     * IllegalArgumentException.
     */
    public static List<SListItem> getListItemsFromXML(String xml, int[] total) {
        // Each rule maps an element name to a key of the row map. Here every key equals its
        // element name, so the row.get calls below use the same six names.
        Map<String, String> rules = new HashMap<String, String>();
        rules.put("id", "id");
        rules.put("title", "title");
        rules.put("description", "description");
        rules.put("image", "image");
        rules.put("url", "url");
        rules.put("date", "date");

        List<SListItem> items = new ArrayList<SListItem>();
        for (Map value : XMLWrapper.parseXml(xml, "list/item", rules, "list/total", total)) {
            // parseXml returns raw maps, so each row is cast unchecked to String keys and values.
            // An element missing from an item leaves that field null.
            Map<String, String> row = (Map<String, String>) value;
            SListItem item = new SListItem();
            item.id = row.get("id");
            item.title = row.get("title");
            item.description = row.get("description");
            item.image = row.get("image");
            item.url = row.get("url");
            item.date = row.get("date");
            items.add(item);
        }
        // Items keep the order in which parseXml returns the rows.
        return items;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getDate() {
        return date;
    }
}
