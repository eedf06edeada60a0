/*
 * Keeps two lists of head-shot items, one for hair and one for face, each in a ShapeItemsContainer
 * that also records a selected index. The constructor loads both lists from JsonResourceLoader and
 * then restores the last chosen names from HeadShotPreference. Choosing an item, by name or by
 * object, stores it as the preferred item and moves that container's index to the first entry with
 * the same name. The other getters read items by position or at the stored index.
 */
package com.linecorp.bravo.activity.camera.model;

import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.core.controller.JsonResourceLoader;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.storage.preference.HeadShotPreference;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class CameraHeadShotShapeModel {
	private static final LogObject LOG = LogTag.LOG_CAMERA;

	private ShapeItemsContainer hairShapeItemsContainer;
	private ShapeItemsContainer faceShapeItemsContainer;

	/**
	 * Placeholder objects; the constructor replaces both with items from the loaded lists.
	 */
	private HeadShotItem prefHairShapeItem = new HeadShotItem();
	private HeadShotItem prefFaceShapeItem = new HeadShotItem();

	/**
	 * Pairs an item list with an index into it. selectedIndex starts at the Java default of 0, so
	 * the first entry counts as selected until something is chosen.
	 */
	public static class ShapeItemsContainer {
		private final List<HeadShotItem> shapeList;
		private int selectedIndex;

		public ShapeItemsContainer(List<HeadShotItem> dataList) {
			this.shapeList = dataList;
		}

		public List<HeadShotItem> getShapeList() {
			return this.shapeList;
		}

		public int getSelectedIndex() {
			return this.selectedIndex;
		}

		/**
		 * No range check here; an index outside the list only fails later, when a
		 * get(selectedIndex) call throws IndexOutOfBoundsException.
		 */
		public void setSelectedIndex(int position) { 
			selectedIndex = position;
		}

		/**
		 * Matches on name, not identity, and returns at the first hit, so duplicate names resolve
		 * to the lowest index. When nothing matches, Assert.fail() throws junit's
		 * AssertionFailedError and selectedIndex keeps its old value.
		 */
		public void setSelectedIndex(HeadShotItem item) {
			for (int i = 0; i < shapeList.size(); i++) {
				HeadShotItem obj = shapeList.get(i);

				if (item.name.equals(obj.name)) {
					selectedIndex = i;
					
					LOG.debug(String.format("%s.ShapeItemsContainer.setPrefSelectedIndex(): name=%s, index=%d", 
							CameraHeadShotShapeModel.class.getSimpleName(), obj.name, i));
					
					return;
				}

			}

			Assert.fail();
		}

	}

	/**
	 * The containers must be set before the preference calls, because setPref...ShapeItem(String)
	 * reads their lists and indexes.
	 */
	public CameraHeadShotShapeModel() {
		setHairShapeItemsContainer(new ShapeItemsContainer(JsonResourceLoader.getInstance().getHeadShotHairList()));
		setFaceShapeItemsContainer(new ShapeItemsContainer(JsonResourceLoader.getInstance().getHeadShotFaceList()));

		setPrefHairShapeItem(HeadShotPreference.instance().getLastSelectedHairItemName());
		setPrefFaceShapeItem(HeadShotPreference.instance().getLastSelectedFaceItemName());
	}

	public ShapeItemsContainer getHairShapeItemsContainer() {
		return hairShapeItemsContainer;
	}
	
	public void setHairShapeItemsContainer(ShapeItemsContainer hairShapeItemsContainer) {
		this.hairShapeItemsContainer = hairShapeItemsContainer;
	}

	public ShapeItemsContainer getFaceShapeItemsContainer() {
		return faceShapeItemsContainer;
	}
	
	public void setFaceShapeItemsContainer(ShapeItemsContainer faceShapeItemsContainer) {
		this.faceShapeItemsContainer = faceShapeItemsContainer;
	}

	/**
	 * The name lookup falls back to the list's first item, so the item passed on is always a list
	 * member and the index search finds it. Example: a saved name that no longer exists gives
	 * index 0.
	 */
	public void setPrefHairShapeItem(String headShotObjItemName) { 
		prefHairShapeItem = getShapeItem(hairShapeItemsContainer.getShapeList(), headShotObjItemName);
		
		hairShapeItemsContainer.setSelectedIndex(prefHairShapeItem);
	}
	public HeadShotItem getPrefHairShapeItem() {
		return prefHairShapeItem;
	}

	/**
	 * Unlike the String overload, there is no fallback. The preferred item is replaced before the
	 * index search, so an item whose name is not in the hair list is stored and then Assert.fail()
	 * throws.
	 */
	public void setPrefHairShapeItem(HeadShotItem headShotObjItem) {
		LOG.debug(String.format("%s.setPrefHairShapeItem(): name=%s", 
				CameraHeadShotShapeModel.class.getSimpleName(), headShotObjItem.name));
		
		prefHairShapeItem = headShotObjItem;

		hairShapeItemsContainer.setSelectedIndex(prefHairShapeItem);
	}
	
	public HeadShotItem getPrefFaceShapeItem() {
		return prefFaceShapeItem;
	}
	
	/**
	 * Same resolution as the hair overload, using the face list: an unknown name selects face
	 * index 0.
	 */
	public void setPrefFaceShapeItem(String headShotObjItemName) {
		prefFaceShapeItem = getShapeItem(faceShapeItemsContainer.getShapeList(), headShotObjItemName);

		faceShapeItemsContainer.setSelectedIndex(prefFaceShapeItem);
	}


	public void setPrefFaceShapeItem(HeadShotItem headShotObjItem) {
		LOG.debug(String.format("%s.setPrefFaceShapeItem(): name=%s", 
				CameraHeadShotShapeModel.class.getSimpleName(), headShotObjItem.name));
		
		prefFaceShapeItem = headShotObjItem;

		faceShapeItemsContainer.setSelectedIndex(prefFaceShapeItem);
	}
	
	public HeadShotItem getHairShapeItem(int position) {
		return hairShapeItemsContainer.getShapeList().get(position);
	}
	
	public HeadShotItem getFaceShapeItem(int position) {
		return faceShapeItemsContainer.getShapeList().get(position);
	}

	/**
	 * Reads the stored index, so this matches the preferred item only after one of the
	 * setPref...ShapeItem calls.
	 */
	public HeadShotItem getSelectedHairShapeItem() {
		return hairShapeItemsContainer.getShapeList().get(hairShapeItemsContainer.getSelectedIndex());
	}

	public HeadShotItem getSelectedFaceShapeItem() { 
		return faceShapeItemsContainer.getShapeList().get(faceShapeItemsContainer.getSelectedIndex());
	}
	
	public int getSelectedHairIndex() {
		return hairShapeItemsContainer.getSelectedIndex();
	}

	public int getSelectedFaceIndex() {
		return faceShapeItemsContainer.getSelectedIndex();
	}
	
	// Falls back to the first item when no item has the given name
	private HeadShotItem getShapeItem(List<HeadShotItem> shapeList, String name) {
		for (HeadShotItem item : shapeList) {
			if (item.name.equals(name)) {
				return item;
			}
		}
		
		// For an empty list this get throws IndexOutOfBoundsException.
		return shapeList.get(0);
	}
}
