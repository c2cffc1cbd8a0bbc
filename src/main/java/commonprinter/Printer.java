package commonprinter;

import android.content.SharedPreferences;

import java.util.Objects;

/**
 * A printer that PrinterManager saves, loads and selects. Every family (IJ, ICP, EP) extends it.
 * Two printers are equal when they are of the same class and have the same MAC address.
 */
public abstract class Printer {

    /** Device category: 1 IJ, 2 ICP, 3 EP. PrinterManager reads it to pick the factory. */
    protected static final String KEY_DEVICE_CATEGORY = "key_device_category";
    protected static final String KEY_MAC_ADDRESS = "key_mac_address";

    private String mMacAddress;

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    /**
     * Stores this printer in its own preferences file.
     * @param pref the printer's preferences
     */
    public void save(SharedPreferences pref) {
        pref.edit().putString(KEY_MAC_ADDRESS, mMacAddress).apply();
    }

    /**
     * Fills this printer from the preferences written by save.
     * @param pref the printer's preferences
     */
    public void load(SharedPreferences pref) {
        mMacAddress = pref.getString(KEY_MAC_ADDRESS, null);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(mMacAddress, ((Printer) o).mMacAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), mMacAddress);
    }
}
