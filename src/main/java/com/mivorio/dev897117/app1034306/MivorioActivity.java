/*
 * Subclasses supply the layout, the ad decision and the screen list; onCreate applies the layout
 * first, records whether window transitions run, then loads ads. When transitions run, loadContent
 * waits for onEnterAnimationComplete, and loadRequested keeps it to a single call. The options
 * menu gives each getActivityClasses() entry an item whose id encodes its index, and a selection
 * turns that id back into a class name, which openScreen starts as an Activity or runs through its
 * runIntent method.
 */
package com.mivorio.dev897117.app1034306;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens. It sets the screen's layout and ads up, and adds one options menu
 * entry per screen of getActivityClasses() that opens it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Menu group of the navigation entries; their item ids are Menu.FIRST + index in getActivityClasses(). */
    private static final int NAVIGATION_GROUP = 1000;

    /**
     * Says whether a screen may show ads.
     */
    public static class AdPolicy {

        /**
         * The app runs in its unpaid state, so every screen may show ads. forcedPackage is "none"
         * for every caller.
         */
        public boolean isAllowed(Context context, String forcedPackage) {
            return true;
        }
    }

    /** True when the window runs activity transitions, set in onCreate. */
    protected boolean transitionsEnabled;

    /** True once a deferred content load has been asked for. */
    protected boolean loadRequested;

    /** Class names of the app's screens, simple names resolved against this package. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    /** Sets the screen's content view; onCreate calls it before anything else. */
    protected abstract void setContentLayout();

    /** Screens load their banner here; onCreate calls it when shouldShowAds() allows ads. */
    public void refreshAds() {
    }

    /** A colour of -1 means the screen keeps or derives its own. */
    protected void applyColors(int backgroundColor, int foregroundColor) {
    }

    /** Loads the screen's content; called by the screen, or once the enter animation ends when the load was deferred. */
    protected void loadContent() {
    }

    /** Content waits while the window runs its enter transition, so a list does not fill mid-animation. */
    protected static boolean shouldDelayLoad(MivorioActivity activity) {
        return activity.transitionsEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before refreshAds runs, so a subclass's ad code can find its views.
        setContentLayout();
        // Activity transitions exist only from Lollipop on; older devices get false, so their
        // loads are never deferred here.
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        if (shouldShowAds()) {
            refreshAds();
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // loadRequested, whether set here or by the screen itself, stops a second call to
        // loadContent when this callback fires again.
        if (shouldDelayLoad(this) && !loadRequested) {
            loadRequested = true;
            loadContent();
        }
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the navigation entries after the screen's own items. A screen gets an entry only once
     * its string "&lt;SimpleName&gt;_activity_title" exists.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        final String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            // Both "a.b.SettingsActivity" and "SettingsActivity" give "SettingsActivity", so the
            // lookup is for "SettingsActivity_activity_title".
            final String simpleName = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            final int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            // getIdentifier returns 0 for a missing string; the skipped index is still used up, so
            // item ids always equal positions in the array.
            if (titleId != 0) {
                // CATEGORY_SECONDARY plus the index orders these entries after the screen's own
                // items, in array order.
                menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, titleId);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            // Item id Menu.FIRST + 2 maps back to index 2; this needs getActivityClasses() to
            // return the same order as when the menu was built.
            openScreen(getActivityClasses()[item.getItemId() - Menu.FIRST]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the named Activity. Any other class (the store link) is created and its
     * runIntent(Context) is called with this screen.
     */
    private void openScreen(String className) {
        // A name without a dot is taken as a class in this package, so "Foo" resolves to
        // "com.mivorio.dev897117.app1034306.Foo".
        final String name = className.indexOf('.') < 0
                ? MivorioActivity.class.getPackage().getName() + "." + className : className;
        try {
            final Class<?> cls = Class.forName(name);
            if (Activity.class.isAssignableFrom(cls)) {
                startActivity(new Intent(this, cls));
            } else {
                // A non-Activity class needs a public no-argument constructor and a public
                // runIntent(Context); without either, a ReflectiveOperationException is thrown.
                cls.getMethod("runIntent", Context.class).invoke(cls.getConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, an exception thrown inside runIntent included, is rethrown
            // unchecked.
            throw new IllegalStateException("Cannot open " + name, e);
        }
    }

    /** Shows message in a dialog and logs the event. */
    protected void showAlert(String message, String category, String action, String label) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
        // The event is logged as soon as the dialog is shown, not when it is dismissed.
        Analytics.logEvent(category, action, label);
    }
}
