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
  public static MIDlet midlet2;

  public static Display display;
  public static String title ="";
  public static String version ="";

  public AppLauncher(MIDlet midlet) {
    midlet2 = midlet;
    mainScreen = new ForumCanvas(midlet, title, version);
    display = Display.getDisplay(midlet);
  }

  /**
   * The title and version are replaced on every call. The midlet only takes effect on the first
   * call, which builds the single instance.
   */
  public static AppLauncher getInstance(MIDlet midlet, String title, String version) {
    AppLauncher.title = title;
    AppLauncher.version = version;
    if (instance == null) {
      instance = new AppLauncher(midlet);

    }
    return instance;
  }

  /**
   * This stores the argument in the static field but shows mainScreen, rebuilding it with the
   * current title and version if resetPageState cleared it.
   */
  public void showCanvas(Canvas canvas) {
    this.canvas = canvas;
    if(mainScreen==null)
      mainScreen = new ForumCanvas(midlet2, title, version);
    display.setCurrent(mainScreen);
  }

  /**
   * Dropping mainScreen makes the next showCanvas build a fresh ForumCanvas. This needs a
   * constructed instance, or display is still null.
   */
  public static void resetPageState() {
    display.setCurrent(canvas);
    mainScreen = null;

  }

}
