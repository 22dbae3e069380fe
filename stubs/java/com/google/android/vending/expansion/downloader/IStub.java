/*
 * Stand-in for Google Play's expansion file downloader library, which no registry serves: the
 * client's end of its connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    /** Receives the service's reports and hands them to the client. */
    Messenger getMessenger();

    /** Binds the download service; the client gets onServiceConnected once it is bound. */
    void connect(Context c);

    void disconnect(Context c);
}
