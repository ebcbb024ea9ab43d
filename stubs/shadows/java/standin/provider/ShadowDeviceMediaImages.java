// Stand-in for the device's MediaStore.Images.Media.getBitmap (the host's part): like a device it
// decodes the image the URI points to. Robolectric's own returns a blank 100x100 bitmap whatever
// the URI holds. Only the member the app calls. Registered in robolectric.properties.
package standin.provider;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowDeviceMediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
