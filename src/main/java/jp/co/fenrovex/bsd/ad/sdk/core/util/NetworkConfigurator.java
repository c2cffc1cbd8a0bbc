package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class provides methods to configure the network of this application.
 */

public class NetworkConfigurator {

    public interface ErrorCallback {
        /**
         * Called when switching the network
         * from cellular to Wi-Fi failed.
         */
        void onFailedSwitchCellularToWifi();
    }

    /**
     * Bind this process to the default network.
     *
     * @param usage Unique String
     *              This method increase the count which is identified by usage.
     *              If one of binding is still valid, then this process is not bound.
     * @throws IllegalStateException Call on a UI Thread
     * @throws Exception Failed to bind the network
     */
    public static boolean bindDefaultNetwork(String usage, Context context) throws Exception {
        Mes.i("bindDefaultNetwork:" + usage);
        return bindDefaultNetwork(usage, null, context);
    }

    /**
     * Bind this process to the default network.
     *
     * @param usage Unique String
     *              This method increase the count which is identified by usage.
     *              If one of binding is still valid, then this process is not bound.
     * @param callback callback
     * @throws IllegalStateException Call on a UI Thread
     * @throws Exception Failed to bind the network
     */
    public static boolean bindDefaultNetwork(String usage, ErrorCallback callback, Context context) throws Exception {
        Mes.i("bindDefaultNetwork:" + usage);
        return getSwitcher(callback, context).bindDefaultNetwork(usage, context);
    }

    /**
     * Unbind this process from the default network.
     *
     * @param usage Unique String
     *              This method decrease the count which is identified by usage.
     *              If none of binding is valid, then this process is unbound.
     */
    public static boolean unbindDefaultNetwork(String usage, Context context) {
        Mes.i("unbindDefaultNetwork:" + usage);
        return unbindDefaultNetwork(usage, null, context);
    }

    /**
     * Unbind this process from the default network.
     *
     * @param usage Unique String
     *              This method decrease the count which is identified by usage.
     *              If none of binding is valid, then this process is unbound.
     * @param callback callback
     */
    public static boolean unbindDefaultNetwork(String usage, ErrorCallback callback, Context context) {
        Mes.i("unbindDefaultNetwork:" + usage);
        return getSwitcher(callback, context).unbindDefaultNetwork(usage, context);
    }

    /**
     * Request Wi-Fi network and bind this process to the network.
     *
     * @param usage Unique String
     *              This method increase the count which is identified by usage.
     *              If one of binding is still valid, then this process is not bound.
     * @throws Exception Interrupted while waiting for the lock
     * @throws IllegalStateException Call on a UI Thread
     */
    public static boolean bindWifiNetwork(String usage, Context context) throws Exception {
        Mes.i("bindWifiNetwork:" + usage);
        return bindWifiNetwork(usage, null, context);
    }

    /**
     * Request Wi-Fi network and bind this process to the network.
     *
     * @param usage Unique String
     *              This method increase the count which is identified by usage.
     *              If one of binding is still valid, then this process is not bound.
     * @param callback callback
     * @throws Exception Interrupted while waiting for the lock
     * @throws IllegalStateException Call on a UI Thread
     */
    public static boolean bindWifiNetwork(String usage, ErrorCallback callback, Context context) throws Exception {
        Mes.i("bindWifiNetwork:" + usage);
        return getSwitcher(callback, context).bindWifiNetwork(usage, context);
    }

    /**
     * Unbind this process from the Wi-Fi network.
     *
     * @param usage Unique String
     *              This method decrease the count which is identified by usage.
     *              If none of binding is valid, then this process is unbound.
     */
    public static boolean unbindWifiNetwork(String usage, Context context) {
        Mes.i("unbindWifiNetwork:" + usage);
        return unbindWifiNetwork(usage, null, context);
    }

