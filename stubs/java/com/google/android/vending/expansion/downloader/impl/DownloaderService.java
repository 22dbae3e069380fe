/*
 * Stand-in for Google Play's expansion file downloader library, which no registry serves: the
 * download service that the app subclasses. It checks the network, then asks the licence server
 * where the expansion files are. The licence server is not to be had here: its stand-in below
 * refuses every request, so nothing is ever downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service
{
    /** How long to wait for a network before the alarm receiver starts the service again. */
    private static final long NETWORK_RETRY_MILLIS = 60 * 1000;

    private int mState;
    private int mFlags;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                startDownload();
                break;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                mFlags = msg.arg1;
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                mClient = msg.replyTo;
                if (mState != 0)
                    setState(mState);
                break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    /** The receiver that the network alarm is sent to; it starts this service again. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startDownload();
        return START_NOT_STICKY;
    }

    private void startDownload()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
        {
            setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NETWORK_RETRY_MILLIS,
                PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else if (network.getType() == ConnectivityManager.TYPE_MOBILE
            && (mFlags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0)
        {
            setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        }
        else
        {
            setState(IDownloaderClient.STATE_FETCHING_URL);
            if (!licenceServerGrants(getPublicKey(), getSALT()))
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    /** Stand-in for Play's licence server, which the app asks for its files: it always refuses. */
    private static boolean licenceServerGrants(String publicKey, byte[] salt)
    {
        return false;
    }

    private void setState(int state)
    {
        mState = state;
        if (mClient != null)
        {
            try
            {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            }
            catch (RemoteException e)
            {
                mClient = null;
            }
        }
    }
}
