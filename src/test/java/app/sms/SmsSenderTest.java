/*
 * Checks SmsSender against a registered SMS device that records each sent address and text.
 * enqueue accepts one pending message; the sender then sends it on another thread and calls the
 * listener with number, text, port and result. send() enqueues and waits until the listener has
 * heard.
 */
package app.sms;

import static game.EmulatorHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stub.SmsDevice;

public class SmsSenderTest {
    /**
     * Synchronized because the listener is called from the sender's thread.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    SmsSender sender;

    @Before
    public void setUp() throws Exception {
        SmsDevice.register();
        SmsDevice.sent.clear();
        sender = new SmsSender((number, message, port, result) -> heard.add(number + " " + message + " " + port + " " + result));
        sender.setPrefix("sms://");
    }

    void send(String number, String port) {
        int before = heard.size();
        assertTrue(sender.enqueue(number, "hi", port));
        waitUntil("the listener hears", () -> heard.size() > before);
    }

    @Test
    public void queuedMessageReachesTheDeviceWithoutPlus86() {
        // A leading +86 is removed, and the port follows the number after a colon.
        send("+8613800000000", "5000");
        assertArrayEquals(new String[] {"sms://13800000000:5000", "hi"}, SmsDevice.sent.get(0));
        assertEquals("13800000000 hi 5000 true", heard.get(0));
    }

    @Test
    public void numbersLoseOnlyALeadingPlusAndNoPortGivesNoColon() {
        // Other prefixes lose only the plus, and a null port adds no colon.
        send("+12", null);
        send("13900000000", null);
        assertEquals("sms://12", SmsDevice.sent.get(0)[0]);
        assertEquals("sms://13900000000", SmsDevice.sent.get(1)[0]);
        assertEquals("12 hi null true", heard.get(0));
    }

    @Test
    public void aSecondMessageWhileOneIsPendingIsRefused() {
        // Holding the sender's monitor keeps the first message pending, so enqueue refuses the
        // second.
        synchronized (sender) {
            assertTrue(sender.enqueue("100", "first", null));
            assertFalse(sender.enqueue("200", "second", null));
        }
        waitUntil("the first is sent", () -> heard.size() == 1);
        assertEquals("100 first null true", heard.get(0));
        assertEquals(1, SmsDevice.sent.size());
    }

    @Test
    public void aWakeUpWithNoMessagePendingSendsNothing() throws Exception {
        // A bare notifyAll with nothing queued must send nothing; exactly two messages sent over
        // two rounds shows it.
        for (int round = 0; round < 2; round++) {
            Thread.sleep(100);
            synchronized (sender) {
                sender.notifyAll();
            }
            Thread.sleep(300);
            send("100", null);
        }
        assertEquals(2, SmsDevice.sent.size());
    }

    @Test
    public void aFailedSendReportsFalseAndFreesTheSlot() {
        // An empty number fails with result false, and the next message is still accepted.
        send("", "5000");
        assertEquals(" hi 5000 false", heard.get(0));
        send("100", null);
        assertEquals("100 hi null true", heard.get(1));
    }
}
