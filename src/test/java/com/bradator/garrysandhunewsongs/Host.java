/*
 * Stands in for the Android runtime in Robolectric tests. It keeps one instance per service class,
 * created on first request; registers bound-service binders so activities' bindService calls get
 * them; and moves intents from Robolectric's started-service queue to onStartCommand. The services
 * map is shared by service, bindServices, deliver and the tests' tearDowns. bindServices must run
 * before a screen is built so its bind intents are known. deliver skips those intents, hands the
 * rest over in order and records them in delivered, whose size becomes each start id.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves to the test: it creates the app's
 * services, answers the screens' bindService calls with their binders, and hands started-service
 * intents to the service they name.
 */
final class Host {
    /**
     * Keyed by class name, so every caller asking for a class gets the same instance for the life
     * of this Host.
     */
    final Map<String, Service> services = new HashMap<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * deliver compares queued intents against these to drop Robolectric's record of each
     * bindService call.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /** Every intent handed to a service so far, in order. */
    final List<Intent> delivered = new ArrayList<>();

    /** Creates the two bound services and registers their binders for the screens' bind intents. */
    Host bindServices() {
        // filterEquals ignores extras but compares action, data, type, component and categories,
        // so a screen's bind intent is recognised only if those match this one.
        Intent audio = new Intent("com.bradator.garrysandhunewsongs.audio.action.START", null, app, AudioService.class);
        audio.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
        bind(audio, service(AudioService.class));
        bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
        return this;
    }

    private void bind(Intent intent, Service service) {
        bindIntents.add(intent);
        // The binder comes from the service's own onBind with the same intent, so bound screens
        // talk to the instance kept in services.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            // create only runs onCreate; the service gets no intent until deliver passes one to
            // onStartCommand.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /**
     * Delivers every intent started so far (and those they start) to its service; returns how many.
     * Robolectric lists bindService intents with the started ones: Android starts nothing for those.
     */
    int deliver() throws Exception {
        int count = 0;
        Intent intent;
        // Idles first so intents started by work still posted on the main looper are queued before
        // the loop drains it.
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind intents are neither counted nor recorded in delivered.
            if (isBindIntent(intent)) {
                continue;
            }
            // Every started intent must name its component explicitly; the class is loaded from
            // that name.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            delivered.add(intent);
            count++;
            // The start id is the running total across all services: 1 for the first intent
            // delivered, 2 for the second, and so on.
            service(cls).onStartCommand(intent, 0, delivered.size());
            // Idles after each intent so intents it starts join the queue before the next
            // getNextStartedService.
            ShadowLooper.idleMainLooper();
        }
        return count;
    }

    /**
     * A rotation: recreates the screen, then does what Activity's managed-dialog restore does and
     * Robolectric's ShadowActivity leaves out: the old screen's dialogs (of these showDialog ids)
     * still showing are dismissed and shown again on the new screen (onCreateDialog/onPrepareDialog).
     */
    <T extends Activity> T rotate(ActivityController<T> controller, int... dialogIds) {
        // Kept before recreate, since controller.get returns the new activity afterwards.
        Activity old = controller.get();
        controller.recreate();
        for (int id : dialogIds) {
            Dialog dialog = shadowOf(old).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                // The old dialog is dismissed first so it does not stay showing beside the new
                // one.
                dialog.dismiss();
                // showDialog on the new activity runs its onCreateDialog and onPrepareDialog.
                controller.get().showDialog(id);
            }
        }
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * A linear scan with filterEquals, which compares action, data, type, component and categories
     * but not extras.
     */
    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }
}
