/*
 * Hosts the app's screens in one container. The update screen goes in first, and startCorona later
 * swaps it for the Corona screen by posting the swap to the UI thread, so it can be called from
 * any thread.
 */
package tw.talrator.ipmap;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import tw.talrator.ipmap.fragement.CoronaFragment;
import tw.talrator.ipmap.fragement.UpdateFragment;

public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs only on a fresh start, because after a recreation the fragment manager
        // restores the shown fragment and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new UpdateFragment()).commit();
        }
    }

    /**
     * Called from the update thread once the update pass ends.
     */
    public void startCorona() {
        runOnUiThread(() -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new CoronaFragment()).commit());
    }
}
