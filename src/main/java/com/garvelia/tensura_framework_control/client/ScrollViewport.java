/*
 * Tracks a vertical pixel scroll offset and keeps it clamped between 0 and the content height
 * minus the viewport height. Every change, whether from measure, wheel, drag or reveal, goes
 * through set, so the clamp always holds. The thumb methods map that offset onto a scrollbar
 * track.
 */
package com.garvelia.tensura_framework_control.client;

/** A vertical scroll position in pixels over content taller than its viewport. */
public final class ScrollViewport {
    private int viewport;
    private int content;
    private int offset;

    /** Keeps the offset within the new bounds. */
    public void measure(int viewport, int content) {
        // Negative sizes count as 0. Re-clamping the old offset keeps the scroll position when the
        // content shrinks.
        this.viewport = Math.max(0, viewport);
        this.content = Math.max(0, content);
        set(offset);
    }

    public int offset() {
        return offset;
    }

    public int maximum() {
        return Math.max(0, content - viewport);
    }

    public void set(int offset) {
        this.offset = Math.max(0, Math.min(offset, maximum()));
    }

    /** Scrolls as little as needed to show the span. */
    public void reveal(int top, int height) {
        if (top < offset) set(top);
        else if (top + height > offset + viewport) set(top + height - viewport);
    }

    public void wheel(double delta) {
        set((int) Math.round(offset + delta));
    }

    public int thumbHeight() {
        // For viewport 100 and content 400 this gives 25. For content 5000 the ratio gives 2, so
        // the 12-pixel minimum applies.
        return Math.max(Math.min(12, viewport), Math.min(viewport, viewport * viewport / Math.max(1, content)));
    }

    public int thumbTop() {
        int maximum = maximum();
        // The long cast keeps offset times track from overflowing int. For offset 150, maximum 300
        // and track 75, the thumb top is 37.
        return maximum == 0 ? 0 : (int) ((long) offset * (viewport - thumbHeight()) / maximum);
    }

    /** Moves to the offset whose thumb starts at the given distance from the track top. */
    public void drag(double thumbTop) {
        // This inverts thumbTop: a thumb top of 37.5 on a track of 75 is halfway, so the offset
        // becomes 150 of 300.
        int track = viewport - thumbHeight();
        set(track <= 0 ? 0 : (int) Math.round(Math.max(0D, Math.min(1D, thumbTop / track)) * maximum()));
    }
}
