package com.telvoto.usanewspapers;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (StreamInfoTask, AssetInfoTask, FileInfoTask), so the
 * radio screen can keep whichever one runs and cancel it when the dialog is dismissed.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
