/*
 * Adapts the shared track-info task to app assets. read returns either the asset's bytes or empty
 * stream metadata, chosen by the raw flag.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.res.AssetFileDescriptor;

/**
 * Track info of a file in the app's assets: execute(descriptor). A local file has no stream
 * details, so a listener gets StreamMetadata.empty(); TaskCallbacks get the file's bytes to read
 * its tags from. The descriptor is closed.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

  public AssetInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  public AssetInfoTask(TaskCallbacks callbacks) {
    super(callbacks);
  }

  @Override
  Object read(AssetFileDescriptor descriptor, boolean raw) throws Exception {
    try {
      // The stream is read for the descriptor's declared length, cast to int.
      return raw ? readBytes(descriptor.createInputStream(), (int) descriptor.getLength())
          : StreamMetadata.empty();
    } finally {
      // The finally block closes the descriptor on both branches and also when reading throws, so
      // the caller must not use it afterwards.
      descriptor.close();
    }
  }
}
