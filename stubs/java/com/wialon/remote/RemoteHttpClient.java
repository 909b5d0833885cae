// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.remote;

import com.google.gson.JsonArray;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/** The one path of every SDK request to the in-process server, alone or queued in a batch. */
public class RemoteHttpClient {
    private static final RemoteHttpClient instance = new RemoteHttpClient();
    private List<Object[]> batch; // queued {handler, service, session id, params}

    public static RemoteHttpClient getInstance() {
        return instance;
    }

    /** Asks the server's service with the current session id; inside a batch it waits for finishBatch. */
    public void send(ResponseHandler h, String service, Object... params) {
        Object[] request = {h, service, Session.getInstance().getId(), params};
        if (batch != null) {
            batch.add(request);
        } else {
            run(request, new JsonArray());
        }
    }

    public void startBatch() {
        batch = new ArrayList<Object[]>();
    }

    public void finishBatch(ResponseHandler h) {
        List<Object[]> requests = batch;
        batch = null; // so requests made by the handlers go out at once
        JsonArray answers = new JsonArray();
        WialonServer.Failure first = null;
        for (Object[] request : requests) {
            WialonServer.Failure f = run(request, answers);
            if (first == null) {
                first = f;
            }
        }
        if (first != null) {
            h.onFailure(first.code, first);
        } else {
            h.onSuccess(answers.toString());
        }
    }

    public void finishBatch(ResponseHandler h, int timeoutMs) {
        finishBatch(h); // the server answers at once, so no timeout can run out
    }

    /** Runs one request, tells its handler and adds the answer (or error code) to answers. */
    private WialonServer.Failure run(Object[] request, JsonArray answers) {
        ResponseHandler h = (ResponseHandler) request[0];
        String answer;
        try {
            answer = WialonServer.getInstance().call((String) request[1], (String) request[2], (Object[]) request[3]);
        } catch (WialonServer.Failure f) {
            answers.add(f.code);
            h.onFailure(f.code, f);
            return f;
        }
        answers.add(answer);
        h.onSuccess(answer);
        return null;
    }
}
