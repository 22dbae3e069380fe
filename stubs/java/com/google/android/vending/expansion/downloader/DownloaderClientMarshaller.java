/*
 * Stand-in for Google Play's expansion file downloader library, which no registry serves: starts
 * the download service and connects a client to it. The service reports to the client by
 * messages to the client's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10; // arg1: the state
    public static final int MSG_ONDOWNLOADPROGRESS = 11;      // obj: a DownloadProgressInfo

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** No download has passed the licence check yet, so the service has to ask for one. */
    private static final int LICENCE_CHECK_REQUIRED = 1;

    /**
     * Starts the download service. The notification that would reopen the app is not shown here,
     * so notificationClient goes unused.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        // This always starts the service and returns 1, unlike the library, which first checks its
        // download records and, when nothing needs fetching, returns NO_DOWNLOAD_REQUIRED without
        // starting the service.
        context.startService(new Intent(context, serviceClass));
        return LICENCE_CHECK_REQUIRED;
    }

    /** The form for the service's alarm receiver, which hands on the alarm's intent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        return startDownloadServiceIfRequired(context, (PendingIntent)null, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        return new IStub()
        {
            private final Messenger mMessenger = new Messenger(new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        client.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        client.onDownloadProgress((DownloadProgressInfo)msg.obj);
                        break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name)
                {
                }
            };

            private boolean mBound;

            public Messenger getMessenger()
            {
                return mMessenger;
            }

            public void connect(Context c)
            {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c)
            {
                if (mBound)
                {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
