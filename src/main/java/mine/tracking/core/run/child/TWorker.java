/*
 * Decides when to send a controller's queued messages and performs the HTTP post. On a flush
 * request a run sends the whole queue. On a regular tick it sends when the interval has passed,
 * the queue has reached the limit, or any queued message is forced. The Parser turns the batch
 * into bytes, a fresh OkHttp client posts them, and the callback's verdict on the response routes
 * the batch to success or failed.
 */
package mine.tracking.core.run.child;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.util.Logger;
import mine.tracking.core.util.TData;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TWorker implements Runnable {
    private IWorker callback;
    private Parser parser;
    /**
     * Time of the last completed send in milliseconds; since it starts at 0, the first regular
     * tick is due at once.
     */
    private long last;
    private String url;
    private int time;
    private int limit;
    private boolean isRunning;
    private boolean isFlush;

    public TWorker(IWorker callback, Parser parser, String url, int time, int limit) {
        this.callback = callback;
        this.parser = parser;
        this.url = url;
        // Values below the TData minimums are raised to them; time is in seconds.
        this.time = time < TData.TIME ? TData.TIME : time;
        this.limit = limit < TData.LIMIT ? TData.LIMIT : limit;
        isRunning = false;
        isFlush = false;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setFlush() {
        this.isFlush = true;
    }

    @Override
    public void run() {
        // Skips a run that starts while another is still marked running.
        if (!isRunning) {
            isRunning = true;

            if (isFlush) {
                LinkedList<TMesData> mes = callback.getData();

                if (mes.size() > 0) {
                    send(mes);
                }

                // The flag is cleared after this run, so one flush request replaces one regular
                // check.
                isFlush = false;
            } else {
                long now = System.currentTimeMillis();
                boolean isSend = false;

                // For example, with time 30 and limit 10, a tick sends once 30000 ms have passed
                // since the last send or 10 or more messages are queued.
                if (now - last >= time * 1000 || callback.getMsgCount() >= limit) {
                    isSend = true;
                }

                if (isSend || callback.hasForce()) {
                    LinkedList<TMesData> mes = callback.getData();

                    if (mes.size() > 0) {
                        send(mes);
                    }
                }
            }

            isRunning = false;
        }
    }

    public void send(LinkedList<TMesData> mes) {
        try {
            boolean success = false;

            // If the parser result is not a byte array, nothing is posted and the batch counts as
            // failed.
            Object obj = parser.parseData(mes);

            if(obj instanceof byte[]) {
                byte[] data = (byte[])obj;

                OkHttpClient client = createClient();

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data))
                        .build();

                Response response = client.newCall(request).execute();

                // The host callback, not the HTTP status, decides whether the batch counts as
                // delivered.
                success = callback.handleResponse(response);

                Logger.d(String.format("Binary Response[%s]", response.isSuccessful()));
            }

            if (success) {
                callback.success(mes);
            } else {
                callback.failed(mes);
            }

            // Set after every completed attempt, including failed ones, so a failed batch waits a
            // full interval before the next send triggered by time.
            last = System.currentTimeMillis();
        } catch (Exception e) {
            // Network errors and exceptions from the parser or callback mark the batch failed, and
            // last is not updated, so a timed send can follow on the next tick.
            e.printStackTrace();
            callback.failed(mes);
        }
    }

    /**
     * Builds a new client for each send, with the TData timeout for connect, read and write and
     * without automatic retry on connection failure, so resending comes only from the worker's own
     * schedule.
     */
    private OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(TData.TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TData.TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TData.TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    public interface IWorker {
        int getMsgCount();

        boolean hasForce();

        LinkedList<TMesData> getData();

        void success(LinkedList<TMesData> mes);

        void failed(LinkedList<TMesData> mes);

        boolean handleResponse(Response response);
        boolean isNetworkConnected();
    }
}
