/*
 * Hosts a CoronaView engine and bridges it to BLEService. Corona events carry a mode and a text,
 * and they drive scanning, connecting, closing, writes to the device, file sharing by mail and
 * language texts. Local GATT broadcasts and scan callbacks go back to Corona as "pauseEvent"
 * messages. onCreateView starts and binds the service and registers the receiver; the BleComponent
 * exists only after the bind completes, and onDestroy tears all of this down. Connecting goes
 * through scanAndConnect, whose worker thread waits on scanQueue, which the scan callback fills.
 * The target is held in wantConnectAddress, and the device last requested while it was in the scan
 * list is persisted as reconnectAddress for reconnects.
 */
package tw.talrator.ipmap.fragement;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ansca.corona.CoronaView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.talrator.ipmap.Logger;
import tw.talrator.ipmap.MainActivity;
import tw.talrator.ipmap.MainApplication;
import tw.talrator.ipmap.R;
import tw.talrator.ipmap.Utils;
import tw.talrator.ipmap.component.BleComponent;
import tw.talrator.ipmap.domain.BLEInfo;
import tw.talrator.ipmap.domain.LangMapping;
import tw.talrator.ipmap.service.BLEService;

public class CoronaFragment extends Fragment {
    /**
     * Key in the default SharedPreferences for the saved reconnect address. onCreateView reads it,
     * a BLEConnant request for a listed device writes it, and BLEclose on that device removes it.
     */
    private static final String RECONNECT_ADDRESS = "RECONNECT_ADDRESS";
    /**
     * Values for mState. Only the device callback reads mState, to skip its table update while a
     * link is up.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    /**
     * Static, so it is shared by every instance of this fragment. onCreateView reloads it from
     * preferences each time a view is created.
     */
    private static String reconnectAddress = null;
    /**
     * Not persisted, so it is false in each new process even when an address was saved.
     * onServiceConnected reconnects to reconnectAddress without checking this flag.
     */
    private static boolean autoReconnect = false;

    public static boolean isAutoReconnect() {
        return autoReconnect;
    }

    public static void setAutoReconnect(boolean autoReconnect) {
        CoronaFragment.autoReconnect = autoReconnect;
    }

    /**
     * Assigned in onCreateView; every sendToCorona call passes this view.
     */
    private CoronaView coronaView;

    private ListView logList;
    private ArrayAdapter<String> logAdapter;

    private BLEService mService = null;
    private SharedPreferences sharedPreferences;

    private BleComponent bleComponent;
    private String wantConnectAddress = null;
    /**
     * Set by the broadcast receiver: CONNECTED sets it, while DISCONNECTED and CLOSED clear it. It
     * is one value for all links.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * Producer is the device callback, which adds each scanned address. The consumer is the
     * connect thread, which takes addresses until one equals wantConnectAddress.
     */
    private LinkedBlockingQueue<String> scanQueue = new LinkedBlockingQueue<>();

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment. ipMapLoop and showLog run through it.
     */
    private Handler handler = new Handler();
    private long lastTime = 0;
    /**
     * Set by onPause; onResume clears it and rescans only when it was set, so the first resume
     * does not start a scan.
     */
    private boolean isPause = false;
    private DecimalFormat df = new DecimalFormat("#.##");
    private boolean showLogVal = false;

    /**
     * The write loop starts at construction, before any service is bound. Each turn sends nothing
     * until mService is set and isConnect is true.
     */
    public CoronaFragment() {
        handler.post(ipMapLoop);

        // Called by BleComponent with a scanned device, or with null to resend the table only. It
        // rebuilds the whole device list as JSON and sends it to Corona as mode "BLE_table".
        deviceCallback = (device -> {
            if (bleComponent == null || bleComponent.getDeviceList() == null) {
                return;
            }

            if (device != null) {
                // Feeds the connect thread in scanAndConnect, which may be blocked waiting for
                // this address.
                scanQueue.add(device.getAddress());
            }

            JSONArray jsonArray = new JSONArray();
            for (BluetoothDevice bluetoothDevice : bleComponent.getDeviceList()) {
                try {
                    String address = bluetoothDevice.getAddress();
                    BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(address);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", bluetoothDevice.getName());
                    // A missing rssi gives a null value, and org.json's put then leaves the "rssi"
                    // key out of this entry.
                    jsonObject.put("rssi", bleComponent.getRssiMap().get(address));
                    jsonObject.put("uid", address);
                    jsonObject.put("dType", BLEInfo.convertInfoStr(type));
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    // handle exception and continue
                }

                // When the wanted device is in the list, scanning stops. The return below then
                // ends the whole callback, so no table is sent while no service is bound, a link
                // is up, or a GATT already exists for that address.
                if (bluetoothDevice.getAddress().equalsIgnoreCase(wantConnectAddress)) {
                    bleComponent.scanLeDevice(false);

                    if (mService == null || (mState == UART_PROFILE_CONNECTED || mService.getGattByAddress(wantConnectAddress) != null)) {
                        return;
                    }
                }
            }

            Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BLE_table"), new Pair<>("kt", jsonArray.toString()));
        });
    }

