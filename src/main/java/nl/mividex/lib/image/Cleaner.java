/*
 * Closes an input or output stream when one is given. A null stream is skipped and any IOException
 * thrown by close is swallowed, so finally blocks can call these without a try of their own.
 */
package nl.mividex.lib.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes streams that may be null, ignoring failures on close.
 */
public final class Cleaner
{
    /**
     * Only the static helpers are used, so the class is never instantiated.
     */
    private Cleaner()
    {
    }

    public static void closeIs( InputStream inputStream )
    {
        if ( inputStream != null )
        {
            try
            {
                inputStream.close();
            }
            catch ( IOException ignored )
            {
            }
        }
    }

    public static void closeOs( OutputStream outputStream )
    {
        if ( outputStream != null )
        {
            try
            {
                outputStream.close();
            }
            catch ( IOException ignored )
            {
            }
        }
    }
}
