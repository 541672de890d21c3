package tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges newJson into a copy of the holder's JSON (the removed keys first, then the new values)
 * and hands the result to setJson, which keeps it. A write whose marker is older than the last
 * one saved for the same holder is stale and is dropped.
 */
public class SaveTask implements Runnable {
    private static final Map<StoreContract.JsonHolder, Long> lastSaved =
            Collections.synchronizedMap(new WeakHashMap<StoreContract.JsonHolder, Long>());

    private final StoreContract.JsonHolder holder;
    private final HashSet<String> removedKeys;
    private final JSONObject newJson;
    private final long writeMarker;

    public SaveTask(StoreContract.JsonHolder holder, HashSet<String> removedKeys, JSONObject newJson, long writeMarker)
    {
        this.holder = holder;
        this.removedKeys = removedKeys;
        this.newJson = newJson;
        this.writeMarker = writeMarker;
    }

    @Override
    public void run()
    {
        Long last = lastSaved.get(holder);
        if (last != null && writeMarker < last) {
            return;
        }
        JSONObject current = holder.getJson();
        JSONObject merged;
        try {
            merged = current == null ? new JSONObject() : new JSONObject(current.toString());
        } catch (JSONException e) {
            merged = new JSONObject();
        }
        apply(merged, removedKeys, newJson);
        holder.setJson(merged);
        lastSaved.put(holder, writeMarker);
    }

    /**
     * Removes removedKeys from target, then copies every entry of newJson into it.
     */
    static void apply(JSONObject target, HashSet<String> removedKeys, JSONObject newJson)
    {
        if (removedKeys != null) {
            for (String key : removedKeys) {
                target.remove(key);
            }
        }
        if (newJson != null) {
            Iterator<String> keys = newJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    target.put(key, newJson.opt(key));
                } catch (JSONException e) {
                    // Only a null key or a non-finite number fails; newJson cannot hold either.
                }
            }
        }
    }
}
