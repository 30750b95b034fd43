/*
 * Stand-in for the phone's SMS network, which MicroEmulator lacks. Its Connector.open looks up
 * org.microemu.cldc.<protocol>.Connection, so "sms://" lands here. Nothing is sent anywhere: each
 * message is recorded in SENT as {address, text} and printed.
 */
package org.microemu.cldc.sms;

import java.util.List;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static final List<String[]> SENT = new Vector<String[]>();

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    /**
     * Ignores type: always a text message, where JSR 120 gives a BinaryMessage for "binary".
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        Text text = (Text) message;
        SENT.add(new String[] {text.address, text.payload});
        System.out.println("SMS to " + text.address + ": " + text.payload);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
