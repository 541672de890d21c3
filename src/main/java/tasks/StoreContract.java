package tasks;

import org.json.JSONObject;

/**
 * What the tasks need from a store.
 */
public interface StoreContract {

    /**
     * Owner of the JSON the tasks read and write. setJson is where a holder keeps (persists) a new
     * state.
     */
    interface JsonHolder {
        JSONObject getJson();

        void setJson(JSONObject json);
    }
}
