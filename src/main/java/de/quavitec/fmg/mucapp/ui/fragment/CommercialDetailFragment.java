/*
 * Shows the details of one commercial object, which is loaded by id in the background through a
 * LoaderManager loader. setCommercialObject restarts the loader. onLoadFinished stores the result
 * in mCObject and, if the view exists, refreshes every detail view, the share intent and the
 * options menu. The mViewCreated flag connects the two paths: onViewCreated renders an object that
 * arrived before the view did, and onLoadFinished skips rendering while no view exists. Menu state
 * is never changed directly; supportInvalidateOptionsMenu makes the menu callbacks read mCObject
 * and the provider again.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.provider.CommercialProvider;
import de.quavitec.fmg.mucapp.provider.CommercialProviderImpl;
import de.quavitec.fmg.mucapp.provider.SharingTextProvider;
import de.quavitec.fmg.mucapp.provider.SharingTextProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.ContactView;
import de.quavitec.fmg.mucapp.ui.util.OpeningHoursView;
import de.quavitec.fmg.mucapp.ui.util.PictureLoaderAsyncTask;

/**
 * Shows the view to a commercial object.
 * 
 */
public class CommercialDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<CommercialObject> {

    /**
     * Null until the loader delivers, and null again if a load finds nothing; every menu and view
     * decision branches on this value.
     */
    private CommercialObject mCObject = null;
    /**
     * Assigned in onActivityCreated because it needs the activity; the "my muc" methods only
     * dereference it when mCObject is non-null.
     */
    private CommercialProvider mProvider;
    /**
     * True only between onViewCreated and onDestroyView, so onLoadFinished does not write into
     * views that are not attached.
     */
    private boolean mViewCreated = false;
    
    /**
     * Assigned only when a shareable object is present while the menu is built; setShareIntent
     * does nothing while it is null.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * The empty text and the content view are siblings in one FrameLayout;
     * showCommercialObjectDetails keeps exactly one of them visible.
     */
    private TextView mCOemptyText;
    private View mContentView;

