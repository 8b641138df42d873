/*
 * Owns one tracking id's outgoing queue. It loads that id's unsent rows from the database, keeps
 * them in memory alongside new messages, and runs its TWorker every second on a single-thread
 * scheduler. The worker takes batches through the IWorker methods and reports back. Success marks
 * rows complete and drops them from memory. Failure raises the retry count or, once maxRetryCount
 * is reached, deletes the rows.
 */
package mine.tracking.core.run.child;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mine.tracking.core.db.DatabaseHelper;
import mine.tracking.core.db.MsgDAO;
import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.util.TData;

import okhttp3.Response;

public class TController implements TWorker.IWorker {
    private MsgDAO msgDAO;
    private LinkedList<TMesData> msgTransfers;
    private TWorker worker;
    public ScheduledExecutorService scheduler;
    private TControllerCallback callback;

    private long id;
    /**
     * Defaults to 1; TManager replaces it with its own setting right after construction.
     */
    private int maxRetryCount = 1;

    public TController(DatabaseHelper dbHelper, Parser parser, long id, String url, int time, int limit, TControllerCallback callback) {
        this.id = id;
        worker = new TWorker(this, parser, url, time, limit);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs one second after construction and then every second, but a tick
        // sends only when TWorker's time, size or force rules allow it.
        scheduler.scheduleAtFixedRate(worker, 1, 1, TimeUnit.SECONDS);
        msgDAO = new MsgDAO(dbHelper);
        this.callback = callback;
        // Reloads stored pending and failed rows for this id so that messages still in the
        // database are sent again.
        msgTransfers = msgDAO.getMsg(id + "");
        if (msgTransfers == null) {
            msgTransfers = new LinkedList<>();
        }

        if (msgTransfers.size() > 0) {
            // Stored rows trigger an immediate flush, which sends without waiting for the interval
            // or the limit.
            flush();
        }
    }

    public void setUrl(String url) {
        msgDAO.updateUrl(url, id + "");
        worker.setUrl(url);
    }

    public void add(TMesData item) {
        long result = msgDAO.insert(item, worker.getUrl(), id + "");
        // Keeps the database row id so later status updates and deletes reach this row.
        item.id = result;
        msgTransfers.add(item);
    }

    public boolean remove() {
        return msgDAO.remove();
    }

    public void flush() {
        worker.setFlush();
        // Queues an extra run on the same single thread, so it never overlaps a scheduled tick.
        scheduler.execute(worker);
    }

    @Override
    public int getMsgCount() {
        return msgTransfers.size();
    }

    @Override
    public boolean hasForce() {
        if (msgTransfers.size() <= 0) {
            return false;
        }

        for (int i = 0; i < msgTransfers.size(); i++) {
            if (msgTransfers.get(i).isForce) {
                return true;
            }
        }

        return false;
    }

    @Override
    public LinkedList<TMesData> getData() {
        // Returns a copy, so the worker sends a fixed batch even if add() appends in the meantime.
        return new LinkedList<>(msgTransfers);
    }

    @Override
    public void success(LinkedList<TMesData> mes) {
        msgDAO.updateStatus(mes, TData.STATUS_COMPLETE);
        // Entries added after the batch was taken are not in mes and stay queued.
        msgTransfers.removeAll(mes);
    }

    @Override
    public void failed(LinkedList<TMesData> mes) {
        // When offline nothing changes, so the batch keeps its status and its retry count is not
        // spent.
        if(isNetworkConnected()) {
            // Only the first message is checked. With maxRetryCount 3, a batch whose first item
            // has retryCount 3 is deleted, while one at 2 is raised to 3 and kept as failed.
            if(!mes.isEmpty() && mes.get(0).retryCount >= maxRetryCount) {
                msgDAO.remove(mes);
                msgTransfers.removeAll(mes);
            } else {
                msgDAO.updateStatus(mes, TData.STATUS_FAILED);
            }
        }
    }

    @Override
    public boolean handleResponse(Response response) {
        if(callback != null) {
            return callback.handleResponse(response);
        }

        return false;
    }

    @Override
    public boolean isNetworkConnected() {
        if(callback != null) {
            return callback.isNetworkConnected();
        }

        return false;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public interface TControllerCallback {
        boolean handleResponse(Response response);
        boolean isNetworkConnected();
    }
}