    /**
     * Runs on ACTION_GATT_SERVICES_DISCOVERED. It sends "ON,<name>,<address>,<type>" with mode
     * "BELConnant". A null GATT for the address throws inside the try and is only logged.
     * isConnect is set in either case, which starts the writes in ipMapLoop.
     */
    private void bleConnect(String address) {
        try {
            BluetoothGatt gatt = mService.getGattByAddress(address);
            BluetoothDevice device = gatt.getDevice();
            if (device != null) {
                BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(device.getAddress());
                String ln = String.format("ON,%s,%s,%s", device.getName(), device.getAddress(), BLEInfo.convertInfoStr(type));
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BELConnant"),
                        new Pair<>("kt", ln));
            }
        } catch (Exception ex) {
            Logger.e(ex.getMessage());
        }

        isConnect = true;
    }

    /**
     * Sends "OFF,<name>,<address>,<type>" with mode "BELConnant". Without a GATT the name is
     * empty, for example "OFF,,<address>,<type>". It then drops the address from the service's
     * GATT map and posts the disconnect notification. An exception skips those steps, but
     * isConnect is still cleared.
     */
    private void bleDisConnect(String address) {
        try {
            BluetoothGatt gatt = mService.getGattByAddress(address);
            if (gatt != null) {
                BluetoothDevice device = gatt.getDevice();
                if (device != null) {
                    BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(device.getAddress());
                    String ln = String.format("OFF,%s,%s,%s", device.getName(), device.getAddress(), BLEInfo.convertInfoStr(type));
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BELConnant"),
                            new Pair<>("kt", ln));
                }
            } else {
                BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(address);
                String ln = String.format("OFF,%s,%s,%s", "", address, BLEInfo.convertInfoStr(type));
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BELConnant"),
                        new Pair<>("kt", ln));
            }

            mService.removeGattMap(address);
            showNotification(NotifyType.DISCONNECT);
        } catch (Exception ex) {
            Logger.e(ex.getMessage());
        }

        isConnect = false;
    }

    /**
     * Sends "a" every 2000 ms while connected. The loop reposts itself whether or not it sent
     * anything, until onDestroy removes it.
     */
    private Runnable ipMapLoop = new Runnable() {
        @Override
        public void run() {
            if (mService != null && isConnect) {
                mService.sendIpMap("a");
            }

            handler.postDelayed(ipMapLoop, 2000);
        }
    };
    /**
     * One flag for all devices: any single disconnect stops the writes, even if other GATTs remain
     * in the service.
     */
    private boolean isConnect = false;

    /**
     * At most one worker is kept. scanAndConnect interrupts a live one before starting the next,
     * and onDestroy interrupts it too.
     */
    private Thread connectThread = null;

    /**
     * Connects to wantConnectAddress. If the address is already among the scanned devices, the
     * worker connects at once. Otherwise a scan starts and the worker blocks until the device
     * callback queues that address. Nothing happens while BleComponent is missing or no target is
     * set.
     */
    private void scanAndConnect() {
        Logger.d("ScanAndConnect %s", wantConnectAddress);

        if (bleComponent == null || wantConnectAddress == null) {
            return;
        }

        boolean findAddress = false;

        for (BluetoothDevice device : bleComponent.getDeviceList()) {
            if (wantConnectAddress != null && wantConnectAddress.equals(device.getAddress())) {
                findAddress = true;
                break;
            }
        }

        if (!findAddress) {
            Logger.d("Address not found");
            bleComponent.scanLeDevice(true);
        }

        // Interrupting ends an older worker that is blocked in take, so two workers do not drain
        // scanQueue at the same time. A worker already past the wait still goes on to connect.
        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }

        // Copy for the anonymous class. wantConnectAddress, however, is read when the worker runs,
        // so a target changed meanwhile is the one compared and connected.
        boolean finalFindAddress = findAddress;
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                if (!finalFindAddress) {
                    Logger.d("Wait scan result");

                    try {
                        String deviceAddress;
                        // The queue cannot hold null, so the loop ends only on a match or on
                        // interruption. Addresses left from earlier scans are drained first, and a
                        // stale match ends the wait at once. The comparison is case-sensitive,
                        // while the device callback compares ignoring case.
                        do {
                            deviceAddress = scanQueue.take();
                        } while (deviceAddress != null && !deviceAddress.equals(wantConnectAddress));
                    } catch (Exception ignore) {
                        Logger.d("Stop Connect");
                        return;
                    }
                }

                Logger.d("Found Device");

                // Stops scanning and drops leftover addresses, so the next wait begins with an
                // empty queue.
                bleComponent.scanLeDevice(false);
                scanQueue.clear();

                if (mService != null) {
                    if (!mService.connect(wantConnectAddress)) {
                        Logger.d("Connect Fail");
                    }
                } else {
                    // Without a service the worker only resends the device table to Corona.
                    deviceCallback.call(null);
                }
            }
        };

        connectThread = new Thread(connectTask);
        connectThread.start();
    }

    /**
     * Only logs the number of comma-separated fields. For example, "A,B,C" logs "Command:3".
     */
    private void processCommand(String[] sArray) {
        if (sArray != null) {
            Logger.d("Command:%d", sArray.length);
        }
    }

    /**
     * Collects one frame across several ACTION_DATA_IPMAP broadcasts. It is reset only by a chunk
     * that starts with "YY", so chunks arriving after a "ZZ" and before the next "YY" are appended
     * to the previous frame.
     */
    private StringBuilder bleBuffer = new StringBuilder();
    /**
     * Registered through LocalBroadcastManager in service_init and unregistered in onDestroy.
     * ACTION_DATA_AVAILABLE is in the filter but matches no branch here.
     */
    final private BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals(BLEService.ACTION_GATT_CONNECTED)) {
                Logger.d("UART_CONNECT_MSG");
                // Only the state changes here; Corona hears "ON" later, once services are
                // discovered.
                mState = UART_PROFILE_CONNECTED;
            } else if (action.equals(BLEService.ACTION_GATT_DISCONNECTED)) {
                Logger.d("UART_DISCONNECT_MSG");

                String deviceAddress = intent.getStringExtra(BLEService.GATT_ADDRESS);

                mState = UART_PROFILE_DISCONNECTED;
                bleDisConnect(deviceAddress);

                // A reconnect starts only for the saved device, and only while autoReconnect is
                // on. BLEclose turns that flag off first, so a requested close does not come back
                // here.
                if (isAutoReconnect()) {
                    if (reconnectAddress != null && reconnectAddress.equals(deviceAddress)) {
                        wantConnectAddress = reconnectAddress;
                        scanAndConnect();
                    }
                }
            } else if (action.equals(BLEService.ACTION_GATT_CLOSED)) {
                // Same report as a disconnect, but with no reconnect attempt.
                String deviceAddress = intent.getStringExtra(BLEService.GATT_ADDRESS);

                mState = UART_PROFILE_DISCONNECTED;
                bleDisConnect(deviceAddress);
            } else if (action.equals(BLEService.ACTION_GATT_SERVICES_DISCOVERED)) {
                if (mService == null) {
                    return;
                }

                // Notifications are enabled before Corona is told "ON", so device data can arrive
                // once the link is reported.
                mService.enableTXNotification();

                String deviceAddress = intent.getStringExtra(BLEService.GATT_ADDRESS);
                bleConnect(deviceAddress);
            } else if (action.equals(BLEService.ACTION_DATA_IPMAP)) {
                final byte[] txValue = intent.getByteArrayExtra(BLEService.EXTRA_DATA);

                // Each chunk is trimmed and upper-cased before framing. For example, "yy12" then
                // "34zz" leave "YY1234ZZ" in the buffer, which is sent as mode "ble2corona". A
                // single chunk "YY12ZZ" is sent at once.
                String ln = new String(txValue).trim().toUpperCase();

                // A frame starts with "YY" and ends with "ZZ"
                if (ln.startsWith("YY")) {
                    bleBuffer = new StringBuilder();
                }

                bleBuffer.append(ln);

                if (ln.trim().endsWith("ZZ")) {
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "ble2corona"),
                            new Pair<>("kt", bleBuffer.toString()));
                }
            } else if (action.equals(BLEService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                // Retries with the current wantConnectAddress.
                scanAndConnect();
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BLEService.LocalBinder) rawBinder).getService();
            Logger.d("onServiceConnected mService=%s", mService);
            // A failed initialize is only logged; setup continues.
            if (!mService.initialize()) {
                Logger.d("Unable to initialize Bluetooth");
            }

            // bleComponent exists only once the service is bound, which is why the callbacks,
            // scanAndConnect and the engine's BLE requests check it for null.
            bleComponent = new BleComponent(CoronaFragment.this, deviceCallback);

            // A saved address is reconnected on every bind, whatever the autoReconnect flag holds.
            if (reconnectAddress != null) {
                wantConnectAddress = reconnectAddress;
                scanAndConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Leaves bleComponent in place. Code that checks mService then skips its service
            // calls.
            mService = null;
        }
    };

    /**
     * Assigned in the constructor and handed to BleComponent. It is also called directly with null
     * to resend the table.
     */
    private BleComponent.DeviceCallback deviceCallback;

    /**
     * Loads the saved address and binds the service before inflating the view. It wires the log
     * button so a click toggles the log and a long click clears it. The Corona listener returns a
     * JSON string for "BLEList" and "" for every other mode; other replies go through
     * sendToCorona.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        reconnectAddress = sharedPreferences.getString(RECONNECT_ADDRESS, null);

        service_init();

        View v = inflater.inflate(R.layout.fragment_corona, container, false);

        Button lBtn = v.findViewById(R.id.lBtn);
        lBtn.setOnClickListener((view) -> toggleLogVisibility(view));
        lBtn.setOnLongClickListener((view) -> clearLogOnLongClick(view));

        logList = v.findViewById(R.id.logList);
        logAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1);
        logList.setAdapter(logAdapter);

        coronaView = v.findViewById(R.id.view_outer);
        coronaView.init("./IpMapOTA/Corona/");

        coronaView.setZOrderMediaOverlay(true);

        coronaView.setCoronaEventListener((CoronaView eventView, Hashtable<String, Hashtable<String, Object>> event) -> {
            // Only events with a "message" table are handled, and their "mode" selects the branch.
            if (event.get("message") == null) {
                return "";
            }

            String receiveMode = (String) event.get("message").get("mode");
            Object ln = event.get("message").get("text");

            if (receiveMode == null) {
                return "";
            }

            // Events are dropped while the fragment is detached, since several branches need the
            // activity.
            if (getActivity() == null) return ""; //avoid exception

            // "language" events are not logged; their text is a table of strings.
            if (!"language".equals(receiveMode)) {
                String str = String.format("receiveMode:%s onReceivedCoronaEvent:%s", receiveMode, ln);
                showLog(str);

                try {
                    Logger.d(str);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }


            switch (receiveMode) {
                case "app_ver":
                    // Replies by sending an event back to Corona, not through the return value.
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "app_ver"),
                            new Pair<>("kt", "1.0.2-200505"));
                    break;
                // Returns an object that maps device name to rssi. Devices with the same name
                // share one key, and the last one in the list wins.
                case "BLEList": {
                    JSONObject jsonObject = new JSONObject();

                    // Until the service is bound there is no BleComponent, and the list is empty.
                    HashMap<String, Integer> rssiMap = bleComponent == null ? null : bleComponent.getRssiMap();

                    if (bleComponent != null && bleComponent.getDeviceList() != null) {
                        for (BluetoothDevice device : bleComponent.getDeviceList()) {
                            try {
                                jsonObject.put(device.getName(), rssiMap.get(device.getAddress()));
                            } catch (JSONException e) {
                                Logger.d(e.getMessage());
                            }
                        }
                    }

                    Logger.d("SendList:%s", jsonObject.toString());

                    return jsonObject.toString();
                }
                case "BLEStop":
                    if (bleComponent != null) bleComponent.scanLeDevice(false);
                    break;
                case "BLEScan":
                    if (bleComponent == null) break;
                    // The table is reset: the list is cleared and the callback sends it at once.
                    // Later scan results fill it again.
                    bleComponent.getDeviceList().clear();

                    bleComponent.scanLeDevice(true);
                    if (deviceCallback != null) {
                        deviceCallback.call(null);
                    }
                    break;
                case "BLEClean":
                    // Clearing the target also stops a waiting connect thread from matching
                    // anything.
                    wantConnectAddress = null;
                    if (mService != null) mService.close(null);
                    break;
                // All three modes take the same path. The text is the address, and a null text
                // becomes the string "null". Nothing is done when a GATT for that address is
                // already open.
                case "BLE_newConnant":
                case "BLEPassword":
                case "BLEConnant":
                    if (mService == null) break;
                    wantConnectAddress = ln + "";
                    BluetoothGatt deviceBluetoothGatt = mService.getGattByAddress(wantConnectAddress);
                    if (deviceBluetoothGatt != null && wantConnectAddress.equalsIgnoreCase(deviceBluetoothGatt.getDevice().getAddress())) {
                        break;
                    }

                    // The address is saved and autoReconnect is turned on only when the device is
                    // currently in the scan list. A connect is attempted in either case.
                    for (BluetoothDevice device : bleComponent.getDeviceList()) {
                        if (device.getAddress().equals(wantConnectAddress)) {
                            reconnectAddress = wantConnectAddress;
                            sharedPreferences.edit()
                                    .putString(RECONNECT_ADDRESS, reconnectAddress).apply();
                            setAutoReconnect(true);
                            break;
                        }
                    }
                    scanAndConnect();
                    break;
                case "BLEclose":
                    if (mService == null) break;
                    // With no open GATT, "OFF" is reported directly. Otherwise the service's close
                    // produces the broadcast that leads to the report.
                    BluetoothGatt subDeviceGatt = mService.getGattByAddress(ln.toString());
                    if (subDeviceGatt == null || subDeviceGatt.getDevice() == null) {
                        bleDisConnect(ln.toString());
                        break;
                    }

                    // Closing the saved device forgets it and turns autoReconnect off, so the
                    // broadcast that follows does not reconnect.
                    if (reconnectAddress != null && reconnectAddress.equals(subDeviceGatt.getDevice().getAddress())) {
                        sharedPreferences.edit().remove(RECONNECT_ADDRESS).apply();
                        reconnectAddress = null;
                        setAutoReconnect(false);
                    }

                    wantConnectAddress = null;
                    mService.close(subDeviceGatt.getDevice().getAddress());
                    break;
                case "SendMessage":
                    if (ln == null) {
                        break;
                    }

                    // String concatenation turns the text into a string, so a non-string value is
                    // split by its string form.
                    String commandLn = "" + ln;
                    String[] sArray = commandLn.split(",");
                    processCommand(sArray);

                    break;
                case "mail":
                    // Shares a file from the app's private "data" directory by name. A missing
                    // file is ignored without any message.
                    final Activity activity = getActivity();
                    File dir = activity.getDir("data", Context.MODE_PRIVATE);
                    String fileName = "" + ln.toString();
                    final File file = new File(dir, fileName);
                    if (file.exists()) {
                        try {
                            // The share directory lives in the cache and is emptied first, so it
                            // holds only the file being sent.
                            File shareDir = new File(activity.getCacheDir(), "email_shares");
                            if (!shareDir.exists()) {
                                Logger.d("Make Dir:" + shareDir.mkdirs());
                            } else {
                                for (File mFile : shareDir.listFiles()) {
                                    // Copies shared before are removed. A file with the same name
                                    // is written again by the copy below.
                                    //noinspection ResultOfMethodCallIgnored
                                    mFile.delete();
                                }
                            }

                            File resource = new File(shareDir, fileName);
                            FileInputStream inStream = new FileInputStream(file);
                            FileOutputStream outStream = new FileOutputStream(resource);
                            FileChannel inChannel = inStream.getChannel();
                            FileChannel outChannel = outStream.getChannel();
                            // Copies the whole file through channels. Both streams are closed only
                            // when the copy succeeds.
                            inChannel.transferTo(0, inChannel.size(), outChannel);
                            inStream.close();
                            outStream.close();

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("vnd.android.cursor.dir/email");
                            // The copy is exposed through FileProvider with the authority given
                            // here. It must match a provider declared for the app, or
                            // getUriForFile throws and the Toast below shows the error.
                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(activity,
                                            "tw.ipmap.mat.share_provider",
                                            resource));
                            Intent chooserIntent = Intent.createChooser(emailIntent, getString(R.string.send_mail));

                            if (chooserIntent != null) {
                                activity.startActivity(chooserIntent);
                            }
                        } catch (Exception ex) {
                            // Errors are shown as a Toast posted to the UI thread.
                            activity.runOnUiThread(() -> {
                                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                    break;
                case "corona2ble":
                    if (!(ln instanceof String)) {
                        ln = "" + ln;
                    }

                    // Forwards the text to the connected device. A null text is sent as the string
                    // "null".
                    if (mService != null) mService.sendIpMap(ln.toString());
                    break;
                case "language":
                    // For each LangMapping, the string is looked up by its position key. A missing
                    // key stores null for that mapping.
                    if (ln instanceof Hashtable) {
                        Hashtable<String, String> langTexts = (Hashtable<String, String>) ln;

                        for (LangMapping mapping : LangMapping.values()) {
                            String langStr = langTexts.get(mapping.getPosition());
                            MainApplication.setLangStr(mapping, langStr);
                        }
                    }
                    break;
            }

            return "";
        });

        return v;
    }

    private void toggleLogVisibility(View view) {
        // INVISIBLE hides the list but keeps its place in the layout.
        logList.setVisibility(logList.getVisibility() == ListView.VISIBLE ? ListView.INVISIBLE : ListView.VISIBLE);
    }

    private boolean clearLogOnLongClick(View view) {
        // 清空 log
        logAdapter.clear();
        logAdapter.notifyDataSetChanged();
        return true; // 表示已處理該長按事件
    }

    private void showLog(String log) {
        // Corona calls its listener off the main thread; the list is changed on the main thread.
        handler.post(() -> logAdapter.add(log));
    }

    /**
     * Builds a stack-trace dialog on the calling thread. Looper.prepare throws if that thread
     * already has a Looper, so it must run on a thread without one. Looper.loop then blocks that
     * thread until its looper quits.
     */
    private static void showErrorDialog(Exception ex, Activity activity) {
        Looper.prepare();

        StringWriter stringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stringWriter));
        new AlertDialog.Builder(activity)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(stringWriter.toString())
                .create()
                .show();

        Looper.loop();
    }

    /**
     * With autoReconnect on, the target is reset to the saved device before any rescan. Only a
     * resume after a pause scans again.
     */
    @Override
    public void onResume() {
        if (isAutoReconnect()) {
            wantConnectAddress = reconnectAddress;
        }

        if (isPause) {
            isPause = false;
            scanAndConnect();
        }

        if (coronaView != null) coronaView.resume();
        super.onResume();
    }

    /**
     * Pausing stops scanning but leaves open links, and the write loop, running.
     */
    @Override
    public void onPause() {
        isPause = true;
        if (coronaView != null) coronaView.pause();
        if (bleComponent != null) {
            bleComponent.scanLeDevice(false);
        }
        super.onPause();
    }

    /**
     * Teardown order: stop the connect thread, drop bleComponent so callbacks and engine requests
     * skip BLE work, stop the write loop, destroy the engine, then disconnect. Unregistering is
     * wrapped in a try so a failure there still lets the unbind run.
     */
    @Override
    public void onDestroy() {
        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }
        bleComponent = null;
        handler.removeCallbacks(ipMapLoop);

        if (coronaView != null) coronaView.destroy();
        if (mService != null) {
            mService.disconnect(null);
        }
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        getActivity().unbindService(mServiceConnection);

        // The service was also started with startService, so unbinding alone does not end it;
        // stopSelf does.
        if (mService != null) {
            mService.stopSelf();
            mService = null;
        }
        super.onDestroy();
    }

    /**
     * Starting the service as well as binding it lets it outlive the binding. The bind delivers
     * the LocalBinder to mServiceConnection.
     */
    private void service_init() {
        Intent bindIntent = new Intent(getActivity(), BLEService.class);
        getActivity().startService(bindIntent);
        getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_GATT_CLOSED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BLEService.ACTION_DATA_IPMAP);
        intentFilter.addAction(BLEService.DEVICE_DOES_NOT_SUPPORT_UART);
        return intentFilter;
    }

    enum NotifyType {
        DISCONNECT
    }

    /**
     * Does nothing while detached. Each call posts under id 1, so a new disconnect replaces the
     * previous notification, and tapping it opens MainActivity.
     */
    private void showNotification(NotifyType notifyType) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        PendingIntent in = PendingIntent.getActivity(ctx,
                0,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        String text = "";

        if (notifyType == NotifyType.DISCONNECT) {
            text = "Disconnect";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("STATUS");
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, "STATUS")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(in);
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * The channel's id and name are both the given code. Its importance is raised to HIGH before
     * it is registered, so HIGH is what gets registered. Registering an id that already exists
     * again does not create a second channel.
     */
    private void createNotificationChannel(String statusCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(statusCode, statusCode, NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
