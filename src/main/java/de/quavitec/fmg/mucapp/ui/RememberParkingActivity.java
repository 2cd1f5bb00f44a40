/*
 * Lets the user record where they parked: a zone, a level, a free-text notice and an optional
 * photo, all held in one ParkingSpot object from a shared provider. Spinner, text and focus
 * listeners write each change straight into that object, and onPause saves it. onResume reloads
 * the spot and displayDatas pushes its values back into the views. Ignore flags suppress the
 * selection callbacks that programmatic or initial spinner moves fire. Photos come from a camera
 * or picker chooser, are stored as a URI on the spot, and are decoded off the main thread by
 * BitmapWorkerTask, scaled to the measured image view width.
 */
package de.quavitec.fmg.mucapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.FilesHelper;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.ParkingSpot;
import de.quavitec.fmg.mucapp.provider.ParkingDataProvider;
import de.quavitec.fmg.mucapp.provider.ParkingDataProviderImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends MainActivity and builds its views in onCreateBeforeActionBar; the options menu toggles
 * the spot's MyMuc flag.
 */
public class RememberParkingActivity extends MainActivity {

	/**
	 * Request code sent with the photo chooser; onActivityResult treats any other code as
	 * unexpected and only logs it.
	 */
	private static final int REQUEST_PHOTO = 100;

	private ParkingDataProvider mParkingDataProvider;
	private ParkingSpot mParkingSpot;

	private String[] mParkzoneItems;
	private Spinner mParkzoneSpinner;
	private ArrayAdapter<String> mParkzoneAdapter;
	/**
	 * Starts true so the first selection callback after setAdapter does not overwrite the stored
	 * zone; displayDatas sets it again whenever it moves the spinner to another position.
	 */
	private boolean mParkzoneIgnore = true;

	private String[] mLevelRowItems;
	private Spinner mLevelRowSpinner;
	private ArrayAdapter<String> mLevelRowAdapter;
	private boolean mLevelIgnore = true;

	private EditText mNoticeEditText;
	
	private Button mPhotoButton;
	private ImageView mParkingPhotoImageView;
	/**
	 * Stays -1 until onWindowFocusChanged reads a measured width, and loadBitmap does nothing
	 * while it is not positive, so no photo is decoded before layout.
	 */
	private int mImageWidth = -1;

