/*
 * Opens the forum with no server reachable, goes back to the game after the error and checks that
 * the next open builds a new forum canvas.
 */
package game;

import static game.EmulatorHost.current;
import static game.EmulatorHost.waitUntil;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import app.forum.ForumCanvas;

public class GameStartTest {

    @Test
    public void forumWithoutServerShowsErrorAndReturnsToAFreshForum() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Nothing listens on port 1, so the forum's first request fails.
        System.setProperty("http.proxyPort", "1");
        EmulatorHost.boot();
        waitUntil("the game screen shows", () -> current() instanceof GameScreen);
        GameScreen game = (GameScreen) current();
        game.keyPressed(-6);
        waitUntil("the forum shows", () -> current() instanceof ForumCanvas);
        ForumCanvas forum = (ForumCanvas) current();
        waitUntil("the error state", () -> ForumCanvas.showError && !ForumCanvas.loading);
        // The right soft key leaves the error state for the game.
        forum.keyPressed(-7);
        waitUntil("the game screen is back", () -> current() == game);
        game.keyPressed(-6);
        waitUntil("a forum shows again", () -> current() instanceof ForumCanvas);
        assertNotSame(forum, current());
    }
}
