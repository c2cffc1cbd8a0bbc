/*
 * Stand-in for androidx.browser's CustomTabsIntent (androidx is not served here): the members the
 * app calls, opening the URL with a plain ACTION_VIEW intent instead of a custom tab.
 */
package androidx.browser.customtabs;

import android.content.Intent;

public final class CustomTabsIntent {

    /** The intent that opens the tab; the caller sets its data and starts it. */
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /** Builds a CustomTabsIntent. */
    public static final class Builder {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder enableUrlBarHiding() {
            intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent);
        }
    }
}
