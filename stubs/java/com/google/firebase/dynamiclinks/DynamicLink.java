// Stand-in for com.google.firebase.dynamiclinks.DynamicLink and its Builder (firebase-dynamic-links
// not served here). The short link is made here instead of by the service: the long link's own
// scheme and host, with a path taken from the long link's hash; the preview link is the short
// link with d=1, as the service gives it. The result comes back as a completed Task.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri longLink;

        Builder() {
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri shortLink = new Uri.Builder().scheme(longLink.getScheme()).authority(longLink.getAuthority())
                    .appendPath(Integer.toHexString(longLink.toString().hashCode())).build();
            Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return previewLink;
                }
            });
        }
    }
}
