package ru.dortatro.shtrihWebServer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's start on these machines, where Robolectric stands for Android: it sets up MainActivity, taps Start,
 * does the host's part for MyService and prints each new line of the log view. A line on standard input:
 * start or stop taps that button, quit ends it. Run by exec-maven-plugin (see README), not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
public class RobolectricHost {

    ServiceController<MyService> service;
    int startId;

    /** Does what Android does for the services that the app started or stopped, then delivers what the main looper holds. */
    void actOnServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MyService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (app.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        final BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView logs = activity.findViewById(R.id.logs);
        activity.findViewById(R.id.start).performClick();
        int printed = 0;
        for (String line = ""; !"quit".equals(line); line = input.poll(100, TimeUnit.MILLISECONDS)) {
            if ("start".equals(line) || "stop".equals(line)) {
                activity.findViewById(line.equals("start") ? R.id.start : R.id.stop).performClick();
            }
            actOnServices();
            CharSequence text = logs.getText();
            System.out.print(text.subSequence(printed, text.length()));
            System.out.flush();
            printed = text.length();
        }
    }
}
