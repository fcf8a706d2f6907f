package com.norrimex.Quranurduapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does for the tests what Android does for the app: binds the screens' services, runs the
 * services that the app starts and opens a screen as the launcher does.
 */
final class Host {

    /** The actions of the IntentService requests run, in order ("null" for none); a test may clear it. */
    static final List<String> ran = new ArrayList<>();

    /** What close ends: the local broadcast manager and the cache's maps outlive a test. */
    private static final List<ServiceController<?>> services = new ArrayList<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private Host() {
    }

    /** Creates the service and hands it to whoever binds it. */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.add(controller);
        T service = controller.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        // for this service's intent only: a default would hand every screen's binding the last service made bindable
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Opens a screen as the launcher does, with its services bindable and its playlist shown. */
    static <A extends Activity> ActivityController<A> open(Class<A> screen) {
        ActivityController<A> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screens.add(controller);
        runStartedServices();
        return controller;
    }

    /** Closes the screens still open and destroys the bindable services, as Android would. */
    static void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        screens.clear();
        services.clear();
    }

    /**
     * Runs each started IntentService's request on this thread, and delivers the broadcasts
     * that follow, until nothing more is started. Returns the number of requests run.
     */
    static int runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            runIntentService(intent);
            shadowOf(Looper.getMainLooper()).idle();
            count++;
        }
        return count;
    }

    static void runIntentService(Intent intent) {
        try {
            Class<?> started = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(started)) {
                return; // a bound service, created by bindable
            }
            ran.add(String.valueOf(intent.getAction()));
            Class<? extends IntentService> serviceClass = started.asSubclass(IntentService.class);
            IntentService service = Robolectric.buildIntentService(serviceClass, intent).create().get();
            // The request runs on this thread below; without this, onStartCommand would also queue
            // it to the service's own worker thread, running it twice at once.
            Field worker = IntentService.class.getDeclaredField("mServiceLooper");
            worker.setAccessible(true);
            ((Looper) worker.get(service)).quit();
            service.onStartCommand(intent, 0, 1);
            Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
