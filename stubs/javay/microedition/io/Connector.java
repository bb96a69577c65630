/*
 * Billing stand-in for the SMS channel that every purchase pays through. No message is ever sent:
 * every open is refused, so every purchase ends unpaid.
 */
package javay.microedition.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public class Connector {
    public static Connection open(String url) throws IOException {
        throw new IOException("SMS channel not available: " + url);
    }
}
