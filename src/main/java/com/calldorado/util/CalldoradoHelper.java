package com.calldorado.util;

/**
 * Holds no state and does nothing; no code creates one.
 */
public class CalldoradoHelper {
}
