package com.caldatia.floorplannerviewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Floor {

    private String mName;
    private ArrayList<Design> mDesigns;

    /**
     * The designs are copied into this floor's own list, and getDesigns returns a read-only view
     * of it.
     */
    Floor(int id, String name, Design[] designs) {
        mName = name;
        mDesigns = new ArrayList<>(designs.length);
        for (Design design : designs) {
            mDesigns.add(design);
        }
    }

    /**
     * Gets the name of this floor.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets collection of designs on this floor.
     */
    public List<Design> getDesigns() {
        return Collections.unmodifiableList(mDesigns);
    }
}