	@Override
	public void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.remember_parking);

		// The spot returned here is changed in place by every listener below and persisted only
		// through saveParkingSpot.
		mParkingDataProvider = ParkingDataProviderImpl.getInstance(this);
		mParkingSpot = mParkingDataProvider.getParkingSpot();

		mParkzoneItems = mParkingDataProvider.getParkingZones();
		mParkzoneSpinner = (Spinner) findViewById(R.id.spinnerParkzone);
		mParkzoneAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mParkzoneItems);
		mParkzoneAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mParkzoneSpinner.setAdapter(mParkzoneAdapter);
		mParkzoneSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						String selectedZone = (String) mParkzoneSpinner
								.getSelectedItem();
						// Levels are reloaded on every zone callback, ignored ones included, so
						// the level list always matches the zone shown.
						replaceLevelData(selectedZone);

						if (mParkzoneIgnore) {
							/*
							 * Set ignore setting at launch of activity. This
							 * item selected listener must be here, cause of new
							 * Android initial calls of this listener at start.
							 */
							mParkzoneIgnore = false;
						} else {
							// Only a zone different from the stored one resets the level, so
							// reselecting the saved zone keeps the saved level.
							String curZone = mParkingSpot.getParkingZone();
							if (selectedZone == null) {
							    /*
							     * no general behavior needed. Intent values will be given
							     * to save, if no other values are set
							     */
							} else if (!selectedZone.equals(curZone)) {
								/*
								 * load new level items ...
								 */
								mLevelRowItems = mParkingDataProvider.getLevelsForParkingZone(selectedZone);

								/*
								 * clear and fill adapter ...
								 */
								mLevelRowAdapter.clear();
								for (String lvlItem : mLevelRowItems) {
									mLevelRowAdapter.add(lvlItem);
								}

								/*
								 * handle zone change, set changed parking zone
								 * to reset level. (so reloading data after
								 * pause, don't override zone change)
								 */
								mParkingSpot.setParkingZone(selectedZone);
								// Moving to the first level fires the level listener, which stores
								// that level unless its ignore flag is still set.
								mLevelRowSpinner.setSelection(0);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mLevelRowSpinner = (Spinner) findViewById(R.id.spinnerLevelRow);
		// Right after setAdapter the zone spinner selects its first item, so the initial level
		// list belongs to that zone.
		mLevelRowItems = mParkingDataProvider.getLevelsForParkingZone((String) mParkzoneSpinner.getSelectedItem());
		// The levels are copied into an ArrayList because clear and add on an ArrayAdapter throw
		// when it wraps the fixed-size list from Arrays.asList; the zone adapter can wrap its
		// array directly because it is never changed.
		mLevelRowAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new ArrayList<String>(
						Arrays.asList(mLevelRowItems)));
		mLevelRowAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLevelRowSpinner.setAdapter(mLevelRowAdapter);
		mLevelRowSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						if (mLevelIgnore) {
							/*
							 * Set ignore setting at launch of activity. This
							 * item selected listener must be here, cause of new
							 * Android initial calls of this listener at start.
							 */
							mLevelIgnore = false;
						} else {
							String level = (String) mLevelRowSpinner
									.getSelectedItem();
							mParkingSpot.setLevel(level);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mNoticeEditText = (EditText) findViewById(R.id.noticeEditText);
		mNoticeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is written to the spot at once, so a pause before focus is lost still
				// saves the current text.
				String text = mNoticeEditText.getText().toString();
				mParkingSpot.setNotice(text);
			}
		});
		mNoticeEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							String text = mNoticeEditText.getText().toString();
							mParkingSpot.setNotice(text);
						}
					}
				});
		
        /*
         * photo
         */
        mPhotoButton = (Button) findViewById(R.id.photoButton);
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    /*
                     * build camera intent
                     */
                    Intent cameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE
                    );
                    // The camera writes the full image to this temp file, and onActivityResult
                    // later reads it from the same path.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FilesHelper.getFullImageTempFile(RememberParkingActivity.this)));

                    /*
                     * build gallery picker intent
                     */
                    Intent galleryIntent;
                    // Before KitKat the generic content picker is used; from KitKat the storage
                    // access framework opens openable documents.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        /**
                         * Old android ...
                         */
                        galleryIntent = new Intent();
                        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                    } else {
                        /**
                         * New android with storage access framework
                         */
                        galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    }
                    galleryIntent.setType("image/*");

                    /*
                     * build chooser
                     */
                    Intent chooserIntent = Intent.createChooser(galleryIntent, getText(R.string.parking_photo_source));
                    // The camera intent is offered as an extra entry next to the picker apps in
                    // the same chooser.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});

                    /*
                     * start activity for result and wait on result in onActivityResult...
                     */
                    startActivityForResult(chooserIntent, REQUEST_PHOTO);
                } catch (Exception ex) {
                    // Any failure while building or starting the intents is logged and reported by
                    // a toast instead of ending the activity.
                    Log.e(RememberParkingActivity.class.getCanonicalName(), "Taking/Picking photo failed!", ex);
                    Toast.makeText(RememberParkingActivity.this, R.string.parking_photo_failed, Toast.LENGTH_LONG).show();
                }
            }
        });

        mParkingPhotoImageView = (ImageView) findViewById(R.id.parkingImage);
        mParkingPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParkingSpot == null) {
                    return;
                }
                // Opens the stored photo in an external viewer; a missing viewer or unreadable URI
                // is only logged.
                Uri uri = mParkingSpot.getParkingPhoto();
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(RememberParkingActivity.class.getCanonicalName(), "Could not open picture in gallery: " + uri, ex);
                    }
                }
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mymuc_item, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem addItem = menu.findItem(R.id.action_myMucAdd);
		MenuItem subItem = menu.findItem(R.id.action_myMucMinus);
		
		boolean showMyMuc = showMyMuc();
		boolean isAddedMyMuc = isAddedToMyMuc();
		
		// Three states: spot added shows only remove, spot present but not added shows only add,
		// and no spot hides both.
		if (showMyMuc && isAddedMyMuc) {
			addItem.setVisible(false);
			addItem.setEnabled(false);
			subItem.setVisible(true);
			subItem.setEnabled(true);
		} else if (showMyMuc && !isAddedMyMuc) {
			addItem.setVisible(true);
			addItem.setEnabled(true);
			subItem.setVisible(false);
			subItem.setEnabled(false);
		} else {
			addItem.setVisible(false);
			addItem.setEnabled(false);
			subItem.setVisible(false);
			subItem.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_myMucAdd:
			addToMyMuc();
			return true;
		case R.id.action_myMucMinus:
			removeFromMyMuc();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private boolean showMyMuc() {
		return mParkingSpot != null;
	}
	
	private boolean isAddedToMyMuc() {
		return mParkingSpot == null ? false : mParkingSpot.isAddedMyMuc();
	}
	
	private void addToMyMuc() {
		if (mParkingSpot != null) {
			mParkingSpot.setAddedMyMuc(true);
			mParkingDataProvider.saveParkingSpot();
			Toast.makeText(this, R.string.my_muc_changeState_added, Toast.LENGTH_SHORT).show();
			
			// Invalidating the menu reruns onPrepareOptionsMenu, which swaps the add and remove
			// items for the new flag.
			myMucStateChanged();
		}
	}

	private void removeFromMyMuc() {
		if (mParkingSpot != null) {
			mParkingSpot.setAddedMyMuc(false);
			mParkingDataProvider.saveParkingSpot();
			Toast.makeText(this, R.string.my_muc_changeState_removed, Toast.LENGTH_SHORT).show();
			
			myMucStateChanged();
		}
	}
	
	private void myMucStateChanged() {
		supportInvalidateOptionsMenu();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == REQUEST_PHOTO) {
                if (resultCode == Activity.RESULT_OK) {
                    // The temp file is renamed to a fresh name in every OK result, and its URI
                    // becomes the default photo URI.
                    File file = FilesHelper.getFullImageTempFile(this);
                    String newFileName = FilesHelper.getFileName();
                    FilesHelper.renameFile(this, file, newFileName);
                    file = FilesHelper.getFileByName(this, newFileName);
                    Uri uri = FilesHelper.getFileURI(file);
                    // When the result carries a data URI, as a picker returns, it replaces the
                    // renamed file's URI.
                    if (data != null && data.getData() != null) {
                        uri = data.getData();
                    }
                    Log.d(RememberParkingActivity.class.getCanonicalName(), "Result picture URI: " + uri);
                    mParkingSpot.setParkingPhoto(uri);
                    mParkingDataProvider.saveParkingSpot();
                } else {
                    Toast.makeText(this, R.string.parking_photo_aborted, Toast.LENGTH_LONG).show();
                }
                /*
                 * reload all data, so parking photo will be loaded
                 */
                displayDatas();
            } else {
                Log.w(RememberParkingActivity.class.getCanonicalName(), "Unexpected request code for onAcitivityResult: " + requestCode);
            }
        } catch (Exception ex) {
            Log.e(RememberParkingActivity.class.getCanonicalName(), "Exception at capture/pick picture onResult", ex);
            Toast.makeText(this, R.string.parking_photo_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
	protected void onResume() {
		super.onResume();

		/*
		 * reload data from provider
		 */
		mParkingSpot = mParkingDataProvider.getParkingSpot();

		// Pushes notice, zone, level and photo into the views; the photo only loads once a view
		// width is known.
		displayDatas();
	}

	@Override
	protected void onPause() {
		if (mParkingSpot != null) {
			// A spot never touched by the user would keep null zone and level, so the values
			// visible in the spinners are copied into it before saving.
			if (mParkingSpot.getParkingZone() == null && mParkzoneSpinner != null) {
				String curZone = (String) mParkzoneSpinner.getSelectedItem();
				if (curZone != null) {
                    mParkingSpot.setParkingZone(curZone);
                }
			}
			if (mParkingSpot.getLevel() == null && mLevelRowSpinner != null) {
				String curLevel = (String) mLevelRowSpinner.getSelectedItem();
				if (curLevel != null) {
                    mParkingSpot.setLevel(curLevel);
                }
			}
		}
		mParkingDataProvider.saveParkingSpot();
		super.onPause();
	}

	/**
	 * Replaces the contents of the shared level adapter in place, so the level spinner keeps the
	 * same adapter object.
	 */
	private void replaceLevelData(String zone) {
		mLevelRowItems = mParkingDataProvider.getLevelsForParkingZone(zone);
		mLevelRowAdapter.clear();
		for (String lvlItem : mLevelRowItems) {
			mLevelRowAdapter.add(lvlItem);
		}
	}

	private void displayDatas() {
		// mParkingSpot is read without a null check here, so every caller must have loaded a spot
		// first.
		String notice = mParkingSpot.getNotice();
		mNoticeEditText.setText(notice != null ? notice : "");

		String zone = mParkingSpot.getParkingZone();
		if (zone != null) {
			for (int i = 0; i < mParkzoneItems.length; i++) {
				String pz = mParkzoneItems[i];
				if (zone.equals(pz)) {
					// a moved spinner calls back, that call is ignored
					mParkzoneIgnore |= mParkzoneSpinner.getSelectedItemPosition() != i;
					mParkzoneSpinner.setSelection(i);
					break;
				}
			}
			// The level list is rebuilt for the stored zone before the level search below, which
			// looks through mLevelRowItems.
			replaceLevelData(zone);
		}
		String level = mParkingSpot.getLevel();
		if (level != null) {
			for (int i = 0; i < mLevelRowItems.length; i++) {
				String lr = mLevelRowItems[i];
				if (level.equals(lr)) {
					// Same guard as for the zone: the flag is raised only when the position really
					// changes, because only then does the spinner call back.
					mLevelIgnore |= mLevelRowSpinner.getSelectedItemPosition() != i;
					mLevelRowSpinner.setSelection(i);
					break;
				}
			}
		}

        loadBitmap(mParkingSpot.getParkingPhoto());
	}

	/**
	 * After deleting, the provider is asked again for the spot and the views are refreshed from
	 * whatever it returns.
	 */
	public void delete() {
		mParkingDataProvider.deleteParkingSpot();
		mParkingSpot = mParkingDataProvider.getParkingSpot();
		displayDatas();
	}

	/** Click handler of the delete button (android:onClick in remember_parking). */
	public void delete(View view) {
		delete();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			int imageWidth = mParkingPhotoImageView.getWidth();
			// The photo is reloaded only when the measured width changes, for example on first
			// focus after layout, when it goes from -1 to the real width.
			if (imageWidth != mImageWidth) {
				mImageWidth = imageWidth;
				loadBitmap(mParkingSpot.getParkingPhoto());
			}
		}
	}

	private void loadBitmap(Uri pictureUri) {
		// Clears the view first, so an old photo does not stay visible while the new one loads or
		// when there is none.
		mParkingPhotoImageView.setImageResource(android.R.color.transparent);
		if (pictureUri != null && mImageWidth > 0) {
			Log.d(RememberParkingActivity.class.getCanonicalName(), "Picture URI to load: " + pictureUri);
			BitmapWorkerTask task = new BitmapWorkerTask(mParkingPhotoImageView, pictureUri, mImageWidth);
			task.execute();
		}
	}


	/**
	 * An inner class, so it reaches the activity's content resolver; the image view is held weakly
	 * and the decoded bitmap is kept in a field that onPostExecute reads.
	 */
	private class BitmapWorkerTask  extends AsyncTask<Void, Void, Throwable> {
		private final WeakReference<ImageView> imageViewReference;
		private Bitmap bitmap;
		private final Uri pictureUri;
		private final int width;

		public BitmapWorkerTask(ImageView imageView, Uri pictureUri, int width) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.pictureUri = pictureUri;
			this.width = width;
		}

		@Override
		protected Throwable doInBackground(Void... params) {
			// Failures come back as the result instead of being thrown, so onPostExecute decides
			// what to show.
			return getBitmap();
		}

		@Override
		protected void onPostExecute(Throwable result) {
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if(imageView != null) {
					if (result == null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						// Only a missing file produces a toast; other failures leave the view
						// empty and were logged in getBitmap.
						if (result != null && FileNotFoundException.class.isAssignableFrom(result.getClass())) {
							Toast.makeText(imageView.getContext(), R.string.parking_photo_notfound, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}

		private Throwable getBitmap() {
			try {
				int desiredWidth = this.width;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the image size into options, without allocating pixels.
				options.inJustDecodeBounds = true;
				InputStream boundsIn = getContentResolver().openInputStream(pictureUri);
				BitmapFactory.decodeStream(boundsIn, null, options);
				boundsIn.close();
				Matrix matrix;
				try {
					int orientation = 0;
					// The orientation column is looked up through the same URI; any exception
					// here, such as a null cursor, only means no rotation.
					Cursor c = getContentResolver().query(pictureUri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
					try {
						// Not exactly one row ends the whole decode with an error result, so no
						// photo is shown.
						if (c.getCount() != 1) {
							return new RuntimeException("Could not find database data to picture");
						}
						c.moveToFirst();
						orientation = c.getInt(0);
					} finally {
						c.close();
					}
					if (orientation != 0) {
						matrix = new Matrix();
						matrix.postRotate(orientation);
					} else {
						matrix = null;
					}
				} catch (Exception ex) {
					Log.w(BitmapWorkerTask.class.getCanonicalName(), "Cannot get orientation data. Perhabs not loaded from gallery!", ex);
					matrix = null;
				}
				int scale = 1;
				if (options.outWidth > desiredWidth) {
					// Picks the power of two nearest to the size ratio: outWidth 4000 and
					// desiredWidth 1000 give log(0.25)/log(0.5) = 2, so scale 4.
					scale = (int) Math.pow(2, (int) Math.round(Math.log(desiredWidth / (double)options.outWidth) / Math.log(0.5)));
				}
				Log.d(BitmapWorkerTask.class.getCanonicalName(), "Scale factor: " + scale);

				/*
				 * decode 2 stages finer
				 */
				scale = scale - 2;

				options = new BitmapFactory.Options();
				// Two was subtracted from the scale above, so the traced 4 becomes 2 and the 4000
				// wide image decodes 2000 wide; BitmapFactory treats a sample size of 1 or less as
				// no subsampling.
				options.inSampleSize = scale;
				InputStream pictureIn = getContentResolver().openInputStream(pictureUri);
				Bitmap workBitmap = BitmapFactory.decodeStream(pictureIn, null, options);
				pictureIn.close();

				if (matrix != null) {
					// Rotation builds a new bitmap, so the unrotated one is recycled to free its
					// memory.
					this.bitmap = Bitmap.createBitmap(workBitmap, 0, 0, workBitmap.getWidth(), workBitmap.getHeight(), matrix, true);
					workBitmap.recycle();
				} else {
					this.bitmap = workBitmap;
				}
				return null;
			} catch (FileNotFoundException ex) {
				// Returned instead of logged, so onPostExecute can show the photo not found toast.
				return ex;
			} catch (Throwable t) {
				Log.e(BitmapWorkerTask.class.getCanonicalName(), "Could not load/resize image!", t);
				return t;
			}
		}
	}
}
