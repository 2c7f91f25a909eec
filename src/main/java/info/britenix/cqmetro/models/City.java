/*
 * Holds one city's metro data: city, metro and card names in three language variants, a data file
 * name, a currency, local and server version strings, and four float rates. The three
 * context-taking getters choose a name variant from the current locale, store it in the matching
 * single-name field and return it. That field therefore holds whatever the last getter call chose,
 * so a value passed to its setter only lasts until that getter runs again.
 */
package info.britenix.cqmetro.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class City {
	private int miCityID;
	/**
	 * No setter exists for this field, so it stays null until getCityName runs.
	 */
	private String msCityName;
	/**
	 * Written by both setMetroName and getMetroName; the getter never reads it, only overwrites
	 * it.
	 */
	private String msMetroName;
	private String msFileName;
	private String msCurrency;
	/**
	 * Like msMetroName, it is overwritten by getCardName, so a value passed to setCardName is lost
	 * on the next call.
	 */
	private String msCardName;
	private String msCityNameChs;
	private String msCityNameZht;
	private String msCityNameEn;
	private String msMetroNameChs;
	private String msMetroNameZht;
	private String msMetroNameEn;
	private String msCardNameChs;
	private String msCardNameZht;
	private String msCardNameEn;
	/**
	 * Both versions are kept as opaque strings; nothing in this class compares them.
	 */
	private String msLocalVersion;
	private String msServerVersion;
	/**
	 * Rates are stored exactly as given, with no range check, and read as 0.0f until set.
	 */
	private float mfRateCard;
	private float mfRateStudent;
	private float mfRateConce;
	private float mfRateCardConce;

	public int getCityID() {
		return miCityID;
	}

	public void setCityID(int miCityID) {
		this.miCityID = miCityID;
	}

	/**
	 * Locale.equals needs an exact match: TRADITIONAL_CHINESE is zh_TW and ENGLISH is plain "en".
	 * So a device set to en_US or zh_HK gets neither of those branches and falls through to the
	 * simplified name.
	 */
	public String getCityName(Context context) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = config.locale;
		if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			msCityName = this.getCityNameZht();
		} else if (locale.equals(Locale.ENGLISH)) {
			msCityName = this.getCityNameEn();
		} else {
			// Every other locale, simplified Chinese included, gets the Chs variant; if that was
			// never set the result is null.
			msCityName = this.getCityNameChs();
		}
		return msCityName;
	}

	public String getCityNameChs() {
		return msCityNameChs;
	}

	public void setCityNameChs(String msCityNameChs) {
		this.msCityNameChs = msCityNameChs;
	}

	public String getCityNameEn() {
		return msCityNameEn;
	}

	public void setCityNameEn(String msCityNameEn) {
		this.msCityNameEn = msCityNameEn;
	}

	public String getCityNameZht() {
		return msCityNameZht;
	}

	public void setCityNameZht(String msCityNameZht) {
		this.msCityNameZht = msCityNameZht;
	}

	/**
	 * Same exact-locale rule as getCityName, using the three metro name variants.
	 */
	public String getMetroName(Context context) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = config.locale;
		if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			msMetroName = this.getMetroNameZht();
		} else if (locale.equals(Locale.ENGLISH)) {
			msMetroName = this.getMetroNameEn();
		} else {
			msMetroName = this.getMetroNameChs();
		}
		return msMetroName;
	}

	/**
	 * The stored value is discarded the next time getMetroName runs, because that getter picks a
	 * variant and overwrites this field.
	 */
	public void setMetroName(String msMetroName) {

		this.msMetroName = msMetroName;
	}

	public String getMetroNameChs() {
		return msMetroNameChs;
	}

	public void setMetroNameChs(String msMetroNameChs) {
		this.msMetroNameChs = msMetroNameChs;
	}

	public String getMetroNameEn() {
		return msMetroNameEn;
	}

	public void setMetroNameEn(String msMetroNameEn) {
		this.msMetroNameEn = msMetroNameEn;
	}

	public String getMetroNameZht() {
		return msMetroNameZht;
	}

	public void setMetroNameZht(String msMetroNameZht) {
		this.msMetroNameZht = msMetroNameZht;
	}

	public String getFileName() {
		return msFileName;
	}

	public void setFileName(String msFileName) {
		this.msFileName = msFileName;
	}

	public String getCurrency() {
		return msCurrency;
	}

	public void setCurrency(String msCurrency) {
		this.msCurrency = msCurrency;
	}

	/**
	 * Same exact-locale rule as getCityName; the chosen card name is also written back into
	 * msCardName.
	 */
	public String getCardName(Context context) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = config.locale;
		if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			msCardName = this.getCardNameZht();
		} else if (locale.equals(Locale.ENGLISH)) {
			msCardName = this.getCardNameEn();
		} else {
			msCardName = this.getCardNameChs();
		}
		return msCardName;
	}

	public void setCardName(String msCardName) {
		this.msCardName = msCardName;
	}

	public String getCardNameChs() {
		return msCardNameChs;
	}

	public void setCardNameChs(String msCardNameChs) {
		this.msCardNameChs = msCardNameChs;
	}

	public String getCardNameEn() {
		return msCardNameEn;
	}

	public void setCardNameEn(String msCardNameEn) {
		this.msCardNameEn = msCardNameEn;
	}

	public String getCardNameZht() {
		return msCardNameZht;
	}

	public void setCardNameZht(String msCardNameZht) {
		this.msCardNameZht = msCardNameZht;
	}

	public String getLocalVersion() {
		return msLocalVersion;
	}

	public void setLocalVersion(String localversion) {
		this.msLocalVersion = localversion;
	}

	public String getServerVersion() {
		return msServerVersion;
	}

	public void setServerVersion(String msServerVersion) {
		this.msServerVersion = msServerVersion;
	}

	public float getRateCard() {
		return mfRateCard;
	}

	public void setRateCard(float mfRateCard) {
		this.mfRateCard = mfRateCard;
	}

	public float getRateStudent() {
		return mfRateStudent;
	}

	public void setRateStudent(float mfRateStudent) {
		this.mfRateStudent = mfRateStudent;
	}

	public float getRateConce() {
		return mfRateConce;
	}

	public void setRateConce(float mfRateConce) {
		this.mfRateConce = mfRateConce;
	}

	public float getRateCardConce() {
		return mfRateCardConce;
	}

	public void setRateCardConce(float mfRateCardConce) {
		this.mfRateCardConce = mfRateCardConce;
	}

}
