package br.seg.tristan.vision;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in do servidor de pareamento (https://cameras.portal.example/api/parear.php), que esta máquina não tem.
 * HTTPS na porta 443 desta máquina, com o certificado que o build faz: o mesmo arquivo PKCS12 é o trust store do app.
 * Um local: cliente, local, o endereço da portaria no túnel (client_ip) e o hub WireGuard, cujo par de chaves nasce aqui.
 */
public class ServidorPareamento {
    final String cliente, local, clientIp;
    final KeyPair hub = new KeyPair();
    final Set<String> codigos = new HashSet<>();                // emitidos e ainda não usados
    final Map<String, String[]> celulares = new LinkedHashMap<>(); // endereço → {wg_pub, aparelho}
    HttpsServer http;

    public ServidorPareamento(String cliente, String local, String clientIp) {
        this.cliente = cliente; this.local = local; this.clientIp = clientIp;
    }

    public ServidorPareamento iniciar() throws Exception {
        char[] senha = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, senha); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/api/parear.php", this::parear);
        http.start();
        return this;
    }

    public void parar() { http.stop(0); }

    /** O "Parear celular" da portaria: um código novo, de uso único, no texto do QR. */
    public synchronized String novoQr() {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        String codigo = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        codigos.add(codigo);
        return "tvapp://parear?s=" + MainActivity.SERVIDOR + "&c=" + codigo;
    }

    synchronized void parear(HttpExchange x) {
        try {
            JSONObject p = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), r = new JSONObject();
            String codigo = p.optString("codigo"), pub = p.optString("wg_pub");
            if (!codigos.contains(codigo)) r.put("erro", "codigo_invalido");
            else if (!chave(pub)) r.put("erro", "chave_invalida");
            else {
                codigos.remove(codigo);
                String endereco = livre();
                celulares.put(endereco, new String[]{pub, p.optString("aparelho")});
                r.put("endereco", endereco).put("client_ip", clientIp).put("server_pub", hub.getPublicKey().toBase64())
                        .put("endpoint", MainActivity.SERVIDOR + ":51820").put("cliente", cliente).put("local", local);
            }
            byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(r.has("erro") ? 400 : 200, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    static boolean chave(String base64) {
        try { Key.fromBase64(base64); return true; } catch (Exception e) { return false; }
    }

    /** O próximo endereço livre em 10.77.0.0/16; 10.77.0.1 é o hub. */
    String livre() {
        for (int i = 2; ; i++) {
            String a = "10.77." + (i >> 8) + "." + (i & 255);
            if (!a.equals(clientIp) && !celulares.containsKey(a)) return a;
        }
    }
}
