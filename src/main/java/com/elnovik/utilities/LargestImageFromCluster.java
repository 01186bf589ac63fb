/*
 * Picks the image for a cluster of related items, with its URL and pixel size, and caches the
 * result per cluster URI in a static map shared by all instances. Only the first related item is
 * examined. Its extra image list wins over the thumbnail, taking the last entry when ImageLoader
 * allows large images and the first otherwise. Sizes come from the name's embedded dimensions, and
 * YouTube thumbnail URLs are rewritten before storage.
 */
package com.elnovik.utilities;

import android.view.ViewGroup;

import com.elnovik.model.RelatedItems;

import java.util.HashMap;
import java.util.List;

public class LargestImageFromCluster {
	
	/**
	 * Static and never cleared here, so entries last for the process.
	 */
	public static HashMap<String, ImageDetails> imagesMap = new HashMap<String, ImageDetails>();
	
	public ImageDetails getLargestImageFromCluster(String clusterUri, List<RelatedItems> lRelatedItems) {
		
		ImageDetails imageDetails = null;
		
		// containsKey rather than a null check means a null cached for an empty item list keeps
		// being returned for that URI.
		if (imagesMap.containsKey(clusterUri)) {
			imageDetails = imagesMap.get(clusterUri);
		} else {
			int itemsSize = lRelatedItems.size();
			if(itemsSize > 0) {
				imageDetails = getLargestImageFromItem(lRelatedItems.get(0));
			} 
			imagesMap.put(clusterUri, imageDetails);
		}
		
		return imageDetails;
	}
	
	public ImageDetails getLargestImageFromItem(RelatedItems item){
		
		ImageDetails imageDetails = new ImageDetails();
		
		String imageName = item.getThumbnailUrl();
		List<String> extraImages = item.getMoreImageNames();
		
		// Extra images take priority over the thumbnail only when the list has at least one entry.
		if (extraImages != null && extraImages.isEmpty() == false) {

		    if (com.elnovik.utilities.ImageLoader.canDisplayLargeImages()){
		        imageName = extraImages.get(extraImages.size()-1);
		    }else{
		        imageName = extraImages.get(0);
		    }

			// The dimensions are read from the chosen name before it is turned into a URL.
			int[] imageResolution = getImageResolution(imageName);
			imageDetails.setWidth(imageResolution[0]);
			imageDetails.setHeight(imageResolution[1]);
			
			// Names containing "http" are already URLs and only pass the YouTube rewrite; others
			// become URLs through ImageLoader.getImageUrl.
			if (imageName.contains("http")) 
				imageName = getVideoImage(imageName, item);
			else
				imageName = ImageLoader.getImageUrl(imageName);
			
		} else {
			// With a thumbnail the size is 0x0; with a missing or "None" thumbnail both sides are
			// MATCH_PARENT (-1).
			if (imageName != null && !imageName.equalsIgnoreCase("None")) {
				imageDetails.setHeight(0);
				imageDetails.setWidth(0);
			} else {
				imageDetails.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
				imageDetails.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			}

			imageName = getVideoImage(imageName, item);

		} 
		imageDetails.setImageUrl(imageName);
		
		return imageDetails;
	}
	
	private String getVideoImage(String imageName, RelatedItems item){
		
		// Rewrites "/default.jpg" to "/0.jpg" only for items with a positive duration whose uri
		// contains youtube.com. A null name passes through unchanged.
		if (imageName != null && item.durationSeconds > 0
				&& item.uri.contains("youtube.com")) {
			imageName = imageName.replace("/default.jpg", "/0.jpg");
		}
		return imageName;
	}
	
	private int[] getImageResolution(String imageName) {

		// MATCH_PARENT stays for null, "None" or unparsable names.
		int[] resolution = { ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT };

		if (imageName != null && !imageName.equalsIgnoreCase("None")) {

			// A name without a dot makes substring throw StringIndexOutOfBoundsException, which
			// the two handlers below do not catch. A partial parse keeps its value: "a_640_x.jpg"
			// gives {640, -1}.
			String baseName = imageName.substring(0, imageName.indexOf("."));
			String nameParts[];

			try {
				nameParts = baseName.split("_");
				resolution[0] = Integer.parseInt(nameParts[1]);
				resolution[1] = Integer.parseInt(nameParts[2]);

			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException aiobe) {
				aiobe.printStackTrace();
			}

		}
		return resolution;
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing LargestImageFromCluster.
	 * associatedSource is never set in this file.
	 */
	public class ImageDetails {
		private int height;
		private int width;
		private String imageUrl;
		private String associatedSource;
		
		public int getHeight() {
			return height;
		}
		public int getWidth() {
			return width;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		
		public void setImageUrl(String imageURl) {
			this.imageUrl = imageURl;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public String getAssociatedSource() {
			return associatedSource;
		}
		public void setAssociatedSource(String associatedSource) {
			this.associatedSource = associatedSource;
		}
	}
}
