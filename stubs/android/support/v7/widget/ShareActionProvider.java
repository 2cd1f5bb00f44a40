/*
 * Replacement for appcompat-v7's ShareActionProvider (no registry serves appcompat-v7 here).
 * It is the platform's ShareActionProvider; menus name it as their actionProviderClass.
 */
package android.support.v7.widget;

import android.content.Context;

public class ShareActionProvider extends android.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }
}
