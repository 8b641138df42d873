/*
 * Shows the calling sequence an app uses: get the shared manager, set a parser, register service
 * 1, put click events, flush, change the URL, force a send, remove sent rows and unregister. The
 * sleeps between steps give the manager's background sends time to reach the server before the
 * next action. ShadowLog prints the library's log to standard output so the run can be followed.
 */
package mine.tracking.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.stream.Collectors;

import mine.tracking.core.TManager;
import mine.tracking.core.run.data.BaseData;
import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesService;
import mine.tracking.core.run.mes.TMesType;

import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// What an app does with the library, under Robolectric as the Android host:
// mvn -q test -Dtest=TrackingExample -Dtracking.url=http://localhost:8080/track
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
    static class Click extends BaseData {
        String button;

        Click(int id, String button) {
            super(id);
            this.button = button;
        }
    }

    private static TMesData click(int id, String button) {
        return new TMesData(1).setData(new Click(id, button)).setClazz(Click.class.getName());
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        String url = System.getProperty("tracking.url", "http://localhost:8080/track");

        // The callback always reports a connection, so any 2xx reply counts as success and no
        // offline case comes up.
        TManager manager = TManager.getInstance(RuntimeEnvironment.getApplication(), new TManager.Callback() {
            @Override
            public boolean handleResponse(Response response) {
                return response.isSuccessful();
            }

            @Override
            public boolean isNetworkConnected() {
                return true;
            }
        });
        manager.setParser(mes -> mes.stream().map(item -> item.data.create()).collect(Collectors.joining("\n")).getBytes(UTF_8));

        manager.action(new TMesService(1).register().setUrl(url).setTime(60));
        manager.action(click(1, "start"));
        // Allows the first click, which goes without force, to reach the server before the next
        // two are queued.
        Thread.sleep(2000);
        manager.action(click(2, "next"));
        manager.action(click(3, "back"));
        // Sends the two queued clicks together as one newline-joined body without waiting for the
        // time of 60.
        manager.action(new TMesData(1).setType(TMesType.FLUSH_MESSAGE));
        Thread.sleep(2000);
        manager.action(new TMesService(1).changeUrl().setUrl(url + "/v2"));
        // The forced click goes straight to the URL ending in /v2 set by the line above.
        manager.action(click(4, "buy").setForce(true));
        Thread.sleep(2000);
        manager.action(new TMesData(1).setType(TMesType.REMOVE_MESSAGE));
        manager.action(new TMesService(1).unRegister().setUrl(url));
    }
}
