package com.calldorado.data;

/** One package's screen priority in a ScreenPriority. */
public class PriorityEntry extends ScreenPriority {

    public PriorityEntry(String packageName, int priority) { super(packageName, priority); }
}
