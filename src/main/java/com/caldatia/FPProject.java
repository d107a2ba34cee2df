/*
 * Holds one project's id, name, edit permission and preview image URL, all read once from its
 * JSON.
 */
package com.caldatia;

import com.caldatia.util.JSONUtil;

import org.json.JSONObject;

public class FPProject {
    private final int mId;
    private final String mName;
    private final boolean mCanEdit;
    private final boolean mPreviewIs3d;
    private String mPreviewImageUrl = null;

    public FPProject(JSONObject data, boolean editAllowed) {
        // A missing id reads as 0.
        mId = data.optInt("id");
        mName = data.optString("name");
        mCanEdit = editAllowed;

        String preview3D = data.optString("thumbnail_3d", null);
        String preview2D = JSONUtil.optString(data, "thumbnail");
        // A present, non-null thumbnail_3d wins. For example, {"thumbnail_3d": null, "thumbnail":
        // "a.png"} gives mPreviewIs3d false and the thumbnail URL.
        mPreviewIs3d = !data.isNull("thumbnail_3d");
        mPreviewImageUrl = mPreviewIs3d ? preview3D : preview2D;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean getCanEdit() {
        return mCanEdit;
    }

    public boolean getPreviewIs3d() {
        return mPreviewIs3d;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }
}
