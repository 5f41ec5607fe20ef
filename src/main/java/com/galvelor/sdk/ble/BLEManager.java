/*
 * Runs the app's single Bluetooth link to a printer. initBle must come first: it stores the
 * application context, registers the scan receiver and looks up the adapter. Discovery fills
 * bluetoothDevices through that receiver. connectBleDevice starts a GATT connection, and the
 * callbacks then discover the printer service, keep its write and reply characteristics, turn on
 * notifications and raise connectState to 1. sendMessage writes a frame and sets readValue to an
 * empty array. Replies arrive either as notifications or through readMessage, and both go through
 * onReply into readValue. Callers poll connectState and readValue, which GATT callback threads
 * write.
 */
package com.galvelor.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.galvelor.sdk.acl.ACLPackageData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙打印机管理：扫描设备、GATT连接、收发ACL数据包
 */
public class BLEManager {

    private static final String TAG = "BLEManager";

    // 打印机蓝牙服务
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    // 写命令的特征值（WRITE）
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // 打印机应答的特征值（NOTIFY + READ）
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    // 通知开关描述符（Client Characteristic Configuration）
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created lazily under the class lock by getInstance. One manager serves the whole app, so
     * every caller shares the same connection state.
     */
    private static BLEManager instance;

    /**
     * 扫描到的设备，按地址去重；广播在主线程加入，扫描线程读取
     */
    public List<BluetoothDevice> bluetoothDevices = new CopyOnWriteArrayList<>();

    /**
     * -1 连接失败或已断开, 0 连接未完成, 1 已连接并找到打印机服务
     */
    public volatile int connectState = 0;

    /**
     * 打印机的应答：null 出错, 空数组 还没有应答
     */
    public volatile byte[] readValue;

    /**
     * This is the application context, compared by identity in initBle to decide whether the
     * receiver still needs registering.
     */
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * These three volatile fields are written on GATT callback threads and read by sendMessage and
     * readMessage on caller threads. Each method copies them to locals once, so a concurrent
     * disConnectDevice cannot null them between the check and the use.
     */
    private volatile BluetoothGatt bluetoothGatt;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile BluetoothGattCharacteristic readCharacteristic;

    private BLEManager() {
    }

    public static synchronized BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    /**
     * 初始化蓝牙，注册扫描结果广播
     *
     * @return false 设备没有蓝牙
     */
    public boolean initBle(Context ctx) {
        // The application context outlives any screen, so holding it in this singleton does not
        // keep an Activity alive.
        Context appContext = ctx.getApplicationContext();
        // 只在应用上下文变化时注册一次
        if (appContext != context) {
            context = appContext;
            context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        // The adapter is looked up on every call, even when the receiver is already registered, so
        // calling initBle again refreshes it.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // A false result leaves bluetoothAdapter null. The scan methods then do nothing, and
        // isEnable and isDiscovery return false.
        return bluetoothAdapter != null;
    }

    public boolean isEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 开始扫描，清空上次的结果
     */
    public void startDiscoveryDevice() {
        // Old results are cleared before the adapter check, so the list ends up empty even when
        // there is no adapter.
        bluetoothDevices.clear();
        if (bluetoothAdapter == null) {
            return;
        }
        // A running discovery is cancelled first, so startDiscovery begins a fresh scan.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Found devices arrive later through discoveryReceiver as ACTION_FOUND broadcasts. The
        // return value only tells whether the scan started.
        boolean started = bluetoothAdapter.startDiscovery();
        Log.d(TAG, "startDiscovery = " + started);
    }

    public void stopDiscoveryDevice() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public boolean isDiscovery() {
        return bluetoothAdapter != null && bluetoothAdapter.isDiscovering();
    }

    /**
     * 连接设备。连接和服务发现在回调中完成，结果见connectState
     *
     * @return null 连接请求失败
     */
    public BluetoothGatt connectBleDevice(Context ctx, BluetoothDevice device) {
        // 关闭之前的连接
        disConnectDevice();
        // These are reset after disConnectDevice, which leaves connectState at -1, so pollers see
        // 0 (pending) for the new attempt and any reply from the old link is dropped.
        connectState = 0;
        readValue = null;
        // autoConnect false makes this a direct attempt, and TRANSPORT_LE forces a BLE link on
        // dual-mode devices. The outcome comes back through gattCallback.
        BluetoothGatt gatt = device.connectGatt(ctx.getApplicationContext(), false, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        // A null handle means the request was refused at once. The state goes straight to -1,
        // since no callback will follow.
        if (gatt == null) {
            connectState = -1;
            return null;
        }
        bluetoothGatt = gatt;
        return gatt;
    }

    /**
     * 断开并关闭连接
     */
    public void disConnectDevice() {
        // The field is cleared before disconnect and close, so other threads stop picking up the
        // handle. close then frees the GATT client.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        writeCharacteristic = null;
        readCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // This is set to -1 even when nothing was connected. connectBleDevice overwrites it with 0
        // for the next attempt.
        connectState = -1;
    }

    /**
     * 发送数据包到打印机，readValue 置为空数组直到打印机应答
     *
     * @return false 未连接或写入失败
     */
    @SuppressWarnings("deprecation")
    public boolean sendMessage(ACLPackageData packageData) {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        // Sending needs connectState 1, which onServicesDiscovered sets only after storing both
        // characteristics.
        if (gatt == null || characteristic == null || connectState <= 0) {
            return false;
        }
        // 先清空，应答可能在写入返回前到达
        readValue = new byte[0];
        byte[] data = packageData.getData();
        boolean result;
        // From Android 13 the write takes the bytes directly and returns a status code. Older
        // releases stage the value on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result = gatt.writeCharacteristic(characteristic, data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite reports
            // whether the printer accepted it.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(data);
            result = gatt.writeCharacteristic(characteristic);
        }
        Log.d(TAG, "sendMessage " + data.length + " bytes, result = " + result);
        // A rejected write sets readValue to null, so a caller polling for the reply sees the
        // error instead of waiting on the empty array.
        if (!result) {
            readValue = null;
        }
        return result;
    }

    /**
     * 再次读取打印机的应答，结果在回调中写入readValue
     *
     * @return false 未连接或读取请求失败
     */
    public boolean readMessage() {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = readCharacteristic;
        if (gatt == null || characteristic == null) {
            return false;
        }
        // The result comes back in onCharacteristicRead and lands in readValue through onReply.
        // This method itself leaves readValue unchanged.
        return gatt.readCharacteristic(characteristic);
    }

    /**
     * This is the single sink for both notifications and reads. A failed status becomes null
     * (error), and a null payload on success becomes an empty array, which callers read as no
     * reply yet.
     */
    private void onReply(byte[] value, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            readValue = null;
        } else {
            readValue = value == null ? new byte[0] : value;
        }
    }

