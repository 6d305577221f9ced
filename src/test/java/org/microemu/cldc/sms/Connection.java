package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * A test-only sms: handler, which MicroEmulator looks up by this name. It refuses like the
 * emulator's missing service unless a test sets paid; then it takes each text message.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    public static int sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message msg) {
        sent++;
    }

    public void close() {
    }
}
