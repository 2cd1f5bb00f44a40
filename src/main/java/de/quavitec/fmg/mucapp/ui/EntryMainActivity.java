package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.quavitec.fmg.mucapp.service.MucService;
import de.quavitec.fmg.mucapp.service.SettingManager;

/**
 * Functional class that enables to invoke standard stuff for all
 * widget activities like running service intent to reload data, etc.
 */
public final class EntryMainActivity {

	/**
	 * This static member ensures that the reloading and initialization
	 * does not occur every time one Activity is created
	 */
	private static boolean alreadyDoneInSession = false;

	/**
	 * Make sure that util class cannot be instantiated
	 */
	private EntryMainActivity() {
		// Unable to do anything, no instantiation
	}

	/**
	 * Load the data, even when it was already done in this session
	 *
	 * @param context Application context
	 */
	public static void doEntryLoading(Context context) {
		// always start the services
		doEntryLoading(context, true);
	}

	/**
	 * Load the data and reload it according to needed
	 *
	 * @param context Application context
	 * @param forced Indicate that always invoked
	 */
	public static void doEntryLoading(Context context, boolean forced) {
		if (forced || !alreadyDoneInSession) {
			// set the state
			alreadyDoneInSession = true;

			// get data from settings
			SharedPreferences pref = context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences",
					Context.MODE_PRIVATE);
			SettingManager settingManager = SettingManager.getInstance(context);

			// get last used locale
			String lastLanguage = settingManager.getUsedLanguage();

			// start init service if data not loaded
			if (!lastLanguage.equals(pref.getString("dataInit", ""))) {
				Intent initIntent = new Intent(context, MucService.class);
				initIntent.setAction("de.quavitec.fmg.mucapp.intent.action.init.data");
				initIntent.putExtra("languageCode", lastLanguage);
				context.startService(initIntent);
			}
			// Start background service to reload
			else {
				Intent updateAllIntent = new Intent(context, MucService.class);
				updateAllIntent.setAction("de.quavitec.fmg.mucapp.intent.action.dataReload");
				context.startService(updateAllIntent);
			}

			// Enable the timeRangeCheck
			Intent timeIntent = new Intent(context, MucService.class);
			timeIntent.setAction("de.quavitec.fmg.mucapp.intent.action.timeRangeCheck");
			context.startService(timeIntent);

			// Restart and reevaluate timeout management
			Intent timeoutIntent = new Intent(context, MucService.class);
			timeoutIntent.setAction("de.quavitec.fmg.mucapp.intent.action.gcm.timeoutcheck");
			context.startService(timeoutIntent);
		}
	}
}
