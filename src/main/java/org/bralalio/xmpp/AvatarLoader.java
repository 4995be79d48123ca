/*
 * Glide model loader that turns an XMPPRoster into an AvatarFetcher for its avatar stream. Loaders
 * built through AvatarFactory share one model cache, so a contact equal to one seen earlier is
 * replaced by the cached instance.
 */
package org.bralalio.xmpp;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

import org.bralalio.xmpp.model.XMPPRoster;

public class AvatarLoader implements ModelLoader<XMPPRoster, InputStream> {
	private final ModelCache<XMPPRoster, XMPPRoster> mModelCache;

	public AvatarLoader() {
		// Without a cache, each request wraps the given model directly.
		this(null);
	}

	public AvatarLoader(ModelCache<XMPPRoster, XMPPRoster> modelCache) {
		mModelCache = modelCache;
	}

	@Override
	public DataFetcher<InputStream> getResourceFetcher(XMPPRoster model, int width, int height) {
		XMPPRoster contact = model;
		if (mModelCache != null) {
			// Width and height are fixed at 0, so cache entries depend only on the contact and not
			// on the requested size.
			contact = mModelCache.get(model, 0, 0);
			if (contact == null) {
				mModelCache.put(model, 0, 0, model);
				contact = model;
			}
		}

		return new AvatarFetcher(contact);
	}
	
	/**
	 * Factory for creating AvatarLoaders that share a model cache
	 */
	public static class AvatarFactory implements ModelLoaderFactory<XMPPRoster, InputStream> {
		/**
		 * Holds up to 500 contacts and is shared by every loader this factory builds; teardown
		 * leaves it in place.
		 */
		private final ModelCache<XMPPRoster, XMPPRoster> mModelCache = new ModelCache<XMPPRoster, XMPPRoster>(500);

		@Override
		public ModelLoader<XMPPRoster, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new AvatarLoader(mModelCache);
		}

		@Override
		public void teardown() {
			// Do nothing.
		}
	}

}
