// Stand-in for Google Play Services (wearable data layer): Channel, one end of a two-way byte stream between two nodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

public interface Channel {
    String getNodeId();

    String getPath();

    PendingResult<Status> close(GoogleApiClient client);

    PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client);

    PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client);

    interface GetInputStreamResult extends Result {
        InputStream getInputStream();
    }

    interface GetOutputStreamResult extends Result {
        OutputStream getOutputStream();
    }
}
