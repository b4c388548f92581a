package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.main.AppLauncher;
import game.sprite.Effect;
import game.sprite.Player;

/**
 * The game screen: one player driven by the keys and the hit effect of its attacks, drawn as
 * plain rectangles. The left soft key opens the forum.
 */
public class GameScreen extends Canvas implements Runnable {
    public int frameDelay = 100;
    MIDlet midlet;
    public Player player = new Player();
    public Effect effect = new Effect();
    // Action chosen by the last key; a released key falls back to 0 after one frame
    int action = 0;
    boolean keyHeld = false;
    final int softKeyLeftCode = -6;
    final int keyFireCode = -5;
    final int KEY_NUM5 = 53;

    public GameScreen(MIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        player.setup(0, 0, 0, 120, 200, 0, -1);
        new Thread(this).start();
    }

    public void run() {
        try {
            while (true) {
                long start = System.currentTimeMillis();
                tick();
                this.repaint();
                this.serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void tick() {
        player.handleInput(action);
        if (!keyHeld) {
            action = 0;
        }
        effect.update();
        // A newly set action with hit boxes starts its hit effect
        if (player.tick == 0 && player.hitStart != player.hitEnd) {
            int[] info = player.getRenderInfo();
            effect.start(info[0], info[1], info[2], info[3], info[4], info[5], info[6]);
        }
    }

    public void keyPressed(int keyCode) {
        keyHeld = true;
        if (keyCode == softKeyLeftCode) {
            keyHeld = false;
            AppLauncher.getInstance(midlet, "041", "103").showCanvas(this);
        } else if (keyCode == keyFireCode || keyCode == KEY_NUM5) {
            action = 2;
        } else if (keyCode >= -4 && keyCode <= -1) {
            // Up -1, down -2, left -3, right -4 give dirX 1, 3, 0, 2
            player.dirX = new int[] {1, 3, 0, 2}[-keyCode - 1];
            action = 1;
        }
    }

    public void keyReleased(int keyCode) {
        keyHeld = false;
    }

    public void paint(Graphics graphics) {
        graphics.setColor(0x204020);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        int[] data = player.getRenderData(0, 0);
        graphics.setColor(0x4080FF);
        graphics.fillRect(data[3] - 8, data[4] - 24, 16, 24);
        if (effect.running && !effect.finished) {
            data = effect.getRenderData(0, 0);
            graphics.setColor(0xFFC000);
            graphics.fillRect(data[3] - 4, data[4] - 4, 8, 8);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("论坛", 10, getHeight() - 3, Graphics.LEFT | Graphics.BOTTOM);
    }
}
