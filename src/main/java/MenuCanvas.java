/*
 * Runs the title and main menu on a GameCanvas redrawn by its own thread roughly every 100 ms. run
 * advances the spinner and dot counter, then calls render, which plays a timed intro keyed on
 * frameTick while game.ready is set and afterwards draws the menu, an info screen or a loading
 * screen. keyPressed moves through menu items and save slots and, on FIRE, starts a new RpgCanvas,
 * resumes a saved slot, opens the about or help screen, or shows an exit alert that commandAction
 * answers. The static loaded flag connects the two sides: keys are ignored until render has
 * reached the menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class MenuCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Static, so it outlives this canvas: render sets it once the intro ends, keyPressed returns
     * early while it is false, and starting a new game clears it.
     */
    public static boolean loaded = false;
    private MIDlet midlet;
    /**
     * commandAction tells these two commands apart by identity, so the alert must carry these
     * exact instances.
     */
    private Command okCommand = new Command("确认", Command.OK, 0);
    private Command cancelCommand = new Command("取消", Command.CANCEL, 0);


    private Image logoImage;
    private Image bgImage;
    private Image splashImage;//片头界面
    private Image titleImage;

    /**
     * Moves with LEFT and RIGHT only while cursor is not -1, wrapping through 0 to menuCount - 1;
     * at 1, render draws the save slots and UP/DOWN move the cursor.
     */
    private int menuState = 0;
    /**
     * -1 means an info screen is showing; 0 to 2 is the save slot used as an index into
     * RpgCanvas.saveTimes.
     */
    private int cursor = 1;
    private int menuCount = 5;
    private boolean showAbout = true;


    /**
     * Counts render calls and paces the intro: with frameDelay 5, calls 0–9 show the background,
     * 10–19 the splash, 20–29 the title, and the menu appears from 30, about three seconds at 100
     * ms per frame.
     */
    private int frameTick = 0;
    private int frameDelay = 5;


    private String helpText = "按数字键2向前走，按数字键4向左走，按数字键6向右走，按数字键8向后走。在战斗开始前，会有个力量槽在那里上下闪动，你可以按数字键5可以让它停下来，如果它停留在上半区域，你可以在战斗中优先攻击。";
    private String[] aboutLines = {"", "内容提供商", "", "星河互动", "", "客服",
            "电话: 000-00000000", "Email: support@", "mail.example"};
    private String[] menuItems = {"开始游戏", "继续游戏", "关            于", "帮            助", "退            出"};
    /**
     * Index into menuItems; it moves on every LEFT or RIGHT and wraps from 4 to 0 and back.
     */
    private int selected = 0;
    /**
     * While true, keyPressed skips every game action and render shows the loading screen instead
     * of the menu.
     */
    private boolean busy = false;
    private boolean running = true;
    /**
     * Number of loading dots drawn, cycling 1 to 6.
     */
    private int loadPhase = 0;
    char[] loadingDots = "......".toCharArray();
    Sprite spinner;

    public MenuCanvas(MIDlet midlet) {
        super(false);

        this.midlet = midlet;
        this.setFullScreenMode(true);

        try {
            logoImage = Image.createImage("/res/l.png");
            bgImage = Image.createImage("/res/bbx.png");
            splashImage = Image.createImage("/res/sp.png");
            titleImage = Image.createImage("/res/oo.png");

            Image spinnerImage = Image.createImage("/res/10.png");
            // The sheet holds 12 equal-width frames side by side; the sequence alternates frames 6
            // and 7, and the sprite is centred horizontally with its bottom at mid-height.
            spinner = new Sprite(spinnerImage, spinnerImage.getWidth() / 12, spinnerImage.getHeight());
            spinner.setFrameSequence(new int[]{6, 7});
            spinner.setPosition(getWidth() / 2 - spinner.getWidth() / 2
                    , getHeight() / 2 - spinner.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Rendering starts as soon as the canvas is built and continues until running is cleared.
        new Thread(this).start();
    }

    public void run() {
        Graphics g = getGraphics();
        Font font = g.getFont();
        g.setFont(Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL));
        long startTime;
        long elapsed;
        while (running) {
            startTime = System.currentTimeMillis();
            spinner.nextFrame();
            // Cycles 1 to 6: 6 % 6 + 1 gives 1, and the initial 0 gives 1.
            loadPhase = loadPhase % 6 + 1;
            try {
                render(g);
                // Draws into GameCanvas's off-screen buffer become visible only on flushGraphics.
                flushGraphics();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // keep a frame time of about 100 ms
            elapsed = 100 - (System.currentTimeMillis() - startTime);
            try {
                Thread.sleep(elapsed > 0 ? elapsed : 1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {

        if (!loaded) return;

        // Checked before the busy test and game actions: it returns cursor to 0 on item 2 or in
        // states 3 and 4, and because render shows the info screen only at cursor -1, this leaves
        // that screen.
        if (keyCode == -7) {
            if (selected == 2) {
                cursor = 0;
            } else if (menuState == 3 || menuState == 4) {
                cursor = 0;
            }
        }
        if (!busy) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    if (cursor != -1 && menuState == 1) {
                        // Adding 3 keeps the operand non-negative: cursor 0 moves to (0 - 1 + 3) %
                        // 3 = 2.
                        cursor = (cursor - 1 + 3) % 3;
                    }
                    break;

                case Canvas.DOWN:
                    if (cursor != -1 && menuState == 1) {
                        cursor = (cursor + 1) % 3;
                    }
                    break;
                case Canvas.LEFT:
                    if (cursor != -1) {
                        // Adding menuCount before subtracting keeps the result in range: 0 moves
                        // to (0 + 5 - 1) % 5 = 4.
                        menuState = (menuState + menuCount - 1) % menuCount;
                        if (menuState == 1) {
                            cursor = 0;
                        }
                    }
                    if (selected == 0) {
                        selected = 4;
                    } else {
                        selected--;
                    }
                    break;
                case Canvas.RIGHT:
                    if (cursor != -1) {
                        menuState = (menuState + 1) % menuCount;
                        if (menuState == 1) {
                            cursor = 0;
                        }
                    }
                    if (selected == 4) {
                        selected = 0;
                    } else {
                        selected++;
                    }
                    break;
                case Canvas.FIRE:
                    Alert alert;
                    switch (selected) {
                        case 0:
                            // Setting busy first blocks further input; stopping the loop, clearing
                            // loaded and clearing game.ready mean a later return to the menu skips
                            // the intro and waits for render before taking keys.
                            busy = true;
                            Display.getDisplay(midlet).setCurrent(new RpgCanvas(midlet));
                            running = false;
                            game.ready=false;
                            loaded=false;
                            break;
                        case 1:
                            busy = true;
                            // The cursor test prevents indexing saveTimes with -1; an empty slot
                            // resets busy at once and nothing changes.
                            if (cursor != -1 && RpgCanvas.saveTimes[cursor] > 0) {
                                Display.getDisplay(midlet).setCurrent(new RpgCanvas(midlet, cursor));
                                running = false;
                            }
                            busy = false;
                            break;
                        case 2:
                            showAbout = true;
                            // cursor -1 makes render show an info screen, and showAbout true
                            // selects the fixed lines over the wrapped help text.
                            cursor = -1;
                            break;
                        case 3:
                            cursor = -1;
                            showAbout = false;
                            break;
                        case 4:
                            // The alert carries okCommand and cancelCommand with this canvas as
                            // listener, so commandAction either ends the MIDlet or returns here.
                            alert = new Alert("退出游戏", "感谢使用星河互动产品！", null, AlertType.ALARM);
                            alert.addCommand(okCommand);
                            alert.addCommand(cancelCommand);
                            alert.setCommandListener(this);
                            Display.getDisplay(midlet).setCurrent(alert);
                            break;
                    }
                    break;
            }
        }
    }

    public void render(Graphics g) {
        Font font = g.getFont();
        g.setFont(Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL));

        // Each intro stage also requires game.ready, so once it is false render goes straight to
        // the final branch on the next frame.
        if (frameTick < frameDelay * 2 && game.ready) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        } else if (frameTick >= frameDelay * 2 && frameTick < frameDelay * 4
                && game.ready) {
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (frameTick >= frameDelay * 4 && frameTick < frameDelay * 6
                && game.ready) {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.drawString("云帆工作室",
                    getWidth() / 2,
                    getHeight() / 2 - 70,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(titleImage, getWidth() / 2, getHeight() / 2 - 40, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\"一个游戏,一个梦想\"", getWidth() / 2, getHeight() / 2 + 33,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("©2005 YUNFAN", getWidth() / 2, getHeight() / 2 + 70,
                    Graphics.HCENTER | Graphics.TOP);
            g.setColor(0x000000);
        } else {
            // Reaching this branch means the intro is over: its images are released for collection
            // and loaded enables key handling.
            bgImage = null;
            titleImage = null;
            splashImage = null;
            loaded = true;
            if (!busy) {
                if (cursor == -1) {
                    g.setColor(0x0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(0xffffff);
                    if (showAbout) {
                        int x = getWidth() / 2;
                        int lineHeight = 18;
                        for (int i = 0; i < aboutLines.length; i++) {
                            g.drawString(aboutLines[i], x, 10 + lineHeight * i,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        // The help text goes through RpgCanvas.drawTextBlock starting at (10, 10)
                        // with a width of the screen minus 20.
                        RpgCanvas.drawTextBlock(g, helpText, 10, 10, getWidth() - 20,
                                0, Integer.MAX_VALUE);
                    }
                    g.setColor(0xff0000);
                    g.drawString("返回", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0x000000);
                    g.drawString(menuItems[selected], 55, 168, 0);
                    // Resets the clip to the full screen before the save slots are drawn.
                    g.setClip(0, 0, getWidth(), getHeight());
                    if (menuState == 1) {
                        // Centres a block 3 × 48 wide and 3 × 18 high; on a 176 × 208 screen this
                        // gives x = 16 and y = 77.
                        int x = (getWidth() - 48 * 3) / 2;
                        int y = (getHeight() - 18 * 3) / 2;
                        RpgCanvas.drawSaveSlots(g, cursor, x, y);
                    }
                }
            } else {
                // While busy, a loading screen replaces the menu: the spinner, a centred label,
                // then loadPhase dots.
                if (menuState != 6) {
                    g.setColor(0x0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    spinner.paint(g);
                    g.setColor(0xffffff);
                    g.drawString("加载中",
                            (getWidth() - font.stringWidth("加载中")) / 2,
                            getHeight() / 2,
                            Graphics.LEFT | Graphics.TOP
                    );
                    // The label starts at (width − labelWidth) / 2, so (width + labelWidth) / 2 is
                    // its right edge, where the dots begin.
                    int x = (getWidth() + font.stringWidth("加载中")) / 2;
                    g.drawChars(loadingDots, 0, loadPhase, x, getHeight() / 2,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Counted on every call, including menu frames, so the intro thresholds are passed only
        // once.
        frameTick++;
    }

    /**
     * OK ends the MIDlet; Cancel puts this canvas back, and the alert's listener is cleared either
     * way.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            midlet.notifyDestroyed();
        } else if (c == cancelCommand) {
            Display.getDisplay(midlet).setCurrent(this);
        }
        d.setCommandListener(null);
    }

}
