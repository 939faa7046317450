package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Stand-in do leitor de QR do Google Play services (a câmera e o Play services do celular).
 * O que a câmera vê é a propriedade de sistema "camera.qr"; sem ela a leitura falha,
 * como num celular sem Play services.
 */
public class GmsBarcodeScanner {
    public Task<Barcode> startScan() {
        String qr = System.getProperty("camera.qr");
        // This returns an already finished Task, whereas ML Kit's finishes only after the user
        // scans.
        return qr == null ? Tasks.forException(new Exception("sem leitor de QR")) : Tasks.forResult(new Barcode(qr));
    }
}
