package jp.co.fenrovex.bsd.ad.sdk.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a printer's settings object that PrinterPreferencesUtil saves and loads.
 * Each field of the object is stored under key + the field's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SaveFunction {
    /** Prefix of the stored keys. */
    String key();
}
