/*
 * Finds a named service on the local Wi-Fi through Android network service discovery (DNS-SD) and
 * publishes its address in static fields. A background thread, started by the constructor, waits
 * for DiscoverService to ask for a search and then runs discovery for "_http._tcp.". When a
 * service with the wanted name appears, discovery stops and that service is resolved. A successful
 * resolve stores the host and port, marks the service alive and passes the status and IP to
 * MainActivity; failures and loss clear those fields. release interrupts the thread and drops the
 * listeners and manager.
 */
package lanvibex;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;

public class mNsd {

    /**
     * Static, so every instance shares one result, and any instance's callbacks overwrite it.
     */
    static InetAddress hostAddress = null;
    /**
     * -1 stands for no resolved port, and GetPort returns it as is.
     */
    static int hostPort = -1;
    static boolean serviceState = false;
    String serviceName;
    NsdManager nsdManager;

    public mNsd(String serviceName) {
        this.serviceName = serviceName;
        discoveryThread.start();
    }

    NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String regType) {
            Log.d(TAG, "Service discovery started");
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            // Only an exact name match is resolved; every other service is just logged.
            if (serviceName.equals(nsdServiceInfo.getServiceName())) {
                Log.d(TAG, "Service discovery success. Service name:" + nsdServiceInfo);
                // Discovery stops before resolving, so this search reports no more services, and a
                // new search needs another DiscoverService call.
                nsdManager.stopServiceDiscovery(discoveryListener);
                try {
                    nsdManager.resolveService(nsdServiceInfo, resolveListener);
                }catch(Exception e){

                }
            }
            Log.d(TAG, nsdServiceInfo.getServiceName());
        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
            Log.e(TAG, "service lost: " + nsdServiceInfo);
            if (serviceName.equals(nsdServiceInfo.getServiceName())) {
                setServiceState(false);
                // MainActivity gets the same updateScanBtnState(-1, false) call used on failed
                // discovery and failed resolve.
                MainActivity.updateScanBtnState(-1, false);
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.i(TAG, "Discovery stopped: " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
            setServiceState(false);
            MainActivity.updateScanBtnState(-1, false);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
        }
    };

    NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
        @Override
        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
            Log.d(TAG, "Service discovery faild. Error code: " + errorCode);
            setServiceState(false);
            MainActivity.updateScanBtnState(-1, false);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
            Log.d(TAG, "Service resolved success" + nsdServiceInfo);

            int port = nsdServiceInfo.getPort();
            // This local shadows the static hostAddress and reaches the static field only through
            // setServiceState.
            InetAddress hostAddress = nsdServiceInfo.getHost();

            // All three conditions must hold. Otherwise the stored state stays as it was and
            // MainActivity is not told.
            if (hostAddress!=null && port>-1 && serviceName.equals(nsdServiceInfo.getServiceName())) {
                setServiceState(true, hostAddress, port);
                MainActivity.updateScanBtnState(1, false);
                // GetIp reads the static field set just above, so the stored preference is the
                // resolved address without the port.
                MainActivity.updatePrefrence("SETTING", 0, GetIp());
            }
        }
    };


    /**
     * With true only the flag is set, and any stored address and port are kept.
     */
    void setServiceState(boolean state ) {
        if (state){
            // is alive
            serviceState = true;
        }
        else {
            hostAddress = null;
            hostPort= -1;
            serviceState = false;
        }
    }


    /**
     * The mNsd. qualifier is needed because the parameters shadow the static fields.
     */
    void setServiceState(boolean state , InetAddress hostAddress,int hostPort) {
        if (state){
            // is alive
            mNsd.hostAddress= hostAddress;
            mNsd.hostPort = hostPort;
            serviceState = true;
        }
        else {
            mNsd.hostAddress = null;
            mNsd.hostPort= -1;
            serviceState = false;
        }
    }


    static public String GetUrl(){
        return hostAddress == null ? null : hostAddress.getHostAddress() + ":" + hostPort;
    }

    static public String GetIp(){
        return hostAddress == null ? null : hostAddress.getHostAddress();
    }

    static public int GetPort(){
        return hostPort;
    }

    static public boolean  isServiceAlive(){
        return serviceState;
    }



    boolean isValidResolver = true;
    /**
     * Lock and monitor shared by DiscoverService and the discovery thread; discoverRequested is
     * read and written only while it is held.
     */
    Object discoverWaiter = new Object();
    boolean discoverRequested = false;
    /**
     * Starts one discovery each time DiscoverService asks for one. A request made before the thread
     * waits is kept in discoverRequested. NsdManager is fetched on the first wake. A listener still
     * in use by a stop that has not finished makes that one discovery fail. release ends the thread.
     */
    Thread discoveryThread = new Thread() {
        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (discoverWaiter) {
                        // Looping on the flag covers spurious wakeups.
                        while (!discoverRequested)
                            discoverWaiter.wait();
                        discoverRequested = false;
                        // nsdManager is fetched lazily here, and stopDiscovery before that point
                        // just hits its caught exception.
                        if (nsdManager == null)
                            nsdManager = (NsdManager) MainActivity.context.getSystemService(Context.NSD_SERVICE);
                        // The call runs while the lock is held, so a concurrent DiscoverService
                        // waits at its synchronized block until discoverServices returns.
                        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                    }
                } catch (InterruptedException e) {
                    // If the interrupt comes while the thread is not waiting, the next wait throws
                    // at once, so the thread still ends.
                    return;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Returns false and does nothing when Wi-Fi is not connected. Otherwise it stops any running
     * discovery, can force a Wi-Fi reconnect, and queues one search, returning true before
     * discovery has started or found anything.
     */
    public boolean DiscoverService(boolean forceReassociate)
    {
        //check if wifi is connected
        ConnectivityManager connManager = (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!mWifi.isConnected())
            return false;
        // Stopping first frees the listener for the new search. stopServiceDiscovery finishes
        // asynchronously, which is the in-use case noted on the thread.
        stopDiscovery();
        // Reassociating, enabling the current network id and reconnecting make the device rejoin
        // the same Wi-Fi network before the search is queued.
        if(forceReassociate) {
            WifiManager wifi = (WifiManager) MainActivity.context.getSystemService(Context.WIFI_SERVICE);
            int id = wifi.getConnectionInfo().getNetworkId();
            wifi.reassociate();
            wifi.enableNetwork(id, true);
            wifi.reconnect();
        }

        synchronized (discoverWaiter) {
                discoverRequested = true;
                discoverWaiter.notifyAll();
        }
        return true;
    }

    /**
     * Every exception is swallowed. This covers a null nsdManager before the first search, and a
     * listener that is not registered, for which NsdManager throws IllegalArgumentException.
     */
    public void stopDiscovery() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        catch (Exception e){

        }
    }

    /**
     * Applies to services found or resolved after this call, while an already stored address stays
     * until it is lost or replaced.
     */
    public void updateServiceName(String serviceName){
        this.serviceName = serviceName;
    }

    /**
     * Interrupting first stops new searches. The running one is stopped while the manager and
     * listener still exist, and after they are nulled later stopDiscovery calls end in the caught
     * exception.
     */
    public void release(){
        discoveryThread.interrupt();
        stopDiscovery();
        discoveryListener = null;
        resolveListener = null;
        nsdManager = null;
    }
}
