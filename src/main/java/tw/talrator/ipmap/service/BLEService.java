/*
 * Runs a bound, foreground Bluetooth LE service that connects to devices, keeps a registered IpMap
 * connection, and relays GATT events to the app as local broadcasts. Callers call initialize, then
 * connect, which parks each new connection in gattQueue. Once services are discovered,
 * enableTXNotification turns on notifications for the first parked connection, registers it in
 * gattConnMap as the IpMap device and disconnects the rest. Reads and writes, including sendIpMap,
 * are queued in bleOperationQueue and issued one at a time by processRequest against the
 * registered IpMap connection, and the read and write callbacks advance that queue. The queue and
 * its processingQueue timestamp are shared by caller threads and GATT callback threads under the
 * service's own lock.
 */
package tw.talrator.ipmap.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import tw.talrator.ipmap.Logger;
import tw.talrator.ipmap.MainActivity;
import tw.talrator.ipmap.R;
import tw.talrator.ipmap.Utils;
import tw.talrator.ipmap.domain.BLEInfo;
import tw.talrator.ipmap.domain.UUIDList;

public class BLEService extends IntentService {
    /**
     * Prefix for every action and extra name below; receivers must match these exact strings.
     */
    private static final String packageName = "tw.ipmap.mat";
    public static final String ACTION_GATT_CONNECTED = packageName + ".ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = packageName + ".ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_CLOSED = packageName + ".ACTION_GATT_CLOSED";
    public static final String ACTION_DATA_AVAILABLE = packageName + ".ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_IPMAP = packageName + ".ACTION_DATA_IPMAP";
    public static final String EXTRA_DATA = packageName + ".EXTRA_DATA";
    public static final String GATT_ADDRESS = packageName + ".GATT_ADDRESS";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART =
            packageName + ".DEVICE_DOES_NOT_SUPPORT_UART";
    public static final byte[] CALIBRATION_COMMAND = new byte[]{(byte) 0x00, (byte) 0x02, (byte) 0x64};
    public static final byte[] CRANK_COMMAND = new byte[]{(byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0x88};
    /**
     * Id passed to startForeground for the ongoing notification built in onHandleIntent.
     */
    public static final int NOTIFICATION_ID = 299;
    private static final String TAG = BLEService.class.getSimpleName();
    /**
     * Values stored in mConnectionState. One field covers all devices, so it reflects only the
     * most recent connect call or state change.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Registered connections keyed by device address. Only enableIpMapNotification adds entries
     * and only removeGattMap takes them out, so an entry stays after its connection is
     * disconnected and closed.
     */
    private final ConcurrentHashMap<String, BLEInfo> gattConnMap = new ConcurrentHashMap<>();
    /**
     * Connections opened by connect that are not yet registered, in the order they were opened;
     * enableTXNotification consumes it.
     */
    private final LinkedBlockingQueue<BluetoothGatt> gattQueue = new LinkedBlockingQueue<>();
    /**
     * Pending reads and writes; the head is the operation in flight. LinkedList is not
     * thread-safe, so every access sits inside the service's monitor, either in a synchronized
     * method or in a block synchronized on BLEService.this.
     */
    private final Queue<BleOperation> bleOperationQueue = new LinkedList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Time in milliseconds when processRequest last issued the head operation, or 0 when idle. The
     * head is reissued only after more than 5000 ms, so a callback that never arrives stalls the
     * queue for about five seconds.
     */
    private long processingQueue = 0;

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {


                // Runs for every connection created with this callback, whether registered or
                // still parked in gattQueue. The connected broadcast carries no address, unlike
                // the others.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mConnectionState = STATE_CONNECTED;
                        broadcastUpdate(ACTION_GATT_CONNECTED);
                        // discoverServices is called inside the log message below, so removing
                        // that log line would also stop discovery. Its logged result says only
                        // whether the request was started; the outcome comes through
                        // onServicesDiscovered.
                        Log.i(TAG, "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        Log.i(TAG, "Attempting to start service discovery:" +
                                gatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mConnectionState = STATE_DISCONNECTED;
                        Log.i(TAG, "Disconnected from GATT server.");
                        broadcastUpdate(ACTION_GATT_DISCONNECTED, GATT_ADDRESS, gatt.getDevice().getAddress());
                        // Closing here releases the connection once a disconnect completes, which
                        // is how disconnect, close and enableTXNotification end up freeing each
                        // connection; the gattConnMap entry is left in place.
                        gatt.close();
                    }
                    Logger.d("State=%d,mConnectionState=%d", newState, mConnectionState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Only success is announced; on failure nothing is broadcast, so receivers
                    // waiting for discovery hear nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "mBluetoothGatt = " + gatt);
                        // The address tells receivers which connection finished discovery, since
                        // several may be pending at once.
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, GATT_ADDRESS, gatt.getDevice().getAddress());
                    } else {
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Runs whatever the write status, so a failed write is dropped and never
                    // retried. GATT callbacks come on a binder thread while reads and writes are
                    // queued from others, so the queue is changed under the service's lock.
                    synchronized (BLEService.this) {
                        processingQueue = 0;
                        bleOperationQueue.poll();
                        processRequest();
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    synchronized (BLEService.this) {
                        // Only a successful read removes the head. On failure the head stays, and
                        // processRequest below, with the queue marked idle, issues the same read again.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (gatt.getDevice() != null) {
                                gatt.getDevice().getAddress();
                            }
                            // Characteristics other than the IpMap read one are broadcast as
                            // ACTION_DATA_AVAILABLE without their value.
                            if (UUIDList.IPMAP_CHAR_READ_UUID.equals(characteristic.getUuid())) {
                                broadcastUpdate(ACTION_DATA_IPMAP, characteristic);
                            } else {
                                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                            }
                            bleOperationQueue.poll();
                        }
                        // Marks the queue idle so the following processRequest passes its
                        // five-second check at once and issues the next head, or the same one
                        // again after a failed read.
                        processingQueue = 0;
                        processRequest();
                    }
                }

