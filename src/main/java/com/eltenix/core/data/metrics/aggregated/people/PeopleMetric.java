/*
 * Holds profile changes as a list of maps in which null marks a clear. addEntry folds another
 * instance's list onto this one, and toJSON writes the list as an "entries" array with
 * JSONObject.NULL for clears.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Changes to the user's profile. A null entry means the profile was cleared; changes after it merge
 * into one entry, later values over earlier ones.
 */
public class PeopleMetric extends AggregatedMetric<PeopleMetric> {
    private static final long serialVersionUID = 1L;

    private final ArrayList<HashMap<String, Object>> entries = new ArrayList<>();

    public PeopleMetric(HashMap<String, Object> changes) {
        super("People", "pl");
        // The caller's map is copied, so later edits to it do not alter the stored entry.
        entries.add(changes == null ? null : new HashMap<>(changes));
    }

    @Override
    public boolean addEntry(PeopleMetric entry) {
        // A null argument is rejected with false; every other call returns true.
        if (entry == null) return false;
        for (HashMap<String, Object> changes : entry.entries) {
            HashMap<String, Object> last = entries.get(entries.size() - 1);
            // A change merges into the last map unless either side is a clear. For example,
            // [{a:1}] plus [{a:2,b:3}] gives [{a:2,b:3}], and adding [null,{c:1}] then gives
            // [{a:2,b:3}, null, {c:1}].
            if (changes != null && last != null) {
                last.putAll(changes);
            } else {
                entries.add(changes == null ? null : new HashMap<>(changes));
            }
        }
        return true;
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (HashMap<String, Object> changes : entries) {
            // Clears are written as JSON null so that their position in the array is kept.
            if (changes == null) {
                array.put(JSONObject.NULL);
            } else {
                JSONObject change = new JSONObject();
                putDataProperties(change, changes);
                array.put(change);
            }
        }
        try {
            json.put("entries", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
