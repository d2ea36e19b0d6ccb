/*
 * Makes a TabActivity's tabs run as real child activities under Robolectric. The empty shadow
 * classes add no methods, so calls on those framework types reach their real code.
 * TabActivityManager keeps one ActivityController per tab id and drives its lifecycle.
 * startActivity launches or reuses the tab's activity and makes it current. The host's
 * dispatchResume and dispatchPause move only the current tab between resumed and paused, and a tab
 * started while the host is not resumed waits for the next dispatchResume.
 */
package com.belvalor.ecode;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Host fixes for the TabActivity shell. Robolectric's own ActivityGroup/TabActivity/TabHost shadows keep tabs in
 * a list of their own and never start a tab's activity, and the framework's LocalActivityManager
 * can't launch activities in Robolectric. The empty shadows let the real TabActivity and TabHost
 * run; the LocalActivityManager shadow runs each tab's activity through an ActivityController,
 * with the tab activity as its parent, pausing the tab left and resuming the tab shown, as a
 * device does.
 */
public class RealTabHostShadow {

    /** A tab activity's finish() goes to its parent's finishFromChild(), as on a device. */
    @Implements(Activity.class)
    public static class TabChildActivity extends ShadowActivity {
        /**
         * Replaces ShadowActivity's finish for every activity this shadow applies to. Only an
         * activity with a parent, such as one launch() creates, takes the parent route; any other
         * finishes as usual.
         */
        @Implementation
        @Override
        protected void finish() {
            if (realActivity.getParent() != null)
                realActivity.getParent().finishFromChild(realActivity);
            else
                super.finish();
        }
    }

    /**
     * Subclassing TabChildActivity gives the group and tab activities the finish() routing and
     * ShadowActivity's behaviour, while their own methods stay real.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends TabChildActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /**
     * With no overrides, the real TabHost code runs on top of ShadowViewGroup.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        /**
         * The host activity given at construction; launch() makes it the parent of each tab
         * activity.
         */
        private Activity parent;
        /**
         * One controller per tab id; LinkedHashMap's insertion order is the order in which
         * dispatchDestroy tears the tabs down.
         */
        private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
        /**
         * Ids whose activity is resumed, so resume() and pause() each act at most once per change
         * of state.
         */
        private final Set<String> resumed = new HashSet<>();
        /**
         * Id of the tab last started. It always maps to an entry in activities, because
         * destroyActivity clears it when it removes that entry.
         */
        private String currentId;
        /**
         * Set by dispatchResume and cleared by dispatchPause; startActivity resumes a tab only
         * while this is true.
         */
        private boolean parentResumed;

        /**
         * singleMode is not used: every id keeps its own activity.
         */
        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> controller = activities.get(id);
            // An existing tab is relaunched when FLAG_ACTIVITY_CLEAR_TOP is set or when
            // Intent.filterEquals finds the new intent different. filterEquals ignores extras, so
            // the same component with other extras reuses the activity.
            if (controller != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || !controller.getIntent().filterEquals(intent))) {
                destroyActivity(id, true);
                controller = null;
            }
            // The tab being left is paused before the new one is created or resumed; starting the
            // current id again skips the pause.
            if (currentId != null && !currentId.equals(id))
                pause(currentId);
            if (controller == null) {
                controller = launch(intent);
                activities.put(id, controller);
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                controller.newIntent(intent);
            }
            currentId = id;
            // A tab added before the host resumes stays started, not resumed, until
            // dispatchResume.
            if (parentResumed)
                resume(id);
            return controller.get().getWindow();
        }

        @SuppressWarnings("unchecked")
        private ActivityController<? extends Activity> launch(Intent intent) {
            Class<? extends Activity> type;
            try {
                // The intent must name its component, whose class is loaded by name; a class that
                // is not found becomes an IllegalArgumentException.
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            // The parent is set before create(), so the activity sees getParent() from onCreate on
            // and its finish() reaches the host.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            ((ShadowActivity) Shadow.extract(controller.get())).setParent(parent);
            // No saved state is passed. Resuming is left to resume() so that it follows
            // parentResumed.
            return controller.create().start().postCreate(null);
        }

        private void resume(String id) {
            // Set.add returns false for an id already resumed, which makes a repeated resume a
            // no-op.
            if (resumed.add(id))
                activities.get(id).resume().postResume();
        }

        private void pause(String id) {
            if (resumed.remove(id))
                activities.get(id).pause();
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            // The finish flag is not used. An unknown id returns null and changes nothing.
            ActivityController<? extends Activity> controller = activities.remove(id);
            if (controller == null)
                return null;
            // The lifecycle goes pause, stop, destroy; pause() does nothing if the tab was not
            // resumed.
            pause(id);
            controller.stop().destroy();
            if (id.equals(currentId))
                currentId = null;
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : activities.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = activities.get(id);
            return controller == null ? null : controller.get();
        }

        /**
         * Tab activities are created in launch(), so the host's create dispatch has nothing to
         * forward.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        /**
         * No tab state is saved, so nothing is restored later.
         */
        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            parentResumed = true;
            if (currentId != null)
                resume(currentId);
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            parentResumed = false;
            if (currentId != null)
                pause(currentId);
        }

        /**
         * Stopping the host leaves the tabs as they are; only dispatchPause reaches the current
         * tab.
         */
        @Implementation
        protected void dispatchStop() {
        }

        @Implementation
        protected void removeAllActivities() {
            dispatchDestroy(true);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // The ids are copied first because destroyActivity removes entries from the map being
            // walked.
            for (String id : activities.keySet().toArray(new String[0]))
                destroyActivity(id, finishing);
        }
    }
}
