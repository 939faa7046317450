package com.google.mlkit.vision.codescanner;

import android.content.Context;

/** Stand-in do leitor de QR do Google Play services: o cliente que o app pede. */
public class GmsBarcodeScanning {
    /**
     * The Context is ignored here, whereas ML Kit's client uses it.
     */
    public static GmsBarcodeScanner getClient(Context c) { return new GmsBarcodeScanner(); }
}
