/**
 * Signals that a frame is due. tick returns true once the time since the last true, plus the
 * carried excess, reaches interval, and it keeps the new excess: with interval 50, a 70 ms gap
 * leaves 20, so the next true comes 30 ms later.
 */
public final class FrameTimer {
    public boolean first = true;
    public long baseTime;
    public long now;
    public long carry;
    public int interval = 0;

    public FrameTimer(int interval) {
        this.interval = interval;
    }

    public final boolean tick() {
        if (this.first) {
            this.baseTime = System.currentTimeMillis();
            this.first = false;
        }

        this.now = System.currentTimeMillis();
        if (this.now - this.baseTime + this.carry >= this.interval) {
            this.carry = this.now - this.baseTime + this.carry - this.interval;
            this.baseTime = this.now;
            return true;
        } else {
            return false;
        }
    }
}
