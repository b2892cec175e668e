package info.fm24.efcon.efcon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import stubserver.StubServer;

/** Runs the app as Android starts it, against the stub server, which each test starts from its seed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    StubServer stub;
    AppGlobal app;

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start();
        app = (AppGlobal) RuntimeEnvironment.getApplication();
    }

    MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the app, types into the login screen and taps button. */
    MainActivity enter(String name, String pin, String mail, int button) {
        MainActivity m = startApp();
        type(m, R.id.etUserName, name);
        type(m, R.id.etPinPass, pin);
        type(m, R.id.etMail, mail);
        m.findViewById(button).performClick();
        return m;
    }

    /** Logs in on the login screen and opens the screen that the login starts. */
    ActivityController<MActPersData> login(String name, String pin) {
        MainActivity m = enter(name, pin, "", R.id.btLogin);
        return Robolectric.buildActivity(MActPersData.class, shadowOf(m).getNextStartedActivity()).setup();
    }

    /** Opens the activity that from started and gives the device app that it starts the answer. */
    static <T extends Activity> T answerDevice(Activity from, Class<T> cls, Intent answer) {
        T a = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, answer);
        return a;
    }

    static void scan(Activity from, String code) {
        answerDevice(from, ScannerActivity.class, new Intent().putExtra("SCAN_RESULT", code));
    }

    static void photo(Activity from) {
        answerDevice(from, MActSnapshot.class, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
    }

    /**
     * The network goes: the app's https address (the route its real server takes) now points at a
     * loopback port where nothing listens.
     */
    void cutNetwork() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            app.csc.sServerQP = "https://127.0.0.1:" + free.getLocalPort() + "/";
        }
    }

    /** The images on the stub once one has come; the upload runs on a thread of its own. */
    List<StubServer.Image> awaitImage() throws InterruptedException {
        for (int i = 0; i < 100 && stub.images().isEmpty(); i++) Thread.sleep(50);
        return stub.images();
    }
}
