/*
 * Lists SMW special properties with a fixed numeric ID and a PropertyType; it looks up wiki names
 * in SMWLanguageConstants by the entry's own name.
 */
package com.calvilia.triplestore.util;

/**
 * This enumeration holds all SMW special property. Note that these are
 * different from predefined properties.
 * 
 * @see SMWPredefinedProperty
 * 
 */
public enum SMWSpecialProperty {

    HAS_TYPE(1, PropertyType._wpg),
    EQUIVALENT_URI(2, PropertyType._uri),
    DISPLAY_UNITS(7, PropertyType._str),
    IMPORTED_FROM(8, PropertyType._str),
    CORRESPONDS_TO(12, PropertyType._qty),
    PROVIDES_SERVICE(13, PropertyType._str),
    ALLOWS_VALUE(14, PropertyType._str),
    HAS_IMPROPER_VALUE_FOR(22, PropertyType._str),
    HAS_FIELDS(28, PropertyType._str);

    private final int _specialPropertyID;
    private final PropertyType _propertyType;

    private SMWSpecialProperty(int specialPropertyID, PropertyType type) {
        _specialPropertyID = specialPropertyID;
        _propertyType = type;
    }

    /**
     * All nine entry names are registered by default, so this resolves unless a wiki load replaced
     * the registry without one of them; languageCode is not used.
     */
    public String getTranslation(String languageCode) {
        return SMWLanguageConstants.getConstant(this.name()).getContentLanguage();
    }

    public String getTranslationAsDBKey(String languageCode) {
        // "Has improper value for" becomes "Has_improper_value_for".
        return SMWLanguageConstants.getConstant(this.name()).getContentLanguage().replace(' ', '_');
    }

    /**
     * @return the specialPropertyID.
     */
    public final int getSpecialPropertyID() {
        return _specialPropertyID;
    }

    /**
     * @return the propertyType.
     */
    public final PropertyType getPropertyType() {
        return _propertyType;
    }
}
