package nl.mividex.lib.image;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Throws MalformedURLException for strings with no known protocol.
 */
public class URLFactory
{
    /**
     * @param urlString must have a string url
     * @return URL
     * @throws MalformedURLException
     */
    public static URL getURL( String urlString ) throws MalformedURLException
    {
        return new URL( urlString );
    }
}