    /**
     * Unbind this process from the Wi-Fi network.
     *
     * @param usage Unique String
     *              This method decrease the count which is identified by usage.
     *              If none of binding is valid, then this process is unbound.
     * @param callback callback
     */
    public static boolean unbindWifiNetwork(String usage, ErrorCallback callback, Context context) {
        Mes.i("unbindWifiNetwork:" + usage);
        return getSwitcher(callback, context).unbindWifiNetwork(usage, context);
    }

    /**
     * Request Cellular network and bind this process to the network.
     *
     * @param usage Unique String
     *              This method increase the count which is identified by usage.
     *              If one of binding is still valid, then this process is not bound.
     * @throws IllegalStateException Call on a UI Thread
     * @throws InterruptedException Interrupted while waiting for the lock
     */
    public static boolean bindCellularNetwork(String usage, Context context) throws Exception {
        Mes.i("bindCellularNetwork:" + usage);
        return bindCellularNetwork(usage, null, context);
    }

    /**
     * Request Cellular network and bind this process to the network.
     *
     * @param usage Unique String
     *              This method increase the count which is identified by usage.
     *              If one of binding is still valid, then this process is not bound.
     * @param callback callback
     * @throws IllegalStateException Call on a UI Thread
     * @throws InterruptedException Interrupted while waiting for the lock
     */
    public static boolean bindCellularNetwork(String usage, ErrorCallback callback, Context context) throws Exception {
        Mes.i("bindCellularNetwork:" + usage);
        return getSwitcher(callback, context).bindCellularNetwork(usage, context);
    }

    /**
     * Unbind this process from the cellular network.
     *
     * @param usage Unique String
     *              This method decrease the count which is identified by usage.
     *              If none of binding is valid, then this process is unbound.
     */
    public static boolean unbindCellularNetwork(String usage, Context context) {
        Mes.i("unbindCellularNetwork:" + usage);
        return unbindCellularNetwork(usage, null, context);
    }

    /**
     * Unbind this process from the cellular network.
     *
     * @param usage Unique String
     *              This method decrease the count which is identified by usage.
     *              If none of binding is valid, then this process is unbound.
     * @param callback callback
     */
    public static boolean unbindCellularNetwork(String usage, ErrorCallback callback, Context context) {
        Mes.i("unbindCellularNetwork:" + usage);
        return getSwitcher(callback, context).unbindCellularNetwork(usage, context);
    }

    /**
     * Discard all of the network switchers.
     */
    public static synchronized void clear() {
        // Existing process bindings and registered requests are left as they are. The next call
        // creates a fresh switcher in state NONE.
        sSwitchers.clear();
    }

    private static final SparseArray<NetworkSwitcher> sSwitchers = new SparseArray<>();

    /**
     * Holds the binding state for one process. Only one kind of network (default, Wi-Fi or
     * cellular) is held at a time, shared by every usage string in mUsageSet. A request for
     * another kind blocks until all current usages are released and the state returns to
     * PREFERRED_NETWORK_NONE.
     */
    private static class NetworkSwitcher {

        private static final int PREFERRED_NETWORK_NONE = 0;
        private static final int PREFERRED_NETWORK_DEFAULT = 1;
        private static final int PREFERRED_NETWORK_WIFI = 2;
        private static final int PREFERRED_NETWORK_CELLULAR = 3;

        private static final int WAIT_SECONDS_REQUEST_NETWORK_CALLBACK = 10;

        /**
         * Must stay reentrant: waitNetworkAvailable and bindNetwork lock again while a bind method
         * already holds the lock. Condition.await releases every hold and restores them on
         * wake-up.
         */
        private final Lock mLock = new ReentrantLock();
        private final Condition mWaitingNetworkChangeable = mLock.newCondition();
        private final Condition mWaitingNetworkCallback = mLock.newCondition();

        /**
         * A set, not a counter: binding the same usage twice adds it once, so a single unbind with
         * that string releases it.
         */
        private final Set<String> mUsageSet = new HashSet<>();

        private int mPreferredNetwork = PREFERRED_NETWORK_NONE;

        private final Handler mUiHandler = new Handler(Looper.getMainLooper());

