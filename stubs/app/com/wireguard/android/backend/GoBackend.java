package com.wireguard.android.backend;

import android.content.Context;
import android.util.Log;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in do GoBackend do WireGuard (a VPN do celular e o wireguard-go nativo, que não rodam na JVM).
 * Guarda o estado de cada túnel e escreve cada mudança, com a configuração recebida, no log do Android.
 */
public class GoBackend {
    private final Map<String, Tunnel.State> estados = new HashMap<>();

    public GoBackend(Context c) {}

    public synchronized Tunnel.State setState(Tunnel t, Tunnel.State s, Config cfg) {
        Log.i("GoBackend", t.getName() + " " + s + (cfg == null ? "" : "\n" + cfg.toWgQuickString()));
        if (estados.put(t.getName(), s) != s) t.onStateChange(s);
        return s;
    }
}
