package com.fennevan.pxtvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennevan.pxtvplayer.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app starts: the manifest's launcher opens the home menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    @Test
    public void launcherOpensHomeMenuWithoutList() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PXTVApp);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher; with two, DeviceLauncher's get(0) would depend on their order.
        assertEquals(1, found.size());
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        assertSame(HomeActivity.class, launcher);

        // Built with the launcher intent so the activity receives what a launcher would send.
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), main).setup().get();
        assertTrue(home.initialized);
        List<View> areas = new ArrayList<>();
        ViewGroup root = home.rootLayout;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Menu areas are direct children of the root that are both focusable and clickable, in
            // child order.
            if (child.isFocusable() && child.isClickable()) areas.add(child);
        }
        assertEquals(6, areas.size());
        // The first area starts with focus.
        assertTrue(areas.get(0).isFocused());
        // The info line is measured at the size it is laid out at, not at the 1x1 placeholder.
        assertTrue(home.infoView.getWidth() > 1);
        // Measured and laid-out widths agree, so the text was measured at its final width.
        assertEquals(home.infoView.getWidth(), home.infoView.getMeasuredWidth());
        // A fresh start has no saved list.
        assertEquals("Nenhuma lista selecionada • abra USUÁRIO para adicionar ou escolher uma lista",
                ((TextView) home.infoView).getText().toString());
    }
}
