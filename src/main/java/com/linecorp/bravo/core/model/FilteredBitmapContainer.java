/*
 * Keeps a sticker's filtered bitmaps in one process-wide instance: face, masked face, skin and
 * upper skin images in two slots, each with a thumbnail and a full-size variant, plus animation
 * frames by name, face images by index and outline-free faces. prepareBitmapInContainer loads each
 * face image of a StickerModel, crops it for head shot stickers, stores it through setFaceBitmap,
 * writes the face skin color into the core data and then lets FilterAdapter build skin bitmaps
 * into this same instance. The public getters and setters turn a boolean thumb flag into THUMB or
 * ORG. clear empties every store, while clearSecondThumb drops only the slot 1 thumbnails.
 */
package com.linecorp.bravo.core.model;

import android.graphics.Bitmap;
import android.util.Pair;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.core.controller.FilterAdapter;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.core.type.StickerType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

import junit.framework.Assert;

public class FilteredBitmapContainer {
	private static final LogObject LOG = LogTag.LOG_CAMERA;

	/**
	 * Assigned once, under the class lock in getInstance. It is volatile so that a thread which
	 * reads it as non-null also sees the fully constructed object.
	 */
	private static volatile FilteredBitmapContainer instance = null;
	// 얼굴 외각선 처리를 위해 원본 얼굴 bitmap 을 계속 가지고 있어야 한다.
	private List<Bitmap> mNoLineBitmaps = new ArrayList<Bitmap>();

	/**
	 * Lists are keyed by BitmapType name and each holds exactly two Pair slots, where first is the
	 * thumbnail and second is the full-size bitmap. Index must be 0 or 1, or get and put throw
	 * IndexOutOfBoundsException.
	 */
	private static class BitmapContainer {
		ConcurrentMap<String, List<Pair<Bitmap, Bitmap>>> bitmaps = new ConcurrentHashMap<String, List<Pair<Bitmap, Bitmap>>>();

		public BitmapContainer() {
			init();
		}

		/**
		 * An empty slot returns null; init creates every type's list, so the list lookup finds one
		 * for any BitmapType.
		 */
		public Bitmap get(BitmapType type, int index, SizeType sizeType) {
			List<Pair<Bitmap, Bitmap>> bitmapList = bitmaps.get(type.name());
			Pair<Bitmap, Bitmap> value = bitmapList.get(index);
			return sizeType == SizeType.THUMB ? value.first : value.second;
		}

		/**
		 * Pair is immutable, so the slot is replaced by a new Pair that keeps the other size; for
		 * example, putting a THUMB into (null, big) gives (thumb, big).
		 */
		public void put(BitmapType type, int index, SizeType sizeType, Bitmap bitmap) {
			List<Pair<Bitmap, Bitmap>> bitmapList = bitmaps.get(type.name());

			Pair<Bitmap, Bitmap> value = bitmapList.get(index);

			if (sizeType == SizeType.THUMB) {
				bitmapList.set(index, new Pair<Bitmap, Bitmap>(bitmap, value.second));
			} else {
				bitmapList.set(index, new Pair<Bitmap, Bitmap>(value.first, bitmap));
			}
		}

		/**
		 * init runs again after clearing so the two empty slots per type exist for later get and
		 * put calls.
		 */
		public void clear() {
			bitmaps.clear();
			init();
		}

		/**
		 * Nulls only the thumbnail of slot 1 in every type, keeping that slot's full-size bitmap
		 * and all of slot 0.
		 */
		public void clearSecondThumb() {
			Collection<List<Pair<Bitmap, Bitmap>>> values = bitmaps.values();
			for (List<Pair<Bitmap, Bitmap>> bitmapList : values) {
				Pair<Bitmap, Bitmap> value = bitmapList.get(1);
				bitmapList.set(1, new Pair<Bitmap, Bitmap>(null, value.second));
			}
		}

		/**
		 * Creates two (null, null) pairs for each BitmapType.
		 */
		private void init() {
			BitmapType[] values = BitmapType.values();
			for (BitmapType value : values) {
				List<Pair<Bitmap, Bitmap>> list = new ArrayList<Pair<Bitmap, Bitmap>>();
				list.add(new Pair<Bitmap, Bitmap>(null, null));
				list.add(new Pair<Bitmap, Bitmap>(null, null));
				bitmaps.put(value.name(), list);
			}
		}

	}

	private BitmapContainer bitmaps = new BitmapContainer();

	/**
	 * Uses the same two-slot layout as BitmapContainer but is keyed by a caller-given name, and
	 * each list is created on its first put. The BitmapType argument is not part of the key, so
	 * skin and upper skin entries are kept apart only by their names.
	 */
	private static class AnimationBitmapContainer {
		ConcurrentMap<String, List<Pair<Bitmap, Bitmap>>> bitmaps = new ConcurrentHashMap<String, List<Pair<Bitmap, Bitmap>>>();

