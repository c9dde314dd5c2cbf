package com.garvevik.bird.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for the app's services under Robolectric: one instance per service class,
 * created on first use, that started intents are run on and that bindings are served from.
 */
final class TestHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private TestHost() {
    }

    /**
     * Forgets the instances of the last test, and the broadcast manager that would still deliver
     * to its receivers; call in @Before.
     */
    static void reset() {
        services.clear();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Serves the bindings Audio73851 makes: AudioCacheService's by its START intent, and
     * SoundboardService's by whatever intent.
     */
    static void serveBindings() {
        SoundboardService audio = service(SoundboardService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(audio, SoundboardService.class), audio.onBind(null));
        serveBinding(new Intent("com.garvevik.bird.sounds.AudioCache.action.START", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class));
    }

    /** Serves bindService(intent) from the instance of the service that the intent names. */
    static void serveBinding(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started service intent, and those that they start in turn, idling after each;
     * returns their actions in the order run.
     */
    static List<String> runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> actions = new ArrayList<>();
        idle();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            actions.add(intent.getAction());
            run(intent);
            idle();
        }
        return actions;
    }

    /** Runs one intent as the host would: onHandleIntent for an IntentService, else onStartCommand. */
    static void run(Intent intent) {
        Service service = service(serviceClass(intent));
        try {
            if (service instanceof IntentService) {
                Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
