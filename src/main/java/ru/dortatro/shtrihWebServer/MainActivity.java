/*
 * Shows a log view and two buttons that start and stop MyService as a foreground service. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, appends the message of
 * every broadcast with the MyApp, MyService or WS1Server log action to that view, so the screen
 * shows what the app, the service and the server report.
 */
package ru.dortatro.shtrihWebServer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dortatro.MyApp;

public class MainActivity extends Activity {

    TextView logs;

    private final BroadcastReceiver logsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast adds exactly one line; if the intent has no LOGS_MESSAGE extra,
            // getStringExtra gives null and the line reads "null".
            logs.append(intent.getStringExtra(MyService.LOGS_MESSAGE) + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logs = findViewById(R.id.logs);

        // Both buttons use this one intent, so Stop names the same service component that Start
        // launched.
        final Intent service = new Intent(this, MyService.class);
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextCompat.startForegroundService(MainActivity.this, service);
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(service);
            }
        });

        IntentFilter filter = new IntentFilter(MyApp.ACTION_LOGS_MESSAGE);
        filter.addAction(MyService.ACTION_LOGS_MESSAGE);
        filter.addAction(WS1Server.ACTION_LOGS_MESSAGE);
        // Runs after logs is assigned, so onReceive never meets a null view; onDestroy undoes this
        // registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(logsReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logsReceiver);
        super.onDestroy();
    }
}