    private ImageView mCOImage;
    private TextView mCOName;
    private TextView mCOdescription;
    private TextView mCOlocation;
    private TextView mCOlocationContent;
    private ContactView mContactView;
    private OpeningHoursView mOpeningHoursView;
    private TextView mCOServices;
    private TextView mCOServicesContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProvider = CommercialProviderImpl.getInstance(getActivity());
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mymuc_share_item, menu);
        MenuItem share = menu.findItem(R.id.action_share);
        // With no object loaded, the share item stays in the menu but gets no provider, so no
        // share intent is attached.
        if (mCObject != null) {
            // Only commercial objects with type gastronomie, shop or service have a share function
            if (mCObject.getCommercialType() == CommercialObject.CommercialType.GASTRONOMIE
                    || mCObject.getCommercialType() == CommercialObject.CommercialType.SERVICES
                    || mCObject.getCommercialType() == CommercialObject.CommercialType.SHOPPING) {
                // The provider is taken from the freshly inflated item before setShareIntent, so
                // the intent describes the current object.
                mShareActionProvider = (ShareActionProvider) share.getActionProvider();
                setShareIntent();
            } else {
                menu.removeItem(R.id.action_share);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem addMyMuc = menu.findItem(R.id.action_myMucAdd);
        MenuItem removeMyMuc = menu.findItem(R.id.action_myMucMinus);
        // Three outcomes: loaded and added shows only "remove", loaded and not added shows only
        // "add", and not loaded hides both items.
        boolean showMyMuc = showMyMuc();
        boolean addedToMyMuc = isAddedToMyMuc();
        if (showMyMuc && addedToMyMuc) {
            addMyMuc.setVisible(false);
            addMyMuc.setEnabled(false);
            removeMyMuc.setVisible(true);
            removeMyMuc.setEnabled(true);
        } else if (showMyMuc && !addedToMyMuc) {
            addMyMuc.setVisible(true);
            addMyMuc.setEnabled(true);
            removeMyMuc.setVisible(false);
            removeMyMuc.setEnabled(false);
        } else {
            addMyMuc.setVisible(false);
            addMyMuc.setEnabled(false);
            removeMyMuc.setVisible(false);
            removeMyMuc.setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both "my muc" items count as handled; any other item is passed to the superclass.
        boolean returnValue = true;
        switch (item.getItemId()) {
        case R.id.action_myMucAdd:
            addToMyMuc();
            break;
        case R.id.action_myMucMinus:
            removeFromMyMuc();
            break;
        default:
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
    
    /**
     * The my muc options are only shown when a commercial object is loaded.
     */
    private boolean showMyMuc() {
        return mCObject != null;
    }
    
    protected boolean isAddedToMyMuc() {
        // Reports false without an object, which also keeps the provider from being queried with
        // no id.
        return mCObject == null ? false : mProvider.isAddedMyMuc(mCObject.getId());
    }

    protected void addToMyMuc() {
        if (mCObject != null) {
            // changeMyMuc returns false on failure; the failure toast is long, the success toast
            // short.
            if (!mProvider.changeMyMuc(mCObject.getId(), true)) {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_failed, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_added,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
        // Runs even without an object, so the menu is always rebuilt from the provider's current
        // state.
        myMucStateChanged();
    }

    protected void removeFromMyMuc() {
        if (mCObject != null) {
            if (!mProvider.changeMyMuc(mCObject.getId(), false)) {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_failed, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_removed,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
        myMucStateChanged();
    }
    
    protected final void myMucStateChanged() {
        // getActivity is null while the fragment is detached, in which case there is no menu to
        // invalidate.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context ctx = getActivity();

        // attachToRoot is false because the content is added to the FrameLayout built below, not
        // to the container.
        mContentView =
                inflater.inflate(R.layout.fragment_commercial_details, container, false);

        // We can show the empty text view if no commercial object is found
        FrameLayout root = new FrameLayout(ctx);

        mCOemptyText = new TextView(ctx);
        mCOemptyText.setGravity(Gravity.CENTER);
        mCOemptyText.setText(R.string.commercial_empty);

        // The empty text is added first, so the content view lies above it; both fill the frame,
        // and visibility decides which one is seen.
        root.addView(mCOemptyText, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        root.addView(mContentView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // All detail views are looked up below the linearLayout child of the inflated layout.
        View layoutRoot = mContentView.findViewById(R.id.linearLayout);
        mCOImage = ((ImageView) layoutRoot.findViewById(R.id.commercialImageView));
        mCOName = ((TextView) layoutRoot.findViewById(R.id.name));
        // getTextSize returns pixels, so the size is set in COMPLEX_UNIT_PX; a 30 px name becomes
        // 32 px. Each onCreateView inflates a new view, so the increase does not accumulate.
        mCOName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCOName.getTextSize() + 2.0f);
        mCOdescription = ((TextView) layoutRoot.findViewById(R.id.description));
        mCOlocation = ((TextView) layoutRoot.findViewById(R.id.location));
        mCOlocationContent = ((TextView) layoutRoot.findViewById(R.id.locationContent));
        mCOServices = ((TextView) layoutRoot.findViewById(R.id.services));
        mCOServicesContent = ((TextView) layoutRoot.findViewById(R.id.servicesContent));
        
        View contactRoot = layoutRoot.findViewById(R.id.contactInclude);
        // The contact and opening-hours sections wrap their included layouts and must be
        // initialised here, before any object is shown.
        mContactView = new ContactView();
        mContactView.init(contactRoot);

        View openingHoursRoot = layoutRoot.findViewById(R.id.openingHoursInclude);
        mOpeningHoursView = new OpeningHoursView();
        mOpeningHoursView.init(openingHoursRoot);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set before rendering, so a later onLoadFinished also renders; an object
        // loaded earlier is shown right away.
        mViewCreated = true;
        showCommercialObjectDetails();
    }
    
    @Override
    public void onDestroyView() {
        // Cleared first so a load that finishes after this point leaves the released views
        // untouched.
        mViewCreated = false;
        super.onDestroyView();
    }

    /**
     * Show all values for the selected commercial object.
     */
    private void showCommercialObjectDetails() {
        // The share intent and menu are refreshed before the null check, so a cleared object also
        // resets them.
        setShareIntent();
        myMucStateChanged();

        if (mCObject != null) {
            // Set empty and detail view state
            mCOemptyText.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);

            // Picture
            if (mCObject.getPictureURL() != null) {
                mCOImage.setVisibility(View.VISIBLE);
                // The picture is fetched asynchronously and put into mCOImage; the view is made
                // visible first so it takes space in the layout.
                PictureLoaderAsyncTask picLoader = new PictureLoaderAsyncTask(getActivity(),
                        mCObject.getPictureURL(), mCOImage);
                picLoader.execute();
            } else {
                // if no picture there, than hide the image view
                mCOImage.setVisibility(View.GONE);
            }

            // Name field (if empty hide). This should never happen! But anyway...
            if (!TextUtils.isEmpty(mCObject.getName())) {
                mCOName.setVisibility(View.VISIBLE);
                mCOName.setText(mCObject.getName());
            } else {
                mCOName.setVisibility(View.GONE);
            }

            // Description field (if empty hide)
            if (!TextUtils.isEmpty(mCObject.getDescription())) {
                mCOdescription.setVisibility(View.VISIBLE);
                mCOdescription.setText(mCObject.getDescription());
            } else {
                mCOdescription.setVisibility(View.GONE);
            }

            // Location (if empty hide)
            if (TextUtils.isEmpty(mCObject.getLocation())
                    && TextUtils.isEmpty(mCObject.getLocationDetail())) {
                mCOlocation.setVisibility(View.GONE);
                mCOlocationContent.setVisibility(View.GONE);
            } else {
                mCOlocation.setVisibility(View.VISIBLE);
                mCOlocationContent.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mCObject.getLocationDetail())
                        && !TextUtils.isEmpty(mCObject.getLocation())) {
                    mCOlocationContent.setText(mCObject.getLocation()
                            + " / " + mCObject.getLocationDetail());
                } else if (TextUtils.isEmpty(mCObject.getLocation())) {
                    mCOlocationContent.setText(mCObject.getLocationDetail());
                } else {
                    mCOlocationContent.setText(mCObject.getLocation());
                }
            }

            // Opening Hours
            mOpeningHoursView.setOpeningHours(mCObject.getOpeningHours());
            
            // ContactView
            mContactView.setContactInfos(mCObject.getContactInfo());

            // Services (if empty hide)
            if (!TextUtils.isEmpty(mCObject.getServices())) {
                mCOServices.setVisibility(View.VISIBLE);
                mCOServicesContent.setVisibility(View.VISIBLE);
                mCOServicesContent.setText(mCObject.getServices());
            } else {
                mCOServices.setVisibility(View.GONE);
                mCOServicesContent.setVisibility(View.GONE);
            }
        } else { // Could not get the object back, so show empty text view
            // This is also the state after a load that returned null.
            mCOemptyText.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

    /**
     * See {@link CommercialObjectDetailLoader}. Sets the object id to load a commercial object and
     * creates a new loader.
     * 
     * @param cObjectId
     */
    public void setCommercialObject(String cObjectId) {
        Bundle args = new Bundle();
        // The id travels in the args bundle under the key the loader's constructor requires.
        args.putString(CommercialObjectDetailLoader.BUNDLE_COMMERCIALOBJECT_ID, cObjectId);
        // restartLoader with the fixed id 1 replaces any earlier load, so only the latest
        // requested id is delivered; forceLoad starts loading at once.
        Loader<CommercialObject> loader = getLoaderManager().restartLoader(1, args, this);
        loader.forceLoad();
    }

    @Override
    public Loader<CommercialObject> onCreateLoader(int id, Bundle args) {
        // The args are passed through unchanged; the constructor throws if the id key is missing.
        return new CommercialObjectDetailLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<CommercialObject> loader, CommercialObject data) {
        // A null result is stored too, so a failed load clears the previous object and switches to
        // the empty text.
        mCObject = data;

        if (mViewCreated) {
            showCommercialObjectDetails();
        }

        // The "no match" toast appears even when no view exists to show the empty text.
        if (data == null) {
            Toast.makeText(getActivity(), R.string.no_match, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onLoaderReset(Loader<CommercialObject> loader) {
        // nothing to do
    }
    
    private void setShareIntent() {
        // Nothing is set while no share item with a provider has been inflated for a shareable
        // object.
        if (mShareActionProvider != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
    
    private String getShareText() {
        // The empty string is returned when there is no object, the type is not one of the three
        // shared types, or the text provider throws.
        String str = "";
        try {
            if (mCObject != null) {
                SharingTextProvider provider = SharingTextProviderImpl.getInstance(getActivity());
                // Each commercial type maps to its own sharing template type.
                switch (mCObject.getCommercialType()) {
                case SERVICES:
                    str = provider.getFormatedString(SharingTextProvider.Type.SERVICE, mCObject);
                    break;
                case SHOPPING:
                    str = provider.getFormatedString(SharingTextProvider.Type.SHOP, mCObject);
                    break;
                case GASTRONOMIE:
                    str = provider.getFormatedString(SharingTextProvider.Type.GASTRONOMIE, mCObject);
                    break;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so sharing falls back to the empty text and the
            // menu is still built.
            Log.e(getTag(), "Could not get sharing text for CommercialObject!", e);
        }
        return str;
    }

    /**
     * Loads a {@link CommercialObject} for the object-ID for it is needed to show details.
     * 
     * 
     */
    private static class CommercialObjectDetailLoader extends
            BetterAsyncTaskLoader<CommercialObject> {

        /**
         * This key is shared by setCommercialObject, which writes it, and the constructor, which
         * reads it.
         */
        public static final String BUNDLE_COMMERCIALOBJECT_ID = "bundleCommercialObjectId";

        private final String id;

        public CommercialObjectDetailLoader(Context context, Bundle args) {
            super(context);
            // A bundle without the key is rejected; a key stored with a null value passes, and id
            // becomes null.
            if (args == null || !args.containsKey(BUNDLE_COMMERCIALOBJECT_ID)) {
                throw new IllegalArgumentException("Bundle must contain commercial object id!");
            }
            // The id is fixed for the loader's lifetime; a different object needs restartLoader
            // with new args.
            id = args.getString(BUNDLE_COMMERCIALOBJECT_ID);
        }

        @Override
        public CommercialObject loadInBackground() {
            // Runs on the loader's background thread and fetches the object again on every load,
            // with no caching in the loader.
            CommercialProvider prov =
                    CommercialProviderImpl.getInstance(getContext());
            return prov.getCommcercialObjectById(id);
        }

        @Override
        protected void releaseResources(CommercialObject data) {
        }

    }
}
