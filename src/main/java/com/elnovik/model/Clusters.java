/*
 * Persists a news cluster with ORMLite and serves its related items from memory. getRelatedItems
 * copies the foreign collection into a cached list on first use, and lookups, the read-later count
 * and the shown item all read that cache. filterBlockedSources rebuilds the non-blocked list from
 * a set of source names and sets the shown item to the first item left. getShowedItem resolves the
 * chosen item id, refreshing the cache once on a miss, and otherwise falls back to the first item.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@DatabaseTable
public class Clusters {

    public List<FileUnder> filedUnder;
    @ForeignCollectionField
    public ForeignCollection<RelatedItems> relatedItem;

    /**
     * In-memory copy of relatedItem. While it is null, the next getRelatedItems call rebuilds it
     * from the foreign collection.
     */
    public List<RelatedItems> relatedItems;
    @DatabaseField
    public String selectedTopicName;
    /**
     * Items not blocked: built once on first request from each item's isBlocked flag, and
     * afterwards replaced only by filterBlockedSources.
     */
    public List<RelatedItems> relatedItemsFiltered;

    /**
     * Cached result of getShowedItem, cleared by setItemToShow.
     */
    private RelatedItems showedItem;
    private long itemIdToShow;
    private boolean isSetItemToShow; //Tells whether the item was set explicitly or the default one is shown.
    private int blockedSourcesCount;
    private boolean hasBlockedSources;

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public long clusterID;


    @DatabaseField
    public double prominence;
    @DatabaseField
    public int maxItemsCount;
    @DatabaseField
    public boolean isClusterRead;
    @DatabaseField
    public String topicName;

    @DatabaseField
    public boolean isReadLater;


    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public String getSelectedTopicName() {
        return selectedTopicName;
    }

    public void setSelectedTopicName(String selectedTopicName) {
        this.selectedTopicName = selectedTopicName;
    }

    public List<FileUnder> getFiledUnder() {
        return filedUnder;
    }

    public ForeignCollection<RelatedItems> getRelatedItem() {
        return relatedItem;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getId() {
        return id;
    }

    public long getClusterID() {
        return clusterID;
    }


    public double getProminence() {
        return prominence;
    }


    public int getMaxItemsCount() {
        return maxItemsCount;
    }


    /**
     * A null foreign collection yields an empty list, which is then cached like any other.
     */
    public List<RelatedItems> getRelatedItems() {
        if (relatedItems != null) {
            return relatedItems;
        }

        List<RelatedItems> items = new ArrayList<>();
        if (relatedItem != null) {
            for (RelatedItems item : relatedItem) {
                items.add(item);
            }
        }
        setRelatedItems(items);

        return items;
    }

    public RelatedItems getRelatedItem(long itemID) {
        List<RelatedItems> list = getRelatedItems();
        for (RelatedItems relatedItem : list) {
            if (relatedItem.itemID == itemID) {
                return relatedItem;
            }
        }
        return null;
    }

    public List<RelatedItems> getRelatedItemsFiltered() {

        if (relatedItemsFiltered == null) {

            relatedItemsFiltered = new ArrayList<>();
            List<RelatedItems> originalList = getRelatedItems();

            for (RelatedItems related : originalList) {
                if (!related.isBlocked) {
                    relatedItemsFiltered.add(related);
                }
            }
        }

        return relatedItemsFiltered;
    }

    /**
     * Returns the position in unfiltered getRelatedItems order, or -1 when no item has that id.
     */
    public int indexOfRelatedItem(long ID) {
        int pos = 0;

        List<RelatedItems> relatedItems = getRelatedItems();
        for (RelatedItems item : relatedItems) {
            if (item.getItemID() == ID) {
                return pos;
            }
            pos++;
        }

        return -1;
    }

    public boolean containsItemWithID(long ID) {
        return getRelatedItem(ID) != null;
    }

    public boolean isClusterRead() {
        return isClusterRead;
    }

    public void setClusterRead(boolean isClusterRead) {
        this.isClusterRead = isClusterRead;
    }

    public void setRelatedItems(List<RelatedItems> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClusterId(long clusterId) {
        this.clusterID = clusterId;
    }

    public int getBlockedSourcesCount() {
        return blockedSourcesCount;
    }

    /**
     * An empty set changes nothing and returns false. Otherwise items whose associatedSource is in
     * the set are dropped from a copy and counted, and hasBlockedSources turns true (this method
     * never turns it back off). The filtered list is then replaced with the items left. For
     * example, five items with two from blocked sources give a count of 2 and three filtered
     * items, and the first of those becomes the item to show.
     */
    public boolean filterBlockedSources(Set<String> blockedSources) {

        boolean didFilter = false;

        if (!blockedSources.isEmpty()) {

            // Counted afresh on each call, so filtering again does not count items twice.
            blockedSourcesCount = 0;

            // Works on a copy, so the cached related items keep the blocked ones.
            List<RelatedItems> fileteredList = new ArrayList<>(getRelatedItems());

            Iterator<RelatedItems> iterator = fileteredList.iterator();
            while (iterator.hasNext()) {
                RelatedItems next = iterator.next();
                if (blockedSources.contains(next.associatedSource)) {
                    iterator.remove();
                    blockedSourcesCount++;
                    if (!hasBlockedSources) {
                        hasBlockedSources = true;
                    }
                    didFilter = true;
                }
            }

            if (fileteredList.size() > 0) {
                setItemToShow(fileteredList.get(0).getItemID());
            }

            if (relatedItemsFiltered == null) {
                relatedItemsFiltered = new ArrayList<>();
            }

            relatedItemsFiltered.clear();
            this.relatedItemsFiltered.addAll(fileteredList);
        }

        return didFilter;
    }


    /**
     * Returns the first FileUnder's _1, or an empty string when there is none; getFirstTopic
     * returns the same value.
     */
    public String getPrimaryTopic() {
        return filedUnder == null || filedUnder.isEmpty() ? "" : filedUnder.get(0)._1;
    }

    public boolean hasBlockedSources() {
        return hasBlockedSources;
    }


    public String getFirstTopic() {
        return filedUnder == null || filedUnder.isEmpty() ? "" : filedUnder.get(0).get_1();
    }

    public class FileUnder {
        String _1;
        String _2;

        public String get_1() {
            return _1;
        }

        public String get_2() {
            return _2;
        }
    }

    /**
     * Adds to the foreign collection only; a relatedItems cache that is already built is not
     * updated.
     */
    public void addRelatedItems(List<RelatedItems> relatedItems) {
        relatedItem.addAll(relatedItems);
    }

    public long getItemIdToShow() {
        return itemIdToShow;
    }

    /**
     * Clearing showedItem makes the next getShowedItem look the id up again.
     */
    public void setItemToShow(long itemIdToShow) {
        this.itemIdToShow = itemIdToShow;
        this.showedItem = null;
        isSetItemToShow = true;
    }

    /**
     * If an explicitly set id is missing, the cache is dropped and rebuilt from the foreign
     * collection once. If the item is still missing, or no id was set, the first related item is
     * shown; the result is null only when there are no items.
     */
    public RelatedItems getShowedItem() {
        if (showedItem != null) {
            return showedItem;
        }
        if (isSetItemToShow) {//We set the item to be viewed and we're looking for it
            showedItem = getRelatedItem(getItemIdToShow());
            if (showedItem == null) { //Not found, reload the related items and retry
                relatedItems = null;
                showedItem = getRelatedItem(getItemIdToShow());
            }
        }
        if (showedItem == null && getRelatedItems().size() > 0) { //We didn't set the item , we show the first one
            showedItem = getRelatedItems().get(0);
        }
        return showedItem;
    }

    /**
     * Counts over all related items, blocked ones included.
     */
    public int readLaterCount() {
        List<RelatedItems> items = getRelatedItems();
        if (items == null || items.size() == 0) {
            return 0;
        }
        int readlaters = 0;
        for (RelatedItems item : items) {
            if (item.isReadLater()) {
                readlaters++;
            }
        }
        return readlaters;
    }
}
