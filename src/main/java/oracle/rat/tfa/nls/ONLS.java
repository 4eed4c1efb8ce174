/*
 * Looks up localized message templates, fills their placeholders with MessageFormat, passes the
 * result through the configured charset, and then prints it to standard out, writes it to a
 * PrintWriter, or returns it. A constructor must run first: it sets locale, language, country and
 * encoding, obtains the shared Bundles registry and resolves the Charset. Every print, write and
 * getMsg call then fetches the ResourceBundle from Bundles using the locale string as the key. The
 * date helpers format with the Locale built in the constructor.
 */
package oracle.rat.tfa.nls;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ONLS {

	String language;
	String locale;
	String encoding;
	String country;
	Bundles bundles;
	Charset cset;
	Locale loc;

	public ONLS() throws IOException {
		this.locale = "en-US";
		this.language = "en";
		this.encoding = "UTF-8";
		this.country = "US";

		// Built from language alone, so country "US" plays no part in date formatting or
		// MessageFormat here.
		this.loc = new Locale(language);
		/*
		 * One Bundles instance (singleton) stores all our ResourceBundle
		 * objects
		 */
		bundles = Bundles.getInstance();

		// This constructor registers no bundle, so later lookups under "en-US" depend on a bundle
		// already held by the Bundles registry.
		if (null == bundles) {
			throw new IOException("Bundles list is empty");
		}

		try {
			// Charset.forName throws only unchecked exceptions; these catch blocks rethrow them
			// unchanged, so a bad encoding name aborts construction.
			cset = Charset.forName(encoding);
		} catch (IllegalCharsetNameException ex1) {
			throw ex1;
		} catch (UnsupportedCharsetException ex2) {
			throw ex2;
		}
	}

	public ONLS(String locale, String language, String encoding, String country) {

		this.locale = locale;
		this.language = language;
		this.encoding = encoding;
		this.country = country;

		this.loc = new Locale(language, country);
		// Example: language "fr" and country "FR" give the base name
		// "oracle.rat.tfa.i18n.I18nTfa_fr_FR".
		String bundle = "oracle.rat.tfa.i18n.I18nTfa_" + language + "_" + country;

		/*
		 * One Bundles instance stores all our ResourceBundle objects
		 */
		try {
			bundles = Bundles.getInstance(language, country);
			// Registers the bundle under the locale string, which is the key every print, write
			// and getMsg uses. A missing bundle raises MissingResourceException.
			bundles.addBundle(locale, ResourceBundle.getBundle(bundle, loc));
		} catch (NullPointerException e1) {
			throw e1;
		} catch (MissingResourceException e2) {
			throw e2;
		}

		try {
			cset = Charset.forName(encoding);
		} catch (IllegalCharsetNameException ex1) {
			throw ex1;
		} catch (UnsupportedCharsetException ex2) {
			throw ex2;
		}
	}

	public String getLanguage() {
		return this.language;
	}

	public String getLocale() {
		return this.locale;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public String getCountry() {
		return this.country;
	}

	void print(String msg, Object... objArray) throws IOException {

		ResourceBundle rb = null;
		try {
			rb = bundles.getBundle(this.locale);
		} catch (NullPointerException ex1) {
			throw ex1;
		} catch (MissingResourceException ex3) {
			throw ex3;
		}
		// An unknown key raises MissingResourceException from getString.
		String str = rb.getString(msg);
		// The argument array has a fixed size of 10. Slot 0 holds the raw template, so caller
		// arguments start at {1}. Example: print("k", "a", "b") gives [template, "a", "b", null,
		// ...], and {1} renders "a". More than 9 arguments make arraycopy throw
		// IndexOutOfBoundsException.
		Object[] ob = new Object[10];
		ob[0] = str;

		try {
			System.arraycopy(objArray, 0, ob, 1, objArray.length);
		} catch (IndexOutOfBoundsException ex1) {
			throw ex1;
		} catch (ArrayStoreException ex2) {
			throw ex2;
		} catch (NullPointerException ex3) {
			throw ex3;
		}

		// Now use Message Format to add the params receive
		MessageFormat form = new MessageFormat("");
		form.setLocale(this.loc);
		try {
			// A malformed template makes applyPattern throw IllegalArgumentException.
			form.applyPattern(str);
			str = form.format(ob);
		} catch (IllegalArgumentException ex1) {
			throw ex1;
		}
		// Now encode and print it
		ByteBuffer bbuf = cset.encode(str);
		// Encodes and then decodes with the same charset. Characters the charset cannot map come
		// back as the encoder's replacement. The length comes from limit, which is the encoded
		// byte count.
		String tmp = new String(bbuf.array(), bbuf.arrayOffset(), bbuf.limit(), this.encoding);

		System.out.print(tmp);
	}

	/*
	 * Print a string without parameters
	 */
	void print(String msg) throws IOException {

		ResourceBundle rb = null;
		try {
			rb = bundles.getBundle(this.locale);
		} catch (NullPointerException ex1) {
			throw ex1;
		} catch (MissingResourceException ex3) {
			throw ex3;
		}
		// The pattern is applied only as a check and str is never formatted. The raw template is
		// printed with its quotes and braces as written, but a malformed one still throws.
		String str = rb.getString(msg);

		MessageFormat form = null;
		try {
			form = new MessageFormat("");
		} catch (IllegalArgumentException ex1) {
			throw ex1;
		}
		form.setLocale(this.loc);
		try {
			form.applyPattern(str);
		} catch (IllegalArgumentException ex1) {
			throw ex1;
		}

		// now encode with the needed charset
		ByteBuffer bbuf = cset.encode(str);
		String tmp = new String(bbuf.array(), bbuf.arrayOffset(), bbuf.limit(), this.encoding);
		// now print the result according to our charset
		System.out.print(tmp);
	}

	void write(Writer wr, String msg, Object... objArray) throws IOException {

		// The writer must really be a PrintWriter; anything else raises ClassCastException.
		PrintWriter prw = (PrintWriter) wr;
		ResourceBundle rb = null;
		try {
			rb = bundles.getBundle(this.locale);
		} catch (NullPointerException ex1) {
			throw ex1;
		} catch (MissingResourceException ex3) {
			throw ex3;
		}
		String str = rb.getString(msg);

		Object[] ob = new Object[10];
		ob[0] = str;

		try {
			System.arraycopy(objArray, 0, ob, 1, objArray.length);
		} catch (IndexOutOfBoundsException ex1) {
			throw ex1;
		} catch (ArrayStoreException ex2) {
			throw ex2;
		} catch (NullPointerException ex3) {
			throw ex3;
		}

		// Now use Message Format to add the params receive
		MessageFormat form = new MessageFormat("");
		form.setLocale(this.loc);
		// Unlike print, there is no wrapper here, but an IllegalArgumentException for a bad
		// pattern propagates in the same way.
		form.applyPattern(str);
		str = form.format(ob);

		// Now encode and print in the file
		ByteBuffer bbuf = cset.encode(str);
		String tmp = new String(bbuf.array(), bbuf.arrayOffset(), bbuf.limit(), this.encoding);
		// Appends a line separator, whereas the no-argument write below does not.
		prw.println(tmp);
	}

	/* Printing a string with no parameters */
	void write(Writer wr, String msg) throws IOException {

		PrintWriter prw = (PrintWriter) wr;
		ResourceBundle rb = null;
		try {
			rb = bundles.getBundle(this.locale);
		} catch (NullPointerException ex1) {
			throw ex1;
		} catch (MissingResourceException ex3) {
			throw ex3;
		}
		String str = rb.getString(msg);

		MessageFormat form = new MessageFormat("");
		form.setLocale(this.loc);
		// Validates the template only; the unformatted text is what gets written.
		form.applyPattern(str);

		// Now encode and print in the file
		ByteBuffer bbuf = cset.encode(str);
		String tmp = new String(bbuf.array(), bbuf.arrayOffset(), bbuf.limit(), this.encoding);
		prw.write(tmp);
	}

	public LinkedList listCharacterSets() {
		LinkedList<String> lst = new LinkedList();

		return lst;
	}

	public String formatDate(Date dt, int style) {

		DateFormat df = null;
		// style is a DateFormat constant such as DateFormat.SHORT; an invalid value makes
		// getDateInstance throw IllegalArgumentException.
		df = DateFormat.getDateInstance(style, this.loc);
		String fdt = df.format(dt);

		return fdt;
	}

	public String formatDateTime(Date dt, int style, int stime) {
		DateFormat df = null;
		// style controls the date part and stime the time part, and both take DateFormat
		// constants.
		df = DateFormat.getDateTimeInstance(style, stime, this.loc);
		String fdt = df.format(dt);

		return fdt;
	}

	/**
	 * Same lookup, fill and charset steps as the varargs print, but returns the text instead of
	 * printing it.
	 */
	String getMsg(String msg, Object... objArray) throws IOException {

		ResourceBundle rb = null;
		try {
			rb = bundles.getBundle(this.locale);
		} catch (NullPointerException ex1) {
			throw ex1;
		} catch (MissingResourceException ex3) {
			throw ex3;
		}
		String str = rb.getString(msg);
		Object[] ob = new Object[10];
		ob[0] = str;

		try {
			System.arraycopy(objArray, 0, ob, 1, objArray.length);
		} catch (IndexOutOfBoundsException ex1) {
			throw ex1;
		} catch (ArrayStoreException ex2) {
			throw ex2;
		} catch (NullPointerException ex3) {
			throw ex3;
		}

		// Now use Message Format to add the params receive
		MessageFormat form = new MessageFormat("");
		form.setLocale(this.loc);
		try {
			form.applyPattern(str);
			str = form.format(ob);
		} catch (IllegalArgumentException ex1) {
			throw ex1;
		}
		// Now encode it
		ByteBuffer bbuf = cset.encode(str);
		String tmp = new String(bbuf.array(), bbuf.arrayOffset(), bbuf.limit(), this.encoding);

		return tmp;
	}
}
