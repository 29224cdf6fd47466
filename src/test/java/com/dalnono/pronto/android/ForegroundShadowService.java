package com.dalnono.pronto.android;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Test host: on a device startForeground(0, null) only leaves the foreground; Robolectric throws on it. */
@Implements(Service.class)
public class ForegroundShadowService extends ShadowService {
    @Implementation
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
