/*
 * Opens the retriever on just the asset's slice of its descriptor and turns it into a TrackInfo
 * through the inherited fromRetriever. It then frees both the retriever and the descriptor,
 * whether reading succeeds or throws.
 */
package com.lanvilia.fatihseferagic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled asset's details through its file descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	TrackInfo read(AssetFileDescriptor fd) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length are needed because an asset descriptor can point into a larger
			// packed file rather than a file of its own.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return fromRetriever(retriever);
		}
		finally
		{
			retriever.release();
			fd.close();
		}
	}
}
