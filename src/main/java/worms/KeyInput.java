/*
 * Maps raw key codes to button indices 0..18, marks held indices in pressed and queues presses in
 * a five-slot ring that poll drains in order. In landscape, when Game.screenMode is not 1, press
 * and release rotate the four direction indices before using them. All state is static, so every
 * caller shares one pressed array and one queue.
 */
package worms;

/**
 * 键盘输入管理类。
 * <p>管理所有按键的按下/弹起状态以及输入队列。</p>
 */
public final class KeyInput {
    /** 支持的键码 */
    public static final int[] keyCodes = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', -202, -21, -1, -2, -3, -4, -6, -7, -5, -32, -33, -11, -13, -14 };
    /**
     * Parallel to keyCodes: entry i lists the indices for keyCodes[i], and several codes share an
     * index.
     */
    private static final int[][] keyGroups = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, { 10 }, { 11 }, { 12 }, { 13 }, { 2 }, { 8 }, { 4 }, { 6 }, { 12 }, { 13 }, { 5 }, { 14 }, { 15 }, { 16 }, { 17 }, { 18 } };
    /** 每个按键的按下状态数组 */
    public static boolean[] pressed = new boolean[19];
    /**
     * Head is the next slot to read and tail the next to write; equal values mean empty, so at
     * most four entries stay unread.
     */
    private static int queueHead = 0, queueTail = 0;
    private static int[] queue = new int[5];

    /**
     * Linear search; a code not in the table gives null.
     */
    private static int[] findGroup(int keyCode) {
        for (int i = 0; i < keyCodes.length; ++i) {
            if (keyCode == keyCodes[i]) {
                return keyGroups[i];
            }
        }
        return null;
    }

    /**
     * 按下一个事件键。
     * @param keyCode 键码
     */
    public static final void press(int keyCode) {
        int[] keys = findGroup(keyCode);
        // Only a group's first index is queued, but every index in it is marked pressed; an
        // unknown code queues -66, the same value poll returns when empty.
        if (keys != null) for (int i = 0, mapped = -66; i < keys.length; ++i) {
            mapped = keys[i];
            // 按屏幕模式旋转方向键映射
            if (!Game.portrait && Game.screenMode != 1) {
                // For example, the key mapped to 2 marks 6 in landscape.
                switch(mapped) {
                    case 2:
                        mapped = 6;
                        break;
                    case 4:
                        mapped = 2;
                        break;
                    case 6:
                        mapped = 8;
                        break;
                    case 8:
                        mapped = 4;
                }
            }
            if (i == 0) 
                enqueue(mapped);
            pressed[mapped] = true;
        } else {
            enqueue(-66);
        }
    }

    /**
     * A write that wraps onto the head drops the oldest entry: from empty, five enqueues leave
     * tail 0 and head 1, so four entries remain.
     */
    private static void enqueue(int key) {
        queue[queueTail++] = key;
        if (queueTail >= 5) {
            queueTail = 0;
        }
        if (queueTail == queueHead) {
            ++queueHead;
            if (queueHead >= 5) {
                queueHead = 0;
            }
        }
    }

    /**
     * 松开一个事件键。
     * @param keyCode 键码
     */
    public static final void release(int keyCode) {
        int[] keys = findGroup(keyCode);
        if (keys == null) {
            return;
        }
        // Rotates as press does so the index cleared matches the one set; the queue is untouched.
        for (int i = 0, mapped = -66; i < keys.length; ++i) {
            mapped = keys[i];
            // 按屏幕模式旋转方向键映射
            if (!Game.portrait && Game.screenMode != 1) {
                switch(mapped) {
                    case 2:
                        mapped = 6;
                        break;
                    case 4:
                        mapped = 2;
                        break;
                    case 6:
                        mapped = 8;
                        break;
                    case 8:
                        mapped = 4;
                }
            }
            if (pressed[mapped]) {
                pressed[mapped] = false;
            }
        }
    }

    /**
     * 检查一个事件键是否按下。
     * @param keyCode 按键索引
     * @return 如果按键被压下返回 true，否则返回 false
     */
    public static final boolean isPressed(int keyCode) {
        // Takes a button index, not a raw key code.
        return pressed[keyCode];
    }

    /**
     * 从输入队列中取出一个事件键。
     * @return 按键索引，如果没有返回 -66
     */
    public static final int poll() {
        int key = -66;
        if (queueHead != queueTail) {
            key = queue[queueHead++];
            if (queueHead >= 5) {
                queueHead = 0;
            }
        }
        return key;
    }

    /**
     * 清除所有按键的按下状态。
     */
    public static final void clearPressed() {
        for (int i = 19; --i >= 0;) {
            pressed[i] = false;
        }
    }

    /**
     * 重置输入状态。
     * <p>清空按压状态和输入队列。</p>
     */
    public static final void reset() {
        // Moving tail onto head empties the queue without clearing slots.
        queueTail = queueHead;
        clearPressed();
    }
}
