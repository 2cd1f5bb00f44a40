package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class holding {@link News} objects and storing which
 * objects are added to MyMuc
 */
public class NewsHolder implements Serializable {

    /**
     * Changing the serialized fields needs a new value here, or holders saved earlier no longer
     * read back.
     */
    private static final long serialVersionUID = -2412375216478101944L;
    /**
     * News by ID. The map is kept as given, not copied, so later changes to it by the caller show
     * here.
     */
    private final Map<String, News> data;
    /**
     * Ordered My MUC IDs, guarded by their own monitor. An ID is only added while data holds it.
     */
    private final List<String> myMucIds = new ArrayList<String>(1);

    public NewsHolder(Map<String, News> data, List<String> addedToMyMuc) {
        this.data = data;
        // A null list means nothing added. IDs without news are dropped, and duplicates are kept
        // as given.
        if (addedToMyMuc != null) {
            for (String id : addedToMyMuc) {
                if (this.data.containsKey(id)) {
                    this.myMucIds.add(id);
                }
            }
        }
    }

    public List<News> getAll() {
        return Collections.unmodifiableList(new ArrayList<News>(data.values()));
    }

    public News getById(String id) {
        return data.get(id);
    }

    public boolean isAddedToMyMuc(String id) {
        synchronized (myMucIds) {
            return myMucIds.contains(id);
        }
    }

    /**
     * Changes the my-muc status of a news item.
     *
     * @param id  the ID of the news to change.
     * @param add new state of the my-muc status.
     * @return {@code true} if persistence should be updated; {@code false} if no change was applied.
     */
    public boolean changeAddedToMyMuc(String id, boolean add) {
        synchronized (myMucIds) {
            // Adding an unknown ID or one already present changes nothing, so persistence needn't
            // be written.
            if (add && (!data.containsKey(id) || myMucIds.contains(id))) {
                return false;
            }
            if (add) {
                myMucIds.add(id);
            } else {
                // Removing reports whether the ID was there, so removing an absent ID returns
                // false.
                return myMucIds.remove(id);
            }
            return true;
        }
    }

    /**
     * Sets a new order of the my-muc news; ids of unknown news are dropped.
     *
     * @param ids ordered collection for setting a new order
     */
    public void reorderMyMuc(List<String> ids) {
        // Duplicates in ids are kept, and an empty list clears My MUC.
        List<String> newMyMuc = new ArrayList<String>();
        synchronized (myMucIds) {
            for (String id : ids) {
                if (data.containsKey(id)) {
                    newMyMuc.add(id);
                }
            }
            myMucIds.clear();
            myMucIds.addAll(newMyMuc);
        }
    }

    /**
     * @return unmodifiable view of the my muc ids
     */
    public List<String> getMyMucSet() {
        // Live view, so later adds, removals and reorders show through it.
        return Collections.unmodifiableList(myMucIds);
    }

}
