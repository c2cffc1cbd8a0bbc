/*
 * Robolectric tests that drive NetworkConfigurator's static bind and unbind calls on worker
 * threads, while the test thread plays the system's part by answering each network request. A bind
 * blocks until its request callback is answered, so it is submitted to the pool through bind().
 * deliver() then polls the shadow ConnectivityManager for the registered callback and calls
 * onAvailable on it. NetworkConfigurator keeps static state keyed by usage names such as "print"
 * and "scan", so setUp clears it before every test. The tests check that a kind stays bound while
 * any of its usages remain, that another kind waits for the default usage, that a refused request
 * reaches the failure callback, and that the answered Wi-Fi is bound on a device with STA
 * concurrency.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric supplies shadow ConnectivityManager and WifiManager objects, so the test can both
 * inspect them and answer their callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConfiguratorTest {

    /** A device that refuses network requests, as one does without CHANGE_NETWORK_STATE. */
    @Implements(ConnectivityManager.class)
    public static class RefusingConnectivityManager extends ShadowConnectivityManager {
        /**
         * Throwing from requestNetwork lets the test check that a Wi-Fi bind reports failure
         * through its callback.
         */
        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            throw new SecurityException("refused");
        }
    }

    /** A device that keeps a local-only Wi-Fi connection beside its internet one (Android 12+). */
    @Implements(WifiManager.class)
    public static class StaConcurrentWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean isStaConcurrencyForLocalOnlyConnectionsSupported() {
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * A cached pool gives each blocking bind its own thread, and tearDown's shutdownNow interrupts
     * any bind still waiting.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();

    @Before
    public void setUp() {
        // NetworkConfigurator's usage state is static, so without this one test's usages would
        // carry into the next.
        NetworkConfigurator.clear();
    }

    @After
    public void tearDown() {
        workers.shutdownNow();
    }

    /** Binds run off the UI thread. */
    private Future<Boolean> bind(Callable<Boolean> call) {
        // The returned Future lets the test answer the request on this thread first, and then
        // collect the result with a timeout.
        return workers.submit(call);
    }

    /** Waits for the network request and answers it with the network, as the system does. */
    private void deliver(Network network) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, for the bind to register its callback. If
        // none appears, iterator().next() throws and the test fails.
        for (int i = 0; i < 250 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Only the first registered callback is answered, so each test keeps at most one request
        // outstanding.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(network);
    }

    @Test
    public void bindsWifiAndCellularForTheirUsages() throws Exception {
        Network wifi = ShadowNetwork.newInstance(10);
        // The bind blocks until deliver() answers it, so it must be started before deliver.
        Future<Boolean> print = bind(() -> NetworkConfigurator.bindWifiNetwork("print", context));
        deliver(wifi);
        assertTrue(print.get(5, TimeUnit.SECONDS));
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        // A second Wi-Fi usage returns true with no deliver, since the Wi-Fi network is already
        // bound.
        assertTrue(bind(() -> NetworkConfigurator.bindWifiNetwork("scan", context)).get(5, TimeUnit.SECONDS));

        // Unbinding a usage under the wrong kind returns false and leaves the Wi-Fi bind in place.
        assertFalse(NetworkConfigurator.unbindCellularNetwork("print", context));
        assertTrue(NetworkConfigurator.unbindWifiNetwork("print", context));
        // The process stays on Wi-Fi while the "scan" usage still holds it.
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        assertTrue(NetworkConfigurator.unbindWifiNetwork("scan", context));
        assertNull(cm.getBoundNetworkForProcess());
        // Releasing the last usage also unregisters the request callback, so the later deliver
        // finds only the cellular request.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        Network cellular = ShadowNetwork.newInstance(11);
        Future<Boolean> upload = bind(() -> NetworkConfigurator.bindCellularNetwork("upload", context));
        deliver(cellular);
        assertTrue(upload.get(5, TimeUnit.SECONDS));
        assertEquals(cellular, cm.getBoundNetworkForProcess());
        assertTrue(NetworkConfigurator.unbindCellularNetwork("upload", context));
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void anotherKindWaitsForTheDefaultUntilUnboundOrCleared() throws Exception {
        // The process starts bound to a network, so the test can see that bindDefaultNetwork
        // leaves it unbound.
        cm.bindProcessToNetwork(ShadowNetwork.newInstance(10));
        assertTrue(bind(() -> NetworkConfigurator.bindDefaultNetwork("web", context)).get(5, TimeUnit.SECONDS));
        assertNull(cm.getBoundNetworkForProcess());

        Future<Boolean> print = bind(() -> NetworkConfigurator.bindWifiNetwork("print", context));
        // After 300 ms the Wi-Fi bind has still registered no request, because it is waiting while
        // the "web" default usage is held.
        Thread.sleep(300);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        // Releasing the default usage lets the waiting Wi-Fi bind go on and register its request.
        assertTrue(NetworkConfigurator.unbindDefaultNetwork("web", context));
        deliver(ShadowNetwork.newInstance(10));
        assertTrue(print.get(5, TimeUnit.SECONDS));

        // clear() drops every usage, including the Wi-Fi "print" one, so a new default bind is not
        // held up.
        NetworkConfigurator.clear();
        assertTrue(bind(() -> NetworkConfigurator.bindDefaultNetwork("web", context)).get(5, TimeUnit.SECONDS));
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    @Config(shadows = RefusingConnectivityManager.class)
    public void tellsWhenWifiIsWantedButOnlyCellularIsConnected() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        // The overload with a failure callback is expected to run failed.countDown once
        // requestNetwork throws.
        Future<Boolean> print = bind(() -> NetworkConfigurator.bindWifiNetwork("print", failed::countDown, context));
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        // The bind's own result is not checked, and cancel(true) interrupts it in case it is still
        // waiting.
        print.cancel(true);
    }

    @Test
    @Config(shadows = StaConcurrentWifiManager.class)
    public void bindsTheReportedWifiWhenNoNetworkIsOnThePrinterSubnet() throws Exception {
        Network other = ShadowNetwork.newInstance(1);
        Network wifi = ShadowNetwork.newInstance(10);
        // Both networks are connected Wi-Fi with empty capabilities and empty LinkProperties, so
        // neither has an address on a printer subnet. The test expects the network answered by the
        // request to be bound, not the first one listed.
        shadowOf(cm).clearAllNetworks();
        for (Network network : new Network[] {other, wifi}) {
            shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
            shadowOf(cm).setLinkProperties(network, new LinkProperties());
        }
        Future<Boolean> print = bind(() -> NetworkConfigurator.bindWifiNetwork("print", context));
        deliver(wifi);
        assertTrue(print.get(5, TimeUnit.SECONDS));
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }
}
