package uk.co.welvevel.zalnero.host;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the binder driver's handling of a file descriptor sent in a parcel: the driver gives
 * the receiver its own duplicate at once, while Robolectric's parcelled descriptor works only after
 * the sender has closed its own. This shadow parcels a duplicate of the open file (read through the
 * descriptor, so an unlinked file still works) and leaves the sender's descriptor open.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowSentDescriptor extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor sent;

    @Implementation
    @Override
    protected void writeToParcel(Parcel out, int flags) {
        try {
            File copy = File.createTempFile("sent-descriptor", ".bin");
            // Not closed: closing the stream would close the sender's descriptor.
            FileInputStream in = new FileInputStream(sent.getFileDescriptor());
            FileChannel channel = in.getChannel();
            long at = channel.position();
            channel.position(0);
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            channel.position(at);
            ShadowSentDescriptor duplicate = Shadow.extract(ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY));
            duplicate.handOver(out);
            copy.delete();
            if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) sent.close();
        } catch (IOException error) {
            throw new IllegalStateException("The descriptor could not be duplicated.", error);
        }
    }

    /** Robolectric's own parcelling, closing this duplicate as it is written so the receiver's works. */
    private void handOver(Parcel out) {
        super.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }
}
