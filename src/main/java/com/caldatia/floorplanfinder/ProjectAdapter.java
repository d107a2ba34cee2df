/*
 * Feeds the project grid from a paged DataLoader and adds one trailing status cell after the
 * loaded items. Each position maps to one of four view types: a project cell, a loading cell whose
 * display triggers the next page, an error cell with a retry button, and an empty-result cell that
 * offers to create a project. The loader's callback calls notifyDataSetChanged, so each change in
 * the loader makes the grid ask again for the count and views. Project cells reuse a ViewHolder
 * that binds the title, the edit button and a Glide-loaded preview; 3D previews are fitted by
 * AspectWrapTransform.
 */
package com.caldatia.floorplanfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.caldatia.DataLoader;
import com.caldatia.FPProject;

class ProjectAdapter extends BaseAdapter
{
    /**
     * Scales the image to the full output height, keeping its aspect ratio, and centers it
     * horizontally. The side margins are filled by stretching edge columns of the source. For
     * example, a 400x300 source in a 600x300 output gives innerWidth 300*400/300 = 400 and left
     * (600-400)/2 = 100. The image then covers x 100 to 500, and edge columns are stretched across
     * 0 to 100 and 500 to 600.
     */
    static class AspectWrapTransform extends BitmapTransformation
    {
        public AspectWrapTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
        {
            Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int innerWidth = (int)(outHeight * ((float) toTransform.getWidth() / (float) toTransform.getHeight()));
            int left = (outWidth - innerWidth) / 2;
            Rect inner = new Rect(left, 0, left + innerWidth, outHeight);
            Rect leftOuter = new Rect(0, 0, inner.left, outHeight);
            Rect rightOuter = new Rect(inner.right, 0, outWidth, outHeight);
            Rect src = new Rect(1, 0, toTransform.getWidth(), toTransform.getHeight());
            // The left margin is drawn from source columns 0 and 1, and the right margin from the
            // single column at width-2.
            Rect leftSrc = new Rect(0, 0, 2, toTransform.getHeight());
            Rect rightSrc = new Rect(toTransform.getWidth() - 2, 0, toTransform.getWidth() - 1,
                    toTransform.getHeight());
            canvas.drawBitmap(toTransform, src, inner, null);
            canvas.drawBitmap(toTransform, leftSrc, leftOuter, null);
            canvas.drawBitmap(toTransform, rightSrc, rightOuter, null);
            return bitmap;
        }

        /**
         * Glide uses this id in the cache key of transformed images, so it has to stay constant
         * and distinct from other transformations.
         */
        @Override
        public String getId() { return "aspectWrap"; }
    }

    /**
     * Stored as the tag of each recycled project cell. It also handles the edit button, which
     * opens the editor for whichever project the holder last bound.
     */
    static class ViewHolder implements View.OnClickListener
    {
        final TextView projectTitleView;
        final Button   editButton;
        final ImageView projectPreviewView;

        private final Context mContext;
        /**
         * Id of the bound project, used both to skip repeated binds and to build the editor URI on
         * click.
         */
        private int mProjectId;

        public ViewHolder(Context context, View view)
        {
            mContext = context;
            projectTitleView = (TextView)view.findViewById(R.id.project_name);
            editButton = (Button)view.findViewById(R.id.project_edit);
            projectPreviewView = (ImageView)view.findViewById(R.id.project_preview);
            editButton.setOnClickListener(this);
        }

        @SuppressWarnings("ConstantConditions")
        public void setProject(FPProject project)
        {
            // A cell asked to show the project it already shows is left untouched, so its preview
            // load is not restarted each time the grid redraws.
            if (mProjectId == project.getId())
                return;
            mProjectId = project.getId();
            projectTitleView.setText(project.getName());
            boolean editorSupported = EditorActivity.isDeviceSupported(mContext);
            // Edit is offered only when the project allows editing and the device supports the
            // editor; otherwise the button takes no space.
            editButton.setVisibility( project.getCanEdit() && editorSupported ? View.VISIBLE : View.GONE);
            String previewImageUrl = project.getPreviewImageUrl();
            if (previewImageUrl != null)
            {
                // A 3D preview keeps its full height with filled side margins; other previews are
                // fitted inside the view.
                if (project.getPreviewIs3d())
                {
                    DrawableRequestBuilder<String> drgImageBuilder = Glide.with(mContext).load(previewImageUrl);
                    drgImageBuilder.transform(new AspectWrapTransform(mContext));
                    drgImageBuilder.into(projectPreviewView);
                }
                else
                {
                    DrawableRequestBuilder<String> drgImageBuilder = Glide.with(mContext).load(previewImageUrl);
                    drgImageBuilder.fitCenter();
                    drgImageBuilder.into(projectPreviewView);
                }
            }
            else
            {
                // Clearing the drawable stops a recycled cell from showing the previous project's
                // preview.
                projectPreviewView.setImageDrawable(null);
            }
        }

