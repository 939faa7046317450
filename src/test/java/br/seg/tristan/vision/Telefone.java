/*
 * Simulates the phone, both for a manual run and for MainActivityTest. inicio starts a pairing
 * server, offers its QR to the scanner unless camera.qr is already set, opens the app, and replays
 * the comma-separated acoes property, printing the screen after each action. The static ctl holds
 * the current activity, so every helper acts on the last one abrir built. agir turns each action
 * name into the Android or Robolectric event behind it and then lets the app settle. tela and ver
 * render views, dialogs and pending system prompts as text, and mostrar prints that text together
 * with new tunnel log lines.
 */
package br.seg.tristan.vision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * O início: o servidor de pareamento stand-in e o MainActivity no Robolectric, que faz o papel do celular,
 * com as ações da pessoa dadas em -Dacoes (veja o README). Os testes usam as mesmas mãos.
 */
@RunWith(RobolectricTestRunner.class)
public class Telefone {
    static ActivityController<MainActivity> ctl;
    /**
     * Index of the first GoBackend log entry that mostrar has not printed yet.
     */
    static int logVisto;

    @Test public void inicio() throws Exception {
        ServidorPareamento s = new ServidorPareamento("Residencial Aurora", "Portaria Central", "10.77.0.2").iniciar();
        String qr = s.novoQr();
        System.out.println("QR emitido pelo servidor: " + qr);
        // A QR already given as a property takes precedence over the fresh one.
        if (System.getProperty("camera.qr") == null) System.setProperty("camera.qr", qr);
        abrir();
        mostrar("abrir o app");
        // Blank entries, such as those from an empty acoes or a trailing comma, are skipped.
        for (String a : System.getProperty("acoes", "").split(","))
            if (!a.isBlank()) { agir(a.trim()); mostrar(a.trim()); }
        s.parar();
    }

    static MainActivity app() { return ctl.get(); }

    static void abrir() {
        // setup runs create, start, postCreate, resume and visible before the app is left to
        // settle.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        esperar();
    }

    /** Até o app sossegar: a fila dele vazia e o looper principal em dia, 1 s a mais no relógio. */
    static void esperar() {
        try {
            // Each round submits an empty task to fila and blocks until it runs, then advances the
            // main looper by one second and runs what falls due. Three rounds let work passed back
            // and forth between the two settle.
            for (int i = 0; i < 3; i++) {
                app().fila.submit(() -> {}).get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void agir(String a) {
        WebView web = app().web;
        switch (a) {
            case "permitir": case "recusar": // a tela de consentimento de VPN do Android
                // Granting sets a null prepare result so that a later prepare call sees consent as
                // given. The result is then delivered as if it came from the consent activity the
                // app started.
                if (a.equals("permitir")) ShadowVpnService.setPrepareResult(null);
                shadowOf(app()).receiveResult(shadowOf(app()).getNextStartedActivityForResult().intent,
                        a.equals("permitir") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null); break;
            case "digital": ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); break;
            case "digital recusada": ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado"); break;
            // The same activity instance is paused, stopped, shown as away, and then restarted and
            // resumed.
            case "sair e voltar": ctl.pause().stop(); esperar(); mostrar("fora do app"); ctl.restart().resume(); break;
            // The activity is destroyed and a new one is built, so ctl changes.
            case "fechar e abrir": ctl.pause().stop().destroy(); esperar(); abrir(); break;
            case "voltar": app().onBackPressed(); break;
            case "falha da página": case "falha de recurso": shadowOf(web).getWebViewClient()
                    .onReceivedError(web, pedido(web.getUrl(), a.endsWith("página")), null); break;
            default:
                String url = a.replaceFirst("^link ", "");
                // Text without the "link " prefix is a tap on screen text.
                if (url.equals(a)) tocar(a);
                else if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pedido(url, true))) {
                    // The page's client decides first. If it does not override the load, history
                    // is built by hand (the current URL once, then the new one) so that voltar has
                    // an entry to go back to.
                    if (web.copyBackForwardList().getSize() == 0) shadowOf(web).pushEntryToHistory(web.getUrl());
                    web.loadUrl(url);
                    shadowOf(web).pushEntryToHistory(url);
                }
        }
        // Every action ends by letting the app settle, so assertions made after agir see its
        // effects.
        esperar();
    }

