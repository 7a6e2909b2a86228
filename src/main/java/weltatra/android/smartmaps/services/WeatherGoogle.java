/*
 * Declares the WeatherGoogle class, which has no fields or methods.
 */
package weltatra.android.smartmaps.services;

public class WeatherGoogle {
}
