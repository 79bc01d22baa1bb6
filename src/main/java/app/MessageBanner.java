/*
 * Shows a timed message panel at the bottom of the 240x320 screen: text wrapped to 214 pixels in
 * font 101, with an image on the left or mirrored on the right. tick counts frame time down and
 * sets finished once timeLeft reaches zero. reset restores both so the banner can be shown again.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageBanner {

    private String[] lines;
    private Image image;
    private int duration;
    private int timeLeft;
    private boolean imageOnRight;
    private int textX;
    private int textY;
    private boolean finished;

    public MessageBanner(String text, Image image, int duration, boolean onRight) {
        this.image = image;
        this.duration = duration;
        this.timeLeft = duration;
        this.imageOnRight = onRight;
        this.textX = 3;
        this.lines = TextRenderer.wrapText(text, 214, 101);
        // The text block ends at y 314; e.g. three lines of height 12 start at y 278.
        this.textY = 314 - lines.length * TextRenderer.getLineHeight(101);
    }

    public final void tick(long dt) {
        // timeLeft may go below zero. finished stays set until reset.
        this.timeLeft = (int)(this.timeLeft - dt);
        if(this.timeLeft <= 0) {
            this.finished = true;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void paint(Graphics g) {
        // The panel runs from 6 pixels above the text to 6 pixels past the bottom edge of the
        // screen.
        LevelScreen.drawPanel(0, this.textY - 6, 240, 320 - this.textY + 12, false, g);

        if (!this.imageOnRight) {
            // Anchor 36 (BOTTOM|LEFT) sets the image on the panel's top edge at x 3.
            g.drawImage(image, 3, this.textY - 6, 36);
            TextRenderer.drawLines(g, this.lines, this.textX + 6, this.textY, 20, 101);
        } else {
            TextRenderer.drawLines(g, this.lines, 9, this.textY, 20, 101);
            // The image is mirrored; anchor 40 (BOTTOM|RIGHT) pins it at x 237 above the panel.
            g.drawRegion(image, 0, 0,
                         this.image.getWidth(), this.image.getHeight(),
                         Sprite.TRANS_MIRROR, 237, this.textY - 6, 40);
        }
    }

    public final void reset() {
        this.finished = false;
        this.timeLeft = this.duration;
    }

}
