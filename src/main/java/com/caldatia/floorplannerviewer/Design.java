package com.caldatia.floorplannerviewer;

/**
 * A design (one version of a floor's plan) in a loaded project, identified by its ID. Instances
 * are listed by {@link Floor#getDesigns()} and passed to {@link FPViewerFragment#loadDesign}.
 */
public class Design {

    private final int mId;

    public Design(int id) {
        mId = id;
    }

    /**
     * Gets the ID of this design.
     */
    public int getId() {
        return mId;
    }
}