		public AnimationBitmapContainer() {
		}

		/**
		 * A name never put returns null. For a known name, an index outside 0..1 throws.
		 */
		public Bitmap get(BitmapType type, String name, int index, SizeType sizeType) {
			List<Pair<Bitmap, Bitmap>> list = bitmaps.get(name);
			if (list == null) {
				return null;
			}
			Pair<Bitmap, Bitmap> value = list.get(index);
			return sizeType == SizeType.THUMB ? value.first : value.second;
		}

		/**
		 * For an unseen name, creates the two empty slots first, then replaces the chosen side of
		 * the pair as in BitmapContainer.put.
		 */
		public void put(BitmapType type, String name, int index, SizeType sizeType, Bitmap bitmap) {
			List<Pair<Bitmap, Bitmap>> list = bitmaps.get(name);
			if (list == null) {
				list = new ArrayList<Pair<Bitmap, Bitmap>>();
				list.add(new Pair<Bitmap, Bitmap>(null, null));
				list.add(new Pair<Bitmap, Bitmap>(null, null));
				bitmaps.put(name, list);
			}
			Pair<Bitmap, Bitmap> value = list.get(index);

			if (sizeType == SizeType.THUMB) {
				list.set(index, new Pair<Bitmap, Bitmap>(bitmap, value.second));
			} else {
				list.set(index, new Pair<Bitmap, Bitmap>(value.first, bitmap));
			}
		}

		public void clear() {
			bitmaps.clear();
		}
	}

	private AnimationBitmapContainer animationBitmaps = new AnimationBitmapContainer();

	private FaceBitmapContainer faceBitmaps = new FaceBitmapContainer();

	/**
	 * Face images keyed by any integer index, with no fixed size; a missing index returns null.
	 * ConcurrentHashMap rejects null values, so put needs a non-null bitmap.
	 */
	private static class FaceBitmapContainer {
		ConcurrentMap<Integer, Bitmap> bitmaps = new ConcurrentHashMap<Integer, Bitmap>();

		public Bitmap get(int index) {
			return bitmaps.get(index);
		}

		public void put(int index, Bitmap bitmap) {
			bitmaps.put(index, bitmap);
		}

		public void clear() {
			bitmaps.clear();
		}

		public void clear(int index) {
			bitmaps.remove(index);
		}

	}

	private FilteredBitmapContainer() {
	}

	/**
	 * The first check avoids locking once the instance exists. The second check, inside the lock,
	 * keeps two threads that both saw null from each creating an instance.
	 */
	public static FilteredBitmapContainer getInstance() {
		if (instance == null) {
			synchronized (FilteredBitmapContainer.class) {
				if (instance == null) {
					instance = new FilteredBitmapContainer();
				}
			}
		}
		return instance;
	}

	/**
	 * The result depends only on index (0 or 1) and thumb; type does not select a slot.
	 */
	public Bitmap getFaceBitmap(StickerType type, boolean thumb, int index) {
		return bitmaps.get(BitmapType.FACE, index, thumb ? SizeType.THUMB : SizeType.ORG);
	}

	/**
	 * Reads the per-index face map filled by the two-argument setFaceBitmap, not the two-slot FACE
	 * store.
	 */
	public Bitmap getFaceBitmap(int index) {
		return faceBitmaps.get(index);
	}

	public Bitmap getMaskedFaceBitmap(StickerType type, boolean thumb, int index) {
		return bitmaps.get(BitmapType.MASKED_FACE, index, thumb ? SizeType.THUMB : SizeType.ORG);
	}

	/**
	 * Storage uses only bitmap, thumb and index. The other flags are only logged, and type must be
	 * non-null because toString is called on it for the log.
	 */
	public void setFaceBitmap(StickerType type, boolean faceMask, Bitmap bitmap, boolean thumb, boolean hasSketchAlphaBitmap, int index) {
		LOG.verbose(String.format("%s.setFaceBitmap(): type=%s, faceMask=%s, bitmap=%s, thumb=%s, index=%d",
				FilteredBitmapContainer.class.getSimpleName(), type.toString(), faceMask, bitmap, thumb, index));

		bitmaps.put(BitmapType.FACE, index, thumb ? SizeType.THUMB : SizeType.ORG, bitmap);
	}

	/**
	 * Here bitmap must be non-null, because the backing map is a ConcurrentHashMap.
	 */
	public void setFaceBitmap(int index, Bitmap bitmap) {
		LOG.verbose(String.format("%s.setFaceBitmap(): bitmap=%s, index=%d",
				FilteredBitmapContainer.class.getSimpleName(), bitmap, index));
		faceBitmaps.put(index, bitmap);
	}

