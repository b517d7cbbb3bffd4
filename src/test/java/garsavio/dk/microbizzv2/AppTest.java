package garsavio.dk.microbizzv2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Starts the app as Android does and reads what the page gets back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    protected HttpServer server;
    /** The requests that the server got: path, query and the decoded body. */
    protected final List<String> requests = new CopyOnWriteArrayList<>();

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Launcher, Splash with every permission granted, then the main screen that Splash opens. The
     * public folders (Download, ...) lie in external storage, as on a phone.
     */
    protected static WebViewActivity start() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app()).grantPermissions(PERMISSIONS);
        Splash splash = Robolectric.setupActivity(Splash.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, for the given seconds at most, until the AsyncTasks queued so far have run. */
    protected static void drainAsyncTasks(int seconds) throws Exception {
        FutureTask<Object> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(seconds, TimeUnit.SECONDS);
    }

    /** The last answer loaded into the page. */
    protected static String js() {
        idle();
        return shadowOf(WebViewActivity.webView).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T bridge(String name) {
        return (T) shadowOf(WebViewActivity.webView).getJavascriptInterface(name);
    }

    /** A server on 127.0.0.1 that answers every request with the given JSON and keeps what it got. */
    protected String serve(final String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8");
            requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getQuery() + " " + body);
            byte[] bytes = answer.getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Idles the main looper until the server has got n requests, or ten seconds have passed. */
    protected void awaitRequests(int n) throws InterruptedException {
        for (int i = 0; i < 200 && requests.size() < n; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    /** FileProvider keeps the folders of the first test that used it; each test has storage of its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }
}
