/*
 * Lists the six fixed hair overlays. Each one has a lookup name, a position and a drawable, and
 * all share the head-shot width and height. find resolves a stored name back to its constant, and
 * getHeadShotItem turns a constant into a HeadShotItem flagged as one of these hairs.
 */
package com.linecorp.bravo.core.type;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.lineselfie.android.R;

public enum GabalHairType  {
	/**
	 * The positions are 0 to 2 for the three womanhair entries and 11 to 13 for the three manhair
	 * entries, so the two groups never share a position value.
	 */
	GABAL_01("womanhair_gabal_01", 0, R.drawable.headshot_03_wig_01),
	GABAL_02("womanhair_gabal_02", 1, R.drawable.headshot_03_wig_02),
	GABAL_03("womanhair_gabal_03", 2, R.drawable.headshot_03_wig_03),
	GABAL_04("manhair_gabal_01", 11, R.drawable.headshot_04_wig_01),
	GABAL_05("manhair_gabal_02", 12, R.drawable.headshot_04_wig_02),
	GABAL_06("manhair_gabal_03", 13, R.drawable.headshot_04_wig_03);

	String name;
	int resourceId;
	int width;
	int height;
	int position;

	GabalHairType(final String name, final int position, final int resourceId) {
		this.name = name;
		this.position = position;
		this.resourceId = resourceId;
		// Every constant takes the same size from HeadShotHelper, so only the name, position and
		// drawable differ between them.
		this.width = HeadShotHelper.HEAD_SHOT_WIDTH;
		this.height = HeadShotHelper.HEAD_SHOT_HEIGHT;
	}


	public HeadShotItem toHeadShotItem() {
		return null;
	}

	public int getResourceId() {
		return this.resourceId;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getPosition() {
		return this.position;
	}

	/**
	 * The item is built from the type's name and size, and the gabalHair flag is set so it can be
	 * told apart from other head-shot items.
	 */
	public static HeadShotItem getHeadShotItem(final GabalHairType type) {
		HeadShotItem item = new HeadShotItem(type.name, type.width, type.height, null);
		item.gabalHair = true;
		return item;
	}

	/**
	 * A linear search that ignores case, so "WOMANHAIR_GABAL_01" finds GABAL_01; an unknown or
	 * null name returns null, so callers must check.
	 */
	public static GabalHairType find(final String name) {
		for (GabalHairType type : GabalHairType.values()) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
