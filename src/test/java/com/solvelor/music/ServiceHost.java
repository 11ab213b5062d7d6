package com.solvelor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Android system's part for the app's services in a Robolectric run: the screens bind the one
 * AudioService, and every service that was started gets its intents (an IntentService's handled at once).
 * Bundled files play as three-second tracks, and are known to media shadows as "asset@offset".
 */
final class ServiceHost {

    private final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;

    ServiceHost() {
        // Every data source, registered or not, plays for 3000 ms with no preparing delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audioService = service(AudioService.class);
        // Binding AudioService returns this instance's binder, so every screen talks to the same
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // There is one instance per class, so repeated starts reach the same service object.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers the started services' intents and runs the main looper until nothing is left to do. */
    void run() {
        try {
            // The loop is capped at 50 rounds so that services that keep starting one another
            // cannot loop forever. Intents still queued after that are left undelivered.
            for (int round = 0; round < 50; round++) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (next == null) {
                    return;
                }
                Service service = service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService) {
                    // getDeclaredMethod only finds onHandleIntent when the service's own class
                    // declares it. If it is inherited, this fails as an AssertionError.
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                } else {
                    // The round number serves as the start id.
                    service.onStartCommand(next, 0, round);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
