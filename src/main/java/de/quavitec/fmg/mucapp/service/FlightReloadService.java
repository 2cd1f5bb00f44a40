/*
 * Reloads flight data in the background. onHandleIntent runs each intent on a worker thread and
 * chooses by action: reload one flight, reload all lists, or run a scheduled round of warnings,
 * lists and alarm rescheduling through the FlightProviderImpl singleton. A failure shows a toast,
 * posted through a Handler created on the main thread in onCreate. Whatever the outcome, the
 * finally block passes the intent back to WakefulBroadcastReceiver so any wake lock taken for it
 * is released.
 */
package de.quavitec.fmg.mucapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;

public class FlightReloadService extends IntentService {
	public final static String ACTION_RELOAD_SCHEDULED = "de.quavitec.fmg.mucapp.intent.action.flightReload.scheduled";
	public final static String ACTION_RELOAD_ALL = "de.quavitec.fmg.mucapp.intent.action.flightReload.all";
	public final static String ACTION_SINGLE_FLIGHT = "de.quavitec.fmg.mucapp.intent.action.flightReload.single";
	/**
	 * ACTION_SINGLE_FLIGHT needs this extra to hold a non-null String; without it the intent is
	 * logged and dropped.
	 */
	public final static String EXTRA_FLIGHT_ID = "flightId";

    private final static String TAG = FlightReloadService.class.getCanonicalName();

    /**
     * Created in onCreate, which runs on the main thread, so Runnables posted to it run there
     * rather than on the worker thread.
     */
    private Handler mHandler;

    /** 
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public FlightReloadService() {
        // This string only names the worker thread.
        super("MucService");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	mHandler = new Handler();
    }

	/** 
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Catching Throwable keeps an error from escaping the worker, and the finally block still
		// runs after each early return below.
		try {
			if(intent == null) {
				Log.w(TAG, "onHandleIntent got null-intent! Doing nothing...");
				return;
			}
			
			String action = intent.getAction();
			if(action == null) {
				Log.w(TAG, "action of intent is null! Doing nothing...");
				return;
			}
			
			if(ACTION_SINGLE_FLIGHT.equals(action)) {
				// reload a single flight
				Bundle extras = intent.getExtras();
				// containsKey alone would accept a key mapped to null, so the value itself is
				// checked as well.
				if(extras != null && extras.containsKey(EXTRA_FLIGHT_ID) && extras.getString(EXTRA_FLIGHT_ID) != null) {
					String flightId = extras.getString(EXTRA_FLIGHT_ID);
					Log.i(TAG, "Doing reload of flight="+flightId);
					FlightProvider provider = FlightProviderImpl.getInstance(this);
					boolean success = provider.reloadFlight(flightId);
					if(success == false) {
						showReloadFailed();
						Log.e(TAG, "Reload of flight="+flightId+" failed!");
					} else {
						Log.i(TAG, "Reload of flight="+flightId+" successfully done!");
					}
				} else {
					Log.e(TAG, "Reload single flight action requires extra to be set: EXTRA_FLIGHT_ID");
					return;
				}
			} else if(ACTION_RELOAD_ALL.equals(action)) {
				// reload all flight lists
				reloadFlightLists(true);
			} else if(ACTION_RELOAD_SCHEDULED.equals(action)) {
				// reload warnings and flight lists without forcing
				reloadWarnings();
				// The warning reload was only started above and runs in MucService on its own, so
				// this does not wait for it; false selects the non-forcing mode of doReload.
				reloadFlightLists(false);
				
				// reload alarm triggers
				FlightProviderImpl provider = FlightProviderImpl.getInstance(this);
				// Runs after the list reload has returned, whether or not that reload succeeded.
				provider.reschedule();
			} else {
				Log.w(TAG, "Unknown action: "+action+"! Doing nothing!");
				return;
			}
		} catch(Throwable t) {
			Log.e(TAG, "Caught exception at service!", t);
		} finally {
			// completeWakefulIntent returns true only when the intent carries a wake lock from
			// startWakefulService, so an intent started any other way passes through without a log
			// line.
			if (WakefulBroadcastReceiver.completeWakefulIntent(intent)) {
				Log.i(TAG, "Wakelock has been released");
			}
		}
	}

	
	private void reloadFlightLists(boolean full) {
		Log.i(TAG, "Reloading flight lists...");
		FlightProviderImpl provider = FlightProviderImpl.getInstance(this);
		// Signals failure by returning false rather than throwing; a failure shows the toast and
		// is logged but is not retried.
		boolean success = provider.doReload(full);
		if(success == false) {
			showReloadFailed();
			Log.e(TAG, "Reloading flight lists failed!");
		} else {
			Log.i(TAG, "Reloading flight lists successfully done!");
		}
	}

	private void reloadWarnings() {
		Intent intent = new Intent(this, MucService.class);
		intent.setAction("de.quavitec.fmg.mucapp.intent.action.warningReload");
		startService(intent);		
	}

    private void showReloadFailed() {
    	Runnable postToast = new Runnable(){
			@Override
			public void run() {
	        	Toast.makeText(FlightReloadService.this, R.string.flightslist_reloadFailed, Toast.LENGTH_LONG).show();
			}
    	};
    	// Posting hands the toast to the main thread, where mHandler was created; show() runs
    	// there later, after this method has returned.
    	mHandler.post(postToast);
    }
    
}
