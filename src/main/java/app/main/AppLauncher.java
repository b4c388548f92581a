package app.main;

import app.forum.ForumCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppLauncher {
  private static AppLauncher instance;
  static ForumCanvas mainScreen;

  public static Canvas canvas;

  // MIDlet this launcher was created for
  public static MIDlet midlet;

  public static Display display;
  public static String gid ="";
  public static String fid ="";

  public AppLauncher(MIDlet midlet) {
    AppLauncher.midlet = midlet;
    mainScreen = new ForumCanvas(midlet, gid, fid);
    display = Display.getDisplay(midlet);
  }

  /**
   * The gid and fid are replaced on every call. The midlet only takes effect on the first
   * call, which builds the single instance.
   */
  public static AppLauncher getInstance(MIDlet midlet, String gid, String fid) {
    AppLauncher.gid = gid;
    AppLauncher.fid = fid;
    if (instance == null) {
      instance = new AppLauncher(midlet);

    }
    return instance;
  }

  /**
   * This stores the argument in the static field but shows mainScreen, rebuilding it with the
   * current gid and fid if returnToGame cleared it.
   */
  public void showCanvas(Canvas canvas) {
    this.canvas = canvas;
    if(mainScreen==null)
      mainScreen = new ForumCanvas(midlet, gid, fid);
    display.setCurrent(mainScreen);
  }

  /**
   * Dropping mainScreen makes the next showCanvas build a fresh ForumCanvas. This needs a
   * constructed instance, or display is still null.
   */
  public static void returnToGame() {
    display.setCurrent(canvas);
    mainScreen = null;

  }

}
