/*
 * Reads the thread id, the window of frames and an optional frame format from the arguments once,
 * when the request is built.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.StackFrameFormat;

import json.JSONObject;

/**
 * Asks for the stack frames of a thread; startFrame and levels are 0 when left out.
 */
public class StackTraceRequest extends Request {

    private final int threadId;
    private final int startFrame;
    private final int levels;
    private final StackFrameFormat stackFrameFormat;

    public StackTraceRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
        this.startFrame = getArguments().getInt("startFrame");
        // startFrame and levels select a window of the stack: startFrame 2 with levels 3 asks for
        // frames 2, 3 and 4; in the protocol, levels 0 asks for all frames from startFrame on.
        this.levels = getArguments().getInt("levels");
        this.stackFrameFormat = StackFrameFormat.from(getArguments().getObjectOptional("format"));
    }

    public int getThreadId() {
        return this.threadId;
    }

    public int getStartFrame() {
        return this.startFrame;
    }

    public int getLevels() {
        return this.levels;
    }

    public StackFrameFormat getStackFrameFormat() {
        return this.stackFrameFormat;
    }

}
