/*
 * Replacement for appcompat-v7's ActionBar (no registry serves appcompat-v7 here).
 * Hands every call on to the platform's ActionBar.
 */
package android.support.v7.app;

/**
 * Concrete here; appcompat's ActionBar is abstract.
 */
public class ActionBar {

    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setTitle(int resId) {
        mActionBar.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public void setSubtitle(int resId) {
        mActionBar.setSubtitle(resId);
    }

    public void setIcon(int resId) {
        mActionBar.setIcon(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mActionBar.setHomeButtonEnabled(enabled);
    }
}
