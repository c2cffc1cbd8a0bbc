/*
 * Copies settings between a printer object and SharedPreferences by reflection. Every field
 * carrying SaveFunction in the printer's class or any superclass holds a settings object. Each
 * instance field of that object, up to but not including Object, maps to the key
 * SaveFunction.key() followed by the field name. save and load walk the same fields in the same
 * way, so a value written by one is found by the other.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;

/**
 * Saves and loads the {@link SaveFunction} fields of a printer, through its whole class chain.
 * The int, long, boolean and String fields of each annotated object are stored under key + name.
 */
public final class PrinterPreferencesUtil {

    private PrinterPreferencesUtil() {
    }

    /**
     * Stores the annotated settings of the printer.
     * @param pref the printer's preferences
     * @param printer the printer
     */
    public static void save(SharedPreferences pref, Object printer) {
        SharedPreferences.Editor editor = pref.edit();
        try {
            // The walk climbs to the superclasses because getDeclaredFields lists only the fields
            // of one class.
            for (Class<?> c = printer.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    SaveFunction save = f.getAnnotation(SaveFunction.class);
                    if (save == null) {
                        continue;
                    }
                    f.setAccessible(true);
                    // A null settings object gives an empty field list, so it is skipped without
                    // an error.
                    Object settings = f.get(printer);
                    for (Field s : settingFields(settings)) {
                        // A key of "P1_" and a field named "mColor" give the key "P1_mColor".
                        String key = save.key() + s.getName();
                        Object value = s.get(settings);
                        // The branch is chosen by the runtime value, so boxed fields and primitive
                        // fields are both stored. A String field is chosen by its declared type,
                        // so it is stored even when its value is null.
                        if (value instanceof Integer) {
                            editor.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            editor.putLong(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean) value);
                        } else if (s.getType() == String.class) {
                            editor.putString(key, (String) value);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // An access failure stops the walk, but the values already put are still applied
            // below.
            Mes.e(e.toString());
        }
        // apply commits the edits to memory at once and writes them to disk in the background.
        editor.apply();
    }

    /**
     * Fills the annotated settings of the printer from the preferences; absent keys keep their values.
     * @param pref the printer's preferences
     * @param printer the printer
     */
    public static void load(SharedPreferences pref, Object printer) {
        try {
            for (Class<?> c = printer.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    SaveFunction save = f.getAnnotation(SaveFunction.class);
                    if (save == null) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object settings = f.get(printer);
                    for (Field s : settingFields(settings)) {
                        String key = save.key() + s.getName();
                        // Skipping absent keys keeps the object's current values, so the 0, false
                        // and null defaults below are never returned.
                        if (!pref.contains(key)) {
                            continue;
                        }
                        Class<?> type = s.getType();
                        // The branch is chosen by the declared type, so only primitive int, long,
                        // boolean and String fields are filled.
                        if (type == int.class) {
                            s.setInt(settings, pref.getInt(key, 0));
                        } else if (type == long.class) {
                            s.setLong(settings, pref.getLong(key, 0L));
                        } else if (type == boolean.class) {
                            s.setBoolean(settings, pref.getBoolean(key, false));
                        } else if (type == String.class) {
                            s.set(settings, pref.getString(key, null));
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Mes.e(e.toString());
        }
    }

    private static List<Field> settingFields(Object settings) {
        List<Field> fields = new ArrayList<>();
        // Static fields are excluded because they belong to the class, not to the settings object.
        // Synthetic fields are excluded because the compiler adds them. setAccessible is called so
        // that private fields can be read and written.
        for (Class<?> c = settings == null ? null : settings.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (Field s : c.getDeclaredFields()) {
                if (!Modifier.isStatic(s.getModifiers()) && !s.isSynthetic()) {
                    s.setAccessible(true);
                    fields.add(s);
                }
            }
        }
        return fields;
    }
}
