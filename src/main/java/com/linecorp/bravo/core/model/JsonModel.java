/*
 * Two holder types for lists of HeadShotItem shapes, each starting empty; as inner classes, their
 * instances need an enclosing JsonModel.
 */
package com.linecorp.bravo.core.model;

import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;

import java.util.ArrayList;
import java.util.List;

public class JsonModel {
	public class JsonHeadShotList {
		public List<HeadShotItem> shapeList = new ArrayList<HeadShotItem>();
	}

	public class JsonFaceMaskList {
		public List<HeadShotItem> shapeList = new ArrayList<HeadShotItem>();
	}

}
