package jp.co.fenrovex.bsd.ad.sdk.print;

import android.net.Uri;

import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * One page of a print job: its print data, read through the ContentResolver.
 * A null Uri is a blank page.
 */
public class PrintFile {

    /**
     * Decrypts an encrypted page.
     */
    public interface CipherProvider {

        /**
         * @param in   the page's encrypted data
         * @param file the page
         * @return the decrypted data, or null if it cannot be decrypted
         */
        CipherInputStream getCipherInputStream(InputStream in, PrintFile file);
    }

    private final Uri mUri;
    private volatile boolean mReady = true;
    private CipherProvider mCipherProvider;

    /**
     * @param uri the page's data; null for a blank page
     */
    public PrintFile(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * @return false while the page's data is still being written (a job waits for it)
     */
    public boolean isReady() {
        return mReady;
    }

    public void setReady(boolean ready) {
        mReady = ready;
    }

    /**
     * @return true if the data is encrypted, i.e. a cipher provider is set
     */
    public boolean isEncrypted() {
        return mCipherProvider != null;
    }

    public CipherProvider getCipherProvider() {
        return mCipherProvider;
    }

    /**
     * @param provider decrypts the page's data; null for plain data
     */
    public void setCipherProvider(CipherProvider provider) {
        mCipherProvider = provider;
    }
}
