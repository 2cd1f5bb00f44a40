/*
 * Replacement for appcompat-v7's SearchView (no registry serves appcompat-v7 here).
 * It is the platform's SearchView; menus name it as their actionViewClass.
 */
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

    /** appcompat's listener: the platform's, under appcompat's name. */
    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }

    public SearchView(Context context) {
        super(context);
    }
}
