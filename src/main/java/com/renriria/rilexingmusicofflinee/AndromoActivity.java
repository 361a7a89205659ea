package com.renriria.rilexingmusicofflinee;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: lays out the subclass's content, puts up the toolbar with the
 * screen's title, and leads Up to the parent screen when the manifest declares it.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Finds out whether a screen's parent can be reached, that is, whether one of the classes
     * named in its getParentClassNamesArray() is declared in the manifest.
     */
    static class ParentChecker {

        /**
         * @param navigationStyle the app's navigation style; a parent is reached the same way in every style
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first listed parent that the manifest declares, or null when the activity is
         * not an AndromoActivity, lists no parents, or none of them is declared.
         */
        static String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            PackageManager pm = activity.getPackageManager();
            for (String className : classNames) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare, so a found name is returned right away and an undeclared one is
                    // skipped.
                    pm.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next one
                }
            }
            return null;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** The class names of the screens this one goes Up to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** The toolbar's colors are known; -1 for a color that is not. */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow appears only when the subclass reports that its parent can be
                    // reached.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            } else {
                // The layout has a toolbar but this screen turns it off, so it is removed from the
                // layout rather than left empty.
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The background is read after creation, once it has been applied. A background that is
        // not a solid color reports -1, and the title color is always -1 here.
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        // Sets both the window title and the action bar's own title, so the two stay the same.
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Finishes the options menu the subclass inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance, closing the
                // screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Finishes even when no parent can be found, so Up then acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
