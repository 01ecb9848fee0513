/*
 * Two helpers: a sleep that keeps the interrupt flag, and a sender that packs string pairs into
 * one Corona event.
 */
package tw.talrator.ipmap;

import android.support.v4.util.Pair;

import com.ansca.corona.CoronaView;

import java.util.Hashtable;

public class Utils {
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The flag is restored so a caller's loop still sees the interrupt, and the sleep just
            // ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends one event named name to Corona, with each pair as a field of it.
     */
    @SafeVarargs
    public static void sendToCorona(CoronaView view, String name, Pair<String, String>... pairs) {
        // Hashtable takes no null keys or values, so a pair with a null side throws, and a
        // repeated key keeps its last value.
        Hashtable<Object, Object> event = new Hashtable<>();
        for (Pair<String, String> pair : pairs) {
            event.put(pair.first, pair.second);
        }
        view.send(name, event);
    }
}
