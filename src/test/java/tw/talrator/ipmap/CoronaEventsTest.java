/*
 * Checks how the Corona screen reacts to its lifecycle, to engine events and to the log button.
 * Events go in through Host, and results are read from the view's recorded sends, the log list,
 * Logcat under the IpMap tag and the activities started. Each test gets its own Host in start(),
 * and stop() closes every screen launched.
 */
package tw.talrator.ipmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ansca.corona.CoronaView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Hashtable;

import tw.talrator.ipmap.domain.LangMapping;

/** The Corona screen as MainActivity hosts it, driven by engine events. */
@RunWith(RobolectricTestRunner.class)
public class CoronaEventsTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.awaitCorona();
        activity = host.activity.get();
    }

    @After
    public void stop() {
        Host.closeAll();
    }

    /**
     * Returns the newest event the app sent to the engine, and fails if nothing was sent.
     */
    private Hashtable<Object, Object> lastSent() {
        CoronaView view = host.corona();
        return view.sent.get(view.sent.size() - 1);
    }

    @Test
    public void coronaScreenFollowsTheFragmentAndLogsEachEvent() {
        CoronaView view = host.corona();
        // Pause and resume of the screen are passed on to the Corona view.
        host.activity.pause();
        assertEquals("paused", view.state);
        host.activity.resume();
        assertEquals("resumed", view.state);

        host.event("app_ver", null);
        host.event("language", new Hashtable<Double, String>());
        ListView log = activity.findViewById(R.id.logList);
        // Two events went in, but only app_ver is logged; the language event leaves no line.
        assertEquals(1, log.getAdapter().getCount());
        assertEquals("receiveMode:app_ver onReceivedCoronaEvent:null", log.getAdapter().getItem(0));

        View button = activity.findViewById(R.id.lBtn);
        // The list starts hidden, a click shows it and a long click clears it.
        assertEquals(View.INVISIBLE, log.getVisibility());
        button.performClick();
        assertEquals(View.VISIBLE, log.getVisibility());
        button.performLongClick();
        assertEquals(0, log.getAdapter().getCount());

        // Calling closeAll here leaves stop() nothing to close, because closeAll empties the
        // launched list.
        Host.closeAll();
        assertEquals("destroyed", view.state);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the screen is destroyed and pending tasks have run, nothing stays scheduled on the
        // main looper.
        assertEquals("the 2 s device poll is gone", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void appVersionIsSentBack() {
        host.event("app_ver", null);
        // The reply comes back as a pauseEvent with the same mode and the version in kt.
        assertEquals("pauseEvent", lastSent().get("name"));
        assertEquals("app_ver", lastSent().get("mode"));
        assertEquals("1.0.2-200505", lastSent().get("kt"));
    }

    @Test
    public void sendMessageLogsHowManyFieldsItHas() {
        host.event("SendMessage", "a,b,c");
        // Three comma-separated fields give the count 3 in the log line.
        assertTrue(ShadowLog.getLogsForTag("IpMap").stream().anyMatch(l -> l.msg.equals("Command:3")));
    }

    @Test
    public void languageStoresTheTextAtEachMappingsPosition() {
        // Keys are positions given as Doubles: 9 fills TITLE_MESSAGE, 20 fills DEVICE_NOT_FOUND,
        // and a mapping with no position given stays empty.
        Hashtable<Double, String> table = new Hashtable<>();
        table.put(9.0, "IpMap");
        table.put(20.0, "No device");
        host.event("language", table);
        assertEquals("IpMap", MainApplication.langStrMap.get(LangMapping.TITLE_MESSAGE));
        assertEquals("No device", MainApplication.langStrMap.get(LangMapping.DEVICE_NOT_FOUND));
        assertNull(MainApplication.langStrMap.get(LangMapping.UNKNOWN));
    }

    @Test
    public void mailSharesAFileOfTheDataDirThroughTheProvider() throws Exception {
        // The file must sit in the app's private data dir, and the event names it by file name
        // only.
        File file = new File(activity.getDir("data", Context.MODE_PRIVATE), "trip.log");
        Files.write(file.toPath(), "12,34".getBytes(StandardCharsets.UTF_8));
        host.event("mail", "trip.log");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://tw.ipmap.mat.share_provider/email_shares/trip.log", stream.toString());
        // The file is copied into the cache's email_shares folder, which the provider serves.
        assertEquals("12,34", new String(Files.readAllBytes(new File(activity.getCacheDir(), "email_shares/trip.log").toPath()), StandardCharsets.UTF_8));

        // A name with no file behind it opens no chooser.
        host.event("mail", "missing.log");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
