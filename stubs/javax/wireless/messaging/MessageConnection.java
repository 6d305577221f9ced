/*
 * Stand-in for the WMA (JSR 120) interface, which no registry serves: only the members the game
 * calls. Connector.open("sms://...") finds no handler in the emulator, so every send fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
