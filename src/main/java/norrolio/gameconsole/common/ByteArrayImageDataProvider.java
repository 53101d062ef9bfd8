/*
 * Hands in-memory image bytes to the image cache: getImageData returns the exact array reference
 * given to the constructor.
 */
package norrolio.gameconsole.common;

import java.io.IOException;

import norrolio.gameconsole.services.ImageCache;

public class ByteArrayImageDataProvider implements ImageCache.ImageDataProvider
{
    private final byte[] mBytes;

    public ByteArrayImageDataProvider(byte[] bytes)
    {
        mBytes = bytes;
    }

    @Override
    public byte[] getImageData() throws IOException
    {
        return mBytes;
    }
}
