// Stand-in for the Facebook Android SDK's com.facebook.RequestAsyncTask: runs the requests in the
// background and calls their callbacks on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<Response>();
        for (Request r : requests) {
            responses.add(r.executeAndWait());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (int i = 0; i < requests.length; i++) {
            if (requests[i].callback != null) {
                requests[i].callback.onCompleted(responses.get(i));
            }
        }
    }
}
