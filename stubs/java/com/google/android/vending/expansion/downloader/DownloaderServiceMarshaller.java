/*
 * Stand-in for Google Play's expansion file downloader library, which no registry serves: the
 * client's requests to the download service, carried as messages to the service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Wraps the service's Messenger in an IDownloaderService whose calls each send one Message, with
 * flags in arg1 and the client Messenger in replyTo; a RemoteException is only logged.
 */
public class DownloaderServiceMarshaller
{
    public static final int MSG_REQUEST_PAUSE = 1;
    public static final int MSG_REQUEST_CONTINUE = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger service)
    {
        return new IDownloaderService()
        {
            public void requestPauseDownload() { send(Message.obtain(null, MSG_REQUEST_PAUSE)); }

            public void requestContinueDownload() { send(Message.obtain(null, MSG_REQUEST_CONTINUE)); }

            public void setDownloadFlags(int flags) { send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0)); }

            public void onClientUpdated(Messenger clientMessenger)
            {
                Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                m.replyTo = clientMessenger;
                send(m);
            }

            private void send(Message m)
            {
                try
                {
                    service.send(m);
                }
                catch (RemoteException e)
                {
                    Log.e("DownloaderService", "The download service is gone", e);
                }
            }
        };
    }
}
