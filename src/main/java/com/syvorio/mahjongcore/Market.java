/*
 * Each store constant carries a short abbreviation and two support flags, set by the constructor
 * and read back through getters. In the listed constants both flags are true for the first three
 * stores and false for the last two.
 */
package com.syvorio.mahjongcore;

/**
 * The stores the game is sold in, with what each one supports.
 */
public enum Market {

	GOOGLE("G", true, true),
	AMAZON("A", true, true),
	SAMSUNG("S", true, true),
	BARNES_NOBLE("BN", false, false),
	MOBIROO("M", false, false);

	private final String abbreviatedName;
	private final boolean facebookSupported;
	private final boolean adsSupported;

	Market(String abbreviatedName, boolean facebookSupported, boolean adsSupported) {
		this.abbreviatedName = abbreviatedName;
		this.facebookSupported = facebookSupported;
		this.adsSupported = adsSupported;
	}

	public boolean isFacebookSupported() {
		return facebookSupported;
	}

	public boolean isAdsSupported() {
		return adsSupported;
	}

	public String getAbbreviatedName() {
		return abbreviatedName;
	}
}
