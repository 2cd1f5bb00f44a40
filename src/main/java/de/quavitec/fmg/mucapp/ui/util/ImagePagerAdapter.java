/*
 * A ViewPager adapter that makes one ImageView page per ImageItem and loads each bitmap in the
 * background from the item's URL. Clicks on clickable items go to an optional listener. setData
 * replaces the list and tells the pager to refresh. Each page's key object is the view itself, so
 * isViewFromObject matches by identity.
 */
package de.quavitec.fmg.mucapp.ui.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

public class ImagePagerAdapter<T extends ImageItem> extends PagerAdapter {

    public interface OnImageClickListener<U extends ImageItem> {
        public void onImageClick(U item);
    }

    private OnImageClickListener<T> mListener;
    private Context mContext;
    private List<? extends T> mData;
    
    public ImagePagerAdapter(Context context) {
        super();
        mContext = context;
        // Starts with an empty list so getCount returns 0 before setData is called.
        mData = Collections.emptyList();
    }

    public void setOnImageClickListener(OnImageClickListener<T> listener) {
    	mListener = listener;
    }
    
    private void onImageClick(T item) {
    	if (mListener != null) {
    		mListener.onImageClick(item);
    	}
    }
    
    /**
     * Stores the given list itself; a null list would make getCount throw.
     */
    public void setData(List<? extends T> data) {
    	mData = data;
    	notifyDataSetChanged();
    }

    public T getItemForPosition(int position) {
    	return mData.get(position);
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
		final T item = getItemForPosition(position);
	    
	    // A null item gets an empty description, no image load and no click handler, but still
	    // occupies a page.
	    CharSequence description = "";
	    if (item != null) {
	    	description = item.getDescription();
	    }
	    ImageView imageView = new FullWidthImageView(mContext);
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
	    imageView.setLayoutParams(layoutParams);
	    imageView.setAdjustViewBounds(true);
	    imageView.setScaleType(ImageView.ScaleType.FIT_START);
	    imageView.setContentDescription(description);
	    if (imageView != null && item != null) {
	        // Each page starts its own load; the task holds the view only weakly, so a page
	        // destroyed before the load finishes is simply not updated.
	        PictureLoaderAsyncTask pls = new PictureLoaderAsyncTask(mContext, item.getURL(), imageView);
	        pls.execute();
	    }

	    if (item != null && item.isClickable()) {
		    imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onImageClick(item);
				}
			});
	    }
        
        ((ViewPager) container).addView(imageView);
        // This view is the page's key object; destroyItem and isViewFromObject rely on that.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View)object);
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return View.class.isAssignableFrom(object.getClass())
            && view == (View)object;
    }

}
