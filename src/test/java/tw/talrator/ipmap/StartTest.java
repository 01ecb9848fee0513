/*
 * Starts a Host without an UpdateServer, waits for the Corona fragment it shows and checks that
 * the update message stays at "Check Update", where UpdateFragmentTest sees "Data updating..."
 * once a package is unpacked.
 */
package tw.talrator.ipmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.talrator.ipmap.fragement.CoronaFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void stop() {
        // Runs after every test so that hosts made in one test don't carry into the next.
        Host.closeAll();
    }

    @Test
    public void startChecksUpdateThenShowsCorona() throws Exception {
        Host host = new Host();
        CoronaFragment corona = host.awaitCorona();
        assertNotNull(corona);
        assertEquals("Check Update", host.updateMessage());
        assertNotNull(host.corona());
    }
}
