package com.google.mlkit.vision.barcode.common;

/** Stand-in do código lido pelo leitor de QR do Google Play services: só o texto. */
public class Barcode {
    /**
     * This holds only the raw text, whereas ML Kit's Barcode also gives the format and bounds.
     */
    private final String texto;
    public Barcode(String texto) { this.texto = texto; }
    public String getRawValue() { return texto; }
}
