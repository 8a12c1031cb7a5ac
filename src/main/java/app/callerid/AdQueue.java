/*
 * Keeps a small, size-capped list of ad buffer items that callers fill through addAd and drain
 * from the front through pollAd. On a non-empty list, each addAd first drops every item whose
 * isExpired check is true. It then appends the new item, swaps it for the first unused item, or
 * evicts an item by priority. Finally it re-sorts the whole list by the items' own ordering.
 * maxSize is the only mutable setting, and within this class addAd's capacity check is what uses
 * it.
 */
package app.callerid;

import android.content.Context;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdBufferItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Extends ArrayList directly, so inherited add, remove and set calls skip the expiry, capacity and
 * sort steps that addAd applies.
 */
public class AdQueue extends ArrayList<AdBufferItem> {
    private static final String LOG_TAG = AdQueue.class.getSimpleName();
    /**
     * Front position, read by pollAd and isOrdered.
     */
    private final int minIndex;
    /**
     * Sentinel meaning addAd's priority scan found no item to evict.
     */
    private final int noIndex;
    /**
     * Capacity checked by addAd, default 2; the inherited add methods ignore it.
     */
    private int maxSize;

    public AdQueue() {
        super();
        this.minIndex = 0;
        this.noIndex = -1;
        this.maxSize = 2;
    }

    /**
     * A null item is ignored. An empty list takes the item at once without the capacity check, so
     * even with maxSize 0 the list can hold one item.
     */
    public final void addAd(Context paramContext, AdBufferItem adBufferItem) {
        if(adBufferItem != null) {
            if(super.isEmpty()) {
                super.add(adBufferItem);
            } else {
                // Expired items are collected here and removed after the loop, because removing
                // through the list while iterating it would throw ConcurrentModificationException.
                AdQueue expiredItems = new AdQueue();
                Iterator<AdBufferItem> arrayIterator = iterator();

                while(arrayIterator.hasNext()) {
                    AdBufferItem adBufferItem1 = arrayIterator.next();
                    if(adBufferItem1.isExpired(paramContext)) {
                        expiredItems.add(adBufferItem1);
                    }
                }

                DebugLog.log(LOG_TAG, "removed expired ads=" + expiredItems.size());
                super.removeAll(expiredItems);

                if(super.size() < this.maxSize) {
                    super.add(adBufferItem);
                } else if(!this.replaceNonPlayed(adBufferItem)) {
                    int itemToRemove = noIndex;

                    // Keeps the last index whose priority is at least the new item's. Example:
                    // held priorities [5, 2], new item 3. At index 0, 3<=5 matches; at index 1,
                    // 3<=2 fails; so index 0 is evicted. With a new priority of 6 nothing matches,
                    // and the new item is dropped.
                    for(int i = 0; i < size(); ++i) {
                        AdBufferItem adBufferItem2 = get(i);
                        if(adBufferItem.getPriority() <= adBufferItem2.getPriority()) {
                            itemToRemove = i;
                        }
                    }

                    if(itemToRemove != noIndex) {
                        super.remove(itemToRemove);
                        super.add(adBufferItem);
                    }
                }

                // The items' natural ordering decides which one pollAd returns next.
                Collections.sort(this);
            }
        }
    }

    /**
     * Returns null on an empty list; otherwise removes and returns the item at index 0.
     */
    public final AdBufferItem pollAd() {
        AdBufferItem itemToReturn = null;
        if (!super.isEmpty()) {
            itemToReturn = super.get(minIndex);
            super.remove(minIndex);
        }

        return itemToReturn;
    }

    public final int getMaxSize() {
        return this.maxSize;
    }

    /**
     * There is no range check, and lowering the value does not trim the items already held; it
     * only affects later addAd capacity checks.
     */
    public final void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }


    // True when no ad has a later timestamp than the first one
    public final boolean isOrdered() {
        boolean isOrdered = true;

        // Lists of 0 or 1 items count as ordered.
        if(super.size() > 1) {
            long expectedTimeMillis = super.get(minIndex).getTimestamp();

            AdBufferItem adBufferItem;
            for(Iterator<AdBufferItem> arrayIterator = this.iterator(); arrayIterator.hasNext(); ) {
                adBufferItem = arrayIterator.next();
                if(adBufferItem.getTimestamp() > expectedTimeMillis) {
                    isOrdered = false;
                    break;
                }
            }
        }

        return isOrdered;
    }

    // Replaces the first unused ad with the given one
    private boolean replaceNonPlayed(AdBufferItem paramAdBufferItem) {
        // Only one item is collected, because the loop breaks at the first unused match.
        AdQueue removeables = new AdQueue();
        boolean replaceable = false;
        Iterator<AdBufferItem> arrayIterator = iterator();

        while(arrayIterator.hasNext()) {
            AdBufferItem adBufferItem = arrayIterator.next();
            if(!adBufferItem.isUsed()) {
                removeables.add(adBufferItem);
                replaceable = true;
                break;
            }
        }

        if(replaceable) {
            // removeAll matches by equals, so every entry equal to the chosen item is removed.
            super.removeAll(removeables);
            super.add(paramAdBufferItem);
        }

        return replaceable;
    }

    public final boolean hasUnusedAd() {
        boolean hasUnusedAd = false;

        Iterator<AdBufferItem> arrayIterator = iterator();

        AdBufferItem adBufferItem;

        // Stops at the first unused item; an empty list yields false.
        do {
            if (!arrayIterator.hasNext()) {
                return hasUnusedAd;
            }
            adBufferItem = arrayIterator.next();
        }while (adBufferItem.isUsed());

        hasUnusedAd = true;

        return hasUnusedAd;
    }

    public final boolean hasUsedAd() {
        boolean hasUsedAd = false;

        Iterator<AdBufferItem> arrayIterator = iterator();
        AdBufferItem adBufferItem;

        // Stops at the first used item; an empty list yields false.
        do {
            if (!arrayIterator.hasNext()) {
                return hasUsedAd;
            }

            adBufferItem = arrayIterator.next();
        }while (!adBufferItem.isUsed());

        hasUsedAd = true;

        return hasUsedAd;
    }
}
