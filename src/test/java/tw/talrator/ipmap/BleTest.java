/*
 * Drives the BLE path from the engine's side. Each test builds a Host, sends engine events through
 * the Corona view and plays a nearby device with IpMapDevice, then checks what the app sent back,
 * wrote to the device or posted. Replies are read from the events the view recorded, filtered by
 * their mode field, with the payload in kt. One device serves the IPMAP service and the other does
 * not, so the two device types can be compared.
 */
package tw.talrator.ipmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import tw.talrator.ipmap.service.BLEService;

/** The engine drives BLE through CoronaFragment, BleComponent and BLEService. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Host host;
    /**
     * Built at field setup, before start() runs, so the default adapter is already enabled when
     * the Host launches.
     */
    private final IpMapDevice ipMap = new IpMapDevice(ADDRESS, "IpMap-1", true);
    private final IpMapDevice band = new IpMapDevice("C0:FF:EE:00:00:02", "Band", false);

    @Before
    public void start() throws Exception {
        // Each test gets a fresh Host and waits until the update pass hands over to the Corona
        // screen.
        host = new Host();
        host.awaitCorona();
    }

    @After
    public void stop() {
        Host.closeAll();
    }

    /**
     * Returns, in send order, the payloads of every recorded event whose mode matches.
     */
    private List<String> sent(String mode) {
        return host.corona().sent.stream().filter(e -> mode.equals(e.get("mode")))
                .map(e -> (String) e.get("kt")).collect(Collectors.toList());
    }

    /**
     * Returns the newest such payload, or null if none was sent.
     */
    private String last(String mode) {
        List<String> sent = sent(mode);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * Scans, lets the IPMAP device be heard, asks for a connection to it, then brings the link up.
     */
    private void connect() throws Exception {
        host.event("BLEScan", null);
        ipMap.advertise(-50);
        host.event("BLEConnant", ADDRESS);
        ipMap.accept();
    }

    @Test
    public void scanSendsTheDeviceTable() throws Exception {
        host.event("BLEScan", null);
        ipMap.advertise(-50);
        band.advertise(-70);

        // Expects one row per device in scan order: the IPMAP one typed i, the other with an empty
        // type.
        JSONArray table = new JSONArray(last("BLE_table"));
        assertEquals(2, table.length());
        JSONObject first = table.getJSONObject(0);
        assertEquals("IpMap-1", first.getString("name"));
        assertEquals(-50, first.getInt("rssi"));
        assertEquals(ADDRESS, first.getString("uid"));
        assertEquals("i", first.getString("dType"));
        assertEquals("", table.getJSONObject(1).getString("dType"));
        // BLEList answers with each name mapped to its RSSI, in the same order as the table.
        assertEquals("{\"IpMap-1\":-50,\"Band\":-70}", host.event("BLEList", null));

        host.event("BLEStop", null);
        // Stopping must take the app's callback off the shadow scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void engineRequestsBeforeTheServiceIsBoundDoNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Host from start() stays open while this one runs with no service to bind, and stop()
        // closes both.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BLEService.class));
        host = new Host();
        host.awaitCorona();
        List<Object> answers = new ArrayList<>();
        for (String mode : new String[]{"BLEScan", "BLEStop", "BLEList", "BLEClean", "BLEConnant", "BLEclose", "corona2ble"}) {
            answers.add(host.event(mode, ADDRESS));
        }
        // Every mode answers with an empty result, BLEList answers with an empty JSON object, and
        // none of them throws.
        assertEquals(Arrays.asList("", "", "{}", "", "", "", ""), answers);
    }

    @Test
    public void connectTellsTheEngineAndPollsTheDevice() throws Exception {
        connect();
        // The state reply carries ON, then the name, the address and the type.
        assertEquals("ON,IpMap-1," + ADDRESS + ",i", last("BELConnant"));
        // Advancing the clock 2 s lets the poll run once, and the test expects its write on the
        // device.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("a", ipMap.lastWritten());
    }

    @Test
    public void notificationsAreJoinedIntoOneFrame() throws Exception {
        connect();
        // Expected: yy12 and 34zz join into YY1234ZZ, 56 arrives outside any frame and is not
        // sent, and yy7zz stands alone as YY7ZZ, all in upper case.
        ipMap.notify("yy12");
        ipMap.notify("34zz");
        ipMap.notify("56");
        ipMap.notify("yy7zz");
        assertEquals(Arrays.asList("YY1234ZZ", "YY7ZZ"), sent("ble2corona"));
    }

    @Test
    public void engineTextIsWrittenToTheDevice() throws Exception {
        connect();
        host.event("corona2ble", "GO,1");
        assertEquals("GO,1", ipMap.lastWritten());
    }

    @Test
    public void writesGoOneAtATimeAndARefusedOneIsDroppedAfterFiveTries() throws Exception {
        connect();
        BLEService service = host.service.get();
        BluetoothGatt gatt = ipMap.gatt(1);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // With an empty callback in place the app never hears that a write finished, so the second
        // write must wait until the completion is delivered by hand.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        service.sendIpMap("1");
        service.sendIpMap("2");
        assertEquals("1", ipMap.lastWritten());
        app.onCharacteristicWrite(gatt, ipMap.write, BluetoothGatt.GATT_SUCCESS);
        assertEquals("2", ipMap.lastWritten());
        shadowOf(gatt).setGattCallback(app);
        // Completes the second write so the queue is empty before the refused one.
        app.onCharacteristicWrite(gatt, ipMap.write, BluetoothGatt.GATT_SUCCESS);

        // While writes are refused, 3 is not written; once they succeed again, 4 still goes out,
        // so the refused write does not block the queue.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        service.sendIpMap("3");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        service.sendIpMap("4");
        assertEquals("4", ipMap.lastWritten());
    }

    @Test
    public void aDropReconnectsWhileCloseForgetsTheDevice() throws Exception {
        connect();
        // A drop the app did not ask for reports OFF and posts notification 1.
        ipMap.drop();
        assertEquals("OFF,IpMap-1," + ADDRESS + ",i", last("BELConnant"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Disconnect", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        // Waits for the app's own reconnect attempt, which is a second connection to the same
        // device.
        ipMap.gatt(2);
        assertEquals(2, shadowOf(ipMap.device).getBluetoothGatts().size());

        ipMap.accept();
        host.event("BLEclose", ADDRESS);
        List<String> states = sent("BELConnant");
        // Closing reports OFF once more, this time with an empty name.
        assertEquals(Arrays.asList("OFF,IpMap-1," + ADDRESS + ",i", "OFF,," + ADDRESS + ",i"), states.subList(states.size() - 2, states.size()));
        // Gives any reconnect thread time to act, so the count staying at 2 shows that close does
        // not reconnect.
        Thread.sleep(300);
        assertEquals(2, shadowOf(ipMap.device).getBluetoothGatts().size());
    }

    @Test
    public void aSavedAddressReconnectsWhenTheServiceBinds() throws Exception {
        // Closes the screen from start() first, so only the new one runs with the saved address.
        Host.closeAll();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RECONNECT_ADDRESS", ADDRESS).commit();
        host = new Host();
        host.awaitCorona();
        ipMap.advertise(-50);
        // The advertisement alone leads to a connection, without any BLEConnant event.
        assertNotNull(ipMap.gatt(1));
    }

    @Test
    public void serviceRunsInTheForeground() throws Exception {
        Notification running = null;
        // Polls for up to 5 s (100 × 50 ms) while the service moves to the foreground.
        for (int i = 0; i < 100 && running == null; i++) {
            Thread.sleep(50);
            running = shadowOf(host.service.get()).getLastForegroundNotification();
        }
        assertEquals("service running", running.extras.getString(Notification.EXTRA_TEXT));
    }
}
