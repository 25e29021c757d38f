/*
 * Answers yes-or-no questions about the running device by reading the platform's Build fields
 * afresh on every call, with nothing cached and no shared mutable state. Vendor checks trim the
 * manufacturer and compare it case-insensitively. Model checks are usually ANDed behind a vendor
 * check, and family checks OR model checks together. The feature predicates near the end, such as
 * needsLegacyPttHandling and isLimitedKeyDevice, combine these into device lists, and the last
 * group of methods only forward to those lists, so editing one list changes every predicate that
 * forwards to it.
 */
package com.milalia.eptt.android.common.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceChecks 
{
	// Samsung devices
	public static final boolean isSamsung()
	{
		// Trimming first lets a MANUFACTURER value padded with spaces still match, and
		// equalsIgnoreCase accepts any letter case of the vendor string.
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("samsung");
	}
	
	public static final boolean isSamsungN920V()
	{
		// The && short-circuits, so MODEL is only read once the vendor has matched; the same model
		// string from another manufacturer returns false.
		return isSamsung() && android.os.Build.MODEL.trim().equalsIgnoreCase("SM-N920V");
	}
	
	public static final boolean isSamsungT377Or378()
	{
	    return isSamsung() && (android.os.Build.MODEL.trim().equalsIgnoreCase("SM-T377V") ||
                android.os.Build.MODEL.trim().equalsIgnoreCase("SM-T378V"));
	}
	
	public static final boolean isCasioC811()
	{
		return android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("casio") &&
				android.os.Build.MODEL.trim().equalsIgnoreCase("C811 4G");
	}
	
	// Galmerio devices
	public static boolean isGalmerio()
	{
		return android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("galmerio");
	}

    public static final boolean isGalmerioC6522()
    {
        return isGalmerio() && android.os.Build.MODEL.trim().equalsIgnoreCase("C6522");
    }
    
    public static final boolean isGalmerioC6530()
    {
        return isGalmerio() && android.os.Build.MODEL.trim().equalsIgnoreCase("C6530");
    }
	
	public static final boolean isGalmerioE6782()
	{
		return isGalmerio() && android.os.Build.MODEL.trim().equalsIgnoreCase("E6782");
	}
	
	public static final boolean isGalmerioE6782Lollipop()
	{
	    // Looks for the text 5.1.1 anywhere in the untrimmed FINGERPRINT rather than comparing
	    // SDK_INT, so the result depends on how the build string is laid out.
	    return isGalmerioE6782() && android.os.Build.FINGERPRINT.contains("5.1.1");
	}
	
	public static final boolean isGalmerioE4710()
	{
		// Also true on an E4610. The prefix match accepts any model beginning "GALMERIO-E4710".
		return (isGalmerio() && android.os.Build.MODEL.trim().startsWith("GALMERIO-E4710")) || isGalmerioE4610();
	}
	
	public static final boolean isGalmerioE4610()
	{
		// This is a case-sensitive prefix test on the trimmed MODEL, so any model that begins with
		// E4610 counts, but a lower-case e4610 does not.
		return isGalmerio() && android.os.Build.MODEL.trim().startsWith("E4610");
	}
	
	public static final boolean isGalmerioE6790()
	{
		return isGalmerio() && android.os.Build.MODEL.trim().startsWith("GALMERIO-E6790");
	}
	
	public static final boolean isLge()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("lge");
	}
	
	// Sonim devices
	public static final boolean isSonim()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("sonimtech");
	}
	
	public static final boolean isSonimXp5700()
	{
		return (isSonim() && android.os.Build.MODEL.trim().equalsIgnoreCase("xp5700"));
	}
	
	/**
	 * Because this is private, outside code reaches it only through isSonimXp5Family,
	 * isSonimXp5800OrKwsa50k and isSonimRuggedPhone.
	 */
	private static final boolean isSonimXp5800()
	{
		return (isSonim() && android.os.Build.MODEL.trim().equalsIgnoreCase("xp5800"));
	}
	
	public static final boolean isSonimKwsa50k()
	{
		return (isSonim() && android.os.Build.MODEL.trim().equalsIgnoreCase("KWSA50K"));
	}
	
	public static final boolean isSonimXp5Family()
	{
		return isSonimXp5700() || isSonimXp5800() || isSonimKwsa50k();
	}
	
	public static final boolean isSonimXp5800OrKwsa50k()
	{
		return isSonimXp5800() || isSonimKwsa50k();
	}
	
	public static final boolean isSonimXp6700()
	{
		return (isSonim() && android.os.Build.MODEL.trim().equalsIgnoreCase("xp6700"));
	}
	
	public static final boolean isSonimXp7700()
	{
		return (isSonim() && android.os.Build.MODEL.trim().equalsIgnoreCase("xp7700"));
	}
	
	public static final boolean isSonimXp8800OrKwsa80k()
	{
		return isSonimXp8800() || isSonimKwsa80k();
	}
	
	public static final boolean isSonimXp8800()
	{
		return (isSonim() && android.os.Build.MODEL.trim().equalsIgnoreCase("xp8800"));
	}
	
	public static final boolean isSonimKwsa80k()
	{
		return (isSonim() && android.os.Build.MODEL.trim().equalsIgnoreCase("KWSA80K"));
	}
	
	public static final boolean isSonimRuggedPhone()
	{
		// Together the three checks cover five models; isSonimXp5700 and isSonimXp6700 fall
		// outside this set, so needsSpecialKeyHandling lists isSonimXp6700 on its own.
		return isSonimXp8800OrKwsa80k() || isSonimXp5800OrKwsa50k() || isSonimXp7700();
	}
	
	public static final boolean isSonimLegacyKitKat()
	{
		// Needs one of three model checks and an SDK level of 19 or lower; on API 20 or later this
		// returns false whatever the model.
		return (isSonimXp5700() || isSonimXp6700() || isSonimXp7700()) && (Build.VERSION.SDK_INT <= 19);
	}
	
	// Zebra devices
	public static final boolean isZebra()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		// Two manufacturer strings are accepted, and isMotorola also accepts the first one, so a
		// single device can make both isZebra and isMotorola true.
		return manufacturer.equalsIgnoreCase("Motorola Solutions") || 
		        manufacturer.equalsIgnoreCase("Zebra Technologies");
	}
	
	public static final boolean isZebraLegacyScanner()
	{
		// Unlike most checks here, MODEL is neither trimmed nor compared case-insensitively. Each
		// equals needs the exact model, while the two contains tests accept that text anywhere in
		// the string, so any MODEL containing TC55 passes.
		return isZebra() && (android.os.Build.MODEL.equals("MC40N0") || android.os.Build.MODEL.contains("MC67") || android.os.Build.MODEL.contains("TC55") ||
				              android.os.Build.MODEL.equals("TC700H") || android.os.Build.MODEL.equals("TC75") || android.os.Build.MODEL.equals("TC8000") || 
				              android.os.Build.MODEL.equals("WT6000") || android.os.Build.MODEL.equals("ET5X"));
	}
	
	@SuppressLint("DefaultLocale")
	public static final boolean isZebraMc40()
	{
		// contains is case-sensitive on the untrimmed MODEL, so any model with MC40 in it passes,
		// including MC40N0, which isZebraLegacyScanner also accepts.
		return isZebra() && android.os.Build.MODEL.contains("MC40");
	}
	
	// Bullitt devices
	public static final boolean isBullitt()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("BullittGroupLimited");
	}
	
	public static final boolean isCatPhone()
	{
		// Tests BRAND rather than MODEL, so every model that has this manufacturer and brand pair
		// counts.
		return isBullitt() && android.os.Build.BRAND.trim().equalsIgnoreCase("Cat");
	}
	
	// Motorola devices
	public static final boolean isMotorola()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("Motorola") || manufacturer.equalsIgnoreCase("Motorola Solutions");
	}

    public static final boolean isMotorolaNexus6()
    {
        return isMotorola() && android.os.Build.MODEL.trim().equalsIgnoreCase("Nexus 6");
    }
    
    public static final boolean isMotorolaLexL10()
    {
        // toUpperCase, using the default locale, runs before the prefix test, so the prefix
        // matches in any letter case and any suffix is allowed.
        return isMotorola() && android.os.Build.MODEL.trim().toUpperCase().startsWith("LEX L10");
    }
	
	// Panasonic devices
	public static final boolean isPanasonic()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("panasonic");
	}
	
	// Ruggear devices
	public static final boolean isRuggear()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		// The second accepted manufacturer string is the same text that isRuggearRg720 tests as
		// MODEL, so a device that reports it as its manufacturer counts as this vendor.
		return manufacturer.equalsIgnoreCase("ruggear") || manufacturer.equalsIgnoreCase("RG720");
	}
	
	public static final boolean isRuggearRg310()
	{
		return (isRuggear() && android.os.Build.MODEL.trim().equalsIgnoreCase("rg310"));
	}
	
	/**
	 * Private, and in this class it is called only from isNonStandardKeyDevice.
	 */
	private static final boolean isRuggearRg720()
    {
        return (isRuggear() && android.os.Build.MODEL.trim().equalsIgnoreCase("RG720"));
    }
	
	// Bittium devices
	public static final boolean isBittium()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("bittium");
	}
	
	// TomTom devices
	public static final boolean isTomTom()
	{
		String manufacturer = android.os.Build.MANUFACTURER.trim();
		return manufacturer.equalsIgnoreCase("tomtom");
	}
	
	// Alps devices
    public static final boolean isAlpsTelo()
    {
    	return android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && 
    			android.os.Build.MODEL.trim().equalsIgnoreCase("TELO_TE580");
    }
    
    public static final boolean isAlpsN50OrN58A()
    {
    	return isAlpsN50() || isAlpsN58A();
    }
    
    public static final boolean isAlpsN50()
    {
    	return android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && 
    			(android.os.Build.MODEL.trim().equalsIgnoreCase("N50A") || 
    			 android.os.Build.MODEL.trim().equalsIgnoreCase("N50"));
    }
    
    public static final boolean isAlpsN58A()
    {
    	return android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && 
    			android.os.Build.MODEL.trim().equalsIgnoreCase("N58A");
    }
    
    // Misc devices
    public static final boolean isUr7Row()
    {
    	// Checks MODEL only, with no manufacturer test, so a device from any vendor with this
    	// model name matches.
    	return android.os.Build.MODEL.trim().equalsIgnoreCase("ur7_row");
    }
	
	public static final boolean isBluebirdRp350()
	{
		return android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("bluebird") && android.os.Build.MODEL.trim().equalsIgnoreCase("rp350");
	}
	
	public static final boolean isVPhotoT320OrTm7()
	{
		// Two separate manufacturer-and-model pairs, and either one is enough; in the second pair
		// both fields must equal the same text.
		return (android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("V.Photo") && android.os.Build.MODEL.trim().equalsIgnoreCase("T320")) ||
		       (android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("TM-7") && android.os.Build.MODEL.trim().equalsIgnoreCase("TM-7"));
	}
	
	public static final boolean isUnknownPnc370()
	{
		// The manufacturer has to be reported literally as unknown, so the model string alone
		// carries the identification.
		return (android.os.Build.MANUFACTURER.trim().equalsIgnoreCase("unknown") && android.os.Build.MODEL.trim().equalsIgnoreCase("PNC 370"));
	}
	
	// OS-level checks
	public static final boolean isAndroidMarshmallowOrEarlier()
	{
	    // VERSION_CODES.M is API level 23, so this is true on 23 and every lower level and false
	    // from 24 on.
	    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
	}
	
	public static final boolean hasCamera(Context context)
	{
        // Either the rear camera feature or the front camera feature is enough; context must be
        // non-null because its package manager is read directly.
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}
	
	public static final boolean needsLegacyPttHandling() {
	    // Any device that passes isSonim qualifies, not only the models named elsewhere;
	    // isPowerOnStartDevice returns exactly this result.
	    return isSonim()
                || isGalmerioE4710()
                || isRuggearRg310()
                || isAlpsTelo()
                || isUr7Row()
                || isAlpsN50OrN58A()
                || isGalmerioE4610();
    }

    public static final boolean needsSpecialKeyHandling() {
        // Unlike needsLegacyPttHandling, this picks isSonim models one by one. A device matched
        // only by isSonimXp5700 therefore returns false here but true there. closesSearchOnBack
        // returns exactly this result.
        return isSonimRuggedPhone()
                || isSonimXp6700()
                || isGalmerioE4710()
                || isRuggearRg310()
                || isAlpsTelo()
                || isUr7Row()
                || isGalmerioE4610()
                || isUnknownPnc370();
    }

    public static final boolean isLimitedKeyDevice() {
        // Uses the same isSonim models as isSonimRuggedPhone; isFixedPortraitDevice returns
        // exactly this result.
        return isSonimRuggedPhone()
                || isGalmerioE4710()
                || isGalmerioE4610()
                || isUnknownPnc370();
    }

    public static final boolean isRestrictedPttDevice() {
        // Includes isAlpsN58A but not isAlpsN50, whereas isNonStandardKeyDevice takes isAlpsN50
        // and not isAlpsN58A.
        return isSonimXp6700()
                || isRuggearRg310()
                || isAlpsTelo()
                || isUr7Row()
                || isAlpsN58A();
    }

    public static final boolean isNonStandardKeyDevice() {
        // Every device passing isSonim counts except one matched by isSonimXp5700, including
        // models that no method here names.
        return (isSonim() && !isSonimXp5700())
                || isAlpsTelo()
                || isUr7Row()
                || isAlpsN50()
                || isRuggearRg310()
                || isRuggearRg720();
    }

    /**
     * Checks if this is a Bluebird RP350.
     *
     * @return true if device is a Bluebird RP350
     */
    public static final boolean isBluebird() {
        return isBluebirdRp350();
    }

    /**
     * Checks if this device is an XP8800.
     *
     * @return true if XP8800 is detected
     */
    public static final boolean isXp8800Device() {
        return isSonimXp8800();
    }

    /**
     * Checks if this device is a Galmerio_E4610 or an alps_N50
     *
     * @return true if this is a Galmerio E4610 or an alps_N50
     */
    public static final boolean isGalmerioE4610OrN50(){
        // isGalmerioE4610 is a prefix test, while isAlpsN50 accepts either of two exact models;
        // isPortraitOnlyDevice returns exactly this result.
        return isGalmerioE4610() || isAlpsN50();
    }

    /**
     * Speaker and earpiece are switched by the Bluebird select keys (the rocker switch).
     */
    public static final boolean supportsSpeakerMode() {
        return isBluebird();
    }

    /**
     * Devices whose own SOS key reaches the emergency listeners (Sonim, Ruggear, Talkpod).
     */
    public static final boolean hasEmergencyKey() {
        // Counts any device passing isRuggear, under either of its manufacturer strings, plus the
        // two models in isAlpsN50OrN58A.
        return isSonim() || isRuggear() || isAlpsN50OrN58A();
    }

    /**
     * Dedicated PTT handsets start the service at boot even without a configuration file.
     */
    public static final boolean isPowerOnStartDevice() {
        return needsLegacyPttHandling();
    }

    /**
     * Keypad devices: back first closes an open search.
     */
    public static final boolean closesSearchOnBack() {
        return needsSpecialKeyHandling();
    }

    /**
     * Keypad devices whose tab focus is moved by keys, not touch.
     */
    public static final boolean hasTabFocusQuirk() {
        return isNonStandardKeyDevice();
    }

    /**
     * Small portrait screens that never rotate.
     */
    public static final boolean isPortraitOnlyDevice() {
        return isGalmerioE4610OrN50();
    }

    /**
     * Portrait is kept fixed rather than following the user on limited-key devices.
     */
    public static final boolean isFixedPortraitDevice() {
        // A device matching isGalmerioE4610 passes both this and isPortraitOnlyDevice, because
        // isLimitedKeyDevice includes that check.
        return isLimitedKeyDevice();
    }

    /**
     * In-vehicle units with a landscape screen.
     */
    public static final boolean isLandscapeOnlyDevice() {
        // True for any model from this manufacturer, since there is no model test.
        return isTomTom();
    }
}
