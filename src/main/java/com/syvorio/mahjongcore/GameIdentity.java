package com.syvorio.mahjongcore;

/**
 * The editions of the game. Each one belongs to a family (one of MAHJONG_GENIUS, MAHJONG_OLYMPICS,
 * SHISEN_SHO or MAHJONG_PRO), whose name is also the name of a game type, and carries its orientation,
 * the games it includes and its account ids.
 */
public enum GameIdentity {

	/**
	 * The columns are the family (null when the edition is a family itself), landscape, and the
	 * namespace from which the ids below are built.
	 */
	MAHJONG_GENIUS(null, true, "mahjonggenius", "MahjongGenius"),
	MAHJONG_OLYMPICS(null, true, "mahjongolympics", "MahjongOlympics"),
	SHISEN_SHO(null, true, "shisensho", "ShisenSho"),
	MAHJONG_PRO(null, true, "mahjongpro", "MahjongPro"),
	/**
	 * The pocket editions are portrait and take their family's game types.
	 */
	POCKET_GENIUS(MAHJONG_GENIUS, false, "pocketgenius", "PocketGenius"),
	POCKET_OLYMPICS(MAHJONG_OLYMPICS, false, "pocketolympics", "PocketOlympics"),
	POCKET_SHISEN(SHISEN_SHO, false, "pocketshisen", "PocketShisen"),
	POCKET_PRO(MAHJONG_PRO, false, "pocketpro", "PocketPro");

	private final GameIdentity family;
	private final boolean landscape;
	private final String fbNamespace;
	private final String fbPageName;

	GameIdentity(GameIdentity family, boolean landscape, String fbNamespace, String fbPageName) {
		this.family = family;
		this.landscape = landscape;
		this.fbNamespace = fbNamespace;
		this.fbPageName = fbPageName;
	}

	/**
	 * @return the family this edition belongs to; a family is its own family
	 */
	public GameIdentity getGameFamily() {
		return (family == null) ? this : family;
	}

	/**
	 * @return the name of the family, which is also the name of its game type
	 */
	public String getGameFamilyName() {
		return getGameFamily().name();
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * @return <code>true</code> for the editions that hold every game type
	 */
	public boolean isProGame() {
		return getGameFamily() == MAHJONG_PRO;
	}

	/**
	 * @return <code>true</code> if the edition offers the seasonal (Christmas) theme
	 */
	public boolean isThemed() {
		// That is every edition except SHISEN_SHO and POCKET_SHISEN.
		return includesMahjong();
	}

	public boolean includesMahjong() {
		return getGameFamily() != SHISEN_SHO;
	}

	public boolean includesShisenSho() {
		return getGameFamily() == SHISEN_SHO || isProGame();
	}

	/**
	 * @param gameType the name of a game type, in any case
	 * @return <code>true</code> if this edition plays that game type
	 */
	public boolean includesThisGame(String gameType) {
		// Pro editions accept any name, even one that is no game type.
		return isProGame() || getGameFamilyName().equalsIgnoreCase(gameType);
	}

	public String getFbNamespace() {
		return fbNamespace;
	}

	public String getFBIcon() {
		return "https://facebook.com/TaDahApps/" + fbNamespace + ".png";
	}

	public String getFBPageName() {
		return fbPageName;
	}

	public String getAmazonAppId() {
		// Each id is the namespace plus a suffix; for example, "pocketpro" gives
		// "pocketpro-amazon-app".
		return fbNamespace + "-amazon-app";
	}

	public String getGoogleBannerId() {
		return fbNamespace + "-banner";
	}

	public String getGoogleInterstitialId() {
		return fbNamespace + "-interstitial";
	}
}
