/*
 * Lists SMW predefined properties, each with a hidden flag, a PropertyType and an internal code
 * string, and resolves each entry's wiki name through the SMWLanguageConstants registry, keyed by
 * the entry's own name.
 */
package com.calvilia.triplestore.util;

/**
 * This enumeration holds all SMW predefined property. Note that these are
 * different from special properties.
 * 
 * @see SMWSpecialProperty
 * 
 */
public enum SMWPredefinedProperty {

    /**
     * Every entry is created with hidden set to true.
     */
    MODIFICATION_DATE(true, PropertyType._dat, "_MDAT"),
    CREATION_DATE(true, PropertyType._dat, "___CREADT"),
    CREATOR(true, PropertyType._wpg, "___CREA"),
    MODIFIER(true, PropertyType._wpg, "___MOD"),
    _DAT(true, PropertyType._dat, "_dat"),
    _WPG(true, PropertyType._wpg, "_wpg"),
    _STR(true, PropertyType._str, "_str"),
    _TXT(true, PropertyType._txt, "_txt"),
    _COD(true, PropertyType._cod, "_cod"),
    _BOO(true, PropertyType._boo, "_boo"),
    _NUM(true, PropertyType._num, "_num"),
    _GEO(true, PropertyType._geo, "_geo"),
    _TEM(true, PropertyType._tem, "_tem"),
    _EMA(true, PropertyType._ema, "_ema"),
    _URI(true, PropertyType._uri, "_uri"),
    _ANU(true, PropertyType._anu, "_anu"),
    _TEL(true, PropertyType._tel, "_tel"),
    _REC(true, PropertyType._rec, "_rec"),
    _QTY(true, PropertyType._qty, "_qty");

    private final boolean _hidden;
    private final PropertyType _propertyType;
    private String _internalCode;

    private SMWPredefinedProperty(boolean hidden, PropertyType type, String internalCode) {
        _hidden = hidden;
        _propertyType = type;
        _internalCode = internalCode;
    }

    /**
     * The languageCode argument is not used. Of these entries only MODIFICATION_DATE has a default
     * registry key, so the others throw IllegalArgumentException unless a wiki load registered
     * their names.
     */
    public String getTranslation(String languageCode) {
        return SMWLanguageConstants.getConstant(this.name()).getContentLanguage();
    }

    /**
     * Spaces become underscores, so the default "Modification date" yields "Modification_date".
     */
    public String getTranslationAsDBKey(String languageCode) {
        return SMWLanguageConstants.getConstant(this.name()).getContentLanguage().replace(' ', '_');
    }

    public String getInternalCode() {
        return _internalCode;
    }

    /**
     * @return the hidden value.
     */
    public final boolean isHidden() {
        return _hidden;
    }

    /**
     * @return the propertyType.
     */
    public final PropertyType getPropertyType() {
        return _propertyType;
    }
}
