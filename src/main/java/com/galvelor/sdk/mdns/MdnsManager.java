/*
 * Finds printers on the local network with Android's NsdManager: it browses "_printer._tcp" DNS-SD
 * services, resolves those whose name starts with SERVICE_NAME_HEAD, and keeps one DeviceInfo per
 * resolved name in deviceInfoList. start() empties the list, stops any scan still held and
 * registers a new discovery listener, while stop() unregisters it. mDiscoveryListener is the
 * shared state: when it is non-null, stopServiceDiscovery must later receive that same object.
 * Callbacks add entries when a resolve succeeds and remove them by name when a service is lost.
 */
package com.galvelor.sdk.mdns;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.galvelor.sdk.pojo.DeviceInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MdnsManager {

    /**
     * Written from NsdManager callbacks and read by callers, so entries appear asynchronously
     * after start() returns; a copy-on-write list, so callers can read and copy it meanwhile.
     */
    public List<DeviceInfo> deviceInfoList = new CopyOnWriteArrayList<>();

    //默认设备名称开头
    public static final String SERVICE_NAME_HEAD = "X1000";
    private static final String SERVICE_TYPE = "_printer._tcp";
    private NsdManager nsdManager;
    /**
     * Null when no scan is registered. It is set by createDiscoverListener and cleared by stop()
     * and by onStartDiscoveryFailed, so a start that failed is never handed to
     * stopServiceDiscovery.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener;

    public MdnsManager(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    //开始扫描
    public void start() {
        // Entries from earlier scans are dropped first, so the new scan starts from an empty list.
        deviceInfoList.clear();
        Log.d("xm--------", "start");
        // A scan still running is stopped first, so its listener is not passed to
        // discoverServices again.
        stop();
        createDiscoverListener();
    }

    //停止扫描
    public void stop() {
        Log.d("xm--------", "stop");
        // Does nothing when no listener is held, so it may be called twice or before start().
        if (mDiscoveryListener != null) {
            nsdManager.stopServiceDiscovery(mDiscoveryListener);
            // Cleared right after the request. The outcome comes later in onDiscoveryStopped or
            // onStopDiscoveryFailed, and neither of them reads this field.
            mDiscoveryListener = null;
        }
    }

    //开始侦听
    private void createDiscoverListener() {
        // start() stops a running scan first, so a new listener is built for each scan.
        if (mDiscoveryListener == null) {
            mDiscoveryListener = new NsdManager.DiscoveryListener() {
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    Log.d("xm--------", "onStartDiscoveryFailed");
                    // With the field null, a later stop() skips stopServiceDiscovery for this
                    // listener, and the next start() builds a new one.
                    mDiscoveryListener = null;
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    // Only logged. stop() has already dropped the listener, so nothing here can
                    // retry the stop.
                    Log.d("xm--------", "onStopDiscoveryFailed");
                }

                @Override
                public void onDiscoveryStarted(String serviceType) {
                    Log.d("xm--------", "onDiscoveryStarted");
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    Log.d("xm--------", "onDiscoveryStopped");
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    Log.d("xm--------", "onServiceFound");
                    String serviceName = serviceInfo.getServiceName();
                    Log.d("xm--------", serviceName);
                    // The null check guards startsWith. A name that begins with the prefix
                    // followed by any suffix is resolved, and any other name is only logged.
                    if (serviceName != null && serviceName.startsWith(SERVICE_NAME_HEAD)) {
                        // A new resolve listener is made for each found service, since NsdManager
                        // ties each listener to a single request.
                        NsdManager.ResolveListener mResolveListener = new NsdManager.ResolveListener() {
                            @Override
                            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                                // The device is not added and no retry is made. It can only enter
                                // the list if a later onServiceFound resolves it.
                                Log.d("xm--------", "onResolveFailed");
                            }

                            @Override
                            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                                Log.d("xm--------", "onServiceResolved");
                                int port = serviceInfo.getPort();
                                InetAddress address = serviceInfo.getHost();
                                Log.i("xm--------", "Name: " + serviceInfo.getServiceName());
                                Log.i("xm--------", "Type: " + serviceInfo.getServiceType());
                                Log.i("xm--------", "Address: " + address.getHostAddress());
                                Log.i("xm--------", "Port: " + port);
                                // Service names act as the key. If a name is already listed, the
                                // new resolve is ignored, so a device that resolves again at a new
                                // address or port keeps its old entry.
                                boolean alreadyListed = false;
                                for (int i = 0; i < deviceInfoList.size(); i++) {
                                    if (deviceInfoList.get(i).getServiceName().equals(serviceInfo.getServiceName())) {
                                        alreadyListed = true;
                                        break;
                                    }
                                }
                                if (!alreadyListed) {
                                    DeviceInfo deviceInfo = new DeviceInfo();
                                    deviceInfo.setServiceType(serviceInfo.getServiceType());
                                    deviceInfo.setServiceName(serviceInfo.getServiceName());
                                    deviceInfo.setIpAddress(address.getHostAddress());
                                    deviceInfo.setPort(port);
                                    deviceInfoList.add(deviceInfo);
                                }
                            }
                        };
                        nsdManager.resolveService(serviceInfo, mResolveListener);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                    Log.d("xm--------", "onServiceLost");
                    // Matches by name, so a lost service that was never resolved removes nothing.
                    // Resolves add a name only when it is absent, so normally one entry matches.
                    for (int i = 0; i < deviceInfoList.size(); i++) {
                        if (deviceInfoList.get(i).getServiceName().equals(serviceInfo.getServiceName())) {
                            deviceInfoList.remove(i);
                        }
                    }
                }
            };
        }
        // Runs on every call to this method, with the listener built for this scan.
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }
}
