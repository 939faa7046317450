/*
 * Pairs the phone with a site by scanning a QR code, then asks for a biometric or screen-lock
 * confirmation, raises a WireGuard tunnel that only this app uses, and shows the site's camera
 * page in a WebView. Pairing sends a fresh public key and the QR token to SERVIDOR, then stores
 * the private key and the returned addresses in SharedPreferences. Every later step reads only
 * those preferences. Network and tunnel work runs on the single-thread executor fila, and results
 * come back through ui, so screens change only on the main thread. The tunnel goes up on start
 * once authenticated and down in onStop.
 */
package br.seg.tristan.vision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** As câmeras do local, abertas na porta 1984 do computador da portaria, por dentro do túnel. */
public class MainActivity extends Activity {
    static final String SERVIDOR = "cameras.portal.example";
    /**
     * Colors shared by every screen; VERMELHO is the default button background.
     */
    static final int FUNDO = 0xFF0B0D10, TEXTO = 0xFFE8E8EA, SUAVE = 0xFF8B8F98, VERMELHO = 0xFFAE2012;
    /**
     * Request code sent with the VPN consent intent and matched again in onActivityResult.
     */
    static final int PEDIR_VPN = 7;

    /**
     * With one worker thread, pairing, UP and DOWN tasks run in the order they were queued, so a
     * DOWN queued by onStop never overtakes an UP queued before it.
     */
    final ExecutorService fila = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    WebView web;
    GoBackend backend;

