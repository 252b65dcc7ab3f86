/*
 * Runs the app end to end under Robolectric. It builds MainActivity, taps Start, and lets
 * RobolectricHost act on the service until port 10623 accepts connections. It then registers and
 * removes uids with HTTP POST and DELETE on /classic/<uid> and sends JSON-RPC over a WebSocket to
 * that path. Finally it taps Stop, waits for the port to close and checks the log view for each
 * exchange.
 */
package ru.dortatro.shtrihWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String URL = "http://localhost:10623/classic/";

    /**
     * Robolectric runs no started service by itself; awaitPort calls actOnServices so that Start
     * and Stop create or destroy MyService and the main looper delivers pending work.
     */
    private final RobolectricHost host = new RobolectricHost();

    private static int http(String method, String uid) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + uid).openConnection();
        connection.setRequestMethod(method);
        // getResponseCode sends the request and returns the status without reading a body.
        return connection.getResponseCode();
    }

    private static boolean portOpen() {
        // A connection that succeeds means something listens on the port; try-with-resources
        // closes it at once.
        try (Socket socket = new Socket("localhost", 10623)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Acts as the host until the port is open or closed, as expected. */
    private void awaitPort(boolean open) throws InterruptedException {
        // Up to 300 tries 100 ms apart, about 30 seconds, after which the assertion below fails.
        for (int i = 0; i < 300 && portOpen() != open; i++) {
            host.actOnServices();
            Thread.sleep(100);
        }
        assertEquals(open, portOpen());
    }

    /** Sends each message over a WebSocket to the uid, and asserts each answer. */
    private static void talk(String uid, String... messagesAndAnswers) throws Exception {
        AsyncHttpClient client = new AsyncHttpClient(new AsyncServer());
        // URL.substring(4) drops "http", so "ws" + "://localhost:10623/classic/" + uid forms the
        // WebSocket address; the connect waits at most 10 seconds.
        WebSocket socket = client.websocket("ws" + URL.substring(4) + uid, (String) null, (e, s) -> {}).get(10, TimeUnit.SECONDS);
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // The callback is set before the first send, so an early answer still reaches the queue.
        socket.setStringCallback(answers::add);
        for (int i = 0; i < messagesAndAnswers.length; i += 2) {
            socket.send(messagesAndAnswers[i]);
            // poll gives null after 10 seconds and fails the assertion; answers must come one per
            // message, in order.
            assertEquals(messagesAndAnswers[i + 1], answers.poll(10, TimeUnit.SECONDS));
        }
        socket.close();
    }

    @Test
    public void startServeAndStop() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start).performClick();
        awaitPort(true);
        // the server listens on the loopback address alone: another address of this machine is refused
        assertThrows(IOException.class, () -> new Socket("127.0.0.2", 10623).close());

        // A new uid gets 201 and the same uid again gets 409.
        assertEquals(201, http("POST", "kassa1"));
        assertEquals(409, http("POST", "kassa1"));
        talk("kassa1",
                "{\"method\":\"Set_Password\",\"params\":[30],\"id\":1}", "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":null}",
                "{\"method\":\"Get_Password\",\"id\":2}", "{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":30}",
                "{\"method\":\"Connect\",\"params\":{\"ConnectionURI\":\"tcp://localhost:7778\"},\"id\":3}",
                "{\"jsonrpc\":\"2.0\",\"id\":3,\"result\":{\"ResultCode\":0,\"ResultCodeDescription\":\"No errors\"}}");
        // kassa2 was never POSTed, so its requests get -32003.
        talk("kassa2", "{\"method\":\"Get_Password\",\"id\":1}",
                "{\"jsonrpc\": \"2.0\", \"error\": {\"code\": -32003, \"message\": \"Classic interface is not exists!\"}, \"id\": null}");
        assertEquals(200, http("DELETE", "kassa1"));
        // After the DELETE returns 200, the same uid can be created again.
        assertEquals(201, http("POST", "kassa1"));

        activity.findViewById(R.id.stop).performClick();
        awaitPort(false);
        String logs = ((TextView) activity.findViewById(R.id.logs)).getText().toString();
        for (String line : new String[]{"<<--post: kassa1", "-->>: 201 kassa1", "-->>: 409 kassa1",
                "<<--:{\"method\":\"Get_Password\",\"id\":2}", "-->>:{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":30}",
                "<<--delete: kassa1", "-->>: 200 kassa1", "Демо веб-сервер Штрих-М - остановка"}) {
            // The receiver appends a newline after each message, so this matches whole lines; the
            // assertion message names any missing line.
            assertTrue(line, logs.contains(line + "\n"));
        }
    }
}
