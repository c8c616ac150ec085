package com.tellerix.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.os.Looper;
import android.os.Parcel;

import com.tellerix.android.commons.images.ImagesPoolService;
import com.tellerix.facebook.data.DataService;
import com.tellerix.host.ShadowSyncStatusContentResolver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the Android host for the launcher's tests and start example: starts Launcher as HOME does,
 * answers the app's binds (DataService, ImagesPoolService) with the real services' binders, and delivers the services
 * the app starts to the real service classes.
 */
public final class LauncherHost {

    /** The services the app binds, by class name: one instance each, as in the app's process. */
    private static final Map<String, Service> sBound = new HashMap<String, Service>();

    private LauncherHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app(), Launcher.class.getName());
    }

    /** Launches Launcher with the HOME intent, through onResume, with the app's bound service ready. */
    public static ActivityController<Launcher> launch() {
        sBound.clear();
        bindable(Robolectric.buildService(DataService.class).create().get());
        bindable(Robolectric.buildService(ImagesPoolService.class).create().get());
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, homeIntent()).setup();
        idle();
        return controller;
    }

    /** Answers the app's binds to the service's class with the service's own binder. */
    private static void bindable(Service service) {
        Intent intent = new Intent(app(), service.getClass());
        sBound.put(service.getClass().getName(), service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    /**
     * Delivers the services the app started (each intent copied through a Parcel, as the system
     * does) until none is left running. A service keeps its instance while it runs, as on a device.
     */
    public static void runStartedServices() throws Exception {
        Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
        int startId = 0;
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            assertTrue("services still running: " + running.keySet(), System.currentTimeMillis() < end);
            idle();
            Intent next = shadowOf(app()).getNextStartedService();
            if (next == null) {
                boolean busy = false;
                for (ServiceController<? extends Service> service : running.values()) {
                    busy |= !shadowOf(service.get()).isStoppedBySelf();
                }
                if (!busy) {
                    break;
                }
                Thread.sleep(10);
                continue;
            }
            ComponentName component = next.getComponent() != null ? next.getComponent()
                    : app().getPackageManager().resolveService(next, 0).getComponentInfo().getComponentName();
            Intent intent = copy(next);
            // Robolectric records binds with the starts: a bound service gets them on its one instance.
            Service bound = sBound.get(component.getClassName());
            if (bound != null) {
                bound.onStartCommand(intent, 0, ++startId);
                continue;
            }
            ServiceController<? extends Service> service = running.get(component.getClassName());
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
                running.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        idle();
    }

    /**
     * Runs the syncs the app requested for the account, as the sync manager does: through the
     * sync service's ISyncAdapter binder, called from the system's uid, and tells the status
     * observers when each has finished. Returns how many ran.
     */
    public static int runRequestedSyncs(Account account, String authority, Class<? extends Service> syncService) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
        int requests = status.syncRequests;
        status.syncRequests = 0;
        for (int i = 0; i < requests; i++) {
            Service service = Robolectric.buildService(syncService).create().get();
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
            final AtomicReference<SyncResult> result = new AtomicReference<SyncResult>();
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            try {
                adapter.startSync(new ISyncContext.Stub() {
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult syncResult) {
                        result.set(syncResult);
                    }
                }, authority, account, new Bundle());
            } finally {
                ShadowBinder.reset();
            }
            idleUntil(() -> result.get() != null);
            ShadowSyncStatusContentResolver.notifySyncStatusChanged();
        }
        return requests;
    }

    static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
