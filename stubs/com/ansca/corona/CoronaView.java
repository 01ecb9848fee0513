/*
 * Stand-in for the Corona engine's view. The engine is not served and is not rebuilt: this view
 * runs no Lua. It hands its listener the events that the start command or a test gives it, and
 * keeps and prints each event the app sends to the engine.
 */
package com.ansca.corona;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoronaView extends SurfaceView {
    public interface CoronaEventListener {
        Object onReceivedCoronaEvent(CoronaView view, Hashtable<String, Hashtable<String, Object>> event);
    }

    /** Each event the app sent, its name under "name", oldest first. */
    public final List<Hashtable<Object, Object>> sent = new CopyOnWriteArrayList<>();
    /** What the app last asked of the engine: "init path", "paused", "resumed" or "destroyed". */
    public String state;
    private CoronaEventListener listener;

    public CoronaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(String path) {
        setState("init " + path);
    }

    public void setCoronaEventListener(CoronaEventListener listener) {
        this.listener = listener;
    }

    /** Plays the engine: hands an event from a script to the app and returns the app's answer. */
    public Object dispatch(Hashtable<String, Hashtable<String, Object>> event) {
        return listener == null ? null : listener.onReceivedCoronaEvent(this, event);
    }

    public void send(String name, Hashtable<Object, Object> event) {
        Hashtable<Object, Object> copy = new Hashtable<>(event);
        copy.put("name", name);
        sent.add(copy);
        System.out.println("corona <- " + name + " " + event);
    }

    private void setState(String state) {
        this.state = state;
        System.out.println("corona: " + state);
    }

    public void pause() {
        setState("paused");
    }

    public void resume() {
        setState("resumed");
    }

    public void destroy() {
        setState("destroyed");
    }
}
