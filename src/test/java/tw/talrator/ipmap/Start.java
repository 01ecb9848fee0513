/*
 * Reads its settings from system properties. launch builds a Host and prints the update result,
 * then each event goes through handle, which either plays the device, the clock, the user or a
 * restart, or hands the event to the Corona screen. report then prints what changed, and the
 * counters and lastWritten are the shared state that keep it from printing the same thing twice.
 * Everything launched is closed and the update server stopped even when an event fails.
 */
package tw.talrator.ipmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import example.updates.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start command (see README), outside the test run: the app as a user runs it, with the
 * host's part done here. -Dupdates=FOLDER serves that folder as the update server, -Ddata=FILE puts
 * a file in the app's data dir, and -Devents="mode=text;..." hands each event to the Corona screen
 * ("language=9:text,12:text" gives a table by position). Events that start with @ play the rest:
 * the nearby IpMap device C0:FF:EE:00:00:01 (@advertise, @accept, @notify=text, @drop), the clock
 * (@wait=ms), the user (@click and @longclick on the log button) and a new start (@restart[=FOLDER]).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Context app = RuntimeEnvironment.getApplication();
    private final IpMapDevice device = new IpMapDevice("C0:FF:EE:00:00:01", "IpMap-1", true);
    private UpdateServer server;
    private Host host;
    /**
     * How many IpMap log lines report has printed so far.
     */
    private int logsShown;
    /**
     * How many posted notifications report has printed so far.
     */
    private int notificationsShown;
    /**
     * The newest device write already printed, so a repeat of it is not printed again.
     */
    private String lastWritten;

    @Test
    public void run() throws Exception {
        try {
            launch(System.getProperty("updates", ""));
            String data = System.getProperty("data", "");
            if (!data.isEmpty()) {
                Path file = new File(data).toPath();
                // Files.copy fails if a file of that name is already in the data dir.
                Files.copy(file, new File(app.getDir("data", Context.MODE_PRIVATE), file.getFileName().toString()).toPath());
            }
            for (String event : System.getProperty("events", "").split(";")) {
                if (!event.isEmpty()) {
                    // Splits at the first = only, so the text may contain more = signs; for
                    // example, app_ver;mail=x.log gives (app_ver, null) then (mail, x.log).
                    handle(event.split("=", 2)[0], event.contains("=") ? event.split("=", 2)[1] : null);
                }
            }
        } finally {
            Host.closeAll();
            if (server != null) {
                server.close();
            }
        }
    }

    private void launch(String updates) throws Exception {
        // A restart closes the old server before serving the new folder, and an empty folder name
        // means no server.
        if (server != null) {
            server.close();
        }
        server = updates.isEmpty() ? null : new UpdateServer(new File(updates));
        host = new Host();
        // Waits for the update pass to finish before printing its result.
        host.awaitCorona();
        System.out.println("screen: " + host.updateMessage());
        System.out.println("screen: " + host.shown().getClass().getSimpleName());
        File ota = new File(app.getFilesDir(), "coronaResources/IpMapOTA");
        // Lists the regular files under IpMapOTA as sorted relative paths, or an empty list if the
        // folder is absent.
        try (Stream<Path> files = ota.exists() ? Files.walk(ota.toPath()) : Stream.empty()) {
            System.out.println("files/coronaResources/IpMapOTA: " + files.filter(Files::isRegularFile)
                    .map(p -> ota.toPath().relativize(p).toString()).sorted().collect(Collectors.toList()));
        }
        // Prints the value saved under corona in UPDATE_INFO, or null if none was saved.
        System.out.println("stored md5: " + app.getSharedPreferences("UPDATE_INFO", Context.MODE_PRIVATE).getString("corona", null));
        report();
    }

    private void handle(String mode, String text) throws Exception {
        System.out.println("> " + mode + (text == null ? "" : " " + text));
        // Looked up before the switch, and used only for the click modes.
        ListView log = host.activity.get().findViewById(R.id.logList);
        switch (mode) {
            case "@advertise": device.advertise(-50); break;
            case "@accept": device.accept(); break;
            case "@notify": device.notify(text); break;
            case "@drop": device.drop(); break;
            case "@wait": ShadowLooper.idleMainLooper(Long.parseLong(text), TimeUnit.MILLISECONDS); break;
            case "@click": host.activity.get().findViewById(R.id.lBtn).performClick(); break;
            case "@longclick": host.activity.get().findViewById(R.id.lBtn).performLongClick(); break;
            case "@restart":
                // Closes the running screen, then launches again with the given folder or, when
                // there is no text, the updates property.
                Host.closeAll();
                launch(text == null ? System.getProperty("updates", "") : text);
                // launch has already reported, so the wait and the report below are skipped.
                return;
            default:
                Object table = text;
                if ("language".equals(mode) && text != null) {
                    Hashtable<Double, String> byPosition = new Hashtable<>();
                    for (String entry : text.split(",")) {
                        // Each entry splits at its first colon, so 9:IpMap becomes 9.0 mapped to
                        // IpMap; an entry with no colon, or a position that is not a number,
                        // throws.
                        byPosition.put(Double.parseDouble(entry.split(":", 2)[0]), entry.split(":", 2)[1]);
                    }
                    table = byPosition;
                }
                System.out.println("answer: " + host.event(mode, table));
                if ("language".equals(mode)) {
                    System.out.println("texts: " + MainApplication.langStrMap);
                }
        }
        // Gives the app's background threads time to act before idling and reporting.
        Thread.sleep(200);
        IpMapDevice.idle();
        if (mode.startsWith("@") && mode.endsWith("click")) {
            System.out.println("log list: " + (log.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", " + log.getAdapter().getCount() + " lines");
        }
        report();
    }

    /** Prints what else the app did since the last report: logs, notifications, activities it opened, writes to the device. */
    private void report() throws Exception {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IpMap");
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            System.out.println("log: " + item.msg);
        }
        logsShown = logs.size();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Math.min keeps the start in range in case the list has shrunk below the printed count.
        for (Notification notification : posted.subList(Math.min(notificationsShown, posted.size()), posted.size())) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        notificationsShown = posted.size();
        Intent started;
        // Drains every activity started since the last report, and for a chooser also prints its
        // inner action and stream.
        while ((started = shadowOf(host.activity.get()).getNextStartedActivity()) != null) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("opened: " + started.getAction() + (inner == null ? "" : " of " + inner.getAction() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
        // gatt(0) does not wait, so with no connection nothing is read.
        String written = device.gatt(0) == null ? null : device.lastWritten();
        if (written != null && !written.equals(lastWritten)) {
            // A write containing any character below space is printed as its bytes instead of as
            // text.
            boolean text = written.chars().allMatch(c -> c >= ' ');
            System.out.println("device got: " + (text ? written : java.util.Arrays.toString(written.getBytes())));
        }
        lastWritten = written;
    }
}
