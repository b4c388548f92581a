/*
 * Declares the callbacks an implementing object must provide; most take no arguments and return
 * nothing, while a few take int or byte array arguments and return a boolean, a byte array or an
 * int. The interface itself fixes no order of calls, so any sequencing rests with the callers and
 * implementations.
 */
package game.sprite;

public interface ActionHandler {
    void reset();
    void redraw();
    void keyPressed();

    void start();
    void tryAction();
    void gotoAction();
    void stop();
    void pause();

    void resume();
    void update();
    void refresh();
    void byteAction();
    void load();
    void save();
    void open();

    void close();
    void forAction();

    void show();
    void elseAction();
    void hide();
    void enter();
    void exit();

    void newAction();
    void ifAction();

    void confirm();
    void cancel();
    void longAction();
    void select();
    void clear();
    void apply();

    void restore();
    void intAction();
    void next();
    void previous();
    void begin();
    void finish();
    void prepare();

    /**
     * From here on, some methods take int or byte array arguments or return values, unlike the
     * argument-free void callbacks above.
     */
    void actA();
    void setIntA(int value);
    void actB(int value);
    boolean isForA(int idx);
    byte[] ifBytes(int a, int b);
    int actC(byte[] charBase);
    void actD(int a, int b);
    void doAction(int value);
    void doActionTwo();
    void ifActionThree(int flag);

    void release();
    void charAction();
    void caseAction();
}
