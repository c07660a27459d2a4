package com.yanzhenjie.nohttp;

/**
 * Part of the NoHttp replacement (see NoHttp): the HTTP method of a request.
 */
public enum RequestMethod {
    GET, POST
}
