package tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Applies the same change as SaveTask (removed keys first, then newJson's values) to the holder's
 * JSON in place, without handing it to setJson: the change is live but not kept until a save or a
 * flush. setJson is called only when the holder has no JSON yet. A write whose marker is
 * older than the last update of the same holder is dropped.
 */
public class UpdateTask implements Runnable {
    private static final Map<StoreContract.JsonHolder, Long> lastUpdated =
            Collections.synchronizedMap(new WeakHashMap<StoreContract.JsonHolder, Long>());

    private final StoreContract.JsonHolder holder;
    private final HashSet<String> removedKeys;
    private final JSONObject newJson;
    private final long writeMarker;

    public UpdateTask(StoreContract.JsonHolder holder, HashSet<String> removedKeys, JSONObject newJson, long writeMarker)
    {
        this.holder = holder;
        this.removedKeys = removedKeys;
        this.newJson = newJson;
        this.writeMarker = writeMarker;
    }

    @Override
    public void run()
    {
        Long last = lastUpdated.get(holder);
        if (last != null && writeMarker < last) {
            return;
        }
        JSONObject json = holder.getJson();
        if (json == null) {
            json = new JSONObject();
            SaveTask.apply(json, removedKeys, newJson);
            holder.setJson(json);
        } else {
            SaveTask.apply(json, removedKeys, newJson);
        }
        lastUpdated.put(holder, writeMarker);
    }
}
