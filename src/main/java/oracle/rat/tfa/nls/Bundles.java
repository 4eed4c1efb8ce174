package oracle.rat.tfa.nls;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Registry of the loaded message bundles, one registry per language and country, each holding
 * the bundles registered under their locale strings (e.g. "en-US").
 */
public class Bundles
{
	/** The language and country that ONLS uses by default. */
	private static final String DEFAULT_LANGUAGE = "en";
	private static final String DEFAULT_COUNTRY = "US";

	private static final Map<String, Bundles> instances = new HashMap<String, Bundles>();

	private final Map<String, ResourceBundle> bundles = new HashMap<String, ResourceBundle>();

	private Bundles()
	{
	}

	/**
	 * The registry of the default language and country, or null when no bundle of that
	 * language and country has been loaded yet.
	 */
	public static Bundles getInstance()
	{
		synchronized (instances)
		{
			return instances.get(key(DEFAULT_LANGUAGE, DEFAULT_COUNTRY));
		}
	}

	/**
	 * The registry of the language and country, created on first use.
	 */
	public static Bundles getInstance(String language, String country)
	{
		synchronized (instances)
		{
			String k = key(language, country);
			Bundles b = instances.get(k);
			if (b == null)
			{
				b = new Bundles();
				instances.put(k, b);
			}
			return b;
		}
	}

	public synchronized void addBundle(String locale, ResourceBundle bundle)
	{
		bundles.put(locale, bundle);
	}

	/**
	 * The bundle registered under the locale string; MissingResourceException when there is none.
	 */
	public synchronized ResourceBundle getBundle(String locale)
	{
		ResourceBundle rb = bundles.get(locale);
		if (rb == null)
		{
			throw new MissingResourceException("No message bundle loaded for locale " + locale,
				Bundles.class.getName(), String.valueOf(locale));
		}
		return rb;
	}

	private static String key(String language, String country)
	{
		return language + "_" + country;
	}
}
