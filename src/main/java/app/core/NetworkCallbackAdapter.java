package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Reports every change of the default network to the core through the supplier (message 16).
 */
public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    public final StateSupplier supplier;

    public NetworkCallbackAdapter(StateSupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public void onLost(Network network) {
        supplier.invoke();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        supplier.invoke();
    }
}