        @Override
        public void onClick(View view)
        {
            if (view == editButton)
            {
                Intent intent = new Intent(mContext, EditorActivity.class);
                intent.setData(Uri.parse("caldatia://project/" + mProjectId));
                mContext.startActivity(intent);
            }
        }
    }

    private final DataLoader<FPProject> mDataLoader;
    private final Context mContext;

    public ProjectAdapter(Context context, DataLoader<FPProject> dataLoader)
    {
        mContext = context;
        mDataLoader = dataLoader;
        // Points the loader's callback at this adapter, so every change in the loader refreshes
        // the grid.
        dataLoader.setCallback(loader -> notifyDataSetChanged());
    }

    @Override
    public int getCount() {
        // Example: 20 loaded items with more pages gives 21 cells, and zero items with nothing
        // more gives 1, the empty-result cell.
        int count = mDataLoader.length();
        // One extra cell for the loading, error or empty-result indicator.
        if (mDataLoader.mayHaveMore() || count == 0 || mDataLoader.hasLoadingError())
            ++count;
        return count;
    }

    @Override
    public Object getItem(int position) { return mDataLoader.getItem(position); }

    @Override
    public long getItemId(int position) { return 0; }

    @Override
    public int getItemViewType(int position)
    {
        // Positions past the loaded items are the status cell. An error takes precedence over
        // loading, and with neither it is the empty-result cell.
        if (position > mDataLoader.length() - 1)
        {
            if (mDataLoader.hasLoadingError())
                return 2;
            if (mDataLoader.mayHaveMore())
                return 1;
            return 3;
        }
        return 0;
    }

    /**
     * Must cover types 0 to 3, so that recycled views are only handed back to cells of the same
     * type. That is why listeners are set only when a view is first inflated.
     */
    @Override
    public int getViewTypeCount() { return 4; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (getItemViewType(position)) {
        default:
            return null;
        case 0:
            @SuppressWarnings("ConstantConditions")
            ViewHolder holder;
            if (convertView == null)
            {
                // The holder is created once per inflated view and kept in its tag; recycled views
                // reuse it.
                convertView = inflater.inflate(R.layout.gridcell_item, parent, false);
                holder = new ViewHolder(mContext, convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.setProject((FPProject)getItem(position));
            return convertView;
        case 1:
            if (convertView == null)
                convertView = inflater.inflate(R.layout.gridcell_loading, parent, false);
            // Showing the loading cell requests the next page. Posting the call defers it until
            // after getView returns, so the refresh it causes does not run while views are being
            // built.
            convertView.post(mDataLoader::loadMore);
            return convertView;
        case 2:
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridcell_error, parent, false);
                // Retrying also notifies the grid, so the status cell is rebuilt from the loader's
                // new state.
                convertView.findViewById(R.id.try_again).setOnClickListener(v -> {
                    mDataLoader.loadMore();
                    notifyDataSetChanged();
                });
            }
            return convertView;
        case 3:
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridcell_empty_result, parent, false);
                boolean editorSupported = EditorActivity.isDeviceSupported(mContext);
                View createProjectBtn = convertView.findViewById(R.id.empty_result_create);
                // The button reaches back into the hosting MainActivity, so this adapter's context
                // must be one. Without editor support the button is hidden instead.
                if (editorSupported) {
                    createProjectBtn.setOnClickListener(v -> {
                        ((MainActivity)mContext).createProject();
                    });
                } else {
                    createProjectBtn.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }
}
