/*
 * Builds one running app for a test. BLEService is created first and its binder registered for
 * bindService, then MainActivity is set up. awaitCorona runs the main looper until the update pass
 * swaps in the Corona screen, then delivers the service start the app asked for. event plays the
 * engine by dispatching a message table to the Corona view, and every Host built is kept in one
 * static list that closeAll tears down.
 */
package tw.talrator.ipmap;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.ansca.corona.CoronaView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import tw.talrator.ipmap.fragement.CoronaFragment;
import tw.talrator.ipmap.fragement.UpdateFragment;
import tw.talrator.ipmap.service.BLEService;

/**
 * The host's part that Robolectric leaves out: it creates BLEService and hands its binder to
 * bindService, starts what the app starts, and lets the main looper run while the update thread
 * works.
 */
public class Host {
    /**
     * The list is shared by all Hosts, so one closeAll also reaches screens from earlier Hosts.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    public final ServiceController<BLEService> service;
    public final ActivityController<MainActivity> activity;
    /** The update screen's view, kept after the Corona screen replaces it. */
    public View updateView;

    public Host() {
        service = Robolectric.buildService(BLEService.class).create();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Binding to BLEService from the app then connects to this very instance, so a test can
        // reach it through service.
        app.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BLEService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class);
        // Registered before setup so the update screen's view is caught when it is first created;
        // false leaves child fragments out.
        activity.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        if (f instanceof UpdateFragment) {
                            updateView = v;
                        }
                    }
                }, false);
        // Creates, starts and resumes the activity, which shows the update screen.
        activity.setup();
        launched.add(activity);
    }

    /** Closes every screen launched, so that none of them still hears the service's broadcasts. */
    public static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
    }

    public String updateMessage() {
        // Valid only once the update screen's view has been created.
        return ((TextView) updateView.findViewById(R.id.msgTxt)).getText().toString();
    }

    public Fragment shown() {
        return activity.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until the update pass has handed over to the Corona screen. */
    public CoronaFragment awaitCorona() throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s: sleeping lets the update thread work, and idling
        // runs the swap it posts to the UI thread.
        for (int i = 0; i < 300 && !(shown() instanceof CoronaFragment); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null if the Corona screen never appeared within the wait.
        CoronaFragment fragment = (CoronaFragment) shown();
        // The app only asks for the service to start, so the start command is delivered here by
        // hand, at most once per call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        // Runs the work that the start command posted.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    public CoronaView corona() {
        return activity.get().findViewById(R.id.view_outer);
    }

    /** Plays the engine: one event from a script, as {message = {mode = ..., text = ...}}. */
    public Object event(String mode, Object text) {
        Hashtable<String, Object> message = new Hashtable<>();
        message.put("mode", mode);
        // Hashtable takes no null values, so a null text leaves the key out.
        if (text != null) {
            message.put("text", text);
        }
        Hashtable<String, Hashtable<String, Object>> event = new Hashtable<>();
        event.put("message", message);
        Object answer = corona().dispatch(event);
        // Lets the main-thread work the handler posted finish before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }
}