        private ErrorCallback mCallback = null;

        /**
         * This callback serves both the Wi-Fi and the cellular requests; onAvailable tells them
         * apart by mPreferredNetwork.
         */
        private final ConnectivityManager.NetworkCallback mRequestNetworkCallback;
        NetworkSwitcher(ErrorCallback callback, Context context) {
            mCallback = callback;
            mRequestNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Runs on a ConnectivityManager callback thread. lock() only succeeds once the
                    // bind method has released the lock inside await.
                    super.onAvailable(network);
                    mLock.lock();

                    if (mPreferredNetwork == PREFERRED_NETWORK_WIFI) {
                        Mes.d("Set the Wi-Fi network");
                        // On Android 12 and later, with more than one network and local-only STA
                        // concurrency, a network on the printer's subnet is taken instead of the
                        // one reported here, if there is one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                                    Context.CONNECTIVITY_SERVICE);
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            Network[] allNetwork = manager.getAllNetworks();
                            if (allNetwork.length > 1
                                    && wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported()) {
                                network = searchPrinterNetwork(allNetwork, manager, network);
                            }
                        }
                        bindNetwork(network, context);
                    } else if (mPreferredNetwork == PREFERRED_NETWORK_CELLULAR) {
                        Mes.d("Set the cellular network");
                        bindNetwork(network, context);
                    } else {
                        Mes.e(
                            "Cannot set the Wi-Fi network"
                                + "; current preferred network is "
                                + mPreferredNetwork);
                    }

