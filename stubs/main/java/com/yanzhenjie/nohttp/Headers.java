package com.yanzhenjie.nohttp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the NoHttp replacement (see NoHttp): the header fields of a response.
 */
public class Headers extends LinkedHashMap<String, List<String>> {

    public Headers(Map<String, List<String>> fields) {
        super(fields);
    }
}
