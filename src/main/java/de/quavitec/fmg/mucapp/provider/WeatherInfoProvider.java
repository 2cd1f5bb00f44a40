package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.WeatherInfo;

import java.net.URL;
import java.util.List;

/**
 * Interface to grant access to weather information.
 */
public interface WeatherInfoProvider {
	
	/**
	 * Get the weather for Munich.
	 * @return The weather or null in case of an error
	 */
	WeatherInfo getMunichWeather();
	
	/**
	 * Returns Munich weather information from cache only. If it no recent data exist yet, null is returned.
	 * 
	 * Use this method for fast access to weather information without network delay (So use this method
	 * in the ui thread!). 
	 * 
	 * @return Returns Munich weather information or null (not yet loaded or error).
	 */
	WeatherInfo getCachedMunichWeather();
	
	/**
	 * Get weather for the current time at the defined airport.
	 * @return The weather list or null in case of an error
	 */
	List<WeatherInfo> getWeatherByIataCode(String iataCode);
	
	/**
	 * Get an URL to the icon that describes an weather condition by a given name.
	 * @return The URL of the weather icon
	 */
	URL getWeatherIconByName(String name);
}
