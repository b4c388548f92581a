/*
 * Drives the forum screen end to end. A local HttpServer serves the forum pages plus a /rules/
 * context of generated markup, and the JVM's HTTP proxy points at that server so forum requests
 * reach it. Each test opens the forum from the game screen's left soft key through open(), steps
 * keys with press(), which waits for each key and any page load, and then reads the canvas fields.
 * backToGame() runs after every test so the next one starts from the game screen. The last tests
 * take a loaded canvas off the display and call its parsing and query methods directly.
 */
package app.forum;

import static game.EmulatorHost.current;
import static game.EmulatorHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.main.AppLauncher;
import game.EmulatorHost;
import game.GameScreen;
import stub.ForumServer;

/** The forum jobs, from the game screen's left soft key, against the forum stand-in. */
public class ForumJobsTest {
    /**
     * Key codes as the canvas receives them; digits are passed as their character codes, so '8'
     * arrives as 56.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static HttpServer server;
    ForumCanvas forum;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = ForumServer.start(0);
        server.createContext("/rules/", exchange -> {
            // Drops the seven characters of the /rules/ prefix, leaving the page name that chooses
            // the variant below.
            String page = exchange.getRequestURI().getPath().substring(7);
            // Only the onelink page carries a link, to the nolinks page; every variant starts with
            // a title line.
            StringBuilder text = new StringBuilder(page.equals("onelink") ? "^title^^p^T\n^a^http://bbs.forum.example/rules/nolinks^p^L\n" : "^title^^p^T\n");
            // Thirty lines make the page taller than the screen. The chunked body is 12 title
            // bytes plus ten 14-byte lines (i 0 to 9) and twenty 15-byte lines: 12 + 140 + 300 =
            // 452, the count the connection test expects.
            for (int i = 0; i < 30; i++) {
                text.append("^br^^p^line ").append(i).append('\n');
            }
            byte[] body = text.toString().getBytes("UTF-8");
            // A length of 0 makes HttpServer send the body chunked with no length, and the page
            // named 500 answers with that status while still sending a body.
            exchange.sendResponseHeaders(page.equals("500") ? 500 : 200, page.equals("chunked") ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Forum requests to other host names go through this server as their proxy and are
        // answered here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // The emulator is booted once per JVM, so whichever test class runs first starts it.
        EmulatorHost.boot();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void backToGame() {
        // Only a forum still on display needs closing; offscreen() and tests that returned to the
        // game leave nothing to do.
        if (current() instanceof ForumCanvas) {
            ((ForumCanvas) current()).running = false;
            AppLauncher.returnToGame();
        }
    }

    ForumCanvas open() {
        // The game screen must be current first, because the left soft key is handled by its
        // keyPressed.
        waitUntil("the game screen shows", () -> current() instanceof GameScreen);
        ((GameScreen) current()).keyPressed(LEFT_SOFT);
        waitUntil("the forum shows", () -> current() instanceof ForumCanvas);
        forum = (ForumCanvas) current();
        loaded();
        return forum;
    }

    void loaded() {
        // loading and parsing are static flags shared by all forum canvases; the page must also
        // have been drawn once, seen as firstPaint being false.
        waitUntil("the page is in and painted", () -> !ForumCanvas.loading && !ForumCanvas.parsing
                && forum.pageLines != null && !forum.firstPaint);
    }

    /** Presses each key in turn, each once the canvas has taken the one before and any page it loads. */
    void press(int... keys) {
        for (int key : keys) {
            forum.keyPressed(key);
            forum.keyReleased(key);
            // keyPending shows whether the canvas has acted on the key yet.
            waitUntil("the key is taken", () -> !forum.keyPending);
            // A key that leaves the forum, such as the menu's return to the game, has no page to
            // wait for.
            if (current() == forum) {
                loaded();
            }
        }
    }

    boolean pageHas(String text) {
        return String.join("\n", forum.pageLines).contains(text);
    }