    /**
     * initBle registers this once per application context. It only appends devices; clearing
     * happens in startDiscoveryDevice.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BluetoothDevice 按地址比较
                if (device != null && !bluetoothDevices.contains(device)) {
                    bluetoothDevices.add(device);
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status = " + status + ", newState = " + newState);
            // Only a successful connect moves on to service discovery. connectState stays 0 until
            // onServicesDiscovered settles it.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功后发现服务
                if (!gatt.discoverServices()) {
                    // If discovery cannot start, no onServicesDiscovered will follow, so the
                    // attempt is marked failed here.
                    connectState = -1;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect ends the session whatever the status, and drops any pending reply.
                connectState = -1;
                readValue = null;
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is handled the same way as a missing printer service.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
            if (service == null) {
                Log.e(TAG, "printer service not found, status = " + status);
                connectState = -1;
                return;
            }
            BluetoothGattCharacteristic write = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            BluetoothGattCharacteristic read = service.getCharacteristic(READ_CHARACTERISTIC_UUID);
            if (write == null || read == null) {
                Log.e(TAG, "printer characteristic not found");
                connectState = -1;
                return;
            }
            // Both characteristics are stored before connectState is raised to 1, the flag
            // sendMessage checks.
            writeCharacteristic = write;
            readCharacteristic = read;

            // 打开应答通知
            gatt.setCharacteristicNotification(read, true);
            // Notifications reach the app only after the CCC descriptor on the device is written
            // as well; setCharacteristicNotification alone only enables local delivery.
            BluetoothGattDescriptor descriptor = read.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            // Without the descriptor, readMessage can still fetch the reply from the read
            // characteristic.
            if (descriptor != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            // This is set right after the descriptor write is requested, without waiting for that
            // write's completion callback.
            connectState = 1;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only failures change anything here. A successful write leaves readValue as the empty
            // array until the reply arrives.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                readValue = null;
            }
        }

        // Android 13 及以上
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications carry no status, so they always count as success.
            onReply(value, BluetoothGatt.GATT_SUCCESS);
        }

        // Android 12 及以下
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // On older releases the payload is taken from the characteristic object itself.
            onReply(characteristic.getValue(), BluetoothGatt.GATT_SUCCESS);
        }

        // Android 13 及以上
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onReply(value, status);
        }

        // Android 12 及以下
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onReply(characteristic.getValue(), status);
        }
    };
}
