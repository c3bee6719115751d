/*
 * Keeps a five-entry scrolling message history and a timed one-line banner. addMessage strips
 * color codes, wraps the text, and pushes each wrapped line onto the front of lines and slots,
 * moving older entries down one row. In each slots row, column 1 is a vertical position. showText
 * sets the banner text with a 20-tick countdown, and draw uses up one tick per call while painting
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Main;

public final class MessageLog {
    public short[][] slots = new short[5][5];
    public String[] lines = new String[5];
    /**
     * A value of -1 means idle; draw sets it back to -1 once the countdown reaches zero.
     */
    public short displayTicks = -1;
    private String currentText = "";

    public MessageLog() {
        for (int i = 0; i < 5; i++) {
            this.slots[i][1] = (short) (GameCanvas.screenHeight / 3);
            this.slots[i][3] = 5;
            this.slots[i][4] = 0;
        }
    }

    public final void draw(Graphics g) {
        if (this.displayTicks > 0) {
            this.displayTicks--;

            //填充顶部消息条
            Main.gameCanvas.drawRepeatedBox(g, 0, 30, GameCanvas.screenWidth, Main.gameCanvas.lineHeight + 4
                    , Main.gameCanvas.uiSprites, 1);

            // The text is centered by halving the leftover width, e.g. screen 240 and text 100
            // give x 70.
            Main.gameCanvas.drawColoredText(g, this.currentText, (GameCanvas.screenWidth - Main.gameCanvas.measureText
                    (currentText, true)) >> 1, 32, 0, -1);
        } else this.displayTicks = -1;
    }

    public final void scroll() {
        for (int i = 0; i < 5; i++)
            this.slots[i][1]++;
    }

    public final void addMessage(String text) {
        text = Main.gameCanvas.stripColorCodes(text);
        //按 '|' 和屏幕宽度换行
        String[] strings = Main.gameCanvas.wrapColoredAlt(text, '|', GameCanvas.screenWidth);

        for (int i = 0, j, k, l; i < strings.length; i++) {
            String str = strings[i];
            for (l = 3; l >= 0; l--) {
                for (k = 0; k < 3; k++) {
                    // Only columns 0 to 2 shift, so columns 3 and 4 keep their constructor values
                    // in every row.
                    this.slots[l + 1][k] = this.slots[l][k];
                }

                this.lines[l + 1] = this.lines[l];
            }

            this.lines[0] = str;
            this.slots[0][0] = 10;

            // When the entry just moved to row 1 sits less than one line below y 30, every older
            // entry drops by lineHeight. For example, 35 minus 12 is 23, so each row moves down
            // 12.
            if (this.slots[1][1] - Main.gameCanvas.lineHeight < 30) {
                for (j = 1; j < 5; j++) {
                    this.slots[j][1] += Main.gameCanvas.lineHeight;
                }
            }

            this.slots[0][1] = 30;
            this.slots[0][2] = 0;
        }
    }

    public final void showText(String text) {
        this.displayTicks = 20;
        this.currentText = text;
    }

    public final void clearMessages() {
        for (int i = 0; i < 5; i++) {
            this.slots[i][1] = (short) (GameCanvas.screenHeight / 3);
        }

        this.displayTicks = -1;
    }
}