    static WebResourceRequest pedido(String url, boolean principal) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, x) -> m.getName().equals("getUrl") ? Uri.parse(url) : principal);
    }

    static AlertDialog dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts, so a dismissed one is neither read nor
        // tapped.
        return d != null && d.isShowing() ? d : null;
    }

    static CharSequence[] itens(AlertDialog d) {
        // A dialog without a list, such as a message dialog, has no items.
        return d.getListView() == null ? new CharSequence[0] : shadowOf(d).getItems();
    }

    static void tocar(String texto) {
        AlertDialog d = dialogo();
        // The screen's views are searched only when no dialog is up.
        if (d == null && achar(app().findViewById(android.R.id.content), texto)) return;
        for (int i = 0; d != null && i < itens(d).length; i++)
            if (itens(d)[i].toString().equals(texto)) { shadowOf(d).clickOnItem(i); return; }
        // -1, -2 and -3 are AlertDialog's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
        for (int b = -1; d != null && b >= -3; b--)
            if (d.getButton(b).getText().toString().equals(texto)) { d.getButton(b).performClick(); return; }
        throw new IllegalArgumentException("Não há \"" + texto + "\" na tela");
    }

    static boolean achar(View v, String texto) {
        // A clickable TextView matches by substring, so "Escanear QR code" finds "📷  Escanear QR
        // code". The first match in view order is clicked.
        if (v instanceof TextView && v.hasOnClickListeners()) return ((TextView) v).getText().toString().contains(texto) && v.performClick();
        // Nothing inside a WebView is searched.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof WebView) && i < ((ViewGroup) v).getChildCount(); i++)
            if (achar(((ViewGroup) v).getChildAt(i), texto)) return true;
        return false;
    }

    /** O que a tela mostra: textos, [botões], a página, o diálogo aberto e os pedidos do Android. */
    static String tela() {
        // Once the activity is finishing, nothing else is rendered.
        if (app().isFinishing()) return "(o app fechou)\n";
        StringBuilder s = new StringBuilder();
        ver(app().findViewById(android.R.id.content), s);
        AlertDialog d = dialogo();
        if (d != null) {
            s.append("diálogo «").append(shadowOf(d).getTitle()).append("»\n");
            CharSequence m = shadowOf(d).getMessage();
            if (m != null && m.length() > 0) s.append(m).append('\n');
            for (CharSequence i : itens(d)) s.append("  ").append(i).append('\n');
            // Visible buttons are listed in positive, negative, neutral order.
            for (int b = -1; b >= -3; b--) if (d.getButton(b).getVisibility() == View.VISIBLE) s.append('[').append(d.getButton(b).getText()).append("] ");
            s.append('\n');
        }
        // Any pending activity started for a result is shown as the VPN consent screen.
        if (shadowOf(app()).peekNextStartedActivityForResult() != null) s.append("Android: permitir a conexão VPN? [permitir] [recusar]\n");
        BiometricPrompt p = ShadowBiometricPrompt.getCurrentPrompt();
        if (p != null) s.append("digital: «").append(p.getTitle()).append("» ").append(p.getSubtitle()).append('\n');
        return s.toString();
    }

    static void ver(View v, StringBuilder s) {
        if (v instanceof WebView) s.append("página: ").append(((WebView) v).getUrl()).append('\n');
        else if (v instanceof TextView) s.append(v.hasOnClickListeners() ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()).append('\n');
        else if (v instanceof ProgressBar) s.append("(…)\n");
        else for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) ver(((ViewGroup) v).getChildAt(i), s);
    }

    /** A tela, e o que o túnel fez desde a última vez (o log do stand-in do GoBackend). */
    static void mostrar(String acao) {
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("GoBackend");
        StringBuilder s = new StringBuilder("\n== " + acao + " ==\n");
        // Advancing logVisto prints each log entry only once.
        for (; logVisto < l.size(); logVisto++) s.append("túnel: ").append(l.get(logVisto).msg).append('\n');
        System.out.println(s + tela());
    }
}
