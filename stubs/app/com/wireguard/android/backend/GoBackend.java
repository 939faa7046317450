package com.wireguard.android.backend;

import android.content.Context;
import android.util.Log;

import com.wireguard.config.Config;

/**
 * Stand-in do GoBackend do WireGuard (a VPN do celular e o wireguard-go nativo, que não rodam na JVM).
 * Escreve cada mudança de estado do túnel, com a configuração recebida, no log do Android.
 */
public class GoBackend {
    public GoBackend(Context c) {}

    public synchronized Tunnel.State setState(Tunnel t, Tunnel.State s, Config cfg) {
        Log.i("GoBackend", t.getName() + " " + s + (cfg == null ? "" : "\n" + cfg.toWgQuickString()));
        // This always returns the requested state, whereas WireGuard's setState throws when it
        // fails.
        return s;
    }
}
