package tasks;

/**
 * Hands the holder's current JSON to setJson, so that changes made in place (UpdateTask) are kept.
 * On the single-thread TaskExecutor it runs after every task queued before it.
 */
public class FlushTask implements Runnable {
    private final StoreContract.JsonHolder holder;

    public FlushTask(StoreContract.JsonHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        holder.setJson(holder.getJson());
    }
}
