/*
 * Drives the startup screens through the static stage: 0 shows the game logo, 2 adds a yes/no
 * sound prompt, 1 plays a frame-table logo animation, and 3 shows a closing image with wrapped
 * text and two soft-key labels. The constructor starts the stage clock and loads images; update
 * moves stage 0 to 2 after two seconds and, in stage 1, sleeps per table row and advances idx
 * until the table is used up, which clears logoPlaying. paint reads the same stage and idx, so
 * update and paint must be called alternately from one loop. Stage and idx are static and so
 * outlive a single instance.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;

public final class SplashScreen {
    private int W;
    private int H;
    public static boolean logoPlaying = true;
    private Image gameLogo;
    public static byte stage = 0;
    private static Image lastLogo = null;
    private long startTime = 0;
    private static int interval = 40;
    private static long stageStartTime = 0;
    private Image tLogo = null;
    private Image dLogo = null;
    private Image gStarImage = null;
    private Image logoBg = null;
    private Image[] logoImg;
    private static int idx = 0;
    /**
     * X positions of the three animation columns inside the 176 by 208 logo area.
     */
    private int[] xn = new int[]{35, 88, 140};

    /**
     * Vertical offsets used by the animation rows; yn[6] is the resting position.
     */
    private int[] yn = new int[]{16, 14, 5, 1, -3, -2, 2};
    /**
     * Markers compared against a row's offset when the image code is 5, choosing tLogo,
     * logoImg[5], dLogo or nothing.
     */
    private int[] xx = new int[]{18, 15, -2, 0};
    /**
     * One row per animation frame: three (image code, y offset) pairs, one per column, then the
     * delay in milliseconds at index 6. Code -1 hides the column, 3 and 4 draw at the first or
     * third column's x, 5 uses the xx markers, and other codes index logoImg. An eighth value on
     * some rows is not read by this class.
     */
    private int[][] xm = new int[][]{
            {2, yn[6], 0, yn[6], 1, yn[6], 500},
            {2, yn[2], 0, yn[2], 1, yn[2], interval},
            {2, yn[1], 0, yn[1], 1, yn[1], interval},
            {2, yn[0], 0, yn[0], 1, yn[0], interval, 2},
            {-1, xx[0], -1, xx[0], -1, xx[0], interval},
            {-1, xx[0], 5, xx[0], -1, xx[0], interval},
            {-1, xx[0], 5, xx[1], -1, xx[0], interval},
            {-1, xx[0], 5, xx[2], -1, xx[0], interval},
            {-1, xx[0], 5, xx[3], -1, xx[0], interval},
            {-1, xx[0], 5, xx[0], -1, xx[0], interval},
            {-1, xx[0], 5, xx[1], 5, xx[0], interval, 1},
            {-1, xx[0], 5, xx[2], 5, xx[1], interval},
            {5, xx[0], 5, xx[3], 5, xx[2], interval},
            {5, xx[1], 5, xx[0], 5, xx[3], interval},
            {5, xx[2], 5, xx[1], 5, xx[0], interval},
            {5, xx[3], 5, xx[2], 5, xx[1], interval},
            {5, xx[0], 5, xx[3], 5, xx[2], interval},
            {5, xx[1], 5, xx[0], 5, xx[3], interval},
            {5, xx[2], 2, yn[0], 5, xx[0], interval},
            {5, xx[3], 2, yn[1], 5, xx[1], interval},
            {5, xx[0], 2, yn[2], 5, xx[2], interval},
            {5, xx[1], 2, yn[3], 5, xx[3], interval},
            {5, xx[2], 2, yn[4], 5, xx[0], interval},
            {5, xx[3], 2, yn[5], 5, xx[1], interval},
            {3, yn[0], 2, yn[6], 5, xx[2], interval},
            {3, yn[1], 2, yn[6], 5, xx[3], interval},
            {3, yn[2], 2, yn[6], 5, xx[0], interval},
            {3, yn[3], 2, yn[6], 5, xx[1], interval},
            {3, yn[4], 2, yn[6], 5, xx[2], interval},
            {3, yn[5], 2, yn[6], 5, xx[3], interval},
            {4, yn[0], 2, yn[6], 3, yn[6], interval},
            {4, yn[1], 2, yn[6], 3, yn[6], interval},
            {4, yn[2], 2, yn[6], 3, yn[6], interval},
            {4, yn[6], 2, yn[6], 3, yn[6], 1000},};

    /**
     * Jumps straight to stage 3 and loads the closing image once; later calls reuse the static
     * image.
     */
    public static void loadLastLogo(int type) {
        stage = 3;
        if (lastLogo == null) try {
            lastLogo = Image.createImage("/logo/last.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        W = GameCanvas.screenWidth;
        H = GameCanvas.screenHeight;
        g.setClip(0, 0, W, H);
        // System face, plain style, small size.
        g.setFont(Font.getFont(0, 0, 8));

        switch (stage) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, W, H);
                // The logo sits 40 pixels from the top on screens at least 320 tall, otherwise 20,
                // and the second image sits 10 pixels below it.
                g.drawImage(gameLogo, (W - gameLogo.getWidth()) / 2, H >= 320 ? 40 : 20, 0);
                g.drawImage(gStarImage, (W - gStarImage.getWidth()) / 2, (H >= 320 ? 40 : 20) + gameLogo.getHeight()
                        + 10, 0);
                return;
            case 1:
                g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
                g.setColor(0x1b1b1b);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                // Centres a fixed 176 by 208 layout; the translate is undone after the loop so
                // other drawing is not shifted.
                g.translate((W - 176) / 2, (H - 208) / 2);
                g.drawImage(logoBg, 0, 0, 0);
                for (int i = 0; i < 3; i++) {
                    // Column i reads its code at row index 2i and its offset at 2i+1.
                    if (xm[idx][i << 1] != -1) {
                        int rx = xn[i];
                        if (xm[idx][i << 1] == 3) {
                            rx = xn[0];
                        } else if (xm[idx][i << 1] == 4) {
                            rx = xn[2];
                        }

                        if (xm[idx][i << 1] == 5) {
                            // Only the first column is not shifted left by one pixel for tLogo and
                            // dLogo.
                            int[] ry = new int[]{0, -1, -1};
                            if (xm[idx][(i << 1) + 1] == xx[0]) {
                                g.drawImage(tLogo, rx + ry[i], 73, 17);
                            } else if (xm[idx][(i << 1) + 1] == xx[1]) {
                                // Code 5 here indexes logoImg[5], drawn centred on y 100 with
                                // anchor HCENTER|VCENTER.
                                g.drawImage(logoImg[xm[idx][i << 1]], rx, 100, 3);
                            } else if (xm[idx][(i << 1) + 1] == xx[2]) {
                                g.drawImage(dLogo, rx + ry[i], 72, 17);
                            }
                        } else g.drawImage(logoImg[xm[idx][i << 1]], rx, xm[idx][(i << 1) + 1] + 100, 3);
                    }
                }
                g.translate(-(W - 176) / 2, -(H - 208) / 2);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, W, H);
                g.drawImage(gameLogo, (W - gameLogo.getWidth()) / 2, H >= 320 ? 40 : 20, 0);
                g.drawImage(gStarImage, (W - gStarImage.getWidth()) / 2, (H >= 320 ? 40 : 20) + gameLogo.getHeight()
                        + 10, 0);
                g.setColor(0xFFFFFF);
                int h = g.getFont().getHeight();
                g.drawString("是否开启音效", W / 2, H - h * 3, 17);
                g.setColor(0xB9CDCC);
                g.drawLine(0, H - h - 8, W, H - h - 8);
                g.setColor(0x0588C0);
                g.drawLine(0, H - h - 7, W, H - h - 7);
                g.setColor(0x11405F);
                g.drawLine(0, H - h - 6, W, H - h - 6);
                g.setColor(0xFFFFFF);
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the two labels to the
                // lower corners as soft-key hints.
                g.drawString("是", 0, H, 36);
                g.drawString("否", W, H, 40);
                break;
            case 3:
                g.drawImage(lastLogo, W - lastLogo.getWidth() >> 1, 0, 0);
                g.setColor(0xFFFFFF);

                int width = W - 20;
                String text = "更多精彩游戏尽在游戏频道games.example";
                Font font = g.getFont();
                int j = 0;
                int textWidth = 0;
                Vector vec = new Vector();

                // A trailing newline makes the loop below emit the last line; without it the final
                // partial line would be dropped.
                text = new StringBuffer(String.valueOf(text)).append('\n').toString();

                for (int i = 0; i < text.length(); i++) {
                    int charWidth = font.charWidth(text.charAt(i));
                    textWidth += charWidth;

                    // A line ends once the running width reaches width (screen width minus 20) or
                    // at a newline; the character that overflowed starts the next line, while a
                    // newline is skipped by moving j past it.
                    if (textWidth >= width || text.charAt(i) == '\n') {
                        vec.addElement(new String(text.substring(j, i)));
                        j = i;
                        if (text.charAt(i) == '\n') {
                            j++;
                        }
                        textWidth = 0;
                    }
                }

                String[] str = new String[vec.size()];
                for (int i = 0; i < vec.size(); i++)
                    str[i] = (String) vec.elementAt(i);

                for (int i = 0; i < str.length; ++i) {
                    // Lines are centred horizontally, the block starts a third of the way into the
                    // spare height, and lines are spaced font height plus 5.
                    g.drawString(str[i], W / 2, (H - str.length * g.getFont().getHeight()) / 3 + i * (g.getFont().getHeight() +
                            5), 17);
                }

                g.drawString("确定", 0, H - 3, 36);
                g.drawString("退出", W, H - 3, 40);
                break;

            default:
                g.setColor(0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    public final void update() {

        long now = System.currentTimeMillis();
        if (stage == 0) {
            // Stage 0 lasts 2000 ms from stageStartTime, set in the constructor, and then gives
            // way to the sound prompt.
            if ((now - stageStartTime) >= 2000) {
                stageStartTime = System.currentTimeMillis();
                stage = 2;
            }
        } else if (stage == 1) {
            try {
                // Holds the current row for its own delay (500 ms on the first row, 1000 on the
                // last, 40 otherwise) before moving idx on.
                Thread.sleep(xm[idx][6]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            idx++;
            // The first call only records a time; later calls also pad so at least interval (40
            // ms) passes between calls, measured after the row sleep.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            } else {
                long nowTime = System.currentTimeMillis();
                long passedTime = nowTime - startTime;
                if (passedTime < interval) {
                    try {
                        Thread.sleep(interval - passedTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startTime = System.currentTimeMillis();
            }
            // When every row has been shown logoPlaying drops, which ends the animation for the
            // caller; idx is left at xm.length.
            if (idx >= xm.length) {
                logoPlaying = false;
            }
        }
    }

    public SplashScreen(int W, int H, GameCanvas app) {
        stageStartTime = System.currentTimeMillis();
        this.W = W;
        this.H = H;
        loadImages();
    }

    /**
     * Images load in order inside one try, so an exception stops at the failing image and leaves
     * it and all later ones null.
     */
    private void loadImages() {
        try {
            this.gameLogo = Image.createImage("/logo/gameLogo.png");
            this.gStarImage = Image.createImage("/logo/gamestar.png");
            this.logoBg = Image.createImage("/logo/bg.png");
            this.logoImg = new Image[6];
            for (int i = 0; i < 6; i++)
                this.logoImg[i] = Image.createImage("/logo/logo" + i + ".png");

            this.tLogo = Image.createImage("/logo/logo51.png");
            this.dLogo = Image.createImage("/logo/logo52.png");
        } catch (Exception e) {
        }
    }

    /**
     * Drops the per-instance images; the static lastLogo is kept for stage 3.
     */
    public final void releaseImages() {
        this.gameLogo = null;
        this.gStarImage = null;
        this.logoBg = null;
        this.logoImg = null;
        this.tLogo = null;
        this.dLogo = null;
    }
}
