/*
 * Adds a static entry point that builds a start Intent for this service class.
 */
package com.linecorp.bravo.core.sticker;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class StickerCreateService_ extends StickerCreateService {

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

		public IntentBuilder_(Context context) {
			// Passing StickerCreateService_.class makes the Intent target this subclass, which
			// StickerCreateManager.createNextSticker starts.
			super(context, StickerCreateService_.class);
		}
	}
}
