package app;

import javax.microedition.lcdui.Graphics;

/**
 * Item that arcs from pixel (34, 150) to its cell's top-left pixel. roundsLeft counts down
 * through nextRound and selects the image shown.
 */
public final class FlyingItem extends Actor {

    private int roundsLeft;
    private int kind;

    private int imageIndex;

    // Positions and velocities are fixed-point values scaled by 1000000
    private int x;
    private int vx;
    private int y;
    private int vy;
    private int ay;

    public FlyingItem(int row, int column, int kind, boolean randomAge) {
        super(row, column);

        switch(kind) {
        case 1: case 2:
            this.roundsLeft = 8; this.kind = kind; this.imageIndex = this.kind + 5;
            break;
        default:
            // Kinds other than 1 or 2 show the rounds left as their image, so imageIndex
            // follows roundsLeft.
            this.roundsLeft = randomAge ? (1 + Midlet.nextInt() % 5) : 5;
            this.kind = 0;
            this.imageIndex = this.roundsLeft;
            break;
        }

        this.pixel[0] = 34;
        this.pixel[1] = 150;

        this.x = this.pixel[1] * 1000000;
        this.y = this.pixel[0] * 1000000;
        // Horizontal motion covers the distance in 12 steps; e.g. column 2 is 12 + 72 - 150 = -66
        // px, giving -5500000 per step.
        this.vx = ( 12 + this.cell[1] * 36 - this.pixel[1] ) * 1000000 / 12;
        // Only a zero distance gives 0 here; it becomes +1, a millionth of a pixel.
        if(this.vx == 0) {
            this.vx = (12 + this.cell[1] * 36 - this.pixel[1] < 0 ? -1 : +1);
        }
        this.vy = 0;
        // Vertical motion starts at rest and gains ay per step. After 12 steps y has moved
        // 0+1+...+11 = 66 times ay, about 66/64 of the distance, so both axes land together.
        this.ay = ( 92 + this.cell[0] * 36 - this.pixel[0] ) * 1000000 / 64;
    }

    public final void paint(Graphics g) {
        // Offset 18 with anchor 3 centers the image in the 36 px cell.
        g.drawImage(GameScene.images[4 + this.imageIndex],
                    18 + this.pixel[1], 18 + this.pixel[0], 3);
        if (this.effect != null) {
            this.effect.paint(g, 18 + this.pixel[1], 18 + this.pixel[0], false, 3);
        }
    }

    public final void update() {
        if(this.effect != null) {
            this.effect.update(GameCanvas.lastFrameTime);
            if(this.effect.getLoopCount() >= 1) {
                this.effect = null;
            }
        }
    }

    public final int getPoints() {
        // The points are 1.5 times the rounds left; e.g. 8 rounds give 12.
        return 15 * this.roundsLeft / 10;
    }

    /**
     * Advances one step. Returns -1 only on the step that lands; it returns 0 before that and
     * afterwards.
     */
    public final int flyStep() {

        if(this.pixel[1] == 12 + this.cell[1] * 36 &&
           this.pixel[0] == 92 + this.cell[0] * 36) return 0;

        // Snap to the target when it is within one step, so the position lands exactly and never
        // overshoots.
        if(Math.abs(this.pixel[1] - (12 + this.cell[1] * 36))
            <= Math.abs(this.vx / 1000000)) {
            this.pixel[1] = 12 + this.cell[1] * 36;
        } else {
            this.x += this.vx;
            this.pixel[1] = this.x / 1000000;
        }

        if(Math.abs(this.pixel[0] - (92 + this.cell[0] * 36))
            <= Math.abs(this.vy / 1000000)) {
            this.pixel[0] = 92 + this.cell[0] * 36;
        } else {
            this.y += this.vy;
            this.pixel[0] = this.y / 1000000;

            // vy grows only while the vertical move is still under way.
            this.vy += this.ay;
        }

        if(this.pixel[1] == 12 + this.cell[1] * 36 &&
           this.pixel[0] == 92 + this.cell[0] * 36) return -1;
        
        return 0;

    }

    public final int nextRound() {
        // Each call uses up one round. At 5 the kind becomes 0, at 0 it becomes 3, and from 1 to
        // 4 the image shows the count.
        switch(--this.roundsLeft) {
        case 0:
            this.kind = 3;
            this.imageIndex = 0;
            break;
        case 5:
            this.kind = 0;
            this.imageIndex = 5;
            break;
        }
        if(this.roundsLeft < 5 && this.roundsLeft > 0) {
            this.imageIndex = this.roundsLeft;
        } 
        return this.roundsLeft;
    }

    public final int getChildValue(int request) {
        // Request 0 returns the kind; any other request returns the rounds left.
        if (request == 0) return this.kind;
        return this.roundsLeft;
    }

}