    @Test
    public void opensTheGamesBoardWithItsParameters() {
        open();
        assertEquals("新手指南", forum.pageTitle);
        assertEquals(14, forum.linkUrls.length);
        // 041 is the game id the game screen hands to AppLauncher, and the uid closes the link's
        // query.
        assertTrue(forum.linkUrls[0], forum.linkUrls[0].endsWith("&gid=041&m=n73&uid=" + forum.uid));
        assertEquals(forum.linkY[0] + 20, forum.linkY[1]);
    }

    @Test
    public void newUserGetsAUidKeptAndSentLater() throws Exception {
        // Emptied stores make the forum treat the player as new and create a uid.
        EmulatorHost.clearRecordStores();
        String uid = open().uid;
        assertEquals(11, uid.length());
        assertFalse(uid.equals("00000000000"));
        RecordStore store = RecordStore.openRecordStore("userid", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The uid is stored as six bytes: five two-digit groups and a last single digit. For
        // example, 12345678901 is stored as 12, 34, 56, 78, 90, 1.
        assertArrayEquals(new byte[] {(byte) Integer.parseInt(uid.substring(0, 2)), (byte) Integer.parseInt(uid.substring(2, 4)),
                (byte) Integer.parseInt(uid.substring(4, 6)), (byte) Integer.parseInt(uid.substring(6, 8)),
                (byte) Integer.parseInt(uid.substring(8, 10)), (byte) Integer.parseInt(uid.substring(10))}, record);
        backToGame();
        open();
        assertEquals(uid, forum.uid);
        // No raw uid placeholder may be left in the page text.
        assertFalse(pageHas("^uid^"));
        assertTrue(forum.linkUrls[0].endsWith("&uid=" + uid));
    }

    @Test
    public void keysMoveAndScrollTheSelectionAndOpenALink() {
        open();
        // From link 0, DOWN and '8' each move one link down and UP one back, so the selection ends
        // on link 1.
        press(DOWN, '8', UP);
        assertEquals(1, forum.selectedLink);
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        // Twelve more steps reach link 13, the last of 14, which lies below the screen and forces
        // a negative scroll.
        assertEquals(13, forum.selectedLink);
        assertTrue(forum.scrollOffset < 0);
        // '2' steps up like UP, so two presses land on link 11, which '5' then opens.
        press('2', '2');
        String link = forum.linkUrls[11];
        press('5');
        assertEquals(link, forum.currentUrl);
        assertEquals("新手必读：操作说明", forum.pageTitle);
    }

    @Test
    public void backReturnsToThePreviousPage() {
        open();
        press(FIRE);
        assertEquals("新手问题 12", forum.pageTitle);
        press(RIGHT_SOFT);
        assertEquals("新手指南", forum.pageTitle);
        assertEquals(1, forum.history.size());
    }

    @Test
    public void pagesUpAndDownWithKeysAndMenu() {
        open();
        // '9' pages down by 220 pixels and '3' back to the top; the menu's third and second
        // entries do the same.
        press('9');
        assertEquals(-220, forum.scrollOffset);
        press('3');
        assertEquals(0, forum.scrollOffset);
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(-220, forum.scrollOffset);
        press(LEFT_SOFT, DOWN, FIRE);
        assertEquals(0, forum.scrollOffset);
        // The down hint shows only after the third down step, not the second.
        press(DOWN, DOWN);
        assertFalse(forum.showDownHint);
        press(DOWN);
        assertTrue(forum.showDownHint);
    }

    @Test
    public void menuRefreshesGoesHomeAndReturnsToTheGame() {
        open();
        press(LEFT_SOFT);
        assertEquals(forum.menuShown, forum.menuState);
        press(RIGHT_SOFT);
        assertEquals(0, forum.menuState);
        String[] page = forum.pageLines;
        // Menu entries in order are refresh, page up, page down, home and back to the game;
        // refresh builds a new line array.
        press(LEFT_SOFT, FIRE);
        assertNotSame(page, forum.pageLines);
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertTrue(forum.currentUrl.startsWith("http://bbs.forum.example/gamebbs/index.php?"));
        assertNotNull("the title logo", forum.logoImage);
        press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitUntil("the game screen shows", () -> current() instanceof GameScreen);
    }

    @Test
    public void formsTakeTextAndPostTheFields() {
        open();
        press(FIRE);
        // '1' opens the input screen for the selected field; OK stores the text in inputValues by
        // field position, and Cancel leaves the slot null.
        press('1');
        waitUntil("the input screen shows", () -> current() == forum.inputForm);
        // The space, ampersand and equals sign must come back whole after posting.
        forum.inputField.setString("你好 a&b=c");
        forum.commandAction(forum.okCommand, forum.inputForm);
        waitUntil("the forum shows again", () -> current() == forum);
        press(DOWN, '1');
        forum.inputField.setString("dropped");
        forum.commandAction(forum.cancelCommand, forum.inputForm);
        assertEquals("你好 a&b=c", forum.inputValues[0]);
        assertNull(forum.inputValues[1]);
        press(DOWN, FIRE);
        assertEquals("发表成功", forum.pageTitle);
        press(FIRE);
        assertTrue(pageHas("你好 a&b=c"));
    }

    @Test
    public void noreturnAndNorefreshPagesKeepTheirPage() {
        open();
        // Submitting with no field filled gives the failure page, marked norefresh, so refresh
        // must keep the very same line array.
        press(FIRE, DOWN, DOWN, FIRE);
        assertEquals("发表失败", forum.pageTitle);
        String url = forum.currentUrl;
        String[] page = forum.pageLines;
        press(LEFT_SOFT, FIRE);
        assertSame("norefresh", page, forum.pageLines);
        press(RIGHT_SOFT);
        assertEquals("新手问题 12", forum.pageTitle);
        // A successful post gives a page marked noreturn, so the back key keeps the current URL.
        press('1');
        forum.inputField.setString("ok");
        forum.commandAction(forum.okCommand, forum.inputForm);
        waitUntil("the forum shows again", () -> current() == forum);
        press(DOWN, DOWN, FIRE);
        url = forum.currentUrl;
        press(RIGHT_SOFT);
        assertEquals("noreturn", url, forum.currentUrl);
        assertEquals("发表成功", forum.pageTitle);
    }

    @Test
    public void pagesWithNoLinkOrOneLinkStillScroll() {
        open();
        // Setting currentUrl and refreshing from the menu loads one of the generated pages.
        forum.currentUrl = "http://bbs.forum.example/rules/nolinks";
        press(LEFT_SOFT, FIRE);
        assertNull(forum.linkUrls);
        press(DOWN, '9', FIRE);
        assertTrue(forum.scrollOffset < -200);
        press('3', UP);
        assertEquals(0, forum.scrollOffset);
        forum.currentUrl = "http://bbs.forum.example/rules/onelink";
        // With a single link, paging down scrolls while the selection stays on link 0, from the
        // menu too.
        press(LEFT_SOFT, FIRE, '9');
        assertTrue(forum.scrollOffset < 0);
        assertEquals(0, forum.selectedLink);
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(0, forum.selectedLink);
    }

    @Test
    public void picturesAndTheTitleLogoAreDrawn() {
        open();
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        backToGame();
        // The canvas is painted off the display onto an image the size of the emulator's screen;
        // the logo takes the empty title's place.
        Image screen = Image.createImage(240, 320);
        forum.paint(screen.getGraphics());
        assertNotNull(forum.logoImage);
        assertEquals("the logo is the title", "", forum.pageTitle);
        open();
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE);
        assertEquals("截图分享", forum.pageTitle);
        backToGame();
        forum.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // One pixel just inside the first picture's corner, at imageX and imageY, must carry the
        // fixed colour below.
        screen.getRGB(pixel, 0, 1, forum.imageX[0] + 5, forum.imageY[0] + 5, 1, 1);
        assertEquals(0x3CA05A, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void downloadLinkGoesToThePhoneAndEndsTheApp() {
        open();
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN);
        String link = forum.linkUrls[2];
        assertTrue(link.contains("download.php?"));
        // The context is kept because ending the app unregisters it; registering it again lets
        // later tests reuse the booted MIDlet.
        MIDletContext context = MIDletBridge.getMIDletContext(EmulatorHost.boot());
        forum.keyPressed(FIRE);
        waitUntil("the app ends", () -> MIDletBridge.getMIDletContext(EmulatorHost.boot()) == null);
        MIDletBridge.registerMIDletContext(context);
        assertEquals(link, EmulatorHost.platformRequest);
        assertTrue(EmulatorHost.destroyRequested);
    }

    /** A loaded forum screen, taken off the display, to call its rules on. */
    ForumCanvas offscreen() {
        open();
        backToGame();
        return forum;
    }

    @Test
    public void markupIsSplitIntoLinesAndScannedForTags() {
        offscreen().parsePage("^title^^p^T\nplain\n^color^000000255^a^http://h/x?a=1^p^L1\n^br^\n^a^http://h/y^p^L2\n"
                + "^input^name\n^input^body\n^submit^http://h/post\n^img^http://h/i.png\n^noreturn^");
        assertEquals(10, forum.pageLines.length);
        assertEquals("^noreturn^", forum.pageLines[9]);
        assertEquals("plain", forum.pageLines[1]);
        forum.scanPage(forum.pageLines);
        assertArrayEquals(new int[] {2, 2, 1}, new int[] {forum.linkCount, forum.inputCount, forum.imageCount});
        assertTrue(forum.noReturn);
        assertFalse(forum.noRefresh);
        // Fill positions are reset before parseTag so each array fills from its start.
        forum.linkIndex = forum.inputIndex = forum.imageParseIndex = 0;
        for (int i = 0; i < forum.pageLines.length; i++) {
            forum.parseTag(forum.pageLines[i], i);
        }
        assertArrayEquals(new String[] {"http://h/x?a=1", "http://h/y"}, forum.linkUrls);
        assertArrayEquals(new String[] {"name", "body"}, forum.inputNames);
        assertEquals("http://h/post", forum.submitValue);
        assertArrayEquals(new String[] {"http://h/i.png"}, forum.imageUrls);
    }

    @Test
    public void queryLeavesOutEmptyFields() {
        // A pair is dropped when its value is empty or null or its name is empty, so only a=1
        // remains, led by an ampersand.
        offscreen().inputNames = new String[] {"a", "b", "c", ""};
        forum.inputValues = new String[] {"1", "", null, "v"};
        assertEquals("&a=1", forum.buildQuery());
    }

    @Test
    public void responseTextIsAUtfRecordOrPlainUtf8() throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        new DataOutputStream(record).writeUTF("^p^中文\n");
        // readString takes either a writeUTF record with its length prefix or raw UTF-8 bytes, and
        // both give the same text.
        assertEquals("^p^中文\n", ResultForm.readString(new DataInputStream(new ByteArrayInputStream(record.toByteArray()))));
        byte[] plain = "^p^中文\n".getBytes("UTF-8");
        assertEquals("^p^中文\n", ResultForm.readString(new DataInputStream(new ByteArrayInputStream(plain))));
        // A stream that fails on its first read must set the error flag and clear parsing, not
        // throw.
        new ResultForm().handleStream(new DataInputStream(new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection dropped");
            }
        }));
        assertTrue(ForumCanvas.showError);
        assertFalse(ForumCanvas.parsing);
        // showError is static, so it is reset for the screens and tests that follow.
        ForumCanvas.showError = false;
    }

    @Test
    public void connectionReportsAFailedAnswerAndReadsOneWithoutLength() {
        final List<String> calls = new ArrayList<>();
        ConnectionListener listener = new ConnectionListener() {
            public void receiveData(byte[] result, int length) { calls.add("data " + new String(result, 0, length).length()); }
            public void onProgress(int progress) { }
            public void onSize(int size) { }
            public void onError(int errorId, String errorMessage) { calls.add("error " + errorId); }
        };
        // run() is called directly, so the request ends on the test thread. A 500 answer reports
        // only that error code, and a body without a length is still read in full.
        new ConnectionThread("", listener, "http://bbs.forum.example/rules/500").run();
        assertEquals(Arrays.asList("error 500"), calls);
        calls.clear();
        new ConnectionThread("", listener, "http://bbs.forum.example/rules/chunked").run();
        assertEquals(Arrays.asList("data 452"), calls);
    }
}
