package com.calldorado.data;

import java.util.ArrayList;

/**
 * A zone's ad profiles in waterfall order: the first is asked first.
 */
public class AdProfileList extends ArrayList<AdProfile> {
}
