/*
 * Takes over the back button and incoming https links for a Capacitor WebView app. On each back
 * press a script first asks the page for its state: an open overlay gets an Escape key, a root
 * path asks for a two-press exit, and any other path goes back in WebView history or falls back to
 * /inicio. The pageLoaded flag, kept by the WebView listener, chooses between these script paths
 * and plain WebView history or loadUrl. Links to the app's own host are routed into the
 * single-page app with pushState, and server paths are sent to a browser instead.
 */
package app.sylaren.lojista;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BridgeActivity {

    /**
     * Two back presses less than this many milliseconds apart close the activity; the time comes
     * from elapsedRealtime, so changes to the wall clock do not affect it.
     */
    private static final long EXIT_WINDOW_MS = 2000;

    // Probe do botão voltar: se há um overlay aberto (dialog/alertdialog/menu/listbox),
    // envia Escape ao mais recente (ou ao elemento focado dentro dele) e devolve "overlay".
    // Caso contrário devolve location.pathname.
    private static final String ESC_SELECTOR =
            "[role=\"dialog\"][data-state=\"open\"],"
            + "[role=\"alertdialog\"][data-state=\"open\"],"
            + "[role=\"menu\"][data-state=\"open\"],"
            + "[role=\"listbox\"][data-state=\"open\"]";

    /**
     * The page can't see these JavaScript names, so only the returned string matters.
     * evaluateJavascript hands it back JSON-encoded, and jsString decodes it. The last match in
     * document order is treated as the topmost overlay. The event bubbles, so listeners on the
     * overlay also see it when focus is inside.
     */
    private static final String BACK_PROBE_JS =
            "(function(){try{"
            + "var s='" + ESC_SELECTOR + "';"
            + "var all=document.querySelectorAll(s);if(all.length){"
            + "var o=all[all.length-1],a=document.activeElement,t=(a&&o.contains(a))?a:o;"
            + "t.dispatchEvent(new KeyboardEvent('keydown',"
            + "{key:'Escape',code:'Escape',keyCode:27,which:27,bubbles:true,cancelable:true}));"
            + "return 'overlay';}"
            + "return location.pathname;}catch(e){return location.pathname;}})()";
    // Raízes da pilha: voltar nelas pede confirmação de saída em vez de navegar.
    private static final Set<String> ROOT_PATHS = new HashSet<>(
            Arrays.asList("/", "/inicio", "/entrar"));

    /**
     * Kept so that a new hint cancels the one still showing instead of stacking toasts.
     */
    private Toast exitToast;
    // true entre onPageLoaded e o próximo onPageStarted.
    private boolean pageLoaded = false;
    private long lastBackAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a bridge no listener or callback is registered, so back presses keep the default
        // behaviour.
        if (bridge == null) return;

        bridge.addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageStarted(WebView view) {
                    // Cleared at every navigation start so that handleBack runs no scripts in a
                    // half-loaded page.
                    pageLoaded = false;
                }

                @Override
                public void onPageLoaded(WebView view) {
                    pageLoaded = true;
                }
            }
        );

        // O botão voltar é tratado inteiramente por handleBack.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBack();
                }
            }
        );
    }

    // Intent recebido com a Activity já aberta (ex.: link externo).
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent means a later getIntent no longer returns the link that was just
        // handled.
        if (openAppLink(intent)) {
            // Link já tratado: substitui o intent atual por MAIN.
            setIntent(new Intent(Intent.ACTION_MAIN));
        }
    }

    private void handleBack() {
        // With no bridge there is no WebView to go back in, so the press simply closes the
        // activity.
        if (bridge == null) { finish(); return; }
        WebView webView = bridge.getWebView();

        // Página ainda carregando: usa só o histórico do WebView; sem histórico, confirma a saída.
        if (!pageLoaded) {
            if (webView.canGoBack()) webView.goBack();
            else confirmExit();
            return;
        }

        // The callback runs later with the raw result. For example, "\"/pedidos/\"" decodes to
        // "/pedidos/" and normalizes to "/pedidos". A result that is not a string gives null,
        // which counts as an unknown route.
        webView.evaluateJavascript(BACK_PROBE_JS, value -> {
            String path = jsString(value);

            // Overlay aberto: o probe já enviou Escape. Nada mais a fazer.
            if ("overlay".equals(path)) return;

            // Raiz da pilha: botão = sair (com confirmação).
            String norm = normalizePath(path);
            // A trailing slash is dropped first, so "/inicio/" also counts as a root.
            if (norm != null && ROOT_PATHS.contains(norm)) {
                confirmExit();
                return;
            }

            // Volta no histórico do WebView; sem histórico, vai para o início
            // quando há rota conhecida, senão confirma a saída.
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (norm != null) {
                // A known route with no history, such as a page opened straight from a link, goes
                // to the start screen instead of exiting.
                navigateInApp("/inicio");
            } else {
                confirmExit();
            }
        });
    }

    /**
     * Drops at most one trailing slash and keeps "/" as it is. For example, "//" becomes "/". Null
     * or empty input gives null, which callers treat as "route unknown".
     */
    private static String normalizePath(String p) {
        if (p == null || p.isEmpty()) return null;
        if (p.length() > 1 && p.endsWith("/")) return p.substring(0, p.length() - 1);
        return p;
    }

    // ---------------- links https:// (App Links) ----------------

    // Prefixos que sempre abrem no navegador. "/api" exato é tratado à parte.
    private static final String[] BROWSER_PREFIXES = {
        "/api/", "/uploads/", "/dev/", "/health", "/.well-known/",
    };

    // Retorna true quando o link foi tratado (navegado no app ou aberto no navegador).
    private boolean openAppLink(Intent intent) {
        if (bridge == null || intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri uri = intent.getData();
        // Any other scheme or host returns false, so onNewIntent leaves the current intent in
        // place.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
            || !"app.store.example".equalsIgnoreCase(uri.getHost())) {
            return false;
        }

        // Remove barras iniciais (/ e \) e prefixa uma única "/".
        String encodedPath = uri.getEncodedPath();
        // For example, "//pedidos" and "\\pedidos" both become "/pedidos", and a null path becomes
        // "/". The prefixes are then matched as plain strings: "/apix" stays in the app, while
        // "/healthz" matches "/health".
        String path = "/" + (encodedPath != null ? encodedPath.replaceFirst("^[/\\\\]+", "") : "");
        if (path.equals("/api") || startsWithAny(path, BROWSER_PREFIXES)) {
            openInBrowser(uri);
            return true;
        }

        StringBuilder target = new StringBuilder(path);
        // Query and fragment are appended still encoded, exactly as they came in.
        if (uri.getEncodedQuery() != null) target.append('?').append(uri.getEncodedQuery());
        if (uri.getEncodedFragment() != null) target.append('#').append(uri.getEncodedFragment());
        navigateInApp(target.toString());
        return true;
    }

    private static boolean startsWithAny(String path, String[] prefixes) {
        for (String p : prefixes) if (path.startsWith(p)) return true;
        return false;
    }

    // Navega dentro do SPA sem recarregar: pushState e avisa o roteador via popstate.
    // Antes de a página carregar, usa loadUrl direto.
    private void navigateInApp(String target) {
        WebView webView = bridge.getWebView();
        // The router can't be reached before the page loads, so the whole local URL plus target is
        // loaded.
        if (!pageLoaded) {
            webView.loadUrl(bridge.getLocalUrl() + target);
            return;
        }
        // JSONObject.quote turns the target into a valid JS string literal. An identical current
        // URL is skipped to avoid a duplicate entry. The new state has idx one above the current
        // entry's idx (0 if absent) and a random key of up to 8 characters. popstate is fired by
        // hand because pushState does not fire it.
        String js =
            "(function(p){try{"
            + "if(location.pathname+location.search+location.hash===p)return;"
            + "var h=history.state,i=(h&&typeof h.idx==='number')?h.idx:0;"
            + "var st={usr:null,key:Math.random().toString(36).slice(2,10),idx:i+1};"
            + "history.pushState(st,'',p);"
            + "window.dispatchEvent(new PopStateEvent('popstate',{state:st}));"
            + "}catch(e){}})(" + JSONObject.quote(target) + ")";
        webView.evaluateJavascript(js, null);
    }

    // Abre a URL no navegador padrão se ele não for este app; senão usa o seletor
    // de apps excluindo esta Activity.
    private void openInBrowser(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // A generic https URL is resolved only to learn which package opens web links by default.
        Intent query = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        query.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = getPackageManager().resolveActivity(
            query, PackageManager.MATCH_DEFAULT_ONLY
        );
        String defaultPkg = (info != null && info.activityInfo != null) ? info.activityInfo.packageName : null;

        Intent target;
        // A result of "android" means the system resolver, and this package would loop the link
        // back here; both cases use a chooser that leaves out this activity.
        if (defaultPkg != null && !"android".equals(defaultPkg) && !defaultPkg.equals(getPackageName())) {
            target = view.setPackage(defaultPkg);
        } else {
            target = Intent.createChooser(view, null);
            target.putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                new ComponentName[]{ new ComponentName(this, MainActivity.class) }
            );
        }
        try {
            startActivity(target);
        } catch (ActivityNotFoundException ignored) {
            // nenhum app para abrir o link
        }
    }

    private void confirmExit() {
        // For example, a hint shown at 10000 followed by a press at 11500 finishes the activity,
        // since 1500 < 2000. A press at 12500 shows a new hint and moves lastBackAt forward.
        long now = SystemClock.elapsedRealtime();
        if (now - lastBackAt < EXIT_WINDOW_MS) {
            if (exitToast != null) exitToast.cancel();
            finish();
            return;
        }
        lastBackAt = now;
        if (exitToast != null) exitToast.cancel();
        exitToast = Toast.makeText(this, R.string.dz_exit_hint, Toast.LENGTH_SHORT);
        exitToast.show();
    }

    /**
     * Decodes the JSON text that evaluateJavascript returns. For example, "\"/x\"" gives "/x",
     * "null" gives null because it is not a String, and malformed text also gives null.
     */
    private static String jsString(String raw) {
        if (raw == null) return null;
        try {
            Object v = new JSONTokener(raw).nextValue();
            return (v instanceof String) ? (String) v : null;
        } catch (Exception e) {
            return null;
        }
    }
}
