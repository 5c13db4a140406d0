/*
 * JSON object describing a breakpoint. The shorter constructors all delegate to the full one,
 * passing -1 for numeric fields they omit. The full constructor writes id, line, column, endLine
 * and endColumn only when they are non-negative, while verified, message, source,
 * instructionReference and offset are always put, even when null.
 */
package dap.types;

import json.JSONObject;

public class Breakpoint extends JSONObject {

    public Breakpoint(boolean verified) {
        this(-1, verified, null, null, -1, -1, -1, -1, null, null);
    }

    public Breakpoint(String message) {
        this(message, null, -1);
    }

    public Breakpoint(String message, Source source, int line) {
        // verified is derived from the message: no message means verified. For example, new
        // Breakpoint("not found") gives verified false and no line key.
        this(-1, message == null, message, source, line, -1, -1, -1, null, null);

    }

    public Breakpoint(int id, boolean verified, String message, Source source, int line, int column, int endLine, int endColumn, String instructionReference, Integer offset) {
        if(id >= 0 ) {
            put("id",id);
        }

        put("verified",verified);
        put("message",message);
        put("source",source);

        if(line >= 0) {
            put("line",line);
        }

        if(column >= 0 ) {
            put("column",column);
        }

        if(endLine >= 0 ) {
            put("endLine",endLine);
        }

        if(endColumn >= 0) {
            put("endColumn",endColumn);
        }

        put("instructionReference",instructionReference);
        put("offset",offset);

    }
}
