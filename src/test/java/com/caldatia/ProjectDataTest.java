/*
 * Builds FPProject objects from JSON literals and checks which thumbnail becomes the grid preview:
 * the 3D one when present and not null, otherwise the 2D one, otherwise none.
 */
package com.caldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that turn the service's JSON into what the grid shows. */
@RunWith(RobolectricTestRunner.class)
public class ProjectDataTest {
    @Test
    public void previewPrefersThe3dThumbnailUnlessItIsNull() throws Exception {
        FPProject both = new FPProject(new JSONObject(
                "{\"id\": 4, \"name\": \"A\", \"thumbnail\": \"2d.png\", \"thumbnail_3d\": \"3d.png\"}"), true);
        assertTrue(both.getPreviewIs3d());
        assertEquals("3d.png", both.getPreviewImageUrl());

        // An explicit JSON null for thumbnail_3d counts as absent, so the 2D image is used and the
        // preview is not 3D.
        FPProject null3d = new FPProject(new JSONObject(
                "{\"id\": 5, \"thumbnail\": \"2d.png\", \"thumbnail_3d\": null}"), false);
        assertFalse(null3d.getPreviewIs3d());
        assertEquals("2d.png", null3d.getPreviewImageUrl());

        // With no usable thumbnail and no id, the preview URL is a real null rather than the text
        // "null", and getId falls back to 0.
        FPProject none = new FPProject(new JSONObject("{\"thumbnail\": null}"), false);
        assertFalse(none.getPreviewIs3d());
        assertNull(none.getPreviewImageUrl());
        assertEquals(0, none.getId());
    }
}
