/*
 * Generic response envelope: a return code that starts at 0, a message and a typed result.
 */
package org.norneto.common.circle.json;

public class JsonResult<T> {
    public int retCode = 0;
    public String retMsg;
    public T result;
}