                // Handles values the device pushes after enableIpMapNotification. These answer no
                // request, so the operation queue and lock are left alone.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    if (UUIDList.IPMAP_CHAR_READ_UUID.equals(characteristic.getUuid())) {
                        broadcastUpdate(ACTION_DATA_IPMAP, characteristic);
                    } else {
                        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                    }
                }
            };
    /**
     * Returned from onBind so that clients in the same process can call the service's public
     * methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * IntentService needs a worker thread name; onHandleIntent runs on that thread.
     */
    public BLEService() {
        super("BLEService");
    }

    public BLEService(String name) {
        super(name);
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

    }

    /**
     * addressKey is GATT_ADDRESS in every call here, naming which device the event concerns.
     */
    private void broadcastUpdate(final String action, final String addressKey, final String address) {
        final Intent intent = new Intent(action);
        intent.putExtra(addressKey, address);
        LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
    }

    /**
     * Routes values from reads and notifications. ACTION_DATA_AVAILABLE intents therefore arrive
     * with no EXTRA_DATA, and none of these intents carry the device address.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Only the IpMap read characteristic carries its raw value as extra data.
        if (UUIDList.IPMAP_CHAR_READ_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());

        }
        LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs on the worker thread for each start intent and promotes the service to the foreground
     * with a notification that opens MainActivity when tapped; the intent's contents are not read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android 8.0 a notification must name an existing channel, so the channel with id
        // TAG is created before building, and the builder uses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(TAG);
        }
        Notification notification = new NotificationCompat.Builder(this, TAG)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .setContentIntent(pendingIntent).build();

        startForeground(NOTIFICATION_ID, notification);

    }

    /**
     * Creating a channel whose id already exists does not add a second one, so this can run on
     * every intent.
     */
    private void createNotificationChannel(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE means this channel's notifications are not shown to the user.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel(id, TAG, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * close(null) only requests disconnects and broadcasts ACTION_GATT_CLOSED; each connection is
     * closed later in onConnectionStateChange. Connections still parked in gattQueue are not
     * touched.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close(null);
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, disconnect, or any read or write, since those return early
     * while mBluetoothAdapter is null. The manager is cached, but the adapter is fetched again on
     * every call.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                showMessage("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            showMessage("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the GATT callback.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (gattConnMap.containsKey(address)) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuses the registered BluetoothGatt for this address. BluetoothGatt.connect only
            // reconnects an existing connection object, and false means the request was not
            // started.
            if (gattConnMap.get(address).getGatt().connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        } else {
            // Addresses not yet registered always get a new connection, even if one for the same
            // address is already parked in gattQueue.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
            // The new connection is only parked here; it cannot be read or written through this
            // service until enableTXNotification registers it.
            gattQueue.offer(gatt);

            Log.d(TAG, "Trying to create a new connection.");
            mConnectionState = STATE_CONNECTING;
            return true;
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the GATT callback.
     */
    public void disconnect(String address) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // A null address disconnects every registered connection, logging each failure so one bad
        // entry does not stop the loop; parked connections in gattQueue are left alone.
        if (address == null) {
            for (BLEInfo info : gattConnMap.values()) {
                try {
                    if (info.getGatt() != null) {
                        info.getGatt().disconnect();
                    }
                } catch (Exception e) {
                    showMessage("disconnect: " + e);
                }
            }
        } else {
            // An address that is not registered is ignored.
            if (gattConnMap.containsKey(address)) {
                gattConnMap.get(address).getGatt().disconnect();
            }
        }

    }

    /**
     * Removes the registration without disconnecting or closing its connection and returns it, or
     * null if the address was not registered.
     */
    public BLEInfo removeGattMap(String address) {
        return this.gattConnMap.remove(address);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close(String address) {

        Log.w(TAG, "mBluetoothGatt closed");
        // This does not call BluetoothGatt.close. It announces ACTION_GATT_CLOSED, then requests a
        // disconnect, and onConnectionStateChange closes the connection once the disconnect
        // completes.
        if (address == null) {

            for (BLEInfo info : gattConnMap.values()) {
                try {
                    Log.d(TAG, "close:" + info);
                    if (info.getGatt() != null) {
                        // The broadcast goes out before the disconnect is requested, so receivers
                        // may still see a later ACTION_GATT_DISCONNECTED for the same address.
                        broadcastUpdate(ACTION_GATT_CLOSED, GATT_ADDRESS, info.getGatt().getDevice().getAddress());
                        info.getGatt().disconnect();
                    }
                } catch (Exception e) {
                    showMessage("close: " + e);
                }
            }
        } else {
            if (gattConnMap.containsKey(address)) {
                BLEInfo info = gattConnMap.get(address);
                broadcastUpdate(ACTION_GATT_CLOSED, GATT_ADDRESS, info.getGatt().getDevice().getAddress());
                info.getGatt().disconnect();
            }
        }


    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Always targets the registered IpMap connection, whichever connection the characteristic
        // came from. Before enableTXNotification has registered one, the request is dropped with
        // only a log line.
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bleOperationQueue.add(new BleOperation(gatt, OP_TYPE.READ, characteristic));

        // Issues the request now only if the queue is idle or the head has been pending over five
        // seconds; otherwise it waits for a callback to advance the queue.
        processRequest();
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to write from.
     */
    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {

        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }


        try {
            BleOperation bleOperation = new BleOperation(gatt, OP_TYPE.WRITE, characteristic);
            bleOperationQueue.add(bleOperation);

            processRequest();
        } catch (Exception ex) {
            return false;
        }

        // true means the request was queued, not that it was sent or acknowledged; the outcome
        // arrives through onCharacteristicWrite.
        return true;
    }

    /**
     * Writes the given IpMap text to the IpMap write characteristic.
     *
     * @param ipMap The text to send.
     */
    public boolean sendIpMap(String ipMap) {
        boolean status = false;
        BluetoothGatt ipMapGatt = getGattByType(BLEInfo.BLE_TYPE.IPMAP);
        if (mBluetoothAdapter != null && ipMapGatt != null) {
            BluetoothGattService ipMapService = ipMapGatt.getService(UUIDList.IPMAP_SERVICE_UUID);
            if (ipMapService != null) {

                BluetoothGattCharacteristic characteristic = ipMapService.getCharacteristic(UUIDList.IPMAP_CHAR_WRITE_UUID);
                if (characteristic != null) {
                    // getBytes uses the platform default charset. The value is stored on the
                    // characteristic object now, while the write itself happens when the queue
                    // reaches it.
                    characteristic.setValue(ipMap.getBytes());
                    status = writeCharacteristic(characteristic);
                    Log.d(TAG, "write IpMap - status=" + status);
                }
            }
        } else {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }

        // false when no IpMap connection is registered, the service or characteristic is missing,
        // or queuing failed.
        return status;
    }

    /**
     * Enabling notification on the first pending GATT connection and disconnecting the rest.
     */
    public void enableTXNotification() {
        // Example: with connections A, B and C parked in that order, A gets notifications and is
        // registered while B and C are disconnected. If A lacks the IpMap service or
        // characteristic, it is not registered and stays at the head, so the loop disconnects it
        // too.
        enableIpMapNotification();
        while (gattQueue.size() > 0)
            gattQueue.poll().disconnect();
    }

    /**
     * Enabling notification to a GATT characteristic.
     */
    private void enableIpMapNotification() {
        // element() throws on an empty queue, hence this check.
        if (gattQueue.size() == 0) return;
        BluetoothGatt gatt = gattQueue.element();
        if (mBluetoothAdapter != null && gatt != null) {
            Log.d(TAG, "enableIpMapNotification: ");
            BluetoothGattService ipMapService = gatt.getService(UUIDList.IPMAP_SERVICE_UUID);
            if (ipMapService == null) {
                Logger.d("IpMap service not found!");
                return;
            }
            BluetoothGattCharacteristic ipMapCharacteristic = ipMapService.getCharacteristic(UUIDList.IPMAP_CHAR_READ_UUID);
            if (ipMapCharacteristic == null) {
                Logger.d("IpMap characteristic not found!");
                return;
            }
            // This enables notifications only on the local side; the device starts sending them
            // once the Client Characteristic Configuration descriptor is written below.
            gatt.setCharacteristicNotification(ipMapCharacteristic, true);
            BluetoothGattDescriptor descriptor = ipMapCharacteristic.getDescriptor(UUIDList.CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The descriptor write bypasses the operation queue, and the logged result only
                // says whether the write was started.
                Log.d(TAG, "enableIpMapNotification: " + gatt.writeDescriptor(descriptor));
            }

            // An IpMap connection registered earlier is disconnected before the new one takes
            // over, so later reads and writes go to the new device.
            BluetoothGatt registeredGatt = getGattByType(BLEInfo.BLE_TYPE.IPMAP);
            if (registeredGatt != null && registeredGatt.getDevice() != null) close(registeredGatt.getDevice().getAddress());
            gattConnMap.put(gatt.getDevice().getAddress(), new BLEInfo(BLEInfo.BLE_TYPE.IPMAP, gatt));
            // Removing the registered connection keeps the loop in enableTXNotification from
            // disconnecting it.
            gattQueue.remove(gatt);
        } else {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
    }

    /**
     * Logs at error level only; nothing is shown to the user.
     */
    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Returns the first IpMap entry with a connection met while iterating gattConnMap, whose order
     * is unspecified; getGattByType(IPMAP) performs the same search.
     */
    private BluetoothGatt getMainGatt() {
        for (BLEInfo info : gattConnMap.values()) {
            if (info.getType() == BLEInfo.BLE_TYPE.IPMAP && info.getGatt() != null) {
                return info.getGatt();
            }
        }
        return null;
    }

    private BluetoothGatt getGattByType(BLEInfo.BLE_TYPE type) {
        for (BLEInfo info : gattConnMap.values()) {
            if (info.getType() == type && info.getGatt() != null) {
                return info.getGatt();
            }
        }
        return null;
    }

    /**
     * getName can return null, and the resulting exception is caught and logged so the search
     * moves on to the next entry.
     */
    public BluetoothGatt getGattByName(String name) {
        for (BLEInfo info : gattConnMap.values()) {
            try {
                if (info.getGatt() != null && info.getGatt().getDevice().getName().equals(name)) {
                    return info.getGatt();
                }
            } catch (Exception ex) {
                showMessage("getGattByName:" + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Only registered connections are found; connections parked in gattQueue are not.
     */
    public BluetoothGatt getGattByAddress(String address) {
        if (!gattConnMap.containsKey(address)) return null;
        return gattConnMap.get(address).getGatt();
    }

    /**
     * Issues at most the head operation and leaves it at the head; the read or write callback
     * removes it and calls back in. Callers already hold the service's lock, and Java locks are
     * reentrant, so the nested calls below do not block.
     */
    private synchronized void processRequest() {
        long current = new Date().getTime();
        // Example: with processingQueue at 0 the difference is the whole epoch time, so the head
        // is issued at once. If the head went out at 10,000 ms, a call at 12,000 only leaves its
        // request queued, while one at 15,001 reissues the head.
        if ((current - processingQueue) > 5000) { //5 seconds expiration
            processingQueue = current;
            BleOperation operation = bleOperationQueue.peek();
            // Empty queue: mark it idle again so the next request is issued immediately.
            if (operation == null) {
                processingQueue = 0;
                return;
            }
            BluetoothGatt gatt = operation.bluetoothGatt;
            if (mBluetoothAdapter != null && gatt != null) {
                // Each operation gets five attempts, retry 0 to 4, each after a 250 ms pause. The
                // Android calls return false when a request cannot be started, for example while
                // another GATT operation is outstanding.
                int retry = 0;
                switch (operation.opType) {
                    case READ:
                        boolean status;
                        do {
                            // The pause runs with the service's lock held, so callbacks and new
                            // requests wait. A head that keeps failing blocks the caller for six
                            // pauses, 1.5 s, before it is dropped.
                            Utils.sleep(250);

                            if (retry < 5) {
                                status = gatt.readCharacteristic(operation.characteristic);
                            } else {
                                // After the fifth failure the head is dropped without any
                                // broadcast, the queue is marked idle, and the next operation is
                                // issued through a nested call; status = true and the break only
                                // end this loop.
                                processingQueue = 0;
                                bleOperationQueue.poll();
                                processRequest();
                                status = true;
                                break;
                            }
                            retry++;
                        } while (!status);
                        break;
                    // Same retry and drop rule as READ.
                    case WRITE:

                        do {

                            Utils.sleep(250);
                            if (retry < 5)
                                status = gatt.writeCharacteristic(operation.characteristic);
                            else {
                                processingQueue = 0;
                                bleOperationQueue.poll();
                                processRequest();
                                status = true;
                                break;
                            }
                            retry++;
                        } while (!status);

                        break;
                }

            } else {
                // The head stays queued, but the queue is marked idle so the next call tries
                // again.
                Log.w(TAG, "BluetoothAdapter not initialized");
                processingQueue = 0;
            }
        }
    }

    public enum DEV_INFO {
        FIRMWARE_VER, HARDWARE_VER, DEVICE_NAME, DEVICE_TYPE
    }

    /**
     * Tells processRequest which GATT call to make for a queued operation.
     */
    public enum OP_TYPE {
        READ, WRITE
    }

    /**
     * A queued read or write request on a characteristic of a GATT connection.
     */
    class BleOperation {
        /**
         * The connection is fixed when the request is queued, so a later change of registered
         * IpMap device does not retarget pending operations.
         */
        private BluetoothGatt bluetoothGatt;
        private OP_TYPE opType;
        private BluetoothGattCharacteristic characteristic;

        BleOperation(BluetoothGatt bluetoothGatt, OP_TYPE opType, BluetoothGattCharacteristic characteristic) {
            this.bluetoothGatt = bluetoothGatt;
            this.opType = opType;
            this.characteristic = characteristic;
        }

    }

    /**
     * Gives bound clients in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }
}
