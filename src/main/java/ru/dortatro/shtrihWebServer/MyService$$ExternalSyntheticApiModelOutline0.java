package ru.dortatro.shtrihWebServer;

import android.app.NotificationChannel;

public final class MyService$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel create(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
