package com.tellerix.launcher;

import android.app.Service;
import android.content.Intent;

import com.tellerix.android.commons.images.ImagesPoolService;
import com.tellerix.facebook.data.DataService;
import com.tellerix.host.SystemHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Android host for the launcher's tests and start example: starts Launcher as HOME does,
 * answers the app's binds (DataService, ImagesPoolService) with the real services' binders, and delivers the services
 * the app starts to the real service classes.
 */
public final class LauncherHost extends SystemHost {

    private LauncherHost() {
    }

    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app(), Launcher.class.getName());
    }

    /** Launches Launcher with the HOME intent, through onResume, with the app's bound service ready. */
    public static ActivityController<Launcher> launch() {
        bindable(Robolectric.buildService(DataService.class).create().get());
        bindable(Robolectric.buildService(ImagesPoolService.class).create().get());
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, homeIntent()).setup();
        idle();
        return controller;
    }

    /** Delivers the services the app started until all of them have stopped themselves. */
    public static void runStartedServices() throws Exception {
        runStartedServices(Service.class, false);
    }
}