	public void setSkinBitmap(Bitmap bitmap, int index, boolean thumb) {
		bitmaps.put(BitmapType.SKIN, index, thumb ? SizeType.THUMB : SizeType.ORG, bitmap);
	}

	public Bitmap getSkinBitmap(int index, boolean thumb) {
		return bitmaps.get(BitmapType.SKIN, index, thumb ? SizeType.THUMB : SizeType.ORG);
	}

	public void setUpperSkinBitmap(Bitmap bitmap, int index, boolean thumb) {
		bitmaps.put(BitmapType.UPPER_SKIN, index, thumb ? SizeType.THUMB : SizeType.ORG, bitmap);
	}

	public Bitmap getUpperSkinBitmap(int index, boolean thumb) {
		return bitmaps.get(BitmapType.UPPER_SKIN, index, thumb ? SizeType.THUMB : SizeType.ORG);
	}

	/**
	 * True once a skin bitmap of that size has been stored at that index and not cleared.
	 */
	public boolean isContainSkinBitmap(int index, boolean thumb) {
		return bitmaps.get(BitmapType.SKIN, index, thumb ? SizeType.THUMB : SizeType.ORG) != null;
	}

	/**
	 * name selects the frame entry and index must be 0 or 1. A null bitmap is allowed here and
	 * empties that side of the slot.
	 */
	public void setAnimationSkinBitmap(Bitmap bitmap, String name, int index, boolean thumb) {
		animationBitmaps.put(BitmapType.SKIN, name, index, thumb ? SizeType.THUMB : SizeType.ORG, bitmap);
	}

	public Bitmap getAnimationSkinBitmap(String name, int index, boolean thumb) {
		return animationBitmaps.get(BitmapType.SKIN, name, index, thumb ? SizeType.THUMB : SizeType.ORG);
	}

	public void setAnimationUpperSkinBitmap(Bitmap bitmap, String name, int index, boolean thumb) {
		animationBitmaps.put(BitmapType.UPPER_SKIN, name, index, thumb ? SizeType.THUMB : SizeType.ORG, bitmap);
	}

	public Bitmap getAnimationUpperSkinBitmap(String name, int index, boolean thumb) {
		return animationBitmaps.get(BitmapType.UPPER_SKIN, name, index, thumb ? SizeType.THUMB : SizeType.ORG);
	}

	/**
	 * After the slot 1 thumbnails are dropped, the face and masked-face slots are touched again by
	 * initFacesIfNecessary.
	 */
	public void clearSecondThumb() {
		this.bitmaps.clearSecondThumb();
		initFacesIfNecessary();
	}

	/**
	 * Resets the two-slot store to empty slots and empties the animation map, face map and no-line
	 * list; the singleton itself stays in place.
	 */
	public void clear() {
		this.bitmaps.clear();
		this.animationBitmaps.clear();
		this.faceBitmaps.clear();

		mNoLineBitmaps.clear();
	}

