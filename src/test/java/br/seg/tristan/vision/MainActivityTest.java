/*
 * Runs MainActivity through each user-facing flow with the statically imported Telefone helpers:
 * abrir builds the activity, agir performs one user action and waits, and tela renders the screen
 * as text for the assertions. Pairing tests start a ServidorPareamento and feed its QR to the
 * scanner through the camera.qr system property, while the other tests preload the "tv"
 * preferences with pareado. Tunnel changes are checked in the GoBackend log tag, which has one
 * entry per state change. fim runs after every test so that the property and the server do not
 * leak into the next one.
 */
package br.seg.tristan.vision;

import static br.seg.tristan.vision.Telefone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/** Cada trabalho do app, pelo MainActivity como o Robolectric o abre. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PAGINA is the URL the WebView must show once the tunnel is up. Appending a code to CODIGO
     * gives a QR in the app's format that no running server has issued.
     */
    static final String PAGINA = "http://10.77.0.2:1984/", CODIGO = "tvapp://parear?s=cameras.portal.example&c=";
    /**
     * This is the current test's server, if there is one. fim stops it so that the next test can
     * bind port 443 again.
     */
    ServidorPareamento s;

    @After public void fim() {
        // Clearing it makes a later test without a QR see the scan fail, as
        // primeiraVezSemQrNaCamera expects.
        System.clearProperty("camera.qr");
        if (s != null) s.parar();
    }

    String qrDoServidor(String clientIp) throws Exception {
        s = new ServidorPareamento("Residencial Aurora", "Portaria Central", clientIp).iniciar();
        return s.novoQr();
    }

    static void camera(String qr) { System.setProperty("camera.qr", qr); }

    /** Um pareamento guardado, como o app o guarda. */
    static void pareado(String chave, String local) {
        // Stores the same keys a pairing response carries, plus chave, so the app opens as already
        // paired. server_pub is a random key because no server answers here. commit writes
        // synchronously, so the values are in place before abrir.
        RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0).edit().putString("chave", chave)
                .putString("endereco", "10.77.0.3").putString("server_pub", new KeyPair().getPublicKey().toBase64())
                .putString("endpoint", "cameras.portal.example:51820").putString("client_ip", "10.77.0.2")
                .putString("cliente", "Residencial Aurora").putString("local", local).commit();
    }

    static void telaDasCameras() {
        pareado(new KeyPair().getPrivateKey().toBase64(), "Portaria Central");
        // A null prepare result means VPN consent is already given, so no consent screen comes up
        // before the fingerprint succeeds.
        ShadowVpnService.setPrepareResult(null);
        abrir();
        agir("digital");
    }

    static String log() {
        return ShadowLog.getLogsForTag("GoBackend").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    static String estados() {
        // Takes the token after the tunnel name in entries like "<name> UP\n[Interface]…", so the
        // result reads like "UP DOWN UP".
        return ShadowLog.getLogsForTag("GoBackend").stream().map(l -> l.msg.split("[ \n]")[1]).collect(Collectors.joining(" "));
    }

    @Test public void primeiraVezSemQrNaCamera() {
        abrir();
        assertTrue(tela().contains("[📷  Escanear QR code]"));
        agir("Escanear QR code");
        // With no camera.qr set, the scan task fails and the app must report that it has no QR
        // reader.
        assertTrue(tela().contains("Não consegui abrir o leitor de QR. Atualize o Google Play Services."));
    }

    @Test public void pareiaSobeOTunelEAbreAsCameras() throws Exception {
        camera(qrDoServidor("10.77.0.2"));
        abrir();
        agir("Escanear QR code");
        String chave = app().prefs.getString("chave", ""), endereco = app().prefs.getString("endereco", "");
        // The public key derived from the stored private key must match what the server recorded
        // for the assigned address.
        assertEquals(new KeyPair(Key.fromBase64(chave)).getPublicKey().toBase64(), s.celulares.get(endereco)[0]);
        assertEquals("Portaria Central", app().prefs.getString("local", ""));
        assertTrue(tela().contains("permitir a conexão VPN?"));
        agir("permitir");
        assertTrue(log().contains("Address = " + endereco + "/32"));
        // The trailing newline makes the whole peer key line match, not just a prefix of it.
        assertTrue(log().contains("PublicKey = " + s.hub.getPublicKey().toBase64() + "\n"));
        assertEquals(PAGINA, app().web.getUrl());
    }

    @Test public void qrQueNaoEDoApp() {
        abrir();
        String c = "AAAAAAAAAAAAAAAAAAAAAAAA";
        // Each candidate breaks the format differently: another scheme, another path, another
        // server host, the code "curto", and a text that is not a URL at all.
        for (String qr : new String[]{"https://parear?s=cameras.portal.example&c=" + c, "tvapp://ver?s=cameras.portal.example&c=" + c,
                "tvapp://parear?s=outro.example&c=" + c, CODIGO + "curto", "WIFI:S:casa;T:WPA;P:senha123;;"}) {
            camera(qr);
            agir("Escanear QR code");
            assertTrue(qr, tela().contains("Este QR não é do Tristan Vision."));
        }
    }

    @Test public void mesmoQrDuasVezes() throws Exception {
        camera(qrDoServidor("10.77.0.2"));
        abrir();
        agir("Escanear QR code");
        // Clearing the preferences sends the app back to scanning. The server removed the code on
        // its first use, so the second request gets codigo_invalido.
        app().prefs.edit().clear().commit();
        abrir();
        agir("Escanear QR code");
        assertTrue(tela().contains("QR vencido ou já usado. Gere outro na portaria."));
    }

    @Test public void semConexaoOuRespostaForaDoTunel() throws Exception {
        abrir();
        // No server is running, so the request cannot connect.
        camera(CODIGO + "AAAAAAAAAAAAAAAAAAAAAAAA");
        agir("Escanear QR code");
        assertTrue(tela().contains("Sem conexão com a Tristan."));
        camera(qrDoServidor("192.168.0.10"));
        agir("Escanear QR code");
        assertTrue(tela().contains("Sem conexão com a Tristan."));
        assertFalse(app().prefs.contains("chave"));
    }

    @Test public void porteiroNaVoltaAoApp() {
        pareado(new KeyPair().getPrivateKey().toBase64(), "Portaria Central");
        ShadowVpnService.setPrepareResult(null);
        abrir();
        assertTrue(tela().contains("digital: «Tristan Vision» Residencial Aurora · Portaria Central\n"));
        agir("sair e voltar");
        // Leaving before the fingerprint succeeds must not touch the tunnel.
        assertEquals("", estados());
        agir("digital");
        assertEquals(PAGINA, app().web.getUrl());
        agir("sair e voltar");
        // Once authenticated, leaving logs DOWN and coming back brings the tunnel UP again.
        assertEquals("UP DOWN UP", estados());
        // With an empty local, the prompt subtitle shows only the client; cancelling the
        // fingerprint must close the app.
        pareado("", "");
        abrir();
        assertTrue(tela().contains("digital: «Tristan Vision» Residencial Aurora\n"));
        agir("digital recusada");
        assertTrue(app().isFinishing());
    }

    @Test public void tunelQueNaoSobe() {
        pareado(new KeyPair().getPrivateKey().toBase64(), "");
        abrir();
        agir("digital");
        agir("recusar");
        assertTrue(tela().contains("O Tristan Vision precisa da permissão de conexão segura para mostrar as câmeras."));
        // A stored key that is not valid key text makes bringing the tunnel up fail after consent.
        pareado("não é chave", "");
        abrir();
        agir("digital");
        agir("permitir");
        assertTrue(tela().contains("Não consegui conectar ao Tristan Vision."));
    }

    @Test public void paginaDaPortaria() {
        telaDasCameras();
        agir("link https://example.com/");
        agir("link http://10.77.0.9:1984/");
        // Neither a foreign site nor another tunnel host may take the WebView away from PAGINA.
        assertEquals(PAGINA, app().web.getUrl());
        agir("link " + PAGINA + "cam/1");
        agir("voltar");
        // A link under PAGINA navigates, and back returns to PAGINA.
        assertEquals(PAGINA, app().web.getUrl());
        agir("falha de recurso");
        // An error on a subresource, not the main frame, must leave the page as it is.
        assertEquals(PAGINA, app().web.getUrl());
        agir("voltar");
        // With no history left, back finishes the activity.
        assertTrue(app().isFinishing());
    }

    @Test public void telaDeErro() {
        telaDasCameras();
        agir("falha da página");
        assertTrue(tela().contains("O computador da portaria não respondeu."));
        agir("Parear de novo");
        assertTrue(tela().contains("diálogo «Parear de novo?»"));
        agir("Cancelar");
        // Cancelling the re-pair dialog keeps the pairing.
        assertTrue(app().prefs.contains("chave"));
        agir("Tentar de novo");
        // Retry restarts the tunnel, so DOWN then UP follow the first UP.
        assertEquals("UP DOWN UP", estados());
        assertEquals(PAGINA, app().web.getUrl());
    }

    @Test public void menuDasCameras() {
        telaDasCameras();
        agir("⋮");
        assertTrue(tela().contains("diálogo «Residencial Aurora»\n  Recarregar\n  Parear outro local"));
        agir("Recarregar");
        assertEquals(1, shadowOf(app().web).getReloadInvocations());
        agir("⋮");
        agir("Parear outro local");
        agir("Sim");
        assertEquals("UP DOWN", estados());
        // Confirming the re-pair stops the tunnel, empties every preference and returns to the
        // scan screen.
        assertTrue(app().prefs.getAll().isEmpty());
        assertTrue(tela().contains("[📷  Escanear QR code]"));
    }
}
