package com.mividex.core.utils;

import java.util.LinkedList;

/**
 * First-in first-out queue; dequeue gives null when empty.
 */
public class GenericsQueue<T> {

    private final LinkedList<T> items = new LinkedList<>();

    public void enqueue(T item) {
        items.addLast(item);
    }

    public T dequeue() {
        return items.pollFirst();
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }
}
