package com.calldorado.util;

/**
 * The blocking screen creates one while it styles a row and keeps none of its state.
 */
public class CalldoradoHelper {
}
