package dorlanor.livetrainstatus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: waits for the stand-in railway server that the build starts, and runs the screens'
 * AsyncTasks to the end, one step at a time.
 */
final class StandIn {
    private static PausedExecutorService executor;

    /** Call before a screen starts: its AsyncTasks then wait for run(). */
    static void setUp() throws Exception {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Runs every queued background task and main-looper task, and those they queue in turn; returns
     * how many background tasks ran.
     */
    static int run() {
        int background = 0;
        int ran;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ran = executor.runAll();
            background += ran;
        } while (ran > 0);
        return background;
    }

    /** Runs the next queued background task, then the main-looper tasks it leaves. */
    static void step() {
        executor.runNext();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the given views, joined by '|'. */
    static String text(View parent, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            sb.append(i == 0 ? "" : "|").append(((TextView) parent.findViewById(ids[i])).getText());
        }
        return sb.toString();
    }

    /** The message of the latest dialog. */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
