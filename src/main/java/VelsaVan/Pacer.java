/*
 * Steps an index through a sequence of length positions, one step per period+1 calls to advance,
 * with flags choosing the starting end, a step limit and what happens on running off either end.
 * configure sets everything and reset keeps the stored start coordinates. advance returns true
 * once the sequence has finished, and the current index is left in position.
 */
package VelsaVan;

public class Pacer {
    int startX;
    int startY;
    int firstFrame;
    int length;
    int position;
    int period;
    int pauseTicks;
    int flags;
    int direction;
    int repeats;
    int mode;
    int cycles;
    int loopsLeft;

    public void configure(int x, int y, int firstFrame, int length, int period, int flags) {
        this.startX = x;
        this.startY = y;
        this.firstFrame = firstFrame;
        this.length = length;
        this.position = 0;
        this.period = period;
        this.pauseTicks = period;
        this.flags = flags;
        // -1 allows unlimited steps; 0 or more is the number of steps left, and at 0 advance holds
        // the position. Flag 32 starts it at 0.
        this.repeats = (flags & 32) == 0 ? -1 : 0;
        this.mode = (flags >> 8) & 15;
        // Flag 16 runs backward from the last position.
        if ((flags & 16) == 0) {
            this.direction = 1;
        } else {
            this.direction = -1;
            this.position = this.length - 1;
        }
    }

    public void reset(int firstFrame, int length, int period, int flags) {
        configure(this.startX, this.startY, firstFrame, length, period, flags);
    }

    public boolean advance() {
        // A sequence of length 0 counts as finished at once.
        if (this.length == 0) {
            return true;
        }
        if (this.pauseTicks > 0) {
            this.pauseTicks--;
            return false;
        }
        if (this.repeats >= 0) {
            if (this.repeats == 0) {
                return false;
            }
            this.repeats--;
        }
        this.pauseTicks = this.period;
        this.position += this.direction;
        if (this.position >= 0 && this.position < this.length) {
            return false;
        }
        // the low three flag bits choose what happens when the sequence runs off either end
        switch (this.flags & 7) {
            case 0:
                return true;
            // Wraps to the other end.
            case 1:
                if (this.position < 0) {
                    this.position = this.length - 1;
                    return false;
                }
                this.position = 0;
                return false;
            // Steps back onto the last valid position and holds there.
            case 2:
                this.position -= this.direction;
                this.repeats = 0;
                return false;
            case 3:
                // Returns to the start and holds.
                this.position = 0;
                this.repeats = 0;
                return false;
            // Wraps like case 1 but finishes once loopsLeft drops below 1; configure does not set
            // loopsLeft, so at 0 the first end finishes.
            case 4:
                this.loopsLeft--;
                if (this.loopsLeft < 1) {
                    return true;
                }
                if (this.position < 0) {
                    this.position = this.length - 1;
                    return false;
                }
                this.position = 0;
                return false;
            // Bounces: with length 4 running forward, position 4 becomes 2 and direction -1.
            case 5:
                this.position -= this.direction * 2;
                this.direction *= -1;
                return false;
            // Returns false with position left past the end.
            case 6:
            default:
                return false;
            // Wraps loopsLeft times, then holds on the end position.
            case 7:
                this.loopsLeft--;
                if (this.loopsLeft < 1) {
                    this.position -= this.direction;
                    this.repeats = 0;
                    return false;
                }
                if (this.position < 0) {
                    this.position = this.length - 1;
                    return false;
                }
                this.position = 0;
                return false;
        }
    }
}
