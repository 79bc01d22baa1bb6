/*
 * An Actor that replays its idle effect at random intervals and holds one chained actor. paint
 * draws that actor first and then the effect, bottom-centred 5 pixels below the cell's centre and
 * mirrored when asked. attach replaces next outright rather than inserting, and does not copy the
 * cell. getChildValue always gives -1, so an Actor with this as its next is never passable.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class TimedSprite extends Actor {
    public int bonusSteps;
    public int bonusRounds;
    public int[] prevCell;
    public boolean mirrored;
    public long lastTime;
    public int delay;

    public TimedSprite(int row, int column) {
        super(row, column);
        bonusRounds = bonusSteps = 0;
        prevCell = new int[2];
    }

    public final void paint(Graphics g) {
        if(this.next != null) this.next.paint(g);
        if (this.effect != null) {
            effect.paint(g, 18 + this.pixel[1], 18 + this.pixel[0] + 5, this.mirrored,
                      Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public final void update() {
        if(this.effect != null) {
            // While the effect rests on frame 0, it waits until delay ms have passed since
            // lastTime. After a finished loop it picks a new delay of 3000 plus nextInt() % 3000
            // and restarts state 0; e.g. nextInt 7500 gives 4500 ms.
            if (this.effect.getFrame() == 0) {
                if (this.lastTime + this.delay >= GameCanvas.lastFrameTime) {
                    return;
                }
                if (this.effect.getLoopCount() > 0) {
                    this.lastTime = GameCanvas.lastFrameTime;
                    this.delay = 3000 + Midlet.nextInt() % 3000;
                    this.effect.setState(0, true);
                    return;
                }
            }
            this.effect.update(GameCanvas.lastFrameTime);
        }
    }

    public final void attach(Actor actor) {
        if(actor == null) return;
        this.next = actor;
    }

    public final int nextRound() {
    // bonusRounds counts down to zero and then stays there; bonusSteps is cleared when it reaches
    // zero.
    if(this.bonusRounds != 0) {
            // bonusRounds counts down to zero and stays there, and bonusSteps is cleared on the
            // step that reaches zero.
            if(--this.bonusRounds == 0) {
                this.bonusSteps = 0;
            }
        }
        return this.bonusRounds;
    }

    public final void playAnimation(int index) {
        // An effect must already be set, since it is used here with no null check.
        this.effect.setState(index, true);
    }

    public final int getChildValue(int request) {
        return -1;
    }

}
