/*
 * Runs a forum browser on a full-screen MIDP canvas. Pages arrive as text in a caret-tag markup
 * (^a^, ^p^, ^input^, ^submit^, ^img^ and others). The constructor starts a thread that calls tick
 * and repaints about every frameDelay ms. When the static parsing flag is set, tick splits
 * ResultForm.resultText with parsePage and runs applyPage, which calls scanPage to size the
 * per-page arrays and then parseTag to fill them; after that it runs handleKeys. Navigation pushes
 * URLs on history, clears per-page state and hands the URL to a new ConnectingForm. drawPage lays
 * the page out again on every paint, and a user id kept in a record store is appended to the
 * request URLs.
 */
package app.forum;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.main.AppLauncher;

public class ForumCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Target frame period in milliseconds for run; a frame whose work takes 40 ms then sleeps for
     * the remaining 120.
     */
    public int frameDelay = 160;
    /**
     * Set to 240 and 320 in the constructor; all layout and scroll arithmetic uses these fields
     * rather than the canvas's reported size.
     */
    public int screenWidth;
    public int screenHeight;
    MIDlet midlet;
    /**
     * Holds the last code passed to keyPressed or keyReleased; handleKeys compares it against the
     * constants below.
     */
    int keyCode = 0;
    /**
     * keyPending is true only until the end of the next tick, while keyHeld stays true until
     * release, so handleKeys runs again on every frame while a key is held down.
     */
    boolean keyPending = false;
    boolean keyHeld = false;
    /**
     * Raw key codes compared directly with keyCode: negative values for the two soft keys, back,
     * fire and the four directions.
     */
    final int softKeyLeftCode = -6;
    final int softKeyRightCode = -7;
    final int keyBackCode = -10;
    final int keyFireCode = -5;
    final int keyLeftCode = -3;
    final int keyRightCode = -4;
    final int keyDownCode = -2;
    final int keyUpCode = -1;
    /**
     * Number-key codes are the character codes of the digits, so 50 is '2' and 56 is '8'.
     */
    final int KEY_NUM2 = 50;
    final int KEY_NUM4 = 52;
    final int KEY_NUM6 = 54;
    final int KEY_NUM8 = 56;
    final int KEY_NUM5 = 53;
    /**
     * The only screenState value for which tick, handleKeys and paint do anything; the constructor
     * path reaches it through openHome, and returning to the game sets screenState to 0, which
     * idles all three.
     */
    public final int stateBrowse = 3;
    /**
     * submitMode takes this value while the page has a ^submit^ target, switching the keys from
     * link navigation to field navigation.
     */
    public final int modeInput = 1;
    /**
     * menuState takes this value while the popup menu is open; 0 means closed.
     */
    public final int menuShown = 2;
    public int menuState = 0;
    public int submitMode = 0;
    public int screenState = 0;
    /**
     * Both request URLs have their query appended in place by initUrls; the bare forms are kept in
     * forumBaseUrl and indexBaseUrl.
     */
    String forumUrl = "http://bbs.forum.example/gamebbs/forums.php";
    String indexUrl = "http://bbs.forum.example/gamebbs/index.php";
    public String gid = "041";
    public String fid = "103";
    /**
     * Replaced in initUrls by the MIDlet's "m" application property before it is put into the
     * query.
     */
    String mParam = "n73";
    /**
     * One entry per text line of the last downloaded page, filled by parsePage and read by
     * scanPage, parseTag and drawPage.
     */
    public String[] pageLines;
    /**
     * Drawn one per row, 20 px apart, on the error screen that paint shows when showError is set.
     */
    String[] errorMessages = {"联网更新失败！！！", "请检查手机联网设置", ",重新尝试。"};
    /**
     * Index into the parallel link arrays (linkUrls, linkX, linkY, linkText, linkWraps);
     * handleKeys moves it, and drawSelectedLink draws the link it points at.
     */
    public int selectedLink = 0;
    public String[] linkUrls = null;
    /**
     * Selection saved before a page jump, so page-down never moves the selection backward and
     * page-up never moves it forward.
     */
    public int savedLink = 0;
    /**
     * Set when page-down selects the last link and that link shares a row with the one before it;
     * the next up press clears it instead of moving the selection.
     */
    public boolean wrapFlag = false;
    /**
     * Number of ^a^ tags counted by scanPage; it sizes the link arrays.
     */
    public int linkCount = 0;
    Font fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Row height in pixels, used for text rows, single-line scroll steps and the soft-key bar at
     * the bottom.
     */
    int lineHeight = 20;
    /**
     * URL of the page on screen, reused by the menu's refresh entry and checked in drawPage to
     * decide whether the page arrows are shown.
     */
    String currentUrl = "";
    /**
     * True only while Connector.open runs inside fetchImage.
     */
    public static boolean connecting = false;
    /**
     * inputIndex is the write position parseTag uses in inputNames, and inputCount is the number
     * of ^input^ tags found by scanPage. selectedInput runs from 0 to inputCount, where the value
     * inputCount means the submit button is selected.
     */
    public int inputIndex = 0;
    public int inputCount = 0;
    public int selectedInput = 0;
    /**
     * cursorBlink counts ^input^ tags while drawPage walks the page, until it reaches
     * selectedInput; cursorX and cursorY then hold that field's top-left corner and cursorVisible
     * becomes true.
     */
    int cursorBlink = 0;
    int cursorX = 0;
    int cursorY = 0;
    boolean cursorVisible = false;
    public String[] inputNames = null;
    public String[] inputValues = null;
    public int[] inputX = null;
    public int[] inputY = null;
    /**
     * URL taken from the page's ^submit^ tag. While it is non-null, tick puts the canvas in form
     * mode, and pressing fire on the submit button posts the fields to it.
     */
    public String submitValue = null;
    public boolean hasSubmit = false;
    /**
     * Counts passes over ^input^ tags once the cursor is placed; the cursor bar is drawn when the
     * count reaches a multiple of ten.
     */
    int cursorTimer = 0;
    /**
     * Text entry screen shown by showInputForm; the field accepts up to 200 characters of any
     * kind.
     */
    public Form inputForm = new Form("输入");
    public Command okCommand = new Command("确定", Command.OK, 1);
    public Command cancelCommand = new Command("取消", Command.BACK, 1);
    public TextField inputField = new TextField(null, "", 200, TextField.ANY);
    /**
     * menuSelection indexes menuLabels from 0 to 4. menuOpening is 1 only during the key press
     * that opened the menu, so that press is not also read as a menu choice.
     */
    int menuSelection = 0;
    int menuOpening = 0;
    Image buttonImage = null;
    Image titleImage = null;
    Image tileImage = null;
    Image submitImage = null;
    Image upArrowImage = null;
    Image downArrowImage = null;
    boolean running = false;
    /**
     * URLs in visiting order, with the page on screen last; going back reloads the second-to-last
     * entry and removes the last one.
     */
    Vector history = new Vector();
    /**
     * Parallel image arrays sized by scanPage from the ^img^ count. parseTag fills imageUrls,
     * applyPage fetches images, and drawPage records where each image was drawn.
     */
    public String[] imageUrls = null;
    public int imageCount = 0;
    public Image[] images = null;
    public int imageIndex = 0;
    public int[] imageX = null;
    public int[] imageY = null;
    /**
     * Query-free URLs, used to rebuild the request URLs when the server assigns a uid and to test
     * whether the current page lies under the index URL.
     */
    String indexBaseUrl = "";
    String forumBaseUrl = "";
    /**
     * Largest pen y reached in drawPage while heightLocked is false; the scroll code stops moving
     * down once the bottom of the visible area passes it.
     */
    int contentHeight = 0;
    boolean heightLocked = false;
    /**
     * Link positions recorded on the first paint after a load, when scrollOffset is 0, so linkX
     * and linkY are page coordinates; a link's screen y is linkY + scrollOffset.
     */
    public int linkHits = 0;
    public int[] linkX = null;
    public int[] linkY = null;
    public String[] linkText = null;
    /**
     * Set by every navigation and cleared at the end of drawPage; firstPaint gates the recording
     * of link positions.
     */
    public boolean firstPaint = true;
    public boolean pageFresh = true;
    // Built-in sample page in the forum markup format
    String[] initialPage = {
            "^title^^color^000000000^p^蓝海互动官方论坛",
            "^color^000000000", "^p^您所在的游戏：", "^br^", "^color^000000000", "^p^|--", "^color^000000255",
            "^a^http://203.0.113.10/gamewap/forums.php?fid=103&gid=041^p^七神器", "^br^", "^group^", "^color^000000000",
            "^p^站务管理", "^br^", "^color^000000000", "^p^|--", "^color^000000255", "^a^http://203.0.113.10/gamewap/forums.php?fid=31&gid=041", "^p^公告通知/新手指南",
            "^br^", "^color^000000000", "^p^|--", "^color^255000000^a^http://203.0.113.10/gamewap/forums.php?fid=96&gid=041^p^官方客服接啊区測試的區域啊啊督法", "^br^",
            "^color^000000000", "^p^综合服务区", "^br^", "^color^000000000", "^p^|--", "^color^000000255", "^a^http://203.0.113.10/gamewap/forums.php?fid=84&gid=041",
            "^p^玩家综合讨论区", "^br^", "^color^000000000", "^p^|--^color", "^000000255^a^http://203.0.113.10/gamewap/forums.php?fid=93&gid=041", "^p^经典怀旧专区", "^br^",
            "^color^000000000", "^p^|--", "^color^000000255", "^a^http://203.0.113.10/gamewap/forums.php?fid=55&gid=041", "^p^宠物王国 紫", "^br^",
            "^color^000000000", "^p^|--", "^color^000000255", "^a^http://203.0.113.10/gamewap/forums.php?fid=58&gid=041", "^p^聊斋Ⅱ之妖魔道", "^br^",
            "^color^000000000", "^p^|--", "^color^000000255", "^a^http://203.0.113.10/gamewap/forums.php?fid=57&gid=041", "^p^聊斋Ⅰ之聂小倩", "^br^",
            "^color^000000000", "^p^|--", "^color^000000255", "^a^http://203.0.113.10/gamewap/forums.php?fid=102&gid=041", "^p^剑侣仙缘（内测中）", "^br^",
            "^color^000000000", "^p^猎鹰组(铁甲系列 反恐系列)", "^a^http://203.0.113.10/gamewap/forums.php?fid=102&gid=041", "^br^",
            "^p^铁甲"
    };
    /**
     * Cursors that parsePage uses to cut the source into lines.
     */
    int parsePos = 0;
    int lineEnd = 0;
    int lineIndex = 0;
    int lineCount = 0;
    int linkIndex = 0;
    int imageParseIndex = 0;
    int wrapOffset = 0;
    /**
     * Allocated with 20 slots in applyPage; wrapLines stores each wrapped result at wrapIndex.
     */
    String[][] wrappedLines;
    int[] wrapHeights;
    int wrapIndex = 0;
    /**
     * Working copy of a line that the tag loops shorten tag by tag.
     */
    String currentSource;
    String pendingText;
    /**
     * Wrap caches: lineWraps holds plain lines that need wrapping, textWraps holds wide ^p^ or ^b^
     * runs, and linkWraps holds the selected link's text. Each entry is computed once per page and
     * nulled on navigation.
     */
    String[][] lineWraps = null;
    String[][] linkWraps = null;
    String[][] textWraps = null;
    /**
     * Both indices return to 0 at the end of every drawPage, so the nth wrapped item in one frame
     * reuses the nth cache slot from the frames before it. textLineCount and textCount are the
     * scanPage tallies that size those caches.
     */
    public int lineWrapIndex = 0;
    public int textWrapIndex = 0;
    public int textLineCount = 0;
    public int textCount = 0;
    /**
     * Where drawSelectedLink starts drawing a wrapped link.
     */
    public int drawX = 0;
    public int drawY = 0;
    /**
     * When false, wrapText gives its next line width minus indent instead of width and then sets
     * the flag back to true; callers set it to true before each call.
     */
    boolean wrapFirst = true;
    /**
     * Set by the ^noreturn^ and ^norefresh^ tags during scanPage; they block back navigation and
     * the menu's refresh entry for that page.
     */
    boolean noReturn = false;
    boolean noRefresh = false;
    /**
     * Animation state for the loading text that paint shows while a download is pending.
     */
    int loadingTick = 0;
    String loadingDots = ".";
    /**
     * Layout pen used by drawPage. titleNext is set by a ^title^ tag, so the next ^p^, ^b^ or
     * ^img^ becomes the page title or logo instead of body content.
     */
    int penX = 8;
    int penY = 0;
    boolean titleNext = false;
    /**
     * Vertical scroll in pixels, 0 at the top and negative when scrolled down; drawPage starts the
     * pen at this value.
     */
    public int scrollOffset = 0;
    public String pageTitle = "";
    /**
     * topMargin is where body content starts once a page title is shown, and the boundary that
     * link selection checks against; leftMargin is where each new row starts.
     */
    public int topMargin = 40;
    public int leftMargin = 13;
    public String pendingValue = "";
    /**
     * Index of the last non-null row drawn from a textWraps entry, used to put the pen after that
     * row's end.
     */
    public int lastWrapIndex = 0;
    Image logoImage = null;
    /**
     * Popup menu box size in pixels; the five rows, 20 px each, fill the 100 px height.
     */
    public int menuWidth = 80;
    public int menuHeight = 100;
    /**
     * The order matches the menuSelection cases in handleKeys: 0 refresh, 1 page up, 2 page down,
     * 3 forum index, 4 return to game.
     */
    public String[] menuLabels = {"刷新页面", "上翻    (3)", "下翻    (9)", "论坛首页", "返回游戏"};
    public String[] hints = {"按3键可向上翻页", "按9键可向下翻页"};
    /**
     * Press counters for up and down; on the third press of either, the matching scrolling hint
     * appears in the soft-key bar.
     */
    public int upPressCount = 0;
    public int downPressCount = 0;
    public int upHintX = 200;
    public int downHintX = 200;
    public boolean showUpHint = false;
    public boolean showDownHint = false;
    public boolean downHintFirst = true;
    public boolean upHintFirst = true;
    /**
     * Id sent as the uid query parameter; loadUid rebuilds it from the six stored bytes.
     */
    String uid = "0";
    /**
     * The six bytes kept in record 1 of the "userid" store, each holding one pair of digits from
     * the uid (the last holds a single digit).
     */
    public byte uidYear = 0;
    public byte uidMonth = 0;
    public byte uidDay = 0;
    public byte uidHour = 0;
    public byte uidMinute = 0;
    public byte uidSeq = 0;
    public String uidYearStr = "";
    public String uidMonthStr = "";
    public String uidDayStr = "";
    public String uidHourStr = "";
    public String uidMinuteStr = "";
    public String uidSeqStr = "";

    /**
     * The order of these steps matters. loadUid runs before initUrls so the query carries the
     * stored uid, and gid and fid are assigned before initUrls uses them. openHome sets loading
     * and starts the first download before the thread begins calling tick.
     */
    public ForumCanvas(MIDlet midlet, String gid, String fid) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        loadUid();
        this.gid = gid;
        this.fid = fid;
        initUrls(midlet);
        // Layout uses a fixed 240x320 screen.
        this.screenWidth = 240;
        this.screenHeight = 320;
        // loadImage returns null when a resource is missing; drawPage and drawSoftKeys test the
        // button, title, tile and arrow images for null before drawing them.
        this.buttonImage = this.loadImage("/button.png");
        this.titleImage = this.loadImage("/title.png");
        this.tileImage = this.loadImage("/center.png");
        this.submitImage = this.loadImage("/refer.png");
        this.upArrowImage = this.loadImage("/3.png");
        this.downArrowImage = this.loadImage("/9.png");
        openHome();
        running = true;
        startThread();
    }

    /**
     * Appends to forumUrl and indexUrl themselves, so repeated calls would stack queries. With fid
     * "103", gid "041" and m "n73", the query reads ?fid=103&gid=041&m=n73&uid= followed by the
     * stored uid.
     */
    public void initUrls(MIDlet midlet) {
        mParam = midlet.getAppProperty("m");
        forumBaseUrl = forumUrl;
        forumUrl = forumUrl + "?fid=" + fid + "&gid=" + gid + "&m=" + mParam + "&uid=" + uid;
        indexBaseUrl = indexUrl;
        indexUrl = indexUrl + "?fid=" + fid + "&gid=" + gid + "&m=" + mParam + "&uid=" + uid;
    }

    /**
     * OK copies the edited text into the selected field's slot; both OK and cancel put this canvas
     * back on screen and restore full-screen mode, which setCurrent does not keep on its own.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            inputValues[selectedInput] = inputField.getString();
            Display.getDisplay(midlet).setCurrent(this);
            this.setFullScreenMode(true);
        } else if (command == cancelCommand) {
            Display.getDisplay(midlet).setCurrent(this);
            this.setFullScreenMode(true);
        }
    }

    /**
     * Frame loop: it runs until running is cleared by the return-to-game paths. serviceRepaints
     * makes paint finish before the elapsed time is measured.
     */
    public void run() {
        try {
            while (running) {
                long start = currentTime();
                tick();
                this.repaint();
                this.serviceRepaints();
                long elapsed = currentTime() - start;
                // Frames slower than frameDelay get no sleep at all.
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called once per frame from run. Nothing happens unless screenState is stateBrowse.
     */
    public void tick() {
        switch (screenState) {
            case stateBrowse:
                // A finished download is split into lines and scanned for tags
                if (parsing) {
                    // Runs on the frame thread: the page is split into lines, then scanned and
                    // filled. loading is cleared only afterwards, so paint keeps showing the
                    // loading text until the arrays are ready.
                    parsePage(ResultForm.resultText);
                    applyPage();
                    loading = false;
                    parsing = false;
                }
                // Form mode is derived from submitValue on every frame, so it turns off as soon as
                // navigation nulls submitValue.
                if (submitValue != null) {
                    submitMode = 1;
                } else {
                    submitMode = 0;
                }
                if (keyPending || keyHeld) {
                    handleKeys();
                }
                // Clearing keyPending here lets a single press run handleKeys once; while keyHeld
                // stays true, the key repeats once per frame.
                keyPending = false;
                break;
        }
    }

    /**
     * Builds the POST body from the form fields. With names {"user","pass"} and values {"bob",""},
     * the result is "&user=bob": a pair is skipped when its name or value is null or empty. There
     * is a leading '&' and no fields give "".
     */
    public String buildQuery() {
        String query = "";
        if (inputNames != null && inputNames.length > 0) {
            for (int idx = 0; idx < inputNames.length; ++idx) {
                if (inputNames[idx] != null && !inputNames[idx].equals("") && inputValues[idx] != null && !inputValues[idx].equals("")) {
                    query = query + "&" + inputNames[idx] + "=" + encodeValue(inputValues[idx]);
                }
            }
        }
        return query;
    }

    /** Form encoding: the value's UTF-8 bytes, with all but letters, digits and -_.* as %XX. */
    public String encodeValue(String value) {
        StringBuffer encoded = new StringBuffer();
        try {
            byte[] bytes = value.getBytes("UTF-8");
            for (int idx = 0; idx < bytes.length; ++idx) {
                // Masking makes the byte 0 to 255, so a UTF-8 byte such as 0xE4 gives hex digits
                // 14 and 4 rather than a negative index.
                int b = bytes[idx] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
                    encoded.append((char) b);
                } else {
                    // A space (0x20) becomes "%20": b >> 4 picks '2' and b & 15 picks '0'. A
                    // character whose UTF-8 form is three bytes becomes three %XX groups.
                    encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (Exception ex) {
            // If UTF-8 is unavailable, the exception is printed and the method returns what was
            // built so far, an empty string.
            ex.printStackTrace();
        }
        return encoded.toString();
    }

    /**
     * Loads the forum page for this gid and fid. It does nothing while a finished download is
     * still waiting to be parsed, so it cannot start a second download over it.
     */
    public void openHome() {
        if (!parsing) {
            screenState = stateBrowse;
            loading = true;
            loadingTick = 0;
            showError = false;
            currentUrl = forumUrl;
            // Home becomes a history entry, so the back key cannot go earlier than this page.
            pushHistory(forumUrl);
            firstPaint = true;
            pageFresh = true;
            lineWraps = null;
            linkWraps = null;
            textWraps = null;
            keyPending = false;
            keyHeld = false;
            // The URL goes to a new ConnectingForm, and the download result is read later by tick
            // through ResultForm.resultText.
            new ConnectingForm("", new ResultForm(), currentUrl);
        }
    }

    /**
     * URLs are appended in visiting order; duplicates are kept.
     */
    public void pushHistory(String url) {
        history.addElement(url);
    }

    public void popHistory() {
        // The first entry is never removed, so going back always has a page to return to.
        if (history.size() > 1) {
            history.removeElementAt(history.size() - 1);
        }
    }

    /**
     * Interprets keyCode in three stages: form mode (submitMode equals modeInput), link mode (any
     * other submitMode), and the popup menu, which is skipped on the press that opened it. Every
     * navigation path starts a download through ConnectingForm, pushes or pops history, and clears
     * the per-page arrays so scanPage and drawPage rebuild them for the new page.
     */
    public void handleKeys() {
        switch (screenState) {
            case stateBrowse:
                // Keys are ignored while a download is pending, but tick still clears keyPending.
                if (!loading) {
                    // Form page: keys move between input fields and the submit button
                    if (menuState != menuShown && !showError) {
                        switch (submitMode) {
                            case modeInput:
                                // A field is selected: down and up move between the fields and the
                                // submit button (index inputCount), and number keys open the
                                // editor.
                                if (selectedInput != inputCount) {
                                    if (keyCode == keyDownCode) {
                                        ++downPressCount;
                                        if (downPressCount == 3) {
                                            showDownHint = true;
                                        }
                                        if (inputCount > 0 && selectedInput < inputCount) {
                                            cursorVisible = false;
                                            cursorBlink = 0;
                                            // Clearing cursorVisible and cursorBlink makes
                                            // drawPage search for the newly selected field again.
                                            // Starting cursorTimer at 9 makes its next increment
                                            // reach 10, so the bar is drawn on the very next pass.
                                            cursorTimer = 9;
                                            ++selectedInput;
                                        }
                                    } else if (keyCode == keyUpCode) {
                                        ++upPressCount;
                                        if (upPressCount == 3) {
                                            showUpHint = true;
                                        }
                                        if (inputCount > 0 && selectedInput > 0) {
                                            cursorVisible = false;
                                            cursorBlink = 0;
                                            cursorTimer = 9;
                                            --selectedInput;
                                        }
                                    } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                                        keyPending = false;
                                        keyHeld = false;
                                        showInputForm();
                                    }
                                } else if (keyCode == KEY_NUM2 || keyCode == keyUpCode) {
                                    ++upPressCount;
                                    if (upPressCount == 3) {
                                        showUpHint = true;
                                    }
                                    if (inputCount > 0 && selectedInput > 0) {
                                        cursorVisible = false;
                                        cursorBlink = 0;
                                        cursorTimer = 9;
                                        --selectedInput;
                                    }
                                } else if ((keyCode == keyFireCode || keyCode == KEY_NUM5) && !parsing) {
                                    loading = true;
                                    loadingTick = 0;
                                    showError = false;
                                    // buildQuery must run before the field arrays are nulled
                                    // below, because it reads inputNames and inputValues.
                                    ConnectionThread.postBody = buildQuery();
                                    currentUrl = submitValue;
                                    pushHistory(currentUrl);
                                    keyPending = false;
                                    keyHeld = false;
                                    new ConnectingForm("", new ResultForm(), currentUrl);
                                    inputIndex = 0;
                                    inputCount = 0;
                                    selectedInput = 0;
                                    inputNames = null;
                                    inputValues = null;
                                    inputX = null;
                                    inputY = null;
                                    submitValue = null;
                                    hasSubmit = false;
                                    // Besides the field state cleared just above, this also clears
                                    // link, image, scroll and wrap state so the submitted page
                                    // lays out from scratch.
                                    resetPageState();
                                }

                                // Setting menuOpening makes the menu stage below ignore this same
                                // press.
                                if (keyCode == softKeyLeftCode) {
                                    menuState = menuShown;
                                    menuOpening = 1;
                                    break;
                                }
                                // Going back is refused when only the home entry remains, when the
                                // page carries ^noreturn^, or while a parsed page is pending.
                                if (keyCode == softKeyRightCode && history.size() > 1 && !noReturn && !parsing) {
                                    loading = true;
                                    loadingTick = 0;
                                    showError = false;
                                    // The second-to-last entry is the previous page; popHistory
                                    // then drops the current one, leaving the previous page on
                                    // top.
                                    String previous = (String) history.elementAt(history.size() - 2);
                                    popHistory();
                                    currentUrl = previous;
                                    keyPending = false;
                                    keyHeld = false;
                                    new ConnectingForm("", new ResultForm(), previous);
                                    pageLines = null;
                                    linkUrls = null;
                                    selectedLink = 0;
                                    wrappedLines = null;
                                    wrapHeights = null;
                                    scrollOffset = 0;
                                    heightLocked = false;
                                    contentHeight = 0;
                                    pageTitle = "";
                                    firstPaint = true;
                                    pageFresh = true;
                                    inputIndex = 0;
                                    inputCount = 0;
                                    selectedInput = 0;
                                    inputNames = null;
                                    inputValues = null;
                                    inputX = null;
                                    inputY = null;
                                    submitValue = null;
                                    hasSubmit = false;
                                    cursorBlink = 0;
                                    cursorX = 0;
                                    cursorY = 0;
                                    cursorTimer = 0;
                                    cursorVisible = false;
                                    linkText = null;
                                    linkHits = 0;
                                    linkX = null;
                                    linkY = null;
                                    lineWraps = null;
                                    linkWraps = null;
                                    textWraps = null;
                                    imageUrls = null;
                                    imageCount = 0;
                                    images = null;
                                    imageX = null;
                                    imageY = null;
                                    logoImage = null;
                                }
                                break;
                        }
                    }

                    // Link page: keys move the link selection and scroll
                    if (menuState != menuShown && submitMode != modeInput) {
                        if ((keyCode == KEY_NUM8 || keyCode == keyDownCode) && !showError) {
                            ++downPressCount;
                            if (downPressCount == 3) {
                                showDownHint = true;
                            }
                            // Moving down: if there is no next link, or the next link's screen y
                            // (linkY + scrollOffset) has reached 300 (320 - 20), the page scrolls
                            // one row instead. For example, next link at 290 with offset 0: 290 >=
                            // 300 is false, so the selection just moves.
                            if (linkUrls == null || selectedLink >= linkUrls.length - 1 || linkY[selectedLink + 1] + scrollOffset >= screenHeight - lineHeight) {
                                // Scrolls only while content remains below: with offset 0 and
                                // contentHeight 500, 300 < 500 allows a 20 px step.
                                if (screenHeight - lineHeight - scrollOffset < contentHeight) {
                                    scrollOffset -= lineHeight;
                                }
                                // After the scroll, the next link is taken only if it is now on
                                // screen and on a different row, so two links on one row are not
                                // skipped over in one press.
                                if (linkUrls != null && selectedLink < linkUrls.length - 1 && linkY[selectedLink + 1] + scrollOffset < screenHeight - lineHeight && linkY[selectedLink] != linkY[selectedLink + 1]) {
                                    ++selectedLink;
                                }
                            } else {
                                ++selectedLink;
                            }
                        } else if ((keyCode == KEY_NUM2 || keyCode == keyUpCode) && !showError) {
                            ++upPressCount;
                            if (upPressCount == 3) {
                                showUpHint = true;
                            }
                            // Moving up mirrors moving down: when the previous link's screen y is
                            // above topMargin (40), scroll up one row, stopping at offset 0.
                            if (selectedLink <= 0 || linkY[selectedLink - 1] + scrollOffset < topMargin) {
                                if (scrollOffset < 0) {
                                    scrollOffset += lineHeight;
                                }
                                if (selectedLink > 0 && linkY[selectedLink - 1] + scrollOffset >= topMargin) {
                                    // A pending wrapFlag absorbs one up press so a page-down that
                                    // landed on the second of two same-row links steps back
                                    // correctly.
                                    if (wrapFlag) {
                                        wrapFlag = false;
                                    } else {
                                        --selectedLink;
                                    }
                                }
                            } else {
                                --selectedLink;
                            }
                        } else if (keyCode == KEY_NUM9 && !showError) {
                            if (screenHeight - lineHeight - scrollOffset < contentHeight) {
                                savedLink = selectedLink;
                                if (-(scrollOffset - (screenHeight - lineHeight - topMargin)) < contentHeight) {
                                    scrollOffset -= screenHeight - 3 * lineHeight - topMargin;
                                    // If the last link is still at or below topMargin, the first
                                    // link with linkY >= 260 (220 + 40) is selected, that is the
                                    // first link whose screen y is at least topMargin.
                                    if (linkY != null && linkY[linkY.length - 1] + scrollOffset >= topMargin) {
                                        for (int idx = 0; idx < linkY.length; ++idx) {
                                            if (linkY[idx] >= -(scrollOffset - topMargin)) {
                                                selectedLink = idx;
                                                break;
                                            }
                                        }
                                    } else if (linkY != null) {
                                        selectedLink = linkY.length - 1;
                                        if (selectedLink > 0 && linkY[selectedLink] == linkY[selectedLink - 1]) {
                                            wrapFlag = true;
                                        }
                                    }
                                }
                                // savedLink keeps page-down from moving the selection backward.
                                if (savedLink > selectedLink) {
                                    selectedLink = savedLink;
                                }
                            }
                        } else if (keyCode == KEY_NUM3 && !showError) {
                            savedLink = selectedLink;
                            if (scrollOffset != 0) {
                                scrollOffset += screenHeight - 3 * lineHeight - topMargin;
                                if (scrollOffset > 0) {
                                    scrollOffset = 0;
                                }
                                for (int idx = 0; linkY != null && idx < linkY.length; ++idx) {
                                    if (linkY[idx] >= -(scrollOffset - topMargin)) {
                                        selectedLink = idx;
                                        break;
                                    }
                                }
                                // The first visible link is chosen, unless that would move the
                                // selection forward of where it was.
                                if (savedLink < selectedLink) {
                                    selectedLink = savedLink;
                                }
                            }
                        } else if (keyCode == softKeyLeftCode && !showError) {
                            menuState = menuShown;
                            menuOpening = 1;
                        } else if ((keyCode == keyFireCode || keyCode == KEY_NUM5) && !showError) {
                            // A link opens only when its screen y lies between topMargin (40) and
                            // 280 (320 - 2*20), that is, inside the visible content area.
                            if (linkY != null && linkY[selectedLink] + scrollOffset >= topMargin && linkY[selectedLink] + scrollOffset <= screenHeight - lineHeight * 2) {
                                if (submitMode == 0) {
                                    // Download links are handed to the platform and the MIDlet exits
                                    if (linkUrls != null && linkUrls[selectedLink].indexOf("download.php?") != -1) {
                                        // platformRequest passes the URL to the device; the
                                        // exception is only printed, and the MIDlet exits in
                                        // either case.
                                        try {
                                            midlet.platformRequest(linkUrls[selectedLink]);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        midlet.notifyDestroyed();
                                    } else if (!parsing) {
                                        loading = true;
                                        loadingTick = 0;
                                        showError = false;
                                        currentUrl = linkUrls[selectedLink];
                                        pushHistory(currentUrl);
                                        keyPending = false;
                                        keyHeld = false;
                                        new ConnectingForm("", new ResultForm(), currentUrl);
                                        pageLines = null;
                                        linkUrls = null;
                                        selectedLink = 0;
                                        wrappedLines = null;
                                        wrapHeights = null;
                                        scrollOffset = 0;
                                        heightLocked = false;
                                        contentHeight = 0;
                                        pageTitle = "";
                                        firstPaint = true;
                                        pageFresh = true;
                                        inputIndex = 0;
                                        inputCount = 0;
                                        selectedInput = 0;
                                        inputNames = null;
                                        inputValues = null;
                                        inputX = null;
                                        inputY = null;
                                        submitValue = null;
                                        hasSubmit = false;
                                        cursorBlink = 0;
                                        cursorX = 0;
                                        cursorY = 0;
                                        cursorTimer = 0;
                                        cursorVisible = false;
                                        linkText = null;
                                        linkHits = 0;
                                        linkX = null;
                                        linkY = null;
                                        lineWraps = null;
                                        linkWraps = null;
                                        textWraps = null;
                                        imageUrls = null;
                                        imageCount = 0;
                                        images = null;
                                        imageX = null;
                                        imageY = null;
                                        logoImage = null;
                                    }
                                }
                                menuState = 0;
                                menuSelection = 0;
                                savedLink = 0;
                            }
                        } else if (keyCode == softKeyRightCode) {
                            if (showError) {
                                resetPageState();
                                menuState = 0;
                                menuSelection = 0;
                                savedLink = 0;
                                // screenState 0 idles tick and paint, and clearing running ends
                                // the run loop at its next check. The images are nulled before
                                // handing control to AppLauncher.
                                screenState = 0;
                                buttonImage = null;
                                titleImage = null;
                                tileImage = null;
                                submitImage = null;
                                upArrowImage = null;
                                downArrowImage = null;
                                running = false;
                                AppLauncher.getInstance(midlet, gid, fid);
                                AppLauncher.returnToGame();
                            } else if (history.size() > 1 && !noReturn && !parsing) {
                                loading = true;
                                loadingTick = 0;
                                showError = false;
                                String previous = (String) history.elementAt(history.size() - 2);
                                popHistory();
                                currentUrl = previous;
                                keyPending = false;
                                keyHeld = false;
                                new ConnectingForm("", new ResultForm(), previous);
                                pageLines = null;
                                linkUrls = null;
                                selectedLink = 0;
                                wrappedLines = null;
                                wrapHeights = null;
                                scrollOffset = 0;
                                heightLocked = false;
                                contentHeight = 0;
                                pageTitle = "";
                                firstPaint = true;
                                pageFresh = true;
                                inputIndex = 0;
                                inputCount = 0;
                                selectedInput = 0;
                                inputNames = null;
                                inputValues = null;
                                inputX = null;
                                inputY = null;
                                submitValue = null;
                                hasSubmit = false;
                                cursorBlink = 0;
                                cursorX = 0;
                                cursorY = 0;
                                cursorTimer = 0;
                                cursorVisible = false;
                                linkText = null;
                                linkHits = 0;
                                linkX = null;
                                linkY = null;
                                lineWraps = null;
                                linkWraps = null;
                                textWraps = null;
                                imageUrls = null;
                                imageCount = 0;
                                images = null;
                                imageX = null;
                                imageY = null;
                                logoImage = null;
                            }
                            // savedLink is cleared even when the back navigation was refused.
                            savedLink = 0;
                        }
                    }

                    // Popup menu; skipped on the key press that opened it
                    if (menuOpening == 0) {
                        // Up and down move menuSelection between 0 and 4. The left soft key, fire
                        // or 5 picks the entry, and the right soft key closes the menu.
                        switch (menuState) {
                            case menuShown:
                                if (keyCode == KEY_NUM8 || keyCode == keyDownCode) {
                                    if (menuSelection < 4) {
                                        ++menuSelection;
                                    }
                                } else if (keyCode == KEY_NUM2 || keyCode == keyUpCode) {
                                    if (menuSelection > 0) {
                                        --menuSelection;
                                    }
                                } else if (keyCode == softKeyLeftCode || keyCode == keyFireCode || keyCode == KEY_NUM5) {
                                    switch (menuSelection) {
                                        case 0:
                                            // Refresh reloads currentUrl without touching history;
                                            // ^norefresh^ disables it.
                                            if (!noRefresh && !parsing) {
                                                loading = true;
                                                loadingTick = 0;
                                                showError = false;
                                                keyPending = false;
                                                keyHeld = false;
                                                new ConnectingForm("", new ResultForm(), currentUrl);
                                                pageLines = null;
                                                linkUrls = null;
                                                selectedLink = 0;
                                                wrappedLines = null;
                                                wrapHeights = null;
                                                scrollOffset = 0;
                                                heightLocked = false;
                                                contentHeight = 0;
                                                pageTitle = "";
                                                firstPaint = true;
                                                pageFresh = true;
                                                inputIndex = 0;
                                                inputCount = 0;
                                                selectedInput = 0;
                                                inputNames = null;
                                                inputValues = null;
                                                inputX = null;
                                                inputY = null;
                                                submitValue = null;
                                                hasSubmit = false;
                                                cursorBlink = 0;
                                                cursorX = 0;
                                                cursorY = 0;
                                                cursorTimer = 0;
                                                cursorVisible = false;
                                                linkText = null;
                                                linkHits = 0;
                                                linkX = null;
                                                linkY = null;
                                                lineWraps = null;
                                                linkWraps = null;
                                                textWraps = null;
                                                imageUrls = null;
                                                imageCount = 0;
                                                images = null;
                                                imageX = null;
                                                imageY = null;
                                                logoImage = null;
                                                menuState = 0;
                                                menuSelection = 0;
                                                savedLink = 0;
                                            }
                                            // The menu closes even when a refresh was refused.
                                            menuState = 0;
                                            menuSelection = 0;
                                            break;
                                        // Same page-up steps as the page-up key in link mode.
                                        case 1:
                                            savedLink = selectedLink;
                                            if (scrollOffset != 0) {
                                                scrollOffset += screenHeight - 3 * lineHeight - topMargin;
                                                if (scrollOffset > 0) {
                                                    scrollOffset = 0;
                                                }
                                                for (int idx = 0; linkY != null && idx < linkY.length; ++idx) {
                                                    if (linkY[idx] >= -(scrollOffset - topMargin)) {
                                                        selectedLink = idx;
                                                        break;
                                                    }
                                                }
                                                if (savedLink < selectedLink) {
                                                    selectedLink = savedLink;
                                                }
                                            }
                                            menuState = 0;
                                            menuSelection = 0;
                                            break;
                                        // Same page-down steps as the page-down key in link mode.
                                        case 2:
                                            if (screenHeight - lineHeight - scrollOffset < contentHeight) {
                                                savedLink = selectedLink;
                                                if (-(scrollOffset - (screenHeight - lineHeight - topMargin)) < contentHeight) {
                                                    scrollOffset -= screenHeight - 3 * lineHeight - topMargin;
                                                    if (linkY != null && linkY[linkY.length - 1] + scrollOffset >= topMargin) {
                                                        for (int idx = 0; idx < linkY.length; ++idx) {
                                                            if (linkY[idx] >= -(scrollOffset - topMargin)) {
                                                                selectedLink = idx;
                                                                break;
                                                            }
                                                        }
                                                    } else if (linkY != null) {
                                                        selectedLink = linkY.length - 1;
                                                        if (selectedLink > 0 && linkY[selectedLink] == linkY[selectedLink - 1]) {
                                                            wrapFlag = true;
                                                        }
                                                    }
                                                }
                                                if (savedLink > selectedLink) {
                                                    selectedLink = savedLink;
                                                }
                                            }
                                            menuState = 0;
                                            menuSelection = 0;
                                            break;
                                        // The forum index is pushed as a new history entry, so
                                        // back returns to the page that was open before it.
                                        case 3:
                                            if (!parsing) {
                                                loading = true;
                                                loadingTick = 0;
                                                showError = false;
                                                currentUrl = indexUrl;
                                                pushHistory(currentUrl);
                                                keyPending = false;
                                                keyHeld = false;
                                                new ConnectingForm("", new ResultForm(), currentUrl);
                                                pageLines = null;
                                                linkUrls = null;
                                                selectedLink = 0;
                                                wrappedLines = null;
                                                wrapHeights = null;
                                                scrollOffset = 0;
                                                heightLocked = false;
                                                contentHeight = 0;
                                                pageTitle = "";
                                                firstPaint = true;
                                                pageFresh = true;
                                                inputIndex = 0;
                                                inputCount = 0;
                                                selectedInput = 0;
                                                inputNames = null;
                                                inputValues = null;
                                                inputX = null;
                                                inputY = null;
                                                submitValue = null;
                                                hasSubmit = false;
                                                cursorBlink = 0;
                                                cursorX = 0;
                                                cursorY = 0;
                                                cursorTimer = 0;
                                                cursorVisible = false;
                                                linkText = null;
                                                linkHits = 0;
                                                linkX = null;
                                                linkY = null;
                                                lineWraps = null;
                                                linkWraps = null;
                                                textWraps = null;
                                                imageUrls = null;
                                                imageCount = 0;
                                                images = null;
                                                imageX = null;
                                                imageY = null;
                                                logoImage = null;
                                                menuState = 0;
                                                menuSelection = 0;
                                                savedLink = 0;
                                            }
                                            // While a pending parse blocks this entry, the menu
                                            // stays open.
                                            break;
                                        // Same teardown as the right soft key on the error screen.
                                        case 4:
                                            resetPageState();
                                            menuState = 0;
                                            menuSelection = 0;
                                            savedLink = 0;
                                            screenState = 0;
                                            buttonImage = null;
                                            titleImage = null;
                                            submitImage = null;
                                            upArrowImage = null;
                                            tileImage = null;
                                            downArrowImage = null;
                                            running = false;
                                            AppLauncher.getInstance(midlet, gid, fid);
                                            AppLauncher.returnToGame();
                                            break;
                                    }
                                } else if (keyCode == softKeyRightCode) {
                                    menuState = 0;
                                    menuSelection = 0;
                                }
                        }
                    }

                    // Runs after the menu stage, so only the press that opened the menu is
                    // skipped.
                    if (menuOpening == 1) {
                        menuOpening = 0;
                    }
                }
                break;
        }
    }

    /**
     * Opens the text editor for the selected field. deleteAll comes first because an Item may
     * belong to only one Form, and the same inputField is appended again on each call.
     */
    public void showInputForm() {
        inputForm.deleteAll();
        // Uses the field's stored value, or an empty string when there is none yet; the result
        // comes back through commandAction.
        if (inputValues[selectedInput] != null) {
            inputField.setString(inputValues[selectedInput]);
        } else {
            inputField.setString("");
        }
        inputForm.addCommand(okCommand);
        inputForm.addCommand(cancelCommand);
        inputForm.append(inputField);
        inputForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(inputForm);
    }

    /**
     * Clears all per-page layout, link, field, image and wrap state so the next page is scanned
     * and laid out from scratch; it also resets savedLink.
     */
    public void resetPageState() {
        pageLines = null;
        linkUrls = null;
        selectedLink = 0;
        wrappedLines = null;
        wrapHeights = null;
        scrollOffset = 0;
        heightLocked = false;
        contentHeight = 0;
        pageTitle = "";
        firstPaint = true;
        pageFresh = true;
        inputIndex = 0;
        inputCount = 0;
        selectedInput = 0;
        inputNames = null;
        inputValues = null;
        inputX = null;
        inputY = null;
        submitValue = null;
        hasSubmit = false;
        cursorBlink = 0;
        cursorX = 0;
        cursorY = 0;
        cursorTimer = 0;
        cursorVisible = false;
        linkText = null;
        linkHits = 0;
        linkX = null;
        linkY = null;
        savedLink = 0;
        lineWraps = null;
        linkWraps = null;
        textWraps = null;
        imageUrls = null;
        imageCount = 0;
        images = null;
        imageX = null;
        imageY = null;
        logoImage = null;
    }

    /**
     * Runs on the event thread; tick reads these fields on the frame thread.
     */
    public void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        keyPending = true;
        keyHeld = true;
    }

    /**
     * Only keyHeld is cleared; a press and release that both happen before the next tick are still
     * handled once, through keyPending.
     */
    public void keyReleased(int keyCode) {
        this.keyCode = keyCode;
        keyHeld = false;
    }

    protected long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Call order matters: scanPage counts the tags and allocates arrays of exactly that size, and
     * only then can parseTag write into them. linkIndex, imageParseIndex and inputIndex restart at
     * 0 so the writes line up with those sizes.
     */
    public void applyPage() {
        scanPage(pageLines);
        linkIndex = 0;
        imageParseIndex = 0;
        wrapIndex = 0;
        inputIndex = 0;
        wrappedLines = new String[20][];
        wrapHeights = new int[20];
        for (int idx = 0; idx < pageLines.length; ++idx) {
            if (pageLines[idx] != null) {
                parseTag(pageLines[idx], idx);
            }
        }
        // Each image is fetched over the network on the frame thread, so no frames are drawn until
        // every image has been fetched; a failed fetch leaves a null slot.
        if (imageUrls != null && imageUrls.length > 0) {
            for (int idx = 0; idx < imageUrls.length; ++idx) {
                images[idx] = fetchImage(imageUrls[idx]);
            }
        }
    }

    /**
     * Splits the downloaded page at '\n'. "ab\ncd" gives {"ab","cd"} and "ab\n" gives {"ab"}; an
     * empty source gives a zero-length array.
     */
    public void parsePage(String source) {
        parsePos = 0;
        lineEnd = 0;
        lineIndex = 0;
        lineCount = 0;
        char[] chars = source.toCharArray();
        // First pass counts lines: one per newline, plus one if the text does not end with a
        // newline.
        for (int idx = 0; idx < chars.length; ++idx) {
            if (chars[idx] == '\n') {
                ++lineCount;
            } else if (idx == chars.length - 1) {
                ++lineCount;
            }
        }
        pageLines = new String[lineCount];
        for (int idx = 0; idx < chars.length; ++idx) {
            if (chars[idx] == '\n') {
                // Second pass cuts each line from parsePos up to the newline; parsePos then skips
                // past the newline.
                lineEnd = idx;
                pageLines[lineIndex] = source.substring(parsePos, lineEnd);
                parsePos = lineEnd + 1;
                ++lineIndex;
            } else if (idx == chars.length - 1) {
                pageLines[lineIndex] = source.substring(parsePos, chars.length);
            }
        }
    }

    /**
     * Stores the values carried by the page's tags. For "^a^U^p^T": tag "a" stores U in linkUrls,
     * and the line is cut to "U^p^T". The next pass finds tag "p" and cuts the line to "T", which
     * has no caret, so the loop ends. The index argument is not used.
     */
    public void parseTag(String source, int index) {
        currentSource = source;
        while (currentSource.indexOf("^") != -1) {
            String tag = extractBetween(currentSource, "^", "^");
            if (tag.equals("a")) {
                linkUrls[linkIndex] = extractValue(currentSource, "^" + tag + "^", "^");
                ++linkIndex;
            }
            if (tag.equals("input")) {
                inputNames[inputIndex] = extractValue(currentSource, "^" + tag + "^", "^");
                ++inputIndex;
            }
            if (tag.equals("submit")) {
                // Only the last ^submit^ on the page is kept, and its presence is what turns on
                // form mode.
                submitValue = extractValue(currentSource, "^" + tag + "^", "^");
                hasSubmit = true;
            }
            if (tag.equals("img")) {
                imageUrls[imageParseIndex] = extractValue(currentSource, "^" + tag + "^", "^");
                ++imageParseIndex;
            }
            // Cutting just past "^tag^" lets the value after the tag be read as the next tag's
            // prefix text, which is how the U in the example above is skipped.
            currentSource = currentSource.substring(indexAfter(currentSource, "^" + tag + "^"));
        }
    }

    /**
     * Greedy wrapper into wrappedLines[wrapIndex], up to 100 rows. Each row grows a character at a
     * time while the substring is narrower than width. wrapOffset, when set, shortens a row by
     * that many characters and is then reset to 0.
     */
    public void wrapLines(String text, int width) {
        int length = text.length();
        int start = 0;
        int end = 1;
        wrappedLines[wrapIndex] = new String[100];
        for (int line = 0; line < wrappedLines[wrapIndex].length; ++line) {
            if (start < length && end <= length) {
                while (end <= length && fontNormal.stringWidth(text.substring(start, end)) < width) {
                    ++end;
                }
                if (end > length) {
                    end = length;
                }
                wrappedLines[wrapIndex][line] = text.substring(start, end - wrapOffset);
                start = end - wrapOffset;
                wrapOffset = 0;
                end = start + 1;
            }
        }
    }

    /**
     * Greedy wrapper returning up to 80 rows, with null after the last row. A row stops at the
     * first character whose addition makes it at least width wide (or width - indent for a
     * narrowed first row) and includes that character.
     */
    public String[] wrapText(String s, int width, int indent) {
        // When the text starts indented, the first line gets less room
        if (indent > leftMargin) {
            wrapFirst = false;
        }
        int length = s.length();
        int start = 0;
        int end = 1;
        String[] lines = new String[80];
        for (int k = 0; k < lines.length; ++k) {
            if (start < length && end <= length) {
                if (wrapFirst) {
                    while (end < length && fontNormal.stringWidth(s.substring(start, end)) < width) {
                        ++end;
                    }
                } else {
                    while (end < length && fontNormal.stringWidth(s.substring(start, end)) < width - indent) {
                        ++end;
                    }
                    wrapFirst = true;
                }
                if (end > length) {
                    end = length;
                }
                // With end set to start rather than start + 1, the next row's measuring loop
                // begins at an empty substring.
                lines[k] = s.substring(start, end);
                start = end;
                end = start;
            }
        }
        return lines;
    }

    /**
     * Returns the text between the first startTag and the next endTag, or "" when no endTag
     * follows. For "x^color^0^", with "^" as both tags, it returns "color".
     */
    public String extractBetween(String s, String startTag, String endTag) {
        String result = "";
        if (s.substring(indexAfter(s, startTag)).indexOf(endTag) != -1) {
            result = s.substring(indexAfter(s, startTag), indexAfter(s, startTag) + s.substring(indexAfter(s, startTag)).indexOf(endTag));
        }
        return result;
    }

    /**
     * Like extractBetween, but when no endTag follows it returns the rest of the string, so a
     * value at the end of a line such as "^p^Hello" yields "Hello".
     */
    public String extractValue(String s, String startTag, String endTag) {
        String result = "";
        if (s.substring(indexAfter(s, startTag)).indexOf(endTag) != -1) {
            result = s.substring(indexAfter(s, startTag), indexAfter(s, startTag) + s.substring(indexAfter(s, startTag)).indexOf(endTag));
        } else {
            result = s.substring(indexAfter(s, startTag));
        }
        return result;
    }

    /**
     * First pass over a page: it counts tags to size the arrays that parseTag and drawPage fill,
     * reads the ^norefresh^ and ^noreturn^ flags, and takes a server-assigned uid. Arrays are
     * allocated only for counts above zero; otherwise they stay as navigation left them, null.
     */
    public void scanPage(String[] lines) {
        noRefresh = false;
        noReturn = false;
        linkCount = 0;
        imageCount = 0;
        inputCount = 0;
        if (lines.length > 0) {
            for (int idx = 0; idx < lines.length; ++idx) {
                if (lines[idx] != null) {
                    currentSource = lines[idx];
                    // Lines not starting with '^' are plain text rows, and each one may need a
                    // lineWraps slot.
                    if (!currentSource.startsWith("^")) {
                        ++textLineCount;
                    }
                    while (currentSource.indexOf("^") != -1) {
                        String tag = extractBetween(currentSource, "^", "^");
                        if (tag.equals("a")) {
                            ++linkCount;
                        }
                        if (tag.equals("input")) {
                            ++inputCount;
                        }
                        if (tag.equals("norefresh")) {
                            noRefresh = true;
                        }
                        if (tag.equals("noreturn")) {
                            noReturn = true;
                        }
                        // The server assigns a uid to a new user; store it and rebuild the URLs with it
                        if (uid.equals("00000000000") && tag.equals("uid")) {
                            uid = extractValue(currentSource, "^" + tag + "^", "^");
                            // Each pair of digits becomes one byte; for uid "12053114301" the
                            // bytes are 12, 5, 31, 14, 30 and 1. Two digits never exceed 99, so
                            // each fits in a byte.
                            uidYear = Byte.parseByte(uid.substring(0, 2));
                            uidMonth = Byte.parseByte(uid.substring(2, 4));
                            uidDay = Byte.parseByte(uid.substring(4, 6));
                            uidHour = Byte.parseByte(uid.substring(6, 8));
                            uidMinute = Byte.parseByte(uid.substring(8, 10));
                            uidSeq = Byte.parseByte(uid.substring(10, 11));
                            // Saving and then reloading rebuilds uid from the stored bytes in
                            // padded form, so the string sent to the server matches what the next
                            // launch will read.
                            saveUid();
                            loadUid();
                            // Both URLs are rebuilt from the query-free bases with the new uid.
                            currentUrl = forumBaseUrl + "?fid=" + fid + "&gid=" + gid + "&m=" + mParam + "&uid=" + uid;
                            indexUrl = indexBaseUrl + "?fid=" + fid + "&gid=" + gid + "&m=" + mParam + "&uid=" + uid;
                            // The oldest history entry is removed and the rebuilt URL appended in
                            // its place.
                            history.removeElementAt(0);
                            pushHistory(currentUrl);
                        }
                        if (tag.equals("p") || tag.equals("b")) {
                            ++textCount;
                        }
                        if (tag.equals("img")) {
                            ++imageCount;
                        }
                        currentSource = currentSource.substring(indexAfter(currentSource, "^" + tag + "^"));
                    }
                }
            }
        }
        // Sizes come from the tag counts above, so the link and image arrays match the number of
        // entries that parseTag will write.
        if (linkCount > 0) {
            linkUrls = new String[linkCount];
            linkX = new int[linkCount];
            linkY = new int[linkCount];
            linkText = new String[linkCount];
            linkWraps = new String[linkCount][];
        }
        if (imageCount > 0) {
            imageUrls = new String[imageCount];
            images = new Image[imageCount];
            imageX = new int[imageCount];
            imageY = new int[imageCount];
        }
        if (textCount > 0) {
            textWraps = new String[textCount][];
        }
        if (textLineCount > 0) {
            lineWraps = new String[textLineCount][];
        }
        if (inputCount > 0) {
            inputNames = new String[inputCount];
            inputValues = new String[inputCount];
            inputX = new int[inputCount];
            inputY = new int[inputCount];
        }
    }

    /**
     * Returns s.indexOf(s1), which is -1 when s1 is absent, or 0 if the call throws.
     */
    int indexOfSafe(String s, String s1) {
        int index = 0;
        try {
            index = s.indexOf(s1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return index;
    }

    /**
     * Returns the index just past the first s1. When s1 is absent, indexOf gives -1 and the result
     * is s1.length() - 1, for example 2 for "^a^".
     */
    int indexAfter(String s, String s1) {
        int index = 0;
        try {
            index = s.indexOf(s1) + s1.length();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return index;
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Clears to white, then draws one of three things: the error text with a back label, the
     * animated loading text, or the page with the soft-key bar.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(fontNormal);
        switch (screenState) {
            case stateBrowse:
                clearScreen(graphics);
                if (showError) {
                    graphics.setColor(0);
                    drawLines(graphics, 30, screenHeight / 2, lineHeight, errorMessages);
                    graphics.drawString("返回", screenWidth, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
                } else if (loading) {
                    // Advances once per paint; the dots change when the tick is 0, 3 or 6 modulo
                    // 9, so each of the three patterns stays for three paints.
                    ++loadingTick;
                    if (loadingTick % 9 == 0) {
                        loadingDots = " .";
                    } else if (loadingTick % 9 == 3) {
                        loadingDots = " . .";
                    } else if (loadingTick % 9 == 6) {
                        loadingDots = " . . .";
                    }
                    graphics.setFont(fontNormal);
                    graphics.setColor(0);
                    graphics.drawString("载入中" + loadingDots, (screenWidth - fontNormal.stringWidth("载入中")) / 2, screenHeight / 2, 0);
                } else {
                    drawSoftKeys(graphics);
                }
                break;
        }
    }

    /**
     * Draws each non-null string in its own row, step pixels apart, starting at (x, y).
     */
    public void drawLines(Graphics graphics, int x, int y, int step, String[] lines) {
        for (int row = 0; row < lines.length; ++row) {
            if (lines[row] != null) {
                graphics.setFont(fontNormal);
                graphics.drawString(lines[row], x, y + step * row, 0);
            }
        }
    }

    /**
     * Draws the page, then the bottom bar. The clip limits the bar to the last 20 px row.
     */
    public void drawSoftKeys(Graphics graphics) {
        drawPage(graphics);
        graphics.setColor(0);
        graphics.setFont(fontNormal);
        graphics.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
        if (buttonImage != null) {
            graphics.drawImage(buttonImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Left label reads as a menu opener while the menu is closed and as select while it is
        // open. The right label is cancel with the menu open, and back only when there is history
        // to return to and the page allows it.
        if (menuState != menuShown) {
            graphics.drawString("菜单", 10, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawString("选择", 10, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (menuState == menuShown) {
            graphics.drawString("取消", screenWidth - 10, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (history.size() > 1 && !noReturn) {
            graphics.drawString("返回", screenWidth - 10, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // Scrolling hint text, shown twice before it stops
        if (showDownHint) {
            // The hint text moves 10 px left on each paint, starting from x 200, inside a 140 px
            // wide window. After it passes -20 it restarts at 200; the second time it passes, it
            // is hidden.
            graphics.setClip(50, screenHeight - lineHeight, 140, lineHeight);
            graphics.drawString(hints[1], downHintX, screenHeight - 20, Graphics.LEFT | Graphics.TOP);
            if (downHintX < -20) {
                if (!downHintFirst) {
                    showDownHint = false;
                }
                if (downHintFirst) {
                    downHintFirst = false;
                }
                downHintX = 200;
            }
            downHintX -= 10;
        } else if (showUpHint) {
            graphics.setClip(50, screenHeight - lineHeight, 140, lineHeight);
            graphics.drawString(hints[0], upHintX, screenHeight - 20, Graphics.LEFT | Graphics.TOP);
            if (upHintX < -20) {
                if (!upHintFirst) {
                    showUpHint = false;
                }
                if (upHintFirst) {
                    upHintFirst = false;
                }
                upHintX = 200;
            }
            upHintX -= 10;
        }
    }

    /**
     * 16777215 is 0xFFFFFF, white.
     */
    public void clearScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Lays out and draws the whole page on every paint. The pen starts at leftMargin and at y
     * scrollOffset, each line's tags advance it, link and field positions are recorded along the
     * way, and the popup menu is drawn last.
     */
    public void drawPage(Graphics graphics) {
        if (titleImage != null) {
            graphics.drawImage(titleImage, screenWidth / 2, titleImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (logoImage != null) {
            graphics.drawImage(logoImage, screenWidth / 2, 20, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (tileImage != null) {
            // The tile image is repeated down the screen starting below the title image.
            for (int height = titleImage.getHeight(); height < screenHeight; height += tileImage.getHeight()) {
                graphics.drawImage(tileImage, 0, height, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Once a page title exists, content is clipped to the band from y 40 to y 300, between the
        // title and the soft-key bar.
        if (pageTitle.length() > 0) {
            graphics.drawString(pageTitle, screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, topMargin, screenWidth, screenHeight - lineHeight - topMargin);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        penX = leftMargin;
        penY = 0;
        imageIndex = 0;
        penY += scrollOffset;
        String text = "";
        for (int lineIndex = 0; lineIndex < pageLines.length; ++lineIndex) {
            if (pageLines[lineIndex] != null) {
                String line = pageLines[lineIndex];
                // Plain text lines start a new row at leftMargin; lines wider than 200 px (240 -
                // 40) are wrapped at 195 px, and the result is cached in lineWraps.
                if (!line.startsWith("^")) {
                    graphics.setColor(0);
                    if (fontNormal.stringWidth(line) > screenWidth - 40) {
                        if (lineWraps[lineWrapIndex] == null) {
                            wrapFirst = true;
                            lineWraps[lineWrapIndex] = wrapText(line, 195, leftMargin);
                        }
                        if (lineWraps[lineWrapIndex] != null) {
                            for (int row = 0; row < lineWraps[lineWrapIndex].length; ++row) {
                                if (lineWraps[lineWrapIndex][row] != null) {
                                    penX = leftMargin;
                                    penY += lineHeight;
                                    graphics.drawString(lineWraps[lineWrapIndex][row], penX, penY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        // The cache index advances once per wrapped line in drawing order; it is
                        // reset at the end of drawPage.
                        ++lineWrapIndex;
                    } else {
                        penX = leftMargin;
                        penY += lineHeight;
                        graphics.drawString(line, penX, penY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // Handles the line's tags left to right, shortening line after each one, the same
                // way parseTag walks a line.
                while (line.indexOf("^") != -1) {
                    String tag = extractBetween(line, "^", "^");
                    if (tag.equals("br")) {
                        penX = leftMargin;
                        penY += lineHeight;
                    }
                    if (tag.equals("color")) {
                        String value = extractValue(line, "^" + tag + "^", "^");
                        // The value holds three groups of three decimal digits for red, green and
                        // blue; "000000255" sets (0, 0, 255).
                        graphics.setColor(Integer.parseInt(value.substring(0, 3)), Integer.parseInt(value.substring(3, 6)), Integer.parseInt(value.substring(6, 9)));
                    }
                    if (tag.equals("nbsp")) {
                        // ^nbsp^ advances the pen by the width of four spaces.
                        penX += fontNormal.stringWidth("    ");
                    }
                    // Draws the field's box from the pen to 3 px short of the right edge, one row
                    // high less 3 px.
                    if (tag.equals("input")) {
                        graphics.setColor(16711680);
                        graphics.drawRect(penX, penY, screenWidth - penX - 3, lineHeight - 3);
                        // Each field drawn before the selected one raises cursorBlink by one; when
                        // it equals selectedInput, this field's position is recorded as the cursor
                        // spot and as the place its text is drawn.
                        if (!cursorVisible && selectedInput < inputCount) {
                            if (cursorBlink != selectedInput) {
                                ++cursorBlink;
                            } else {
                                cursorVisible = true;
                                cursorX = penX;
                                cursorY = penY;
                                inputX[selectedInput] = cursorX + 3;
                                inputY[selectedInput] = cursorY;
                            }
                        }
                        if (cursorVisible && selectedInput < inputCount) {
                            // Counts passes; at every multiple of ten it restarts at 1 and draws
                            // the cursor bar, so the bar appears on one pass in nine.
                            ++cursorTimer;
                            if (cursorTimer % 10 == 0) {
                                cursorTimer = 1;
                                graphics.setColor(0);
                                graphics.drawLine(cursorX + 2, cursorY, cursorX + 2, cursorY + lineHeight - 3);
                            }
                        }
                        // Every field's stored value is drawn at its recorded position, cut by
                        // fitText to fit before the right edge.
                        if (inputValues != null && inputValues.length > 0) {
                            for (int row = 0; row < inputValues.length; ++row) {
                                graphics.setColor(0);
                                if (inputValues[row] != null && inputX != null) {
                                    graphics.drawString(fitText(inputValues[row], screenWidth - inputX[row] - 20), inputX[row], inputY[row], 0);
                                }
                            }
                        }
                    }
                    if (tag.equals("submit")) {
                        graphics.drawImage(submitImage, penX + 2, penY + 5, Graphics.LEFT | Graphics.TOP);
                        // The submit image gets a frame when the selection index equals
                        // inputCount.
                        if (selectedInput == inputCount) {
                            graphics.setColor(0);
                            graphics.drawRect(penX + 2, penY + 4, submitImage.getWidth() + 2, submitImage.getHeight() + 2);
                        }
                    }
                    // Link positions are recorded on the first paint of a page
                    if (firstPaint && line.startsWith("http://")) {
                        // The check sees the line as the previous tag left it. For "^a^U^p^T", the
                        // pass that handles "p" starts with U, so the pen position just before T
                        // is drawn is recorded, with T as the link text.
                        linkX[linkHits] = penX;
                        linkY[linkHits] = penY;
                        linkText[linkHits] = extractValue(line, "^p^", "^");
                        ++linkHits;
                    }
                    if (tag.equals("p") || tag.equals("b")) {
                        String value = extractValue(line, "^" + tag + "^", "^");
                        // A text run that follows ^title^ is drawn centred in white, moves the pen
                        // down 40 px and becomes pageTitle, which turns on the title band and clip
                        // from the next paint.
                        if (titleNext) {
                            titleNext = false;
                            graphics.setColor(16777215);
                            if (tag.equals("p")) {
                                graphics.setFont(fontNormal);
                            } else {
                                graphics.setFont(fontBold);
                            }
                            graphics.drawString(value, screenWidth / 2, penY + 10, Graphics.HCENTER | Graphics.TOP);
                            penY += 2 * lineHeight;
                            pageTitle = value;
                        } else {
                            if (tag.equals("p")) {
                                graphics.setFont(fontNormal);
                            } else {
                                graphics.setFont(fontBold);
                            }
                            // Wraps when the text alone, or the text starting at the pen, would
                            // pass 200 px. Wrapping starts at 195 px, with the first row shortened
                            // by the pen's indent.
                            if (fontNormal.stringWidth(value) > screenWidth - 40 || penX + fontNormal.stringWidth(value) > screenWidth - 40) {
                                if (textWraps[textWrapIndex] == null) {
                                    wrapFirst = true;
                                    textWraps[textWrapIndex] = wrapText(value, 195, penX);
                                }
                                if (textWraps[textWrapIndex] != null) {
                                    for (int row = 0; row < textWraps[textWrapIndex].length; ++row) {
                                        if (textWraps[textWrapIndex][row] != null) {
                                            graphics.drawString(textWraps[textWrapIndex][row], penX, penY, Graphics.LEFT | Graphics.TOP);
                                            penX = leftMargin;
                                            penY += lineHeight;
                                            lastWrapIndex = row;
                                        }
                                    }
                                }
                                // The pen is put back on the last wrapped row, just after its
                                // text, so following inline tags continue on that row.
                                if (textWraps[textWrapIndex] != null) {
                                    penX = leftMargin + fontNormal.stringWidth(textWraps[textWrapIndex][lastWrapIndex]);
                                    penY -= lineHeight;
                                }
                                ++textWrapIndex;
                            } else {
                                graphics.drawString(value, penX, penY, Graphics.LEFT | Graphics.TOP);
                                penX += fontNormal.stringWidth(value);
                            }
                            // Redraws the selected link on top after each text run, so the
                            // highlight stays visible over anything drawn since.
                            if (submitMode != modeInput && linkText != null && linkText[selectedLink] != null) {
                                drawSelectedLink(graphics, linkX[selectedLink], linkY[selectedLink] + scrollOffset, linkX[selectedLink] + fontNormal.stringWidth(linkText[selectedLink]), linkY[selectedLink] + scrollOffset);
                            }
                        }
                    }
                    if (tag.equals("img") && images != null && images.length > 0) {
                        if (images[imageIndex] != null && imageIndex < images.length) {
                            imageY[imageIndex] = penY;
                            // An image that follows ^title^ becomes the logo drawn at the top; the
                            // body is moved down 40 px for it.
                            if (titleNext) {
                                titleNext = false;
                                imageX[imageIndex] = (screenWidth - images[imageIndex].getWidth()) / 2;
                                imageY[imageIndex] = 30 - images[imageIndex].getHeight() / 2;
                                logoImage = images[imageIndex];
                                penY += 40;
                            } else {
                                // Inline images advance the pen right by their width and down by
                                // their height.
                                imageX[imageIndex] = penX;
                                imageY[imageIndex] = penY;
                                graphics.drawImage(images[imageIndex], penX, penY, Graphics.LEFT | Graphics.TOP);
                                penX += images[imageIndex].getWidth();
                                penY += images[imageIndex].getHeight();
                            }
                        }
                        ++imageIndex;
                    }
                    if (tag.equals("small")) {
                        String value = extractValue(line, "^" + tag + "^", "^");
                        graphics.setFont(fontNormal);
                        graphics.drawString(value, penX, penY, Graphics.LEFT | Graphics.TOP);
                        penX += fontNormal.stringWidth(value);
                    }
                    if (tag.equals("title")) {
                        titleNext = true;
                    }
                    // Cut past this tag; as in parseTag, the value text left in front of the next
                    // tag is skipped by the next cut.
                    line = line.substring(indexAfter(line, "^" + tag + "^"));
                    // contentHeight tracks the lowest pen y seen so far; the scroll limits compare
                    // against it.
                    if (!heightLocked && penY > contentHeight) {
                        contentHeight = penY;
                    }
                }
            }
        }
        // Page arrows are shown on pages under the forum index URL
        if (currentUrl.length() >= indexBaseUrl.length() && currentUrl.substring(0, indexBaseUrl.length()).equals(indexBaseUrl) && upArrowImage != null) {
            graphics.drawImage(upArrowImage, screenWidth - 10, topMargin, Graphics.RIGHT | Graphics.TOP);
        }
        if (currentUrl.length() >= indexBaseUrl.length() && currentUrl.substring(0, indexBaseUrl.length()).equals(indexBaseUrl) && downArrowImage != null) {
            graphics.drawImage(downArrowImage, screenWidth - 10, screenHeight - lineHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // Both flags are cleared after one complete layout, so links are recorded only once per
        // page.
        if (firstPaint) {
            firstPaint = false;
        }
        if (pageFresh) {
            pageFresh = false;
        }
        // Resets the wrap cache indices so the next frame walks the caches in the same order.
        textWrapIndex = 0;
        lineWrapIndex = 0;
        // The menu box spans y 200 to 300 (320 - 100 - 20); entry idx is drawn at 320 - (6 - idx)
        // * 20, so 200 for the first and 280 for the fifth, with the selected entry in red.
        if (menuState == menuShown) {
            graphics.setClip(0, screenHeight - menuHeight - lineHeight, menuWidth, menuHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, screenHeight - menuHeight - lineHeight, menuWidth, menuHeight);
            graphics.setColor(0);
            graphics.drawRect(0, screenHeight - menuHeight - lineHeight, menuWidth - 1, menuHeight - 1);
            for (int idx = 0; idx < menuLabels.length; ++idx) {
                if (idx == menuSelection) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString(menuLabels[idx], (menuWidth - fontNormal.stringWidth(menuLabels[idx])) / 2, screenHeight - (6 - idx) * lineHeight, 0);
            }
        }
    }

    /**
     * Returns the prefix of s up to and including the first character that makes it at least width
     * wide, or all of s if it never gets that wide.
     */
    public String fitText(String s, int width) {
        int end = 0;
        int start = 0;
        while (end <= s.length() && fontNormal.stringWidth(s.substring(start, end)) < width) {
            ++end;
        }
        if (end > s.length()) {
            end = s.length();
        }
        return s.substring(start, end);
    }

    /**
     * Draws the selected link over the page. Text that would pass 200 px is wrapped and cached in
     * linkWraps: the first row starts at startX and later rows at leftMargin, each row 20 px lower
     * and underlined 3 px above the next row's top.
     */
    public void drawSelectedLink(Graphics graphics, int startX, int startY, int endX, int endY) {
        graphics.setColor(143);
        if (linkText[selectedLink] != null) {
            graphics.setFont(fontNormal);
            if (fontNormal.stringWidth(linkText[selectedLink]) + startX > screenWidth - 40) {
                if (linkWraps[selectedLink] == null) {
                    wrapFirst = true;
                    linkWraps[selectedLink] = wrapText(linkText[selectedLink], 195, startX);
                }
                if (linkWraps[selectedLink] != null) {
                    drawX = startX;
                    drawY = startY;
                    for (int row = 0; row < linkWraps[selectedLink].length; ++row) {
                        if (linkWraps[selectedLink][row] != null) {
                            if (row != 0) {
                                drawX = leftMargin;
                            }
                            graphics.drawString(linkWraps[selectedLink][row], drawX, drawY + row * lineHeight, Graphics.LEFT | Graphics.TOP);
                            graphics.drawLine(drawX, drawY + (row + 1) * lineHeight - 3, drawX + fontNormal.stringWidth(linkWraps[selectedLink][row]), drawY + (row + 1) * lineHeight - 3);
                        }
                    }
                }
            } else {
                // A link that fits is drawn on one row, with an underline from startX to endX.
                graphics.drawString(linkText[selectedLink], linkX[selectedLink], startY, Graphics.LEFT | Graphics.TOP);
                graphics.drawLine(startX, startY + lineHeight - 3, endX, startY + lineHeight - 3);
            }
        }
    }

    /**
     * Loads an image from the application's resources, or returns null and prints the error if
     * that fails.
     */
    public Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Static flags shared with the classes that carry out downloads: loading drives the loading
     * text and blocks keys, parsing tells tick that ResultForm.resultText is ready, and showError
     * switches paint to the error text.
     */
    public static boolean loading = false;
    public static boolean parsing = false;
    public static boolean showError = false;

    /**
     * Downloads and decodes one image. It returns null for URLs without a .png, .gif or .jpg
     * ending and without a '?', for a non-200 response, for an unknown length, or when the stream
     * ends early.
     */
    public static Image fetchImage(String s) {
        Image image = null;
        byte[] imageData = null;
        String lower = s.toLowerCase();
        // Collects garbage before fetching to free room for the image bytes.
        Runtime.getRuntime().gc();
        // Dynamic image URLs (with '?') are fetched too
        if (!lower.endsWith(".png") && !lower.endsWith(".gif") && !lower.endsWith(".jpg") && lower.indexOf('?') == -1) {
            return null;
        }
        HttpConnection connection = null;
        DataInputStream stream = null;
        try {
            connecting = true;
            connection = (HttpConnection) Connector.open(s);
            connecting = false;
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                connection.close();
                connection = null;
                throw new Exception();
            }
            // Exactly Content-Length bytes are read; a server that sends no length (-1) makes the
            // fetch fail.
            int length = (int) connection.getLength();
            if (length < 0) {
                throw new Exception();
            }
            stream = connection.openDataInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int remaining = length;
            // Reads in 1 KB chunks, never asking for more than remain; for a 2500-byte image the
            // reads are 1024, 1024 and 452 bytes.
            while (remaining > 0) {
                int read = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read < 0) {
                    throw new Exception();
                }
                buffer.write(chunk, 0, read);
                remaining -= read;
            }
            imageData = buffer.toByteArray();
            buffer = null;
            stream.close();
            stream = null;
            connection.close();
            connection = null;
            // Only .png URLs and URLs with a query string are decoded; for .gif or .jpg the bytes
            // are read but the image stays null.
            if (lower.endsWith(".png") || lower.indexOf('?') != -1) {
                image = Image.createImage(imageData, 0, imageData.length);
            }
        } catch (Exception ex) {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception closeEx) {
            }
            return null;
        }
        imageData = null;
        return image;
    }

    /**
     * Reads the six uid bytes from record 1 of "userid", creating that record filled with zeros
     * when the store is empty. The first five bytes are zero-padded to two digits and the last is
     * not, so bytes 12, 5, 31, 14, 30, 1 give "12053114301" and a fresh store gives eleven zeros,
     * the value scanPage tests for.
     */
    public void loadUid() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("userid", true);
            byte[] data = new byte[]{0, 0, 0, 0, 0, 0};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                data = store.getRecord(1);
            }
            uidYear = data[0];
            uidMonth = data[1];
            uidDay = data[2];
            uidHour = data[3];
            uidMinute = data[4];
            uidSeq = data[5];
            // Values below 10 get a leading zero so each field takes two characters.
            if (uidYear < 10) {
                uidYearStr = "0" + uidYear;
            } else {
                uidYearStr = uidYear + "";
            }
            if (uidMonth < 10) {
                uidMonthStr = "0" + uidMonth;
            } else {
                uidMonthStr = uidMonth + "";
            }
            if (uidDay < 10) {
                uidDayStr = "0" + uidDay;
            } else {
                uidDayStr = uidDay + "";
            }
            if (uidHour < 10) {
                uidHourStr = "0" + uidHour;
            } else {
                uidHourStr = uidHour + "";
            }
            if (uidMinute < 10) {
                uidMinuteStr = "0" + uidMinute;
            } else {
                uidMinuteStr = uidMinute + "";
            }
            uidSeqStr = uidSeq + "";
            uid = uidYearStr + uidMonthStr + uidDayStr + uidHourStr + uidMinuteStr + uidSeqStr;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the six uid bytes into record 1, adding the record if the store is still empty, so
     * loadUid on the next launch finds them.
     */
    public void saveUid() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("userid", true);
            byte[] data = new byte[]{uidYear, uidMonth, uidDay, uidHour, uidMinute, uidSeq};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }
}
