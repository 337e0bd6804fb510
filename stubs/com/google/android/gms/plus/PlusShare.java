/*
 * Stand-in for Google+ sharing (com.google.android.gms.plus.PlusShare), which no registry serves:
 * the builder makes a plain ACTION_SEND intent of the given type whose text is followed by the URL.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    public static final class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);
        private String mText = "";
        private Uri mContentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            mText = text + " ";
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Intent getIntent() {
            return mIntent.putExtra(Intent.EXTRA_TEXT, mText + mContentUrl);
        }
    }
}
