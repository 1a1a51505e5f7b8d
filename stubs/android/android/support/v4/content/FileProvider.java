/*
 * Stand-in for the support library's FileProvider, which no registry serves: only the one member
 * DownloadHelper calls. It gives the content:// URI under which the provider with the given
 * authority would share the file.
 */
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Unlike the library, this ignores the context and the provider's path config and never
        // throws; the library throws IllegalArgumentException for a file outside its configured
        // roots.
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("files").appendEncodedPath(Uri.encode(file.getName())).build();
    }
}
