/*
 * Stands in for the phone's SMS device, which the emulator does not have (its own sms connection
 * is null). Registered for the scheme sms, it refuses an address without a number, as a phone
 * would, and records and prints each message sent. Only what app.sms.SmsSender calls does work.
 */
package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsDevice extends ConnectorAdapter {
    /** Each message sent, as {address, text}. */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    public static void register() {
        ImplFactory.registerGCF("sms", new SmsDevice());
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        String target = name.substring(name.indexOf("://") + 3);
        if (target.length() == 0 || target.startsWith(":")) {
            throw new IOException("No number in " + name);
        }
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new Text();
            }

            public Message newMessage(String type, String address) {
                throw new UnsupportedOperationException();
            }

            public int numberOfSegments(Message message) {
                throw new UnsupportedOperationException();
            }

            public Message receive() {
                throw new UnsupportedOperationException();
            }

            public void setMessageListener(MessageListener listener) {
                throw new UnsupportedOperationException();
            }

            public void send(Message message) {
                String text = ((TextMessage) message).getPayloadText();
                sent.add(new String[] {message.getAddress(), text});
                System.out.println("SMS to " + message.getAddress() + ": " + text);
            }

            public void close() {
            }
        };
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public Date getTimestamp() {
            throw new UnsupportedOperationException();
        }
    }
}
