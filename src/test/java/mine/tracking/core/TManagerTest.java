/*
 * Runs TManager end to end against an in-process HTTP server that records every POST and can hold
 * its answer back. Each outcome is checked by reading a message's status column from the library's
 * message table. Each test gets a fresh server and manager from setUp, registers service id 7 at
 * the /track or /down path, puts Item messages, and then polls the database or the recorded posts
 * until the expected state appears. The parser joins a batch's create() strings with newlines, so
 * a post body shows exactly which messages went together. The connected flag and the hold latch
 * are read from the callback and server threads, which is why both are volatile.
 */
package mine.tracking.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.StringValue;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mine.tracking.core.db.DatabaseHelper;
import mine.tracking.core.run.data.BaseData;
import mine.tracking.core.run.data.BaseDataProto;
import mine.tracking.core.run.mes.TMes;
import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesService;
import mine.tracking.core.run.mes.TMesType;
import mine.tracking.core.util.Logger;
import mine.tracking.core.util.TData;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TManagerTest {
    /**
     * Payload that the parser turns into one line of a post body through create(); every instance
     * passes the same value to the super constructor, so tests tell messages apart by the TMesData
     * row id.
     */
    static class Item extends BaseData {
        String name;

        Item(String name) {
            super(1);
            this.name = name;
        }
    }

    /**
     * One request as the server received it, kept in arrival order so tests can check its path,
     * Content-Type header and UTF-8 body by index.
     */
    static class Post {
        final String path;
        final String type;
        final String body;

        Post(String path, String type, String body) {
            this.path = path;
            this.type = type;
            this.body = body;
        }
    }

    // the server answers 500 on paths under /down, 200 elsewhere
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    /**
     * Every handler waits on this latch before answering; with a count of zero requests pass at
     * once, and a test that sets a count of one keeps a send in flight until it counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Returned by the manager callback's isNetworkConnected, so a test can report the network as
     * down partway through a run.
     */
    private volatile boolean connected = true;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Separate helper on the same context, used only by status() to read rows from the message
     * table directly.
     */
    private final DatabaseHelper db = new DatabaseHelper(context);
    private HttpServer server;
    private String url;
    private String down;
    private TManager manager;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build both URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Recorded before the hold, so a test can see the post arrive while its response is
            // still held back.
            posts.add(new Post(path, exchange.getRequestHeaders().getFirst("Content-Type"), new String(body, UTF_8)));
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends no body; the status code alone decides handleResponse through
            // isSuccessful().
            exchange.sendResponseHeaders(path.startsWith("/down") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        url = root + "/track";
        down = root + "/down";
        manager = create();
    }

    @After
    public void tearDown() {
        // Unregisters service 7 before the server stops; unregisterStopsSending expects no further
        // posts after this call.
        manager.action(new TMesService(7).unRegister().setUrl(url));
        server.stop(0);
        db.close();
    }

    /**
     * Builds a manager that treats any 2xx reply as success and reports the connected flag;
     * restart tests call it again after unregistering, so the new manager has to find the rows the
     * old one left.
     */
    private TManager create() {
        TManager created = new TManager(context, new TManager.Callback() {
            @Override
            public boolean handleResponse(Response response) {
                return response.isSuccessful();
            }

            @Override
            public boolean isNetworkConnected() {
                return connected;
            }
        });
        // Three queued items become a three-line body, which is why tests split the body on
        // newlines to count the messages in a batch.
        created.setParser(mes -> mes.stream().map(item -> item.data.create()).collect(Collectors.joining("\n")).getBytes(UTF_8));
        return created;
    }

    private void register(String at) {
        // Registers id 7 with a time of 60; while the tests run, nothing after the first message
        // is expected to leave on that timer.
        manager.action(new TMesService(7).register().setUrl(at).setTime(60));
    }

    private TMesData put(String name, boolean force) {
        // The returned object's id is the key that status() looks up.
        TMesData mes = new TMesData(7).setData(new Item(name)).setClazz(Item.class.getName()).setForce(force);
        manager.action(mes);
        return mes;
    }

    private TMesData sent(String name) throws InterruptedException {
        TMesData mes = put(name, false);
        await(() -> status(mes) == TData.STATUS_COMPLETE);
        return mes;
    }

    /**
     * Returns -1 when no row matches, which tests use to detect that a message was deleted.
     */
    private int status(TMesData mes) {
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT status FROM message WHERE id=" + mes.id, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /**
     * Polls up to 200 times at 50 ms each, about 10 seconds, then asserts once more, so a timeout
     * fails the test instead of continuing.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertLogged(String part) {
        assertTrue(part, ShadowLog.getLogsForTag("Tracking").stream().anyMatch(log -> log.msg.contains(part)));
    }

    @Test
    public void putSendsTheParserBytesAndMarksSent() throws InterruptedException {
        register(url);
        TMesData a = sent("a");
        assertEquals(1, posts.size());
        assertEquals("/track", posts.get(0).path);
        assertEquals("text/plain; charset=utf-8", posts.get(0).type);
        assertEquals(a.data.create(), posts.get(0).body);
    }

    @Test
    public void flushSendsWhatTheTimerHolds() throws InterruptedException {
        register(url);
        sent("a");
        TMesData b = put("b", false);
        Thread.sleep(1500);
        assertEquals(TData.STATUS_PENDING, status(b));
        manager.action(new TMesData(7).setType(TMesType.FLUSH_MESSAGE));
        await(() -> status(b) == TData.STATUS_COMPLETE);
        assertEquals(b.data.create(), posts.get(1).body);
    }

    @Test
    public void forceOrLimitSendsBeforeTheTime() throws InterruptedException {
        register(url);
        sent("a");
        TMesData c = put("c", true);
        await(() -> status(c) == TData.STATUS_COMPLETE);
        List<TMesData> batch = new ArrayList<>();
        for (int i = 0; i < TData.LIMIT; i++) {
            batch.add(put("n" + i, false));
        }
        await(() -> status(batch.get(TData.LIMIT - 1)) == TData.STATUS_COMPLETE);
        assertEquals(3, posts.size());
        assertEquals(TData.LIMIT, posts.get(2).body.split("\n").length);
    }

    @Test
    public void failureRetriesThenDropsOnlyWhileConnected() throws InterruptedException {
        manager.setMaxRetryCount(2);
        register(down);
        TMesData a = put("a", true);
        await(() -> status(a) == TData.STATUS_FAILED);
        await(() -> status(a) == -1);
        assertEquals(3, posts.size());
        connected = false;
        TMesData b = put("b", true);
        await(() -> posts.size() >= 6);
        assertEquals(TData.STATUS_PENDING, status(b));
    }

    @Test
    public void removeDeletesOnlySentRows() throws InterruptedException {
        register(url);
        TMesData a = sent("a");
        TMesData b = put("b", false);
        manager.action(new TMesData(7).setType(TMesType.REMOVE_MESSAGE));
        assertEquals(-1, status(a));
        assertEquals(TData.STATUS_PENDING, status(b));
    }

    @Test
    public void changeUrlSendsToTheNewUrl() throws InterruptedException {
        register(url);
        sent("a");
        manager.action(new TMesService(7).changeUrl().setUrl(url + "/new"));
        TMesData b = put("b", true);
        await(() -> status(b) == TData.STATUS_COMPLETE);
        assertEquals("/track/new", posts.get(1).path);
    }

    @Test
    public void registerAgainResumesPendingRows() throws InterruptedException {
        register(down);
        TMesData a = put("a", false);
        await(() -> status(a) == TData.STATUS_FAILED);
        TMesData b = put("b", false);
        manager.action(new TMesService(7).unRegister().setUrl(down));
        manager = create();
        register(url);
        await(() -> status(a) == TData.STATUS_COMPLETE && status(b) == TData.STATUS_COMPLETE);
        assertEquals(a.data.create() + "\n" + b.data.create(), posts.get(1).body);
    }

    @Test
    public void retryCountSurvivesARestart() throws InterruptedException {
        manager.setMaxRetryCount(1);
        register(down);
        TMesData a = put("a", false);
        await(() -> status(a) == TData.STATUS_FAILED);
        manager.action(new TMesService(7).unRegister().setUrl(down));
        manager = create();
        manager.setMaxRetryCount(1);
        register(down);
        await(() -> status(a) == -1);
        assertEquals(2, posts.size());
    }

    @Test
    public void unregisterStopsSending() throws InterruptedException {
        connected = false;
        register(down);
        TMesData a = put("a", true);
        await(() -> posts.size() >= 1);
        manager.action(new TMesService(7).unRegister().setUrl(down));
        // Lets a request already in flight reach the server before the count is taken.
        Thread.sleep(1000);
        int count = posts.size();
        Thread.sleep(2000);
        assertEquals(count, posts.size());
        assertEquals(TData.STATUS_PENDING, status(a));
        put("b", true);
        assertLogged("Not found id[7]");
    }

    @Test
    public void messagePutDuringASendGoesInALaterBatch() throws InterruptedException {
        register(url);
        hold = new CountDownLatch(1);
        TMesData a = put("a", false);
        await(() -> posts.size() == 1);
        TMesData c = put("c", true);
        hold.countDown();
        await(() -> status(a) == TData.STATUS_COMPLETE && status(c) == TData.STATUS_COMPLETE);
        assertEquals(2, posts.size());
        assertEquals(c.data.create(), posts.get(1).body);
    }

    @Test
    public void wrongInputRegistersAndSendsNothing() {
        TManager noParser = new TManager(context, null);
        noParser.action(new TMesService(7).register().setUrl(url));
        assertLogged("Need parser to use service[7]");
        manager.action(null);
        assertLogged("Null or Empty message");
        manager.action(new TMes());
        assertLogged("Message type NODE");
        manager.action(new TMesService(0).register().setUrl(url));
        assertLogged("Id[0] need greater than 0");
        manager.action(new TMesService(7).register().setUrl(""));
        assertLogged("Null or Empty url");
        TMesService service = new TMesService(7);
        // Setting the field directly pairs a put type with a service message, which the manager
        // rejects by class.
        service.type = TMesType.PUT_MESSAGE;
        manager.action(service);
        assertLogged("Need use message[" + TMesData.class.getName());
        manager.action(new TMesData(7).setType(TMesType.REGISTER_SERVICE));
        assertLogged("Need use message[" + TMesService.class.getName());
        noParser.action(new TMesData(7).setType(TMesType.FLUSH_MESSAGE));
        put("a", true);
        assertEquals(2, ShadowLog.getLogsForTag("Tracking").stream().filter(log -> log.msg.contains("Not found id[7]")).count());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void disableLoggerSilencesTheLibrary() {
        manager.disableLogger();
        try {
            manager.action(null);
            assertTrue(ShadowLog.getLogsForTag("Tracking").isEmpty());
        } finally {
            // Restored in finally because the flag is static and shared by every later test.
            Logger.isDebug = true;
        }
    }

    /**
     * Proto payload whose builder sets a StringValue to the name followed by the time passed to
     * build.
     */
    static class Name extends BaseDataProto<StringValue> {
        String name = "a";

        Name() {
            super(1);
        }

        @Override
        public GeneratedMessageLite.Builder createBuilder() {
            return StringValue.newBuilder();
        }

        @Override
        public GeneratedMessageLite.Builder createParam(GeneratedMessageLite.Builder builder, long time) {
            return ((StringValue.Builder) builder).setValue(name + time);
        }
    }

    @Test
    public void protoBuildsFromFieldsAndTime() {
        // Name "a" with time 5 gives "a5".
        assertEquals("a5", new Name().build(5).getValue());
    }
}
