// Stand-in for the device's pipe behind ParcelFileDescriptor.createPipe and createReliablePipe (the
// host's part): like a device's, its read end waits until the writer writes and ends when the writer
// closes. Robolectric's own pipe is a plain file, whose reader finds the end at once when it reads
// before the writer has written. Here it is a named pipe of the host (mkfifo). Only the members the
// app calls; the document provider's tests name it in their @Config.
package standin.os;

import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

@Implements(ParcelFileDescriptor.class)
public class ShadowDevicePipe extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("ShadowDevicePipe").toFile(),
                UUID.randomUUID().toString());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
                throw new IOException("mkfifo failed for " + fifo);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The write end is opened for reading and writing, which needs no reader yet; the read end
        // then finds its writer. Once the write end is closed the reader gets the end of the data.
        ParcelFileDescriptor writeEnd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor readEnd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        return new ParcelFileDescriptor[]{readEnd, writeEnd};
    }

    @Implementation
    protected static ParcelFileDescriptor[] createReliablePipe() throws IOException {
        return createPipe();
    }
}