	/**
	 * Replaces an existing index, or otherwise inserts. A new index must equal the current size:
	 * with size 1, index 1 appends, but index 3 throws IndexOutOfBoundsException.
	 */
	public void setFaceNoLineBitmap(Bitmap bitmap, int index) {
		if (index < mNoLineBitmaps.size()) {
			mNoLineBitmaps.set(index, bitmap);
		} else {
			mNoLineBitmaps.add(index, bitmap);
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for an index past the end of the list.
	 */
	public Bitmap getFaceNoLineBitmap(int index) {
		return mNoLineBitmaps.get(index);
	}

	/**
	 * Does nothing when the model has no item data. Each face's bitmap is stored under the
	 * caller's index, not under faceIndex, so a later face with a non-blank image replaces an
	 * earlier one there. Faces with a blank URI are skipped entirely, including their skin color.
	 */
	public void prepareBitmapInContainer(StickerModel model, int index) throws Exception, Error {
		StickerCoreData coreData = model.getCoreData();
		StickerItemData itemData = model.getItemData();
		if (itemData != null) {
			model.deserializeStickerJsonIfNeccesary();
			for (int faceIndex = 0; faceIndex < model.getFaceCount(); faceIndex++) {
				StickerItemFaceData faceData = itemData.getItemFaceData(faceIndex);
				String uri = faceData.getFaceJpgURI();
				LOG.verbose(String.format("%s.prepareBitmapInContainer(): index=%d, uri=%s, hair=%s, face=%s", FilteredBitmapContainer.class.getSimpleName(), faceIndex, uri, faceData.headShotHairItemName, faceData.headShotFaceItemName));
				if (StringUtils.isNotBlank(uri)) {
					Bitmap bitmap = null;
					// Image loads are serialized on this instance. Assert.assertNotNull throws
					// AssertionFailedError, which is an Error, when the loader returns null; this
					// is why Error appears in the throws clause.
					synchronized (this) {
						bitmap = SelficonImageLoader.loadImageSync(ImageLoaderType.JPG_RESOURCE, uri);
						Assert.assertNotNull(bitmap);
					}
					// For head shot stickers, a cropped bitmap is stored only when the item data
					// is also a head shot. Otherwise no face bitmap is stored for that face, but
					// its skin color is still set below.
					if (coreData.isHeadShot()) {
						if (itemData.isHeadShot()) {
							HeadShotItem hairItem = HeadShotHelper.findHeadShotHairItem(faceData.headShotHairItemName);
							HeadShotItem faceItem = HeadShotHelper.findHeadShotFaceItem(faceData.headShotFaceItemName);
							Bitmap headShotWithMask = HeadShotHelper.cropHeadShot(bitmap, hairItem, faceItem, coreData.getBoarderThickness(faceIndex), coreData.getOutlineColor(faceIndex), faceIndex);
							setFaceBitmap(index, headShotWithMask);
						}
					} else if (coreData.isFixedHeadShot()) {
						model.getFixedShapeName(faceIndex);
						HeadShotItem headShotItem = null;
						Bitmap headShotWithMask = HeadShotHelper.cropHeadShot(bitmap, headShotItem, headShotItem, coreData.getBoarderThickness(faceIndex), coreData.getOutlineColor(faceIndex), faceIndex);
						setFaceBitmap(index, headShotWithMask);
					} else {
						// Sticker types other than the two head shot kinds store the loaded image
						// as it is.
						setFaceBitmap(index, bitmap);
					}

					// 피부색 처리
					coreData.setSkinColor(faceData.skinColor, faceIndex);
				}
			}
			// itemData로 부터 해당하는 스킨컬러가 생성된 스킨이미지 + 스킨업퍼이미지를 뽑아낸다.
			if (coreData.getStickerJson().animation) {
				// Skin bitmaps are built only after the loop, because they come from the sticker
				// json that coreData.setSkinColor has just written each face color into.
				FilterAdapter.makeFilteredAnimationSkinBitmap(this, coreData.getStickerJson());
			} else {
				FilterAdapter.makeFilteredSkinBitmap(this, coreData.getStickerJson());
			}
		}

	}

	/**
	 * Touches slots 0 and 1 of FACE and MASKED_FACE in both sizes. Any exception from the slot
	 * access is printed instead of thrown.
	 */
	public void initFacesIfNecessary() {
		try {
			for (int i = 0; i < 2; i++) {
				if (bitmaps.get(BitmapType.FACE, i, SizeType.THUMB) == null) {
					bitmaps.put(BitmapType.FACE, i, SizeType.THUMB, null);
				}
				if (bitmaps.get(BitmapType.FACE, i, SizeType.ORG) == null) {
					bitmaps.put(BitmapType.FACE, i, SizeType.ORG, null);
				}
				if (bitmaps.get(BitmapType.MASKED_FACE, i, SizeType.THUMB) == null) {
					bitmaps.put(BitmapType.MASKED_FACE, i, SizeType.THUMB, null);
				}
				if (bitmaps.get(BitmapType.MASKED_FACE, i, SizeType.ORG) == null) {
					bitmaps.put(BitmapType.MASKED_FACE, i, SizeType.ORG, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For each frame i in the frame list, nulls the full-size bitmap of slot 0 in the skin and
	 * upper skin entries named for frame i + 1, so names are 1-based. Thumbnails stay, and a
	 * missing entry is created with empty slots.
	 */
	public void clearAnimationBitmaps(StickerModel stickerModel) {
		for (int i = 0; i < stickerModel.getStickerJson().stickerFrameJson.frameList.size(); i++) {
			String name = null;
			name = StickerResourceName.getSkinImgName(stickerModel.stickerId, false, 0, i + 1);
			setAnimationSkinBitmap(null, name, 0, false);
			name = StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, false, 0, i + 1);
			setAnimationUpperSkinBitmap(null, name, 0, false);
		}
	}

	/**
	 * Removes only this index from the face map; the two-slot store and the no-line list are
	 * untouched.
	 */
	public void clearFaceBitmaps(int index) {
		faceBitmaps.clear(index);
	}

	private enum BitmapType {
		FACE, MASKED_FACE, SKIN, UPPER_SKIN
	}

	private enum SizeType {
		THUMB, ORG
	}
}
