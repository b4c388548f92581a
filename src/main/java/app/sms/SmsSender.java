/*
 * Sends SMS text messages on one background worker thread through a single-slot handoff. enqueue
 * fills the slot and wakes the worker; run sends the message, reports the outcome to the optional
 * SmsListener, then frees the slot. The destination address is prefix plus the number, so
 * setPrefix needs to be called before the first enqueue.
 */
package app.sms;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {
    private String number;
    private String message;
    private String port;
    private boolean pending;
    private String prefix;

    private Thread thread;

    private SmsListener callback;

    public SmsSender() throws ClassNotFoundException
    {
        // Class.forName throws ClassNotFoundException when the wireless messaging API is absent,
        // so construction fails before any worker starts.
        Class.forName("javax.wireless.messaging.Message");
        thread = null;
        pending = false;
        callback = null;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public SmsSender(final SmsListener notifyTo) throws ClassNotFoundException
    {
        Class.forName("javax.wireless.messaging.Message");
		thread = null;
        pending = false;
        callback = notifyTo;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * Accepts a message only when the slot is empty and returns false otherwise, leaving the
     * pending message untouched; notify wakes the worker waiting in run.
     */
    public synchronized boolean enqueue(final String number,final String text,final String port) {
        if (pending == false) {
            this.number = number;
            message = text;
            pending = true;
            this.port = port;
            notify();
        } else {
            return false;
        }
        return true;
    }

    public void run() {
        while (true) {
            // The whole send runs while holding this lock, so enqueue and setPrefix block until it
            // finishes.
            synchronized (this) {
                while (pending == false) {
                    try {
                        // Waiting releases the lock so enqueue can fill the slot; a wake-up with
                        // no message pending waits again.
                        wait();
                    }
                    catch (Exception e) {
                    }
                }

                // Remove +86 or + sign
                String sendingNumber = this.number;
                {
                    // Strips a leading +86 or a lone +: "+86123" becomes "123", "+44123" becomes
                    // "44123", "123" stays.
                    final int length = number.length();
                    if (length >= 3 && "+86".equals(number.substring(0, 3))) {
                        sendingNumber = number.substring(3);
                    } else if (length >= 1 && "+".equals(number.substring(0, 1))) {
                        sendingNumber = number.substring(1);
                    } else {
                        sendingNumber = number;
                    }
                }

                MessageConnection conn = null;
                try {
                    String url = null;
                    if (port != null) {
                        url = prefix + sendingNumber + ":" + port;
                    } else {
                    url = prefix + sendingNumber;
                    }

                    boolean success = false;
                    try {
                        conn = (MessageConnection) Connector.open(url);

                        TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);

                        msg.setAddress(url);

                        msg.setPayloadText(message);

                        conn.send(msg);
                        success = true;
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    } finally {
                        if (conn != null) {
                            conn.close();
                        }
                        // Runs in finally, so the listener hears of failures too; success is true
                        // only after send returned.
                        if (callback != null) {
                            callback.onSent(sendingNumber, message, port, success);
                        }
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                } finally {
                    // Cleared even after a failed send so the next enqueue is accepted; the worker
                    // loop never ends.
                    pending = false;
                }
            }

        }
    }
}
