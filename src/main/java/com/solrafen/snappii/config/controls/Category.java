/*
 * Turns the XML answer of getNearbyCategories into Category objects holding an id and a name. A
 * single XMLWrapper.parseXml pass over the category elements yields one row per category.
 */
package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A category of a nearby control (e.g. "Restaurants").
 */
public class Category {
    private String id;
    private String name;

    /**
     * Reads the getNearbyCategories answer:
     * {@code <categories><category><id>..</id><name>..</name></category>...</categories>}.
     * Text that is not XML throws IllegalArgumentException.
     */
    public static List<Category> getCategoriesFromXml(String xml) {
        Map<String, String> rules = new HashMap<String, String>();
        rules.put("id", "id");
        rules.put("name", "name");

        List<Category> categories = new ArrayList<Category>();
        for (Map value : XMLWrapper.parseXml(xml, "categories/category", rules)) {
            Map<String, String> row = (Map<String, String>) value;
            Category category = new Category();
            // Unlike Business, no default or trim is applied, so a value is stored exactly as the
            // row holds it.
            category.id = row.get("id");
            category.name = row.get("name");
            categories.add(category);
        }
        return categories;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
