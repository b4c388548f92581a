/*
 * Stand-in for the game's forum server (http://bbs.forum.example/gamebbs/), which cannot be had.
 * It keeps boards, topics and posts in memory and computes every page from the request in the
 * forum's ^tag^ markup. It listens on 127.0.0.1; the phone reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so it serves the absolute forum URLs by path.
 * Start: java stubs/stub/ForumServer.java [PORT]  (default 8765)
 */
package stub;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ForumServer implements HttpHandler {
    static final String BASE = "http://bbs.forum.example/gamebbs/";
    static final String NEW_UID = "00000000000";

    static class Topic {
        int tid;
        String title;
        List<String> posts = new ArrayList<>();
    }

    static class Board {
        String gid;
        String fid;
        String name;
        List<Topic> topics = new ArrayList<>();
    }

    private final List<Board> boards = new ArrayList<>();
    private int nextTid = 1;
    private int uidSequence = 0;

    public ForumServer() {
        Board guide = addBoard("041", "103", "新手指南");
        addTopic(guide, "新手必读：操作说明", "方向键移动人物，确认键或5键攻击，左软键打开论坛，在论坛里用2和8键选择链接，3和9键翻页。");
        for (int i = 2; i <= 12; i++) {
            addTopic(guide, "新手问题 " + i, "第" + i + "个问题的内容。");
        }
        Board talk = addBoard("041", "84", "玩家讨论");
        addTopic(talk, "这个游戏的第二个角色怎么解锁，有没有人知道具体的方法和条件", "打完第一关以后就可以选了。");
        addTopic(talk, "截图分享", "我的角色截图在下面。");
    }

    private Board addBoard(String gid, String fid, String name) {
        Board board = new Board();
        board.gid = gid;
        board.fid = fid;
        board.name = name;
        boards.add(board);
        return board;
    }

    private Topic addTopic(Board board, String title, String firstPost) {
        Topic topic = new Topic();
        topic.tid = nextTid++;
        topic.title = title;
        topic.posts.add(firstPost);
        board.topics.add(topic);
        return topic;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamebbs/", new ForumServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Forum stand-in on 127.0.0.1:" + port);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = split(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = split(new String(readAll(exchange.getRequestBody()), "UTF-8"));
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (form.isEmpty() ? "" : " " + form));
        byte[] body;
        String type = "text/plain; charset=utf-8";
        if (page.endsWith(".png")) {
            body = png(page.equals("logo.png") ? 160 : 60, page.equals("logo.png") ? 30 : 40,
                    page.equals("logo.png") ? new Color(230, 200, 60) : new Color(60, 160, 90));
            type = "image/png";
        } else if (page.equals("download.php")) {
            body = "game download".getBytes("UTF-8");
        } else {
            List<String> lines = new ArrayList<>();
            if (NEW_UID.equals(query.get("uid"))) {
                query.put("uid", new SimpleDateFormat("yyMMddHHmm").format(new Date()) + (uidSequence++ % 10));
                lines.add("^uid^" + query.get("uid"));
            }
            Board board = find(query.get("gid"), query.get("fid"));
            Topic topic = board == null ? null : topic(board, query.get("tid"));
            if (page.equals("forums.php") && board != null) {
                boardPage(lines, query, board);
            } else if (page.equals("newtopic.php") && board != null) {
                newTopicPage(lines, query, board);
            } else if (page.equals("topic.php") && topic != null) {
                topicPage(lines, query, board, topic);
            } else if (page.equals("post.php") && board != null) {
                postPage(lines, query, form, board, topic);
            } else {
                indexPage(lines, query);
            }
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append('\n');
            }
            body = text.toString().getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void indexPage(List<String> lines, Map<String, String> query) {
        lines.add("^title^^img^" + BASE + "logo.png");
        int count = 0;
        for (Board board : boards) {
            if (board.gid.equals(query.get("gid"))) {
                lines.add("^color^000000255^a^" + url("forums.php", query, board.fid, null) + "^p^" + board.name
                        + " (" + board.topics.size() + ")");
                lines.add("^br^");
                count++;
            }
        }
        lines.add("^color^000000000^p^本游戏共有" + count + "个版面");
        lines.add("^br^");
        lines.add("^color^255000000^a^" + BASE + "download.php?gid=" + query.get("gid") + "&m=" + query.get("m")
                + "^p^下载游戏");
        lines.add("^br^");
    }

    private void boardPage(List<String> lines, Map<String, String> query, Board board) {
        lines.add("^title^^p^" + board.name);
        for (int i = board.topics.size() - 1; i >= 0; i--) {
            Topic topic = board.topics.get(i);
            lines.add("^color^000000255^a^" + url("topic.php", query, board.fid, "" + topic.tid) + "^p^"
                    + topic.title + " (" + topic.posts.size() + ")");
            lines.add("^br^");
        }
        lines.add("^color^000128000^a^" + url("newtopic.php", query, board.fid, null) + "^p^发表新帖");
        lines.add("^br^");
        lines.add("^color^000000255^a^" + url("index.php", query, board.fid, null) + "^p^论坛首页");
        lines.add("^br^");
    }

    private void newTopicPage(List<String> lines, Map<String, String> query, Board board) {
        lines.add("^title^^p^发表新帖");
        field(lines, "标题:", "title");
        field(lines, "内容:", "content");
        lines.add("^submit^" + url("post.php", query, board.fid, null));
        lines.add("^br^");
        lines.add("^color^000000255^a^" + url("forums.php", query, board.fid, null) + "^p^返回" + board.name);
    }

    private void topicPage(List<String> lines, Map<String, String> query, Board board, Topic topic) {
        lines.add("^title^^b^" + topic.title);
        for (int i = 0; i < topic.posts.size(); i++) {
            lines.add("^color^000000128^p^" + (i + 1) + "楼");
            lines.add(topic.posts.get(i));
            lines.add("^br^");
            if (i == 0 && topic.title.equals("截图分享")) {
                lines.add("^img^" + BASE + "pic.png?tid=" + topic.tid);
                lines.add("^br^");
            }
        }
        field(lines, "回复:", "content");
        field(lines, "署名:", "name");
        lines.add("^submit^" + url("post.php", query, board.fid, "" + topic.tid));
        lines.add("^br^");
        lines.add("^color^000000255^a^" + url("forums.php", query, board.fid, null) + "^p^返回" + board.name);
    }

    private void postPage(List<String> lines, Map<String, String> query, Map<String, String> form, Board board,
            Topic topic) {
        String content = clean(form.get("content"));
        String title = clean(form.get("title"));
        lines.add("^norefresh^");
        if (content.length() == 0 || (topic == null && title.length() == 0)) {
            lines.add("^title^^p^发表失败");
            lines.add("^color^255000000^p^" + (topic == null ? "标题和内容" : "内容") + "不能为空");
            lines.add("^br^");
        } else {
            lines.add("^noreturn^");
            // The phone sends the same body again when it goes back to this URL: a repeat is kept once
            String post = form.get("name") != null ? content + " —— " + clean(form.get("name")) : content;
            if (topic == null) {
                Topic last = board.topics.get(board.topics.size() - 1);
                topic = last.title.equals(title) && last.posts.get(0).equals(post) ? last : addTopic(board, title, post);
            } else if (!post.equals(topic.posts.get(topic.posts.size() - 1))) {
                topic.posts.add(post);
            }
            lines.add("^title^^p^发表成功");
        }
        if (topic != null) {
            lines.add("^color^000000255^a^" + url("topic.php", query, board.fid, "" + topic.tid) + "^p^" + topic.title);
            lines.add("^br^");
        }
        lines.add("^color^000000255^a^" + url("forums.php", query, board.fid, null) + "^p^返回" + board.name);
        lines.add("^br^");
    }

    private static void field(List<String> lines, String label, String name) {
        lines.add("^color^000000000^p^" + label);
        lines.add("^br^");
        lines.add("^input^" + name);
        lines.add("^br^");
    }

    /** A forum URL that carries gid, fid, m and uid. */
    private static String url(String page, Map<String, String> query, String fid, String tid) {
        return BASE + page + "?fid=" + fid + (tid == null ? "" : "&tid=" + tid) + "&gid=" + query.get("gid") + "&m="
                + query.get("m") + "&uid=" + query.get("uid");
    }

    private Board find(String gid, String fid) {
        for (Board board : boards) {
            if (board.gid.equals(gid) && board.fid.equals(fid)) {
                return board;
            }
        }
        return null;
    }

    private static Topic topic(Board board, String tid) {
        for (Topic topic : board.topics) {
            if (("" + topic.tid).equals(tid)) {
                return topic;
            }
        }
        return null;
    }

    /** The markup can hold no ^ or line break in a value. */
    private static String clean(String value) {
        return value == null ? "" : value.replace('^', '＾').replace('\n', ' ').trim();
    }

    /** name=value pairs split on &, with the values form-decoded. */
    private static Map<String, String> split(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                map.put(pair.substring(0, eq), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