    /**
     * The backend identifies the tunnel by this object and its name; state callbacks are ignored,
     * so tunelNoAr is kept by hand instead.
     */
    final Tunnel tunel = new Tunnel() {
        public String getName() { return "tristanvision"; }
        public void onStateChange(State s) {}
    };
    /**
     * autenticado becomes true after pairing, after a successful prompt, or when the prompt cannot
     * be shown; tunelNoAr records the last requested tunnel state, not a state confirmed by the
     * backend.
     */
    boolean autenticado = false, tunelNoAr = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("tv", MODE_PRIVATE);
        backend = new GoBackend(getApplicationContext());
        // No stored key means the phone was never paired, or was unpaired, which clears all
        // preferences; otherwise the user must confirm identity before anything connects.
        if (!prefs.contains("chave")) telaParear(null);
        else autenticar();
    }

    @Override protected void onStart() {
        super.onStart();
        // On first launch the tunnel is raised by onCreate's flow instead; this path covers coming
        // back from the background, and the tunelNoAr check prevents a second UP.
        if (autenticado && prefs.contains("chave") && !tunelNoAr) subirTunel();
    }

    @Override protected void onStop() {
        super.onStop();
        // Lowering on every stop keeps the tunnel up only while the activity is visible.
        descerTunel();
    }

    @Override public void onBackPressed() {
        // Back moves through the camera page's history before it leaves the activity.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    // ---- interface parca ----

    LinearLayout coluna() {
        // Common frame for every non-web screen: a centered column with logo and title, to which
        // each screen appends its own views.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundColor(FUNDO);
        int m = dp(28);
        c.setPadding(m, m, m, m);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        c.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));
        TextView t = texto("TRISTAN VISION", 22, TEXTO);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLetterSpacing(0.14f);
        t.setPadding(0, dp(14), 0, dp(18));
        c.addView(t);
        return c;
    }

    TextView texto(String s, int sp, int cor) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(cor);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    Button botao(String s, View.OnClickListener cb) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(VERMELHO);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setPadding(dp(24), dp(12), dp(24), dp(12));
        b.setOnClickListener(cb);
        return b;
    }

    /**
     * Converts dp to pixels and rounds, e.g. density 2.75 makes dp(28) = round(77.0) = 77 px.
     */
    int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }

    void telaParear(String erro) {
        // Clearing web turns the delayed loadUrl in abrirTela into a no-op once this screen
        // replaces the camera view.
        web = null;
        LinearLayout c = coluna();
        c.addView(texto("Para ver as câmeras, pareie este celular com o Tristan Vision do local.", 16, TEXTO));
        TextView dica = texto("No computador da portaria: ⚙ → Licença → Parear celular."
                + " Depois toque abaixo e aponte para o QR code.", 14, SUAVE);
        dica.setPadding(0, dp(10), 0, dp(22));
        c.addView(dica);
        if (erro != null) {
            TextView e = texto(erro, 14, 0xFFFF8A80);
            e.setPadding(0, 0, 0, dp(14));
            c.addView(e);
        }
        c.addView(botao("📷  Escanear QR code", v -> escanear()));
        setContentView(c);
    }

    void telaAguarde(String msg) {
        LinearLayout c = coluna();
        c.addView(new ProgressBar(this));
        TextView m = texto(msg, 15, SUAVE);
        m.setPadding(0, dp(14), 0, 0);
        c.addView(m);
        setContentView(c);
    }

    void telaErro(String msg) {
        web = null;
        LinearLayout c = coluna();
        c.addView(texto(msg, 16, TEXTO));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(20);
        // Retry queues a DOWN before the new UP; descerTunel does nothing when no raise was
        // recorded, so only UP runs then.
        c.addView(botao("Tentar de novo", v -> { descerTunel(); subirTunel(); }), lp);
        Button sair = botao("Parear de novo", v -> confirmarDespareio());
        sair.setBackgroundColor(0xFF2B2E35);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = dp(10);
        c.addView(sair, lp2);
        setContentView(c);
    }

    void confirmarDespareio() {
        new AlertDialog.Builder(this)
                .setTitle("Parear de novo?")
                .setMessage("Este celular vai esquecer o local atual. Você vai precisar de um QR code novo na portaria.")
                .setPositiveButton("Sim", (d, w) -> {
                    descerTunel();
                    // Clearing every preference removes chave, so the next launch opens the
                    // pairing screen.
                    prefs.edit().clear().apply();
                    autenticado = false;
                    telaParear(null);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ---- pareamento ----

    void escanear() {
        // Success hands the QR's raw text to parear; if the scanner cannot start, the pairing
        // screen comes back with a message.
        GmsBarcodeScanning.getClient(this).startScan()
                .addOnSuccessListener(code -> parear(code.getRawValue()))
                .addOnFailureListener(e -> telaParear(
                        "Não consegui abrir o leitor de QR. Atualize o Google Play Services."));
    }

    void parear(String conteudo) {
        // tvapp://parear?s=<servidor>&c=CODIGO
        Uri u;
        try { u = Uri.parse(conteudo); } catch (Exception e) { telaParear("QR inválido."); return; }
        // Opaque URIs such as mailto: have no query, so the code is null and fails the check
        // below.
        String codigo = u.isHierarchical() ? u.getQueryParameter("c") : null;
        // Scheme, host, server name and the code's shape must all match; the code must have 20 to
        // 40 letters, digits, underscores or hyphens, so a 12-character or 41-character code is
        // refused before any network call.
        if (!"tvapp".equals(u.getScheme()) || !"parear".equals(u.getHost())
                || !SERVIDOR.equals(u.getQueryParameter("s")) || codigo == null
                || !codigo.matches("[A-Za-z0-9_-]{20,40}")) {
            telaParear("Este QR não é do Tristan Vision.");
            return;
        }
        telaAguarde("Pareando…");
        fila.execute(() -> {
            try {
                // A new key pair on each pairing: only the public half is sent, and the private
                // half is stored as chave only after the server replies with valid addresses.
                KeyPair par = new KeyPair();
                JSONObject corpo = new JSONObject();
                corpo.put("codigo", codigo);
                corpo.put("wg_pub", par.getPublicKey().toBase64());
                corpo.put("aparelho", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                JSONObject r = post("https://" + SERVIDOR + "/api/parear.php", corpo);
                // A reply without endereco counts as a refusal; optString gives an empty string
                // when erro is missing, which shows "Não pareou ()."
                if (!r.has("endereco")) {
                    String erro = r.optString("erro");
                    ui.post(() -> telaParear("codigo_invalido".equals(erro)
                            ? "QR vencido ou já usado. Gere outro na portaria."
                            : "Não pareou (" + erro + ")."));
                    return;
                }
                // Defesa: o IP do túnel vem do servidor e vai parar num arquivo de configuração.
                if (!r.getString("endereco").matches("10\\.77\\.\\d{1,3}\\.\\d{1,3}")
                        || !r.getString("client_ip").matches("10\\.77\\.\\d{1,3}\\.\\d{1,3}")) {
                    throw new Exception("resposta inválida");
                }
                // getString throws if server_pub or endpoint is missing, and since apply comes
                // last, nothing is saved in that case.
                prefs.edit()
                        .putString("chave", par.getPrivateKey().toBase64())
                        .putString("endereco", r.getString("endereco"))
                        .putString("server_pub", r.getString("server_pub"))
                        .putString("endpoint", r.getString("endpoint"))
                        .putString("client_ip", r.getString("client_ip"))
                        .putString("cliente", r.optString("cliente"))
                        .putString("local", r.optString("local"))
                        .apply();
                // Pairing counts as confirmation, so no prompt appears right after pairing.
                ui.post(() -> { autenticado = true; subirTunel(); });
            } catch (Exception e) {
                ui.post(() -> telaParear("Sem conexão com a Tristan. Confira a internet e tente de novo."));
            }
        });
    }

    /**
     * Sends corpo as UTF-8 JSON and parses the whole reply as a JSON object. For status 400 and
     * above it reads the error stream, so an error reply with an erro field still parses. A
     * timeout after 15 s or a reply that is not JSON throws to the caller.
     */
    JSONObject post(String url, JSONObject corpo) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        h.setConnectTimeout(15000);
        h.setReadTimeout(15000);
        h.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = h.getOutputStream()) {
            os.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream dados = new ByteArrayOutputStream();
        try (InputStream in = (h.getResponseCode() < 400) ? h.getInputStream() : h.getErrorStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) dados.write(b, 0, n);
        } finally { h.disconnect(); }
        return new JSONObject(new String(dados.toByteArray(), StandardCharsets.UTF_8));
    }

    // ---- porteiro ----

    void autenticar() {
        // Subtitle example: cliente "X" and local "Y" give "X · Y"; an empty local gives just "X".
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(this)
                .setTitle("Tristan Vision")
                .setSubtitle(prefs.getString("cliente", "")
                        + (prefs.getString("local", "").isEmpty() ? "" : " · " + prefs.getString("local", "")));
        // API 30 and later take a mask that accepts strong or weak biometrics or the screen lock;
        // older versions allow the device credential through the single flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        else b.setDeviceCredentialAllowed(true);
        telaAguarde("Confirme que é você…");
        try {
            b.build().authenticate(new CancellationSignal(), getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            autenticado = true;
                            subirTunel();
                        }
                        // Any error, including the user cancelling the prompt, closes the
                        // activity.
                        public void onAuthenticationError(int code, CharSequence msg) { finish(); }
                    });
        } catch (Exception e) {
            autenticado = true;   // sem como pedir a confirmação: segue sem porteiro
            subirTunel();
        }
    }

    // ---- túnel ----

    void subirTunel() {
        // prepare returns an intent while the app lacks VPN consent; onActivityResult calls this
        // method again after the user answers.
        Intent prep = VpnService.prepare(this);
        if (prep != null) { startActivityForResult(prep, PEDIR_VPN); return; }
        telaAguarde("Conectando ao " + prefs.getString("local", "local") + "…");
        // Set before the task runs, so an onStop arriving while UP is queued still queues a
        // matching DOWN.
        tunelNoAr = true;
        fila.execute(() -> {
            try {
                String conf = "[Interface]\n"
                        + "PrivateKey = " + prefs.getString("chave", "") + "\n"
                        + "Address = " + prefs.getString("endereco", "") + "/32\n"
                        + "IncludedApplications = " + getPackageName() + "\n"
                        + "\n[Peer]\n"
                        + "PublicKey = " + prefs.getString("server_pub", "") + "\n"
                        + "Endpoint = " + prefs.getString("endpoint", "") + "\n"
                        + "AllowedIPs = 10.77.0.0/16\n"
                        + "PersistentKeepalive = 25\n";
                Config cfg = Config.parse(new ByteArrayInputStream(
                        conf.getBytes(StandardCharsets.UTF_8)));
                // Blocks this worker until the backend applies the state; only then does the
                // camera screen open on the main thread.
                backend.setState(tunel, Tunnel.State.UP, cfg);
                ui.post(this::abrirTela);
            } catch (Exception e) {
                ui.post(() -> telaErro("Não consegui conectar ao Tristan Vision.\n"
                        + "Se o problema continuar, fale com a Tristan."));
            }
        });
    }

    void descerTunel() {
        // Skips when nothing was raised, so repeated stops or retries do not queue extra DOWN
        // tasks.
        if (!tunelNoAr) return;
        tunelNoAr = false;
        // A failure while lowering is dropped; the flag is already false either way.
        fila.execute(() -> { try { backend.setState(tunel, Tunnel.State.DOWN, null); } catch (Exception ignorado) {} });
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PEDIR_VPN) {
            // On consent this runs again, and prepare now returns null, so the tunnel comes up; a
            // refusal shows the error screen with its retry option.
            if (res == RESULT_OK) subirTunel();
            else telaErro("O Tristan Vision precisa da permissão de conexão segura para mostrar as câmeras.");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    void abrirTela() {
        web = new WebView(this);
        web.setBackgroundColor(FUNDO);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // client_ip was checked to be 10.77.x.x during pairing, so this address is reached through
        // the tunnel.
        String base = "http://" + prefs.getString("client_ip", "") + ":1984/";
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation: any URL that does not begin with base, such
            // as an https link, is blocked, while pages under base load in this WebView.
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // só o endereço local: nada de links externos
                return !r.getUrl().toString().startsWith(base);
            }
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a failure of the main page replaces the screen; failed images or scripts
                // are ignored.
                if (r.isForMainFrame()) telaErro("O computador da portaria não respondeu.\n"
                        + "Ele está ligado e com internet?");
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(web);
        TextView menu = texto("⋮", 22, SUAVE);
        menu.setPadding(dp(14), dp(6), dp(14), dp(6));
        menu.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(prefs.getString("cliente", "Tristan Vision"))
                .setItems(new String[]{"Recarregar", "Parear outro local"}, (d, w) -> {
                    // Item index 0 is "Recarregar"; the only other item starts unpairing, which
                    // still asks for confirmation.
                    if (w == 0) web.reload(); else confirmarDespareio();
                })
                .show());
        root.addView(menu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
        // Loads the page after 800 ms; the null check skips it if an error or pairing screen
        // replaced this one in the meantime.
        ui.postDelayed(() -> { if (web != null) web.loadUrl(base); }, 800);
    }
}
