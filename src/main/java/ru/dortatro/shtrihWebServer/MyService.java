/*
 * Runs the demo web server inside a foreground service and keeps it alive. onCreate posts the
 * ongoing notification and builds the server and the watchdog task. onStartCommand starts the
 * watchdog, which checks the server once a second and calls goUp whenever it is down. onDestroy
 * cancels the watchdog before taking the server down. Status text goes out as local broadcasts
 * under ACTION_LOGS_MESSAGE, so listeners inside the app can show it.
 */
package ru.dortatro.shtrihWebServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MyService extends Service {


    /**
     * The action is the class name with a suffix, so it differs from the one WS1Server sends; a
     * listener must register for each action separately to get both logs.
     */
    public static final String ACTION_LOGS_MESSAGE = MyService.class.getName()+"LogsBroadcast";
    /**
     * Used as the extra key that carries the log text, not as a fallback text.
     */
    public static final String LOGS_MESSAGE = "Default log";

    AsyncRequest asyncRequest;
    WS1Server webServer;

    /**
     * Empty messages are dropped, and the broadcast goes through LocalBroadcastManager, so it
     * reaches only receivers in this app's process.
     */
    private void sendBroadcastMessage(String logMessage) {
        if (!logMessage.isEmpty()) {
            final Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, logMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Watchdog task; onCreate creates exactly one instance per service, and an AsyncTask instance
     * may be executed only once.
     */
    class AsyncRequest extends AsyncTask<String,Integer,String> {

        @Override
        protected String doInBackground(String... params) {
            // Keeps the web server running: restarts it once a second if it went down
            while (!isCancelled()) {
                if (!webServer.isUp()) {
                    sendBroadcastMessage("Сервер остановлен, запускаем...");
                    webServer.goUp();
                }
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (Exception e) {
                    // An interrupt caused by cancel(true) in onDestroy lands here; requireNonNull
                    // throws if the exception carries no message.
                    sendBroadcastMessage(Objects.requireNonNull(e.getLocalizedMessage()));
                }
            }

            return "KU";
        }

    }

    public MyService() {}

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound, so any bind request is refused with this
        // exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();


        NotificationCompat.Builder builder;
        // Tapping the notification opens MainActivity; the request code is 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_MUTABLE);

        // From Android O onward a notification must be posted to a channel; older versions ignore
        // the channel id, which is why the branch below passes an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent);
        } else
        {
            builder = new NotificationCompat.Builder(this, "");
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent);

        }

        // Makes this a foreground service with the notification built above; the notification id
        // must be nonzero.
        startForeground(9000, builder.build());

        webServer = new WS1Server();

        asyncRequest = new AsyncRequest();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        sendBroadcastMessage("Демо веб-сервер Штрих-М - запуск, порт 10623");


        // onStartCommand runs on every startService call; the status check keeps a repeated call
        // from executing the task a second time while it runs.
        if (asyncRequest.getStatus() != AsyncTask.Status.RUNNING) {
            asyncRequest.execute();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcastMessage("Демо веб-сервер Штрих-М - остановка");

        try {
            // cancel(true) sets the flag that ends the watchdog loop and interrupts its one-second
            // sleep; the server is stopped next, and if either step throws, the full stack trace
            // is broadcast.
            asyncRequest.cancel(true);
            webServer.goDown();
        } catch (Exception ex) {
            StringWriter stackTrace = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTrace));
            sendBroadcastMessage(stackTrace.toString());
        }

    }

}
