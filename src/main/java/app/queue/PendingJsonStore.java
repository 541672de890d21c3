/*
 * Keeps one JSONObject and turns save, update and flush requests into tasks handed to the
 * TaskExecutor, each task receiving this holder as its StoreContract.JsonHolder.
 */
package app.queue;

import tasks.FlushTask;
import tasks.SaveTask;
import tasks.StoreContract;
import tasks.TaskExecutor;
import tasks.UpdateTask;

import androidx.annotation.VisibleForTesting;

import java.util.HashSet;

import org.json.JSONObject;

public class PendingJsonStore implements StoreContract.JsonHolder {
    public final TaskExecutor executor;
    /**
     * Null until setJson is first called; getJson returns whatever reference was last set.
     */
    public JSONObject json;

    public PendingJsonStore(TaskExecutor taskExecutor)
    {
        executor = taskExecutor;
    }

    @Override
    @VisibleForTesting
    public JSONObject getJson()
    {
        return json;
    }

    /**
     * Enqueue a save operation task
     */
    public void enqueueSave(
            JSONObject newJson,
            HashSet<String> removedKeys,
            long writeMarker
    )
    {
        // SaveTask receives removedKeys before newJson, the reverse of this method's parameter
        // order.
        executor.execute(
                new SaveTask(this, removedKeys, newJson, writeMarker)
        );
    }

    public void flush()
    {
        // Only this holder goes to the task; no JSON, keys or marker are passed.
        executor.execute(new FlushTask(this));
    }

    /**
     * Enqueue an update operation task
     */
    public void enqueueUpdate(JSONObject newJson, HashSet<String> removedKeys, long writeMarker)
    {
        executor.execute(
                new UpdateTask(this, removedKeys, newJson, writeMarker)
        );
    }

    /**
     * Set the JSON
     */
    @Override
    @VisibleForTesting
    public void setJson(JSONObject newJson)
    {
        // The reference is stored as given, so passing null makes getJson return null.
        json = newJson;
    }
}
