package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.WeatherInfo;
import de.quavitec.fmg.mucapp.provider.TimeCheck;
import de.quavitec.fmg.mucapp.provider.WeatherInfoProvider;
import de.quavitec.fmg.mucapp.provider.WeatherInfoProviderImpl;
import de.quavitec.fmg.mucapp.service.MucService;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.PictureLoaderAsyncTask;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A fragment that contains the implementation of the bottom bar. This implementation contains the time and weather of Munich.
 */
public class BottomBarFragment extends Fragment implements LoaderManager.LoaderCallbacks<WeatherInfo> {

    // Timezone modification receiver
    private TimeChangedReceiver mTimeReceiver;
    private IntentFilter mTimeFilter;

    // Defines the current date and time format for Munich
    private DateFormat mTimeFormat;

    // Defines access to the time range check
    private TimeCheck mTimeCheck;

    // Defines, when a new weather reload should be started and handles reload
    private long mWeatherReloadInterval;
    /**
     * Starting at 0 makes the first run after creation load the weather at once.
     */
    private long mLastWeatherReload = 0;
    private Handler mHandler;
    private Runnable mWeatherReloader = new Runnable() {
        @Override
        public void run() {

            // A load happens only once the interval has passed since the last one. Example: with
            // an interval of 600000 ms, a run 300000 ms after the last load skips it. With an
            // interval of 0, every run loads.
            if (mLastWeatherReload + mWeatherReloadInterval < System.currentTimeMillis()) {
                mLastWeatherReload = System.currentTimeMillis();

                showWeather();
            }

            // Reschedule as long no termination
            if (mWeatherReloadInterval > 0) {
                // An interval of 0 (the preference default) means one run per onResume and no
                // periodic reload.
                mHandler.postDelayed(this, mWeatherReloadInterval);
            }
        }
    };

    // Defines access to weather info provider
    private WeatherInfoProvider mWeatherProvider;

    // Layout elements representing global text fields of the view
    private TextView mMunichTime;
    private TextView mMunichDegree;

    // Weather icon
    private ImageView mWeatherIcon;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine timezone of Munich and set it for the current time format
        TimeZone timeZone = TimeZone.getTimeZone("Europe/Berlin");
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mTimeFormat.setTimeZone(timeZone);

        // Prepare mechanism for receiving timezone changes
        mTimeReceiver = new TimeChangedReceiver();
        // TIME_TICK fires each minute to refresh the clock. It is delivered only to receivers
        // registered at runtime, hence the registration in onResume.
        mTimeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        mTimeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        mTimeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        // Handler for weather reloading
        mHandler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        mWeatherProvider = WeatherInfoProviderImpl.getInstance(getActivity());
        SharedPreferences prefs = getActivity().getSharedPreferences("de.quavitec.fmg.mucapp.preferences",
                Context.MODE_PRIVATE);
        // Stored in seconds. 900 becomes 900000 ms; the long multiplication avoids int overflow.
        int reloadInterval = prefs.getInt("updateWeatherIntervall", 0);
        mWeatherReloadInterval = reloadInterval * 1000L;

        mTimeCheck = TimeCheck.getInstance(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottombar, null, false);

        // Get references to all text views
        mMunichTime = (TextView) view.findViewById(R.id.time);
        mMunichDegree = (TextView) view.findViewById(R.id.degree);
        mWeatherIcon = (ImageView) view.findViewById(R.id.weatherIcon);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show Munich time line
        showMunichTime();

        // Activate timezone modification receiver
        getActivity().registerReceiver(mTimeReceiver, mTimeFilter);

        // Show last cached weather data
        setWeather(mWeatherProvider.getCachedMunichWeather());

        // Start periodic reload of weather data
        mHandler.post(mWeatherReloader);
    }

    @Override
    public void onPause() {
        // Disable timezone modification receiver
        if (mTimeReceiver != null) {
            getActivity().unregisterReceiver(mTimeReceiver);
        }

        // Stops the reload chain while paused; onResume starts it again.
        mHandler.removeCallbacks(mWeatherReloader);

        super.onPause();
    }

    private void showWeather() {
        // Restarting drops a pending weather load, so only the newest result reaches setWeather.
        Loader<WeatherInfo> loader = getLoaderManager().restartLoader(1, null, this);
        loader.forceLoad();
    }

    /**
     * Shows the current Munich time, or a placeholder if Munich is out of valid time range.
     */
    private void showMunichTime() {
        Date currentDateTime = new Date();
        StringBuffer munichTimeStr = new StringBuffer(mTimeFormat.format(currentDateTime));
        munichTimeStr.append(" ").append(getText(R.string.time_suffix));
        mMunichTime.setText(munichTimeStr);
        // When TimeCheck reports out of range, "--" replaces the formatted time.
        if (mTimeCheck.isOutOfRange()) {
            mMunichTime.setText("--");
        } else {
            mMunichTime.setText(munichTimeStr);
        }
    }

    @Override
    public Loader<WeatherInfo> onCreateLoader(int id, Bundle args) {
        return new WeatherLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<WeatherInfo> loader, WeatherInfo weather) {
        setWeather(weather);
    }

    private void setWeather(WeatherInfo weather) {
        if (weather != null) {
            // Show min / max temperatures
            StringBuilder sb = new StringBuilder();
            // Example: min 3 and max 12 give "3 / 12 °C".
            sb.append(weather.getDegreeMin()).append(" / ").append(weather.getDegreeMax()).append(" °C");
            mMunichDegree.setText(sb.toString());

            // Show weather image
            URL iconURL = mWeatherProvider.getWeatherIconByName(weather.getIconName());
            // Without an icon URL the image is cleared; otherwise the icon is downloaded
            // asynchronously into the view.
            if (iconURL == null) {
                mWeatherIcon.setImageResource(android.R.color.transparent);
            } else {
                // Load and start weather icon download
                PictureLoaderAsyncTask picLoader = new PictureLoaderAsyncTask(getActivity(), iconURL, mWeatherIcon);
                picLoader.execute();
            }
        } else {
            // A null result clears both temperature and icon.
            mMunichDegree.setText("");
            mWeatherIcon.setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public void onLoaderReset(Loader<WeatherInfo> loader) {
        // nop
    }

    /**
     * Detects weather info asynchronously.
     */
    private static class WeatherLoader extends BetterAsyncTaskLoader<WeatherInfo> {
        /**
         * @param context
         *            the context
         * @param args
         *            the args
         */
        public WeatherLoader(Context context, Bundle args) {
            super(context);
        }

        @Override
        protected void releaseResources(WeatherInfo data) {
            // nop
        }

        /**
         * Loads the current Munich weather info
         */
        @Override
        public WeatherInfo loadInBackground() {
            WeatherInfoProvider weatherInfoProvider = WeatherInfoProviderImpl.getInstance(getContext());
            return weatherInfoProvider.getMunichWeather();
        }
    }

    /**
     * Reacts on modification of the current timeframe.
     */
    private class TimeChangedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.d(TimeChangedReceiver.class.getCanonicalName(), "Time receiver got action: " + action);

                if (mTimeFilter.matchAction(action)) {
                    showMunichTime();
                }

                // Let the service check the time range, unless only a TIME_TICK was received
                if (!Intent.ACTION_TIME_TICK.equals(action)) {
                    Intent updateIntent = new Intent(getActivity(), MucService.class);
                    updateIntent.setAction("de.quavitec.fmg.mucapp.intent.action.timeRangeCheck");
                    getActivity().startService(updateIntent);
                }
            }
        }
    }

}