                    // Signal in every branch, so a waiting bind returns true instead of waiting
                    // out its timeout.
                    mWaitingNetworkCallback.signalAll();
                    mLock.unlock();
                }
            };
        }

        boolean bindDefaultNetwork(String usage, Context context) throws Exception {
            // The bind methods can block for a long time: up to 10 s for the request, and without
            // limit in waitNetworkAvailable.
            if (isUiThread()) {
                throw new IllegalStateException("Don't call this method on the UI thread");
            }
            mLock.lockInterruptibly();
            try {
                // Returns with the lock still held and the state either NONE or already this kind.
                waitNetworkAvailable(PREFERRED_NETWORK_DEFAULT);
                mUsageSet.add(usage);
                // Already bound to this kind: the new usage only joins the existing binding.
                if (mPreferredNetwork == PREFERRED_NETWORK_DEFAULT) {
                    return true;
                }
                mPreferredNetwork = PREFERRED_NETWORK_DEFAULT;
                // Binding to null makes the process follow the system default network again.
                bindNetwork(null, context);
            } catch (Exception ex) {
                // Wraps every failure, including InterruptedException from waiting, in a plain
                // Exception.
                throw new Exception(ex);
            } finally {
                mLock.unlock();
            }
            return true;
        }

        boolean unbindDefaultNetwork(String usage, Context context) {
            return unbindNetwork(PREFERRED_NETWORK_DEFAULT, usage, context);
        }

        boolean bindWifiNetwork(String usage, Context context) throws Exception {
            if (isUiThread()) {
                throw new IllegalStateException("Don't call this method on the UI thread");
            }

            mLock.lockInterruptibly();
            try {
                waitNetworkAvailable(PREFERRED_NETWORK_WIFI);
                mUsageSet.add(usage);
                if (mPreferredNetwork == PREFERRED_NETWORK_WIFI) {
                    return true;
                }
                mPreferredNetwork = PREFERRED_NETWORK_WIFI;

                Mes.d("Request the Wi-Fi network");
                NetworkRequest request =
                    new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                ConnectivityManager manager =
                    (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    // The callback stays registered until the last Wi-Fi or cellular usage is
                    // released in unbindNetwork.
                    manager.requestNetwork(request, mRequestNetworkCallback);
                } catch (Exception e) {
                    // A failed request still falls through to the wait below and ends in a timeout
                    // unless a callback arrives.
                    callbackIfNeeded(mPreferredNetwork, mCallback, context);
                }
                // await releases the lock so onAvailable can run. On timeout this returns false,
                // but the usage and the preferred state stay set, so the caller must still unbind.
                boolean result =
                    mWaitingNetworkCallback.await(
                        WAIT_SECONDS_REQUEST_NETWORK_CALLBACK, TimeUnit.SECONDS);
                if (!result) {
                    Mes.e("Timeout: callback function is not called");
                }
                return result;
            } finally {
                mLock.unlock();
            }
        }

        boolean unbindWifiNetwork(String usage, Context context) {
            return unbindNetwork(PREFERRED_NETWORK_WIFI, usage, context);
        }

        boolean bindCellularNetwork(String usage, Context context) throws InterruptedException {
            if (isUiThread()) {
                throw new IllegalStateException("Don't call this method on the UI thread");
            }
            mLock.lockInterruptibly();
            try {
                waitNetworkAvailable(PREFERRED_NETWORK_CELLULAR);
                mUsageSet.add(usage);
                if (mPreferredNetwork == PREFERRED_NETWORK_CELLULAR) {
                    return true;
                }
                mPreferredNetwork = PREFERRED_NETWORK_CELLULAR;

                Mes.d("Request the Cellular network");
                NetworkRequest request =
                    new NetworkRequest.Builder()
                        .addCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();
                ConnectivityManager manager =
                    (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    manager.requestNetwork(request, mRequestNetworkCallback);
                } catch (Exception e) {
                    callbackIfNeeded(mPreferredNetwork, mCallback, context);
                }
                boolean result =
                    mWaitingNetworkCallback.await(
                        WAIT_SECONDS_REQUEST_NETWORK_CALLBACK, TimeUnit.SECONDS);
                if (!result) {
                    Mes.e("Timeout: callback function is not called");
                }
                return result;
            } finally {
                mLock.unlock();
            }
        }

        boolean unbindCellularNetwork(String usage, Context context) {
            return unbindNetwork(PREFERRED_NETWORK_CELLULAR, usage, context);
        }

        private void waitNetworkAvailable(int request) throws InterruptedException {
            mLock.lock();
            try {
                // A loop, because another caller may have taken a different kind between the
                // signal and this thread getting the lock back.
                while (mPreferredNetwork != PREFERRED_NETWORK_NONE
                    && mPreferredNetwork != request) {
                    Mes.d(
                        "Waiting for the network being available; current = "
                            + getNetworkName(mPreferredNetwork));
                    mWaitingNetworkChangeable.await();
                }
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Binding errors are not thrown. They only reach the ErrorCallback through
         * callbackIfNeeded.
         */
        private void bindNetwork(Network network, Context context) {
            mLock.lock();
            try {
                ConnectivityManager manager =
                    (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.bindProcessToNetwork(network);
            } catch (Exception e) {
                callbackIfNeeded(mPreferredNetwork, mCallback, context);
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Returns true when nothing is bound, false when a different kind is bound, and otherwise
         * whether the usage was registered.
         */
        private boolean unbindNetwork(int network, String usage, Context context) {
            mLock.lock();
            try {
                if (mPreferredNetwork == PREFERRED_NETWORK_NONE) {
                    Mes.d("Network is already unbound");
                    // Wakes any waiters even here, so a caller blocked in waitNetworkAvailable
                    // rechecks the state.
                    mWaitingNetworkChangeable.signalAll();
                    return true;
                }

                if (mPreferredNetwork == network) {
                    boolean isValid = mUsageSet.remove(usage);
                    // Only the last usage releases the binding. For the default kind the process
                    // binding is left unchanged, because it was set to null already.
                    if (mUsageSet.size() == 0) {
                        // network is unbound by application
                        if (network == PREFERRED_NETWORK_WIFI ||
                                network == PREFERRED_NETWORK_CELLULAR) {
                            ConnectivityManager manager =
                                    (ConnectivityManager)
                                            context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            try {
                                // release the network request and the process binding
                                manager.unregisterNetworkCallback(mRequestNetworkCallback);
                                if (manager.getBoundNetworkForProcess() != null) {
                                    manager.bindProcessToNetwork(null);
                                }
                            } catch (Exception ignore) {
                                // Do nothing
                            }
                        }

                        Mes.d("Network reset to none");
                        // The reset to NONE plus signalAll lets callers of another kind that are
                        // blocked in waitNetworkAvailable proceed.
                        mPreferredNetwork = PREFERRED_NETWORK_NONE;
                        mWaitingNetworkChangeable.signalAll();
                    }
                    return isValid;
                } else {
                    // An unbind for a kind that is not current changes nothing.
                    Mes.e("Cannot unbind network; current = " + getNetworkName(mPreferredNetwork));
                }
            } finally {
                mLock.unlock();
            }
            return false;
        }

        private boolean isUiThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Only the four PREFERRED_NETWORK_* values are valid. Any other value throws.
         */
        private String getNetworkName(int network) throws IllegalArgumentException {
            switch (network) {
                case PREFERRED_NETWORK_NONE:
                    return "none";
                case PREFERRED_NETWORK_DEFAULT:
                    return "default";
                case PREFERRED_NETWORK_WIFI:
                    return "wifi";
                case PREFERRED_NETWORK_CELLULAR:
                    return "cellular";
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Fires only when Wi-Fi was wanted but traffic is still active on cellular. Other failures
         * are logged only, and a null callback makes this a no-op.
         */
        private void callbackIfNeeded(int preferredNetwork, ErrorCallback callback, Context context) {
            if (callback == null) {
                return;
            }
            int activeNetwork = NetworkUtil.getActiveNetwork(context);
            Mes.d("mPreferredNetwork: " + preferredNetwork + ", activeNetwork: " + activeNetwork);

            if (preferredNetwork == PREFERRED_NETWORK_WIFI &&
                    activeNetwork == NetworkUtil.TYPE_CELLULAR) {
                callback.onFailedSwitchCellularToWifi();
            }
        }

        /**
         * @return the first network without internet on the printer's subnet, else the fallback.
         * A network gone meanwhile (no capabilities or link properties) is skipped.
         */
        private Network searchPrinterNetwork(Network[] allNetwork, ConnectivityManager manager,
                Network fallback) {
            final String[] WFD_SUBNET = { "192.168.114.", "192.168.115." };
            for (Network network : allNetwork) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities == null
                        || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }

                LinkProperties linkProperties = manager.getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }
                List<RouteInfo> routeInfoList = linkProperties.getRoutes();
                boolean found = false;
                for (String subnet : WFD_SUBNET) {
                    // Matches on the list's toString, so any route entry containing the prefix
                    // counts.
                    if (routeInfoList.toString().contains(subnet)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return network;
                }
            }

            return fallback;
        }
    }

    /**
     * One switcher per process id. The callback and context passed on the first call are the ones
     * kept; later arguments are ignored.
     */
    private static synchronized NetworkSwitcher getSwitcher(ErrorCallback callback, Context context) {
        int pid = android.os.Process.myPid();
        NetworkSwitcher switcher = sSwitchers.get(pid);
        if (switcher == null) {
            switcher = new NetworkSwitcher(callback, context);
            sSwitchers.put(pid, switcher);
        }
        return switcher;
    }

    /**
     * Binds directly without adding a usage or changing the preferred state. Before Android 12,
     * with a single network, or without STA concurrency support, nothing happens, and with no
     * network on the printer's subnet the process keeps its binding.
     */
    public static void selectWifiNetwork(ErrorCallback callback, Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            Network[] allNetwork = manager.getAllNetworks();
            if (allNetwork.length > 1
                    && wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported()) {
                Network network = getSwitcher(callback, context).searchPrinterNetwork(
                        allNetwork, manager, manager.getBoundNetworkForProcess());
                getSwitcher(callback, context).bindNetwork(network, context);
            }
        }
    }
}
