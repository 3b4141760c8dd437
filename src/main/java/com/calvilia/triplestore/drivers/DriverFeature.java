package com.calvilia.triplestore.drivers;

/**
 * Optional capabilities a driver may support. toString gives the constant name exactly as
 * declared.
 */
public enum DriverFeature
{
    TRANSITIVE,
    SYMETRICAL,
    INVERSE,
    RULES,
    RULECONVERSION,
    EXPLANATIONS;

    @Override
    public String toString() {
        return name();
    }


}
