package com.calldorado.data;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** Numbers for which no after-call screen is shown, as the server sends them. */
public class NoShowList {

    private final List<String> numbers = new ArrayList<>();

    public List<String> getNumbers() { return numbers; }

    public static NoShowList fromJson(JSONArray array) {
        NoShowList list = new NoShowList();
        for (int i = 0; array != null && i < array.length(); i++) list.numbers.add(array.optString(i));
        return list;
    }

    public static JSONArray toJson(NoShowList list) { return new JSONArray(list.numbers); }
}
