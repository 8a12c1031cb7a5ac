package com.pritavex.sdk.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring buffer of strings.
 *
 */
class StringRingBuffer {
    /**
     * From a fresh ring, 11 pushes leave drain returning slots 1 to 10, which is ten strings.
     */
    private static final int CAPACITY = 11;
    private static final int LAST_INDEX = CAPACITY - 1;

    private String[] buffer;
    /**
     * head is the next slot to write, tail the slot last written, and count the slot drain starts
     * from, not a size.
     */
    private int head;
    private int count;
    private boolean wrapped;
    private int tail;
    private boolean empty;

    /**
     * Constructor for a String ring buffer.
     */
    protected StringRingBuffer() {
        head = 0;
        count = 0;
        tail = 0;
        wrapped = false;
        empty = true;
        buffer = new String[CAPACITY];
    }

    /**
     * Pushes data onto the ring buffer.
     *
     * @param payload data to add to the ring
     */
    protected void push(String payload) {
        buffer[head] = payload;
        empty = false;
        advance();
    }

    /**
     * Advance keeps track of where the item at the front and back are at all times.
     */
    private void advance() {
        tail = head;

        // The push just landed in slot 0 after a wrap, so the start slot moves up by one, e.g. 1
        // becomes 2.
        if (wrapped) {
            wrapped = false;
            count = count + 1;
        } else {
            if (count <= tail) {
                // The start stays at 0 until tail reaches 10, then moves to 1, dropping slot 0.
                count = (tail + 1 - LAST_INDEX) < 0 ? count : (tail + 1 - LAST_INDEX);
            } else {
                // Once the writer is behind the start slot, the start is two ahead of tail, e.g.
                // tail 1 gives 3, and tail 9 gives 11, which is wrapped to 0 below.
                count = (tail + 1 + CAPACITY) - LAST_INDEX;
            }
        }

        if (count == CAPACITY) {
            count = 0;
        }

        if (head == LAST_INDEX) {
            head = 0;
            wrapped = true;
        } else {
            head = head + 1;
        }
    }

    /**
     * Resets head, count, and tail to zero; identifies the ring buffer as empty.
     */
    protected void reset() {
        // Slot contents are left as they are.
        head = 0;
        tail = 0;
        count = 0;
        wrapped = false;
        empty = true;
    }

    /**
     * Tells whether or not ring is empty.
     *
     * @return true if the ring is empty
     */
    protected boolean isEmpty() {
        return empty;
    }

    /**
     * Gets the contents of the ring and resets it.
     *
     * @return a list of the strings in the ring
     */
    protected List<String> drain() {
        List<String> drained = new ArrayList<String>();
        if (!isEmpty()) {
            if (count < tail) {
                for (int i = count; i < (tail + 1); i++) {
                    drained.add(buffer[i]);
                }
            } else if (count > tail) {
                for (int i = count; i < CAPACITY; i++) {
                    drained.add(buffer[i]);
                }
                for (int i = 0; i < (tail + 1); i++) {
                    drained.add(buffer[i]);
                }
            } else if (count == 0 && tail == 0) {
                drained.add(buffer[0]);
            }
            reset();
        }
        return drained;
    }
}
