package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part, for the screen's tests and the launcher: starts the manifest's launcher activity
 * with its launcher intent, runs each service the app starts in one instance as Android keeps it,
 * answers the player and cache services' binds with those instances, and idles the main looper until the app
 * is quiet.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every service intent the app started, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<? extends Activity> controller;
    private final List<Intent> binds = new ArrayList<>();

    Host() {
        bind(new Intent("com.torvevio.cheb.khaled.app.zrikaphone.audio.action.START", null, app,
                AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create()).get();
    }

    Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the services started meanwhile and idles the main looper until nothing more comes. */
    void settle() throws Exception {
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue; // Robolectric lists a bind among the started services; Android starts nothing
            }
            started.add(intent);
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(type);
            services.get(type.getName()).withIntent(intent).startCommand(0, started.size());
        }
    }
}
