/*
 * Serves a small HTTP and WebSocket API on loopback port 10623 that manages classic_interface
 * sessions keyed by an alphanumeric uid. A POST creates an instance for the uid, and a DELETE
 * removes it and disconnects it. A WebSocket on the same path passes each text frame, together
 * with that uid's instance, to MyApp.shtrihWork and sends the result back. All three handlers
 * share the instances map. goUp is called by the service's watchdog whenever isUp reports that the
 * shared AsyncServer has stopped.
 */
package ru.dortatro.shtrihWebServer;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dortatro.MyApp;
import ru.talrevo.fr_drv_ng.classic_interface.classic_interface;

public class WS1Server extends AsyncHttpServer {

    /**
     * The name is built like MyService's but from this class, so listeners receive server logs
     * under a separate action.
     */
    public static final String ACTION_LOGS_MESSAGE = WS1Server.class.getName()+"LogsBroadcast";
    public static final String LOGS_MESSAGE = "Default log";


    private static void sendBroadcastMessage(String logMessage) {
        if (!logMessage.isEmpty()) {
            final Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, logMessage);
            LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Sessions by uid; the handlers registered in goUp use the map of the object goUp is called
     * on, so sessions survive each restart.
     */
    Map<String, classic_interface> instances = new HashMap<>();

    public WS1Server() {}

    /**
     * Reports the state of the process-wide default AsyncServer reactor, not of one particular
     * listener.
     */
    public boolean isUp() { return AsyncServer.getDefault().isRunning();}

    public void goDown() {
        this.stop();
        // stop(false) halts the shared reactor, and isUp then reports it as down.
        AsyncServer.getDefault().stop(false);
    }

    public void goUp() {


        // Holds the open sockets of this goUp call; each restart makes a new list.
        final List<WebSocket> sockets = new ArrayList<>();

        AsyncHttpServer server = new WS1Server();


        // Listens only on the loopback interface, so only clients on the same device can connect;
        // connections are handed to the routes registered on server below.
        AsyncServer.getDefault().listen(InetAddress.getLoopbackAddress(), 10623, server.getListenCallback());


        server.post("/classic/([a-zA-Z0-9]+)", new HttpServerRequestCallback() {

            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

                // The group holds the uid, which the pattern limits to ASCII letters and digits;
                // any other path matches no route.
                String uid = request.getMatcher().group(1);

                sendBroadcastMessage("<<--post: "+uid);

                // A uid that is already present gets 409 and keeps its existing instance; a new
                // uid gets 201 and a fresh instance.
                if (instances.containsKey(uid)) {

                    response.code(409);
                    response.send("");
                    sendBroadcastMessage("-->>: 409 "+uid);

                } else {

                    instances.put(uid, new classic_interface());

                    response.code(201);
                    response.send("");
                    sendBroadcastMessage("-->>: 201 "+uid);

                }
            }

        });

        server.addAction("DELETE", "/classic/([a-zA-Z0-9]+)", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

                String uid = request.getMatcher().group(1);

                sendBroadcastMessage("<<--delete: "+uid);

                // remove returns null for an unknown uid, and the reply is 200 either way, so a
                // repeated DELETE is also answered 200.
                classic_interface classic = instances.remove(uid);
                if (classic != null) {
                    classic.Disconnect();
                }

                response.code(200);
                response.send("");
                sendBroadcastMessage("-->>: 200 "+uid);
            }
        });

        // WEB SOCKET!
        server.websocket("/classic/([a-zA-Z0-9]+)", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {

                sockets.add(webSocket);

                final String instance = request.getMatcher().group(1);

                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        try {

                            sendBroadcastMessage("setClosedCallback onCompleted");

                            if (e != null) {

                                sendBroadcastMessage("WSERROR: " + e);

                            }
                        } finally {

                            sendBroadcastMessage("setClosedCallback finally");
                            sendBroadcastMessage("DO Disconnect in classic interface on web socket disconnect");

                            // Closing the socket disconnects the instance but leaves it in the
                            // map, so a later POST with the same uid gets 409 until a DELETE
                            // removes it.
                            if ( instances.containsKey(instance)) {
                                try {
                                    instances.get(instance).Disconnect();
                                } catch (Exception e2) {
                                    // Игнорируем ошибку во время дисконнекта
                                }
                            }

                            sockets.remove(webSocket);

                        }
                    }
                });

                webSocket.setStringCallback(new WebSocket.StringCallback() {

                    public void onStringAvailable(final String s) {

                        sendBroadcastMessage("<<--:" + s);

                        // If no POST created this uid, get returns null, and that null is passed
                        // to shtrihWork.
                        String r = MyApp.shtrihWork(s, instances.get(instance));

                        sendBroadcastMessage("-->>:" + r);

                        // Each incoming frame gets exactly one reply, sent back on the same
                        // socket.
                        webSocket.send(r);

                    }
                });
            }
        });

    }

}
